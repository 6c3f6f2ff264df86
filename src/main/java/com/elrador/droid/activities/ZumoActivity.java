package com.elrador.droid.activities;

import android.app.Activity;
import android.os.Bundle;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;

/**
 * Abstract class for activities to support common Zumo methods and functionality. This class is
 * responsible for setting up the connection to the {@link ZumoService} as well as binding/unbinding
 * to it.
 */
public abstract class ZumoActivity extends Activity implements
        ZumoServiceHandler,
        ZumoServiceConnection.Listener {

    private boolean activityStarted = false;
    private boolean activityCreated = false;

    /**
     * final so that subclasses use onZumoCreate and onZumoStart. Each notify checks its own flag,
     * so only the states currently in effect are delivered.
     */
    @Override
    public final synchronized void onZumoServiceConnected() {
        // Make sure both get called since onStart can be called before the service connection is ready.
        notifySubclassCreate();
        notifySubclassStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set both flags before connecting, since the connection may notify subclasses right away
        setActivityCreated(true);
        setActivityStarted(false);
        
        // Make the connection!!!
        ZumoServiceConnection.getInstance().connectService(getApplicationContext(), this);
    }

    @Override
    protected void onDestroy() {
        // Clear both flags before disconnecting from the service.
        setActivityStarted(false);
        setActivityCreated(false);
        
        // Runs after the flags are cleared, so a late connection callback notifies nothing.
        ZumoServiceConnection.getInstance().disconnectService();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZumoDroid.getInstance().activityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZumoDroid.getInstance().activityPaused(this);
    }

    @Override
    protected final void onStart() {
        super.onStart();

        setActivityStarted(true);
        notifySubclassStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        setActivityStarted(false);
        // This runs on every stop, while activityStarted runs only after the service has
        // connected. Keep the two pairs in step when changing either.
        ZumoDroid.getInstance().activityStopped(this);
    }

    /**
     * The accessors are synchronized because the flags are read from the service connection
     * callback as well as from the lifecycle methods.
     */
    private synchronized void setActivityCreated(boolean newState) {
        activityCreated = newState;
    }

    private synchronized boolean getActivityCreated() {
        return activityCreated;
    }

    private synchronized void setActivityStarted(boolean newState) {
        activityStarted = newState;
    }

    private synchronized boolean getActivityStarted() {
        return activityStarted;
    }

    // Make sure we're still created and have a service before running
    // on the UI thread. If the service isn't connected yet,
    // onZumoServiceConnected will call this again once it is.
    private void notifySubclassCreate() {
        // Work is posted to the UI thread because the connection callback may arrive on another
        // thread.
        if (getActivityCreated() && getZumoService() != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    onZumoCreate();
                }
            });
        }
    }

    // Same checks for the started state.
    private void notifySubclassStart() {
        if (getActivityStarted() && getZumoService() != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    onZumoStart();
                    // Counted only once the service is available, so that ZumoDroid can send
                    // clientStarted right away.
                    ZumoDroid.getInstance().activityStarted(ZumoActivity.this);
                }
            });
        }
    }

    @Override
    public IZumoService getZumoService() {
        return ZumoServiceConnection.getInstance().getZumoService();
    }

    /**
     * Called once the service is connected while the activity is created. Since this is called
     * after the service is bound, there is no need to do any checks for the service being
     * available.
     */
    protected abstract void onZumoCreate();

    /**
     * Called once the service is connected while the activity is started. Since this is called
     * after the service is bound, there is no need to do any checks for the service being
     * available.
     */
    protected abstract void onZumoStart();
}
