package com.elrador.droid.services;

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
}
