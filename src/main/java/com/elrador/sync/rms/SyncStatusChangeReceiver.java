/*
 * Listens for service and server online-status broadcasts and hands each to SyncRmsAdapter on an
 * AsyncTask, so provider queries and writes run off the thread that delivers the broadcast. A
 * service status change either clears availability flags or forces a resync, while a server status
 * change updates one server's row.
 */
package com.elrador.sync.rms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

/**
 * Broadcast Receiver for Local Server status changes
 * 
 */
public class SyncStatusChangeReceiver extends BroadcastReceiver {
    public static final String TAG = "ServerChangeReceiver";
    public static final boolean LOCAL_LOGV = false;

    /**
     * Bundles the context and intent so both reach doInBackground as one task argument.
     */
    private class Parameters {
        Context mCtx;
        Intent mIntent;

        public Parameters(Context ctx, Intent intent) {
            mCtx = ctx;
            mIntent = intent;
        }
    }

    private class HandleServerStatusChangeTask extends AsyncTask<Parameters, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Parameters... params) {
            // Guards against execute being called with no arguments; the returned flag is not
            // otherwise used here.
            if (params.length == 0) {
                return false;
            }
            SyncRmsAdapter.getInstance().handleServerStatusChange(params[0].mCtx,
                    params[0].mIntent);
            return true;
        }

    }

    private class HandleServiceStatusChangeTask extends AsyncTask<Parameters, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Parameters... params) {
            if (params.length == 0) {
                return false;
            }
            SyncRmsAdapter.getInstance().handleServiceStatusChange(params[0].mCtx,
                    params[0].mIntent);
            return true;
        }

    }

    /**
     * Actions other than the two registered ones, and a null action, are ignored.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {

        String action = intent.getAction();

        if (action != null) {
            Parameters param = new Parameters(ctx, intent);
            if (action.equals("com.motorola.zumocast.status.SERVICE_STATUS_CHANGED")) {
                // Process the service status change
                // Clear the service status in RMS
                new HandleServiceStatusChangeTask().execute(param);

            } else if (action.equals("com.motorola.zumocast.status.ONLINE_STATUS_CHANGED")) {
                // Look for online status changed
                new HandleServerStatusChangeTask().execute(param);
            }
        }
    }

    /**
     * The filter covers exactly the two actions onReceive dispatches on.
     */
    public void registerReceiver(Context ctx) {
        IntentFilter filter = new IntentFilter("com.motorola.zumocast.status.ONLINE_STATUS_CHANGED");
        filter.addAction("com.motorola.zumocast.status.SERVICE_STATUS_CHANGED");
        ctx.registerReceiver(this, filter);
    }

    public void unregisterReceiver(Context ctx) {

        ctx.unregisterReceiver(this);
    }
}
