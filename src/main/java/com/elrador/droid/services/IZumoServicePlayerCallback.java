package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.ZumoSong;

/**
 * Playback events of the service's music player (setMusicPlayerDelegate). Called on the service's
 * threads.
 */
public interface IZumoServicePlayerCallback extends IInterface {

    /**
     * A song became the current song of the queue.
     *
     * @param song the song
     */
    public void onSongSelected(ZumoSong song) throws RemoteException;

    /**
     * Playback started.
     *
     * @param song the song playing
     */
    public void onPlaybackStarted(ZumoSong song) throws RemoteException;

    /**
     * Playback paused.
     *
     * @param song the song paused
     */
    public void onPlaybackPaused(ZumoSong song) throws RemoteException;

    /**
     * Playback stopped.
     *
     * @param isPlayingNewQueue true when it stopped because a new queue is starting
     */
    public void onPlaybackStopped(boolean isPlayingNewQueue) throws RemoteException;

    /**
     * Playback failed.
     *
     * @param song the song that failed, may be null
     * @param errorCause ordinal of the MusicPlayerError
     * @param extra extra code from the player
     * @param extra2 error code specific to the cause
     */
    public void onPlaybackError(ZumoSong song, int errorCause, int extra, int extra2) throws RemoteException;

    /**
     * Base of a client's implementation.
     */
    public static abstract class Stub extends Binder implements IZumoServicePlayerCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServicePlayerCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
