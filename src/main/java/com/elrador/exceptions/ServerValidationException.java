package com.elrador.exceptions;

/**
 * The server answered and rejected what was sent (for example a wrong password). The message is
 * the server's own text and is meant to be shown to the user.
 */
public class ServerValidationException extends RemoteServerException {
    private static final long serialVersionUID = 1L;

    public ServerValidationException(String message) {
        super(message);
    }
}
