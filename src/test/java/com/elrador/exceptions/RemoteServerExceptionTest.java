/*
 * Checks RemoteServerException.wrapExceptions and isConnectivityIssue without Android. Wrapping an
 * already wrapped exception must keep the first cause instead of nesting, and a missing response,
 * a socket timeout and ServerOfflineException count as connectivity issues while a failure status
 * from the server and a RequestCancelled do not.
 */
package com.elrador.exceptions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.SocketTimeoutException;

import org.apache.http.NoHttpResponseException;
import org.junit.Test;

public class RemoteServerExceptionTest {

    @Test
    public void wrappingTwiceKeepsTheOriginalCause() {
        NoHttpResponseException cause = new NoHttpResponseException("no answer");
        RemoteServerException inner = RemoteServerException.wrapExceptions("API method get_token failed", cause);
        RemoteServerException outer = RemoteServerException.wrapExceptions("Couldn't get inputstream", inner);

        assertSame(cause, outer.getCause());
        assertTrue(outer.isConnectivityIssue());
    }

    @Test
    public void connectivityIssueOnlyWhenTheServerWasNotReached() {
        assertTrue(new ServerOfflineException("Cannot connect to server.").isConnectivityIssue());
        assertTrue(RemoteServerException.wrapExceptions("read", new SocketTimeoutException()).isConnectivityIssue());

        // The 404 is a status the server did return, so the server was reached.
        assertFalse(new RemoteServerException("Server returned failure", 404).isConnectivityIssue());
        assertFalse(RemoteServerException.wrapExceptions("cancelled", new RequestCancelled()).isConnectivityIssue());
    }
}
