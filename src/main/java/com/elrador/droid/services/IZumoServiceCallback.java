package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Tells a client how a task started by a service call ended (checkRemoteSetup and the
 * update...IfNecessary calls). Called on a service thread.
 */
public interface IZumoServiceCallback extends IInterface {

    /**
     * The task ran to its end.
     *
     * @param success whether the task succeeded
     */
    public void onTaskDidFinish(boolean success) throws RemoteException;

    /**
     * The task was cancelled before it finished.
     */
    public void onTaskWasCancelled() throws RemoteException;

    /**
     * Base of a client's implementation.
     */
    public static abstract class Stub extends Binder implements IZumoServiceCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
