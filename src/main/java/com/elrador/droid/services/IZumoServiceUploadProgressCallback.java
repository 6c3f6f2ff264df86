package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.ZumoFile;

/**
 * Follows the upload of a local file from start to end (uploadFileWithProgress and
 * uploadFileForUserInteraction). Called on a service thread.
 */
public interface IZumoServiceUploadProgressCallback extends IInterface {

    /**
     * The transfer is about to start.
     *
     * @param localPath the file's local path, as given
     */
    public void onUploadWillBegin(String localPath) throws RemoteException;

    /**
     * The upload was cancelled.
     *
     * @param localPath the file's local path, as given
     */
    public void onUploadWasCancelled(String localPath) throws RemoteException;

    /**
     * The upload made progress.
     *
     * @param localPath the file's local path, as given
     * @param bytesTransferred bytes sent so far
     * @param totalBytes size of the file
     */
    public void onUploadProgress(String localPath, long bytesTransferred, long totalBytes) throws RemoteException;

    /**
     * The upload ended.
     *
     * @param localPath the uploaded file's local path, as given
     * @param uploadedFile the file as now on the server, null when the upload failed
     */
    public void onUploadDidFinish(String localPath, ZumoFile uploadedFile) throws RemoteException;

    /**
     * Base of a client's implementation.
     */
    public static abstract class Stub extends Binder implements IZumoServiceUploadProgressCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceUploadProgressCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
