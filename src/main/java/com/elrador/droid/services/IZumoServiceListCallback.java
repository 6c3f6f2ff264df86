package com.elrador.droid.services;

import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.ZumoFile;

import java.util.List;

/**
 * Hands a client the children of a folder once listWithUpdate's update has run. Called on a
 * service thread.
 */
public interface IZumoServiceListCallback extends IInterface {

    /**
     * The folder was listed after its update.
     *
     * @param file the folder, null when the listing failed
     * @param children the folder's children as stored after the update, null when the listing failed
     * @param success whether the update succeeded
     */
    public void onListDidFinish(ZumoFile file, List<ZumoFile> children, boolean success) throws RemoteException;

    /**
     * The update of the folder was cancelled.
     *
     * @param file the folder
     */
    public void onListWasCancelled(ZumoFile file) throws RemoteException;
}
