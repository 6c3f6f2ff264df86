package com.elrador.droid.services;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Tells a client how the download of a playlist's songs ended (downloadSongsByPlaylist). Called on a
 * service thread.
 */
public interface IZumoServiceDownloadPlaylistCallback extends IInterface {

    /**
     * The playlist download ended.
     *
     * @param success whether it succeeded
     * @param serverId server of the playlist
     * @param playlistId id of the playlist
     */
    public void onDownloadDidFinish(boolean success, String serverId, long playlistId) throws RemoteException;

    /**
     * The playlist download was cancelled.
     *
     * @param serverId server of the playlist
     * @param playlistId id of the playlist
     */
    public void onDownloadWasCancelled(String serverId, long playlistId) throws RemoteException;
}
