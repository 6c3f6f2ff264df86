package com.elrador.exceptions;

import org.apache.http.NoHttpResponseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A request to a remote server (account service or home media server) failed. The error code is
 * the HTTP status the server answered with, or -1 when the failure happened before a
 * status was received.
 */
public class RemoteServerException extends IOException {
    private static final long serialVersionUID = 1L;

    /** Error code of a failure that carries no HTTP status. */
    private static final int NO_ERROR_CODE = -1;

    private final int errorCode;

    public RemoteServerException(String message) {
        this(message, NO_ERROR_CODE);
    }

    public RemoteServerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public RemoteServerException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = NO_ERROR_CODE;
    }

    /**
     * Wraps any exception as a RemoteServerException with the given message, keeping it as the
     * cause. A RemoteServerException (or subclass) is returned unchanged, so its type, error code
     * and cause survive being passed up through several layers that each wrap.
     */
    public static RemoteServerException wrapExceptions(String message, Exception e) {
        if (e instanceof RemoteServerException) {
            return (RemoteServerException) e;
        }
        return new RemoteServerException(message + ": " + e, e);
    }

    /**
     * @return the HTTP status the server answered with, or -1
     */
    public int errorCode() {
        return errorCode;
    }

    /**
     * True when the failure means the server could not be reached or stopped answering (offline,
     * refused or failed connection, unknown host, time-out, no response), as opposed to a server
     * that answered with an error.
     */
    public boolean isConnectivityIssue() {
        for (Throwable t = this; t != null; t = t.getCause()) {
            if (t instanceof ServerOfflineException
                || t instanceof SocketException
                || t instanceof InterruptedIOException
                || t instanceof UnknownHostException
                || t instanceof NoHttpResponseException) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }
}
