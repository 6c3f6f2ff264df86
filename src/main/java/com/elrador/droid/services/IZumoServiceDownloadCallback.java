package com.elrador.droid.services;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Tells a client how the download of a file ended (download... calls without progress). Called on a
 * service thread, once per file.
 */
public interface IZumoServiceDownloadCallback extends IInterface {

    /**
     * The download ended.
     *
     * @param serverId server of the file
     * @param fileId id of the file
     * @param uri the downloaded copy, null when the download failed
     */
    public void onDownloadDidFinish(String serverId, long fileId, Uri uri) throws RemoteException;

    /**
     * The download was cancelled.
     *
     * @param serverId server of the file
     * @param fileId id of the file
     */
    public void onDownloadWasCancelled(String serverId, long fileId) throws RemoteException;

    /**
     * Base of a client's implementation.
     */
    public static abstract class Stub extends Binder implements IZumoServiceDownloadCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the callback held by an in-process binder; null for a null binder or any other
         * binder, as nothing marshals calls across processes.
         */
        public static IZumoServiceDownloadCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IZumoServiceDownloadCallback) {
                return (IZumoServiceDownloadCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
