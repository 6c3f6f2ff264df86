package com.elrador.droid.services;

import android.net.Uri;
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
}
