package com.elrador.utils;

import android.util.Log;

/**
 * A Runnable whose work may throw: anything thrown by safeRun is logged instead of escaping, so
 * it cannot kill the thread, the executor's task or the UI loop that runs it.
 */
public abstract class SafeRunnable implements Runnable {
    private static final String TAG = SafeRunnable.class.getSimpleName();

    public abstract void safeRun() throws Exception;

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            Log.e(TAG, "Uncaught exception in " + getClass().getName(), t);
        }
    }
}
