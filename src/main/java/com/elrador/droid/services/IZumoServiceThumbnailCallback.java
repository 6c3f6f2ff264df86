package com.elrador.droid.services;

import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Tells a client that a thumbnail of a requested size is ready (getThumbnailFor... calls). The file is
 * named by server id and file id, and the size echoes the request. Called on a service thread.
 */
public interface IZumoServiceThumbnailCallback extends IInterface {

    /**
     * The thumbnail request ended.
     *
     * @param serverId server of the file, null when no file was given
     * @param fileId id of the file, -1 when no file was given
     * @param height requested maximum height
     * @param width requested maximum width
     * @param uri the cached thumbnail, null when none could be made
     */
    public void onThumbnailDidFinish(String serverId, long fileId, int height, int width,
            Uri uri) throws RemoteException;

    /**
     * The thumbnail request was cancelled.
     *
     * @param serverId server of the file, null when no file was given
     * @param fileId id of the file, -1 when no file was given
     * @param height requested maximum height
     * @param width requested maximum width
     */
    public void onThumbnailCancelled(String serverId, long fileId, int height, int width) throws RemoteException;
}
