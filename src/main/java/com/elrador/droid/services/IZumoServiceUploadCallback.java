package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.ZumoFile;

/**
 * Tells a client how the upload of a local file ended (uploadFile). Called on a service thread.
 */
public interface IZumoServiceUploadCallback extends IInterface {

    /**
     * The upload ended.
     *
     * @param localPath the uploaded file's local path, as given
     * @param uploadedFile the file as now on the server, null when the upload failed
     */
    public void onUploadDidFinish(String localPath, ZumoFile uploadedFile) throws RemoteException;

    /**
     * The upload was cancelled.
     *
     * @param localPath the file's local path, as given
     */
    public void onUploadWasCancelled(String localPath) throws RemoteException;

    /**
     * Base of a client's implementation.
     */
    public static abstract class Stub extends Binder implements IZumoServiceUploadCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceUploadCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the callback held by an in-process binder; null for a null binder or any other
         * binder, as nothing marshals calls across processes.
         */
        public static IZumoServiceUploadCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IZumoServiceUploadCallback) {
                return (IZumoServiceUploadCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
