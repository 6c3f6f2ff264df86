package com.elrador.droid.services;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Tells a client how the download of an artist's or album's songs ended (downloadSongsGroup). The
 * artist and album filters are echoed back so the client can match the result. Called on a service
 * thread.
 */
public interface IZumoServiceDownloadMusicGroupCallback extends IInterface {

    /**
     * The group download ended.
     *
     * @param success whether it succeeded
     * @param artist the artist filter, as given
     * @param album the album filter, as given
     */
    public void onDownloadDidFinish(boolean success, String artist, String album) throws RemoteException;

    /**
     * The group download was cancelled.
     *
     * @param artist the artist filter, as given
     * @param album the album filter, as given
     */
    public void onDownloadWasCancelled(String artist, String album) throws RemoteException;
}
