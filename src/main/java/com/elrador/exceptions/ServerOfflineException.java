package com.elrador.exceptions;

/**
 * The server could not be connected to at all.
 */
public class ServerOfflineException extends RemoteServerException {
    private static final long serialVersionUID = 1L;

    public ServerOfflineException(String message) {
        super(message);
    }

    public ServerOfflineException(String message, Throwable cause) {
        super(message, cause);
    }
}
