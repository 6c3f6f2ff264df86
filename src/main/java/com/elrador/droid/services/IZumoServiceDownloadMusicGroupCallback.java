package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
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

    /**
     * Base of a client's implementation.
     */
    public static abstract class Stub extends Binder implements IZumoServiceDownloadMusicGroupCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the callback held by an in-process binder; null for a null binder or any other
         * binder, as nothing marshals calls across processes.
         */
        public static IZumoServiceDownloadMusicGroupCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IZumoServiceDownloadMusicGroupCallback) {
                return (IZumoServiceDownloadMusicGroupCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
