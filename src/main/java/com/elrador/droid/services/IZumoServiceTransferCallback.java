package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.ZumoTransferItem;

/**
 * Follows the transfers of a queue (registerGlobalTransferCallback). Called on a service thread.
 */
public interface IZumoServiceTransferCallback extends IInterface {

    /**
     * A transfer of the queue made progress.
     *
     * @param item the transfer
     * @param bytesTransferred bytes moved so far
     * @param totalBytes size of the transfer
     */
    public void onTransferProgress(ZumoTransferItem item, long bytesTransferred,
            long totalBytes) throws RemoteException;

    /**
     * A transfer of the queue was added, finished, cancelled or removed: the list of transfers changed.
     */
    public void onTransferItemChanged() throws RemoteException;

    /**
     * Base of a client's implementation.
     */
    public static abstract class Stub extends Binder implements IZumoServiceTransferCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceTransferCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
