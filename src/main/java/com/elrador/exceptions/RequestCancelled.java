package com.elrador.exceptions;

import java.io.IOException;

/**
 * Thrown to stop a transfer that was cancelled, typically from
 * OperationControl.continueOperation. It is an IOException so it can leave stream copies and
 * HTTP entity writes, but not a RemoteServerException: a cancel is not a server failure.
 */
public class RequestCancelled extends IOException {
    private static final long serialVersionUID = 1L;

    public RequestCancelled() {
        super("Request cancelled");
    }
}
