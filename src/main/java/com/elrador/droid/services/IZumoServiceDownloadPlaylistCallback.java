package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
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

    /**
     * Base of a client's implementation.
     */
    public static abstract class Stub extends Binder implements IZumoServiceDownloadPlaylistCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the callback held by an in-process binder; null for a null binder or any other
         * binder, as nothing marshals calls across processes.
         */
        public static IZumoServiceDownloadPlaylistCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IZumoServiceDownloadPlaylistCallback) {
                return (IZumoServiceDownloadPlaylistCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
