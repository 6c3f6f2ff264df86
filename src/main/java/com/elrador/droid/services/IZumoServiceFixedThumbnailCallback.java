package com.elrador.droid.services;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Tells a client that a thumbnail or preview of the server's fixed sizes is ready
 * (getFixedThumbnailFor... calls). Called on a service thread.
 */
public interface IZumoServiceFixedThumbnailCallback extends IInterface {

    /**
     * The request ended.
     *
     * @param serverId server of the file, null when no file was given
     * @param fileId id of the file, -1 when no file was given
     * @param useSmallResolution true for the thumbnail, false for the preview, as requested
     * @param uri the cached image, null when it could not be had
     */
    public void onThumbnailDidFinish(String serverId, long fileId, boolean useSmallResolution,
            Uri uri) throws RemoteException;

    /**
     * The request was cancelled.
     *
     * @param serverId server of the file, null when no file was given
     * @param fileId id of the file, -1 when no file was given
     * @param useSmallResolution true for the thumbnail, false for the preview, as requested
     */
    public void onThumbnailCancelled(String serverId, long fileId, boolean useSmallResolution) throws RemoteException;

    /**
     * Base of a client's implementation.
     */
    public static abstract class Stub extends Binder implements IZumoServiceFixedThumbnailCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceFixedThumbnailCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
