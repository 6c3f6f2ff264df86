package com.motorola.httpserver.webserver.flash;

import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Response handler to return the flash cross-domain policy file.
 * 
 */
public class FlashResponseHandler extends IResponseHandler {
    private static final String TAG = "FlashResponseHandler";

    private static final String POLICY =
            "<cross-domain-policy>\n<allow-access-from domain=\"*\" to-ports=\"*\" />\n"
                    + "</cross-domain-policy>";

    public FlashResponseHandler(ServerContext ctx) {
        super(ctx);
    }

    @Override
    public void destroy() {
        /* Nothing to do */
    }

    @Override
    public void init() {
        /* Nothing to do */
    }

    @Override
    public void processResponse(Transaction req) throws UnsupportedOperationException, IOException {
        DataOutputStream outputStream;

        outputStream = req.getResponse().getDataOutputStream();

        Log.v(TAG, "processResponse");
        outputStream.write(POLICY.getBytes());
        outputStream.flush();
        outputStream.close();
        req.getResponse().setKeepAlive(false);
    }

    @Override
    public boolean canHandleRequest(Transaction req) {
        boolean result = false;

        /*
         * Looks like flash sends the policy request and then expects to receive the policy before
         * sending any further requests. If the number of flash apps grows this will lead to slow
         * responses as the flash apps are loaded. Think about using a cache copy of the policy
         * file.
         */
        if(req.flashRequestPolicy()) {
            Log.v(TAG, "canHandleRequest");
            result = true;
        }

        return result;
    }
}
