package com.elrador.droid.services;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Follows the download of a file from start to end (download...WithProgress and
 * downloadFileForUserInteraction). Called on a service thread, once per file.
 */
public interface IZumoServiceDownloadProgressCallback extends IInterface {

    /**
     * The transfer is about to start.
     *
     * @param serverId server of the file
     * @param fileId id of the file
     */
    public void onDownloadWillBegin(String serverId, long fileId) throws RemoteException;

    /**
     * The download was cancelled.
     *
     * @param serverId server of the file
     * @param fileId id of the file
     */
    public void onDownloadWasCancelled(String serverId, long fileId) throws RemoteException;

    /**
     * The download made progress.
     *
     * @param serverId server of the file
     * @param fileId id of the file
     * @param bytesTransferred bytes received so far
     * @param totalBytes size of the file
     */
    public void onDownloadProgress(String serverId, long fileId, long bytesTransferred,
            long totalBytes) throws RemoteException;

    /**
     * The download ended.
     *
     * @param serverId server of the file
     * @param fileId id of the file
     * @param uri the downloaded copy, null when the download failed
     */
    public void onDownloadDidFinish(String serverId, long fileId, Uri uri) throws RemoteException;

    /**
     * Base of a client's implementation.
     */
    public static abstract class Stub extends Binder implements IZumoServiceDownloadProgressCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadProgressCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
