package com.elrador.droid.managers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;
import android.widget.MediaController;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.app.RunnableManager;
import com.elrador.constants.MusicPlayerError;
import com.elrador.constants.MusicSort;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.URIHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.Playlist;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.utils.LRUCache;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public class MusicPlayerManager implements MediaController.MediaPlayerControl,
        OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
        OnInfoListener, OnPreparedListener {

    public static final String TAG = MusicPlayerManager.class.getSimpleName();
    private static final int CACHE_SIZE = 2000;
    private static final int PAGE_LIMIT = 50;
    private static final float INITIAL_MUSIC_VOLUME = 1.0f;
    private static final int FUTURE_NEXT_SONG_DURATION = 750;
    private static final int FUTURE_PREFETCH_DURATION = 15000;

    private static MusicPlayerManager sInstance;

    // Cache for SongInfo objects
    private final LRUCache<Integer, SongInfo> songQueue =
            new LRUCache<Integer, SongInfo>(CACHE_SIZE);
    // If the cache is RANDOM. these map to the songQueue indices after mixing.
    // i.e. the user needs the Nth song so it is stored in the song queue
    // at index = shuffleQueue.get(N).
    // Otherwise, the index N is used directly.
    private List<Integer> shuffleQueue;
    // These are the parameters originally used to build the queue.
    private Playlist selectedPlaylist;
    private String selectedArtist;
    private String selectedAlbum;
    private String selectedGenre;
    private List<String> validServers;
    private MusicSort preferredSorting;
    private boolean pagingEnabled = false;
    private boolean onlyAvailable = false;
    // playback status bits
    private int offset; // Current index in the queue.
    /**
     * Steps greater than 1 come from skipping failed songs. Example: nextOffset 2 jumps over one
     * song.
     */
    private int nextOffset = 1; // Offset increment for the next song.
    private int prevOffset = 1; // Offset decrement for the previous song.
    private float volume = INITIAL_MUSIC_VOLUME;
    private boolean random = false;
    private boolean repeating = false;
    private boolean isPaused = false;
    private boolean isActive = false;
    // Set while waiting for the current song's server to come back online
    private boolean isReconnecting = false;
    // The currently playing Audio Player
    private ZumoMediaPlayer currentMediaPlayer;
    // The next Audio Player
    private ZumoMediaPlayer nextMediaPlayer;
    private Future<?> prefetchFuture;
    private Future<?> nextSongPlaybackFuture;
    // The set of media players created by the multimedia manager
    private final Set<ZumoMediaPlayer> mediaPlayers = Collections
            .synchronizedSet(new HashSet<ZumoMediaPlayer>() {
                private static final long serialVersionUID = -4906922043231321379L;
            });
    private ComponentName mediaButtonResponder;
    private MusicPlayerDelegate delegate;
    private BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first broadcast ends the wait and unregisters the receiver, whichever server it
            // names. Playback resumes only if the broadcast names the current song's server and
            // reports it online.
            if (isReconnecting) {
                isReconnecting = false;
                String serverId = intent
                        .getStringExtra("com.elrador.local.server.serverId");
                boolean isOnline = intent.getBooleanExtra(
                        "com.elrador.local.server.serverStatus", false);
                SongInfo song = getCurrentSong();
                String songServerID = song.getServerId();
                if (songServerID != null && songServerID.equals(serverId)) {
                    if (isOnline) {
                        startNextSong();
                    } else {
                        Log.i(TAG, "Song server is offline, Server ID = "
                                + songServerID + ", Song=" + song);
                        if (delegate != null) {
                            delegate.onPlaybackError(song,
                                    MusicPlayerError.SONG_SERVER_OFFLINE_ERROR,
                                    0, 0);
                        }
                    }
                }
            }
            // The receiver may already be gone through pause or stop. Unregistering twice throws
            // IllegalArgumentException, which is ignored.
            try {
                ZumoDroid.getInstance().unregisterReceiver(serverReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }
    };

    private OnAudioFocusChangeListener audioFocusListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Only permanent focus loss pauses playback. Transient losses and focus gains
                    // change nothing.
                    if (isPlaying()) {
                        pause();
                    }
                default:
                    // we dont care in other cases...
            }
        }
    };

    private MusicPlayerManager() {
        mediaButtonResponder = new ComponentName(ZumoDroid.getInstance()
                .getPackageName(),
                ZumoMediaButtonReceiver.class.getName()
        );
    }

    /**
     * Only empty slots are filled. Both players are tracked in mediaPlayers, so shutdownPlayers
     * and setVolume reach them.
     */
    private synchronized void setupPlayers() {
        if (currentMediaPlayer == null) {
            currentMediaPlayer = new ZumoMediaPlayer();
            mediaPlayers.add(currentMediaPlayer);
        }
        if (nextMediaPlayer == null) {
            nextMediaPlayer = new ZumoMediaPlayer();
            mediaPlayers.add(nextMediaPlayer);
        }
    }

    public static synchronized MusicPlayerManager getInstance() {
        if (sInstance == null) {
            sInstance = new MusicPlayerManager();
        }
        return sInstance;
    }

    /**
     * The next getInstance builds a fresh manager.
     */
    public static synchronized void shutdown() {
        if (sInstance != null) {
            sInstance.stop();
            sInstance = null;
        }
    }

    // Media Controller Methods

    // Returns whether or not the multimedia manager can pause
    @Override
    public boolean canPause() {
        return true;
    }

    // Returns whether or not the multimedia manager can seek backwards when playing
    @Override
    public boolean canSeekBackward() {
        return true;
    }

    // Returns whether or not the mulitmedia manager can seek forwards when playing
    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return currentMediaPlayer != null ? currentMediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public int getBufferPercentage() {
        int duration = getDuration();
        return duration == 0 ? 0 : (int) ((long) getCurrentPosition() * 100 / duration);
    }

    @Override
    public int getCurrentPosition() {
        if (currentMediaPlayer == null || !currentMediaPlayer.isPrepared()) {
            // if there's no media player, treat it as if it's tracking at position 0
            return 0;
        }
        return currentMediaPlayer.getCurrentPosition();
    }

    // Returns the duration in milliseconds of the currently playing song
    @Override
    public int getDuration() {
        int duration = 0;
        if (getCurrentSong() == null) {
            duration = 0;
        } else {
            // Song length is in seconds, so 215 becomes 215000 ms. The player's own duration is
            // used when the length is unknown (0) or the position has run past it.
            duration = getCurrentSong().getLength() * 1000;
            if (currentMediaPlayer != null && currentMediaPlayer.isPrepared()) {
                if (duration == 0 || getCurrentPosition() > duration) {
                    // Fall back to whatever the player reports
                    duration = currentMediaPlayer.getDuration();
                }
            }
        }
        return duration;
    }

    // Returns whether or not the multimedia manager is playing when accessed
    @Override
    public boolean isPlaying() {
        // A player that is not prepared, including a released one, is never queried. It counts as
        // not playing.
        return currentMediaPlayer != null && currentMediaPlayer.isPrepared() ? currentMediaPlayer
                .isPlaying()
                : false;
    }

    // Returns whether or not the multimedia manager is paused when accessed
    public boolean isPaused() {
        return isPaused;
    }

    // Returns whether or not the multimedia manager is active when accessed
    public boolean isActive() {
        return this.isActive;
    }

    @Override
    public void seekTo(int msec) {
        if (currentMediaPlayer != null && currentMediaPlayer.isPrepared()) {
            // Seeking to 0 is always allowed. Other positions need a seekable source within the
            // player's duration.
            if (msec == 0 || (currentMediaPlayer.seekable &&
                    msec <= currentMediaPlayer.getDuration())) {
                currentMediaPlayer.seekTo(msec);
            }
        }
    }

    // Pauses the multimedia manager; sends message to pause delegate
    @Override
    public void pause() {
        pause(true);
    }

    // Pauses the multimedia manager; sets delegates pause message if SendPauseNotification
    private synchronized void pause(boolean sendPauseNotification) {
        isReconnecting = false;
        isActive = false;
        try {
            ZumoDroid.getInstance().unregisterReceiver(serverReceiver);
        } catch (IllegalArgumentException ignore) {
        }
        if (isPlaying()) {
            isPaused = true;
            currentMediaPlayer.pause();
            if (sendPauseNotification && delegate != null) {
                delegate.onPlaybackPaused(getCurrentSong());
            }
        }
    }

    // Stops the multimedia manager; the stopped delegate is told no new queue follows
    public void stop() {
        stop(false);
    }

    // Stops the multimedia manager
    private synchronized void stop(boolean newQueue) {
        isReconnecting = false;
        isActive = false;
        isPaused = false;
        try {
            AudioManager am = (AudioManager) ZumoDroid.getInstance()
                    .getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(audioFocusListener);
            am.unregisterMediaButtonEventReceiver(mediaButtonResponder);
            ZumoDroid.getInstance().unregisterReceiver(serverReceiver);
        } catch (IllegalArgumentException ignore) {
        }
        // cancel(false) does not interrupt a prefetch that is already running.
        if (prefetchFuture != null && !prefetchFuture.isDone()) {
            prefetchFuture.cancel(false);
        }
        // This pause sends no notification because onPlaybackStopped follows.
        if (isPlaying()) {
            pause(false);
        }
        if (delegate != null && songQueue != null) {
            delegate.onPlaybackStopped(newQueue);
        }
        shutdownPlayers();
        songQueue.clear();
        shuffleQueue = null;
        selectedPlaylist = null;
        selectedArtist = null;
        selectedAlbum = null;
        selectedGenre = null;
        validServers = null;
        preferredSorting = null;
        pagingEnabled = false;
        onlyAvailable = false;
        random = false;
        repeating = false;
        nextOffset = 1;
        prevOffset = 1;
        offset = 0;
    }

    // Destroys all Audio Players Created by the Multimedia Manager and frees up memory
    private synchronized void shutdownPlayers() {
        for (ZumoMediaPlayer player : mediaPlayers) {
            player.status = PreparedStatus.NOT_PREPARED;
            player.release();
            if (player == currentMediaPlayer) {
                currentMediaPlayer = null;
            }
            if (player == nextMediaPlayer) {
                nextMediaPlayer = null;
            }
        }
        mediaPlayers.clear();
    }

    // Sets up audio and the delegates 'playback started' message; starts the audio player
    @Override
    public synchronized void start() {
        // -- Start the multimedia player --
        if (currentMediaPlayer != null && currentMediaPlayer.isPrepared()) {
            AudioManager am = (AudioManager) ZumoDroid.getInstance()
                    .getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            Log.i(TAG, "Registering media button handler: " + mediaButtonResponder);
            am.registerMediaButtonEventReceiver(mediaButtonResponder);
            SongInfo song = getCurrentSong();
            Log.d(TAG, "Starting Song=" + song);
            isActive = true;
            isPaused = false;
            currentMediaPlayer.start();
            if (delegate != null) {
                delegate.onPlaybackStarted(song);
            }
        }
    }

    // Begins the multimedia manager
    private void startQueueAtCurrentSong() {
        isActive = true;
        isPaused = false;
        prepareMediaPlayer(currentMediaPlayer, getCurrentSong(), true);
        if (delegate != null) {
            delegate.onSongSelected(getCurrentSong());
        }
    }

    /**
     * Earlier pending prepares are cancelled, so rapid skips prepare only the last selected song.
     * The task reads the current player and song when it runs, not when it is scheduled.
     */
    private synchronized void futurePrepareMediaPlayer() {
        // cancel any pending future task
        if (nextSongPlaybackFuture != null && !nextSongPlaybackFuture.isDone()) {
            nextSongPlaybackFuture.cancel(false);
        }
        // schedule a task to play the next song
        nextSongPlaybackFuture = RunnableManager.getInstance().scheduleOneTimeTask(
                new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        prepareMediaPlayer(currentMediaPlayer, getCurrentSong(), true);
                        synchronized (MusicPlayerManager.this) {
                            nextSongPlaybackFuture = null;
                        }
                    }
                }, FUTURE_NEXT_SONG_DURATION);
    }

    private void prepareMediaPlayer(ZumoMediaPlayer player, SongInfo song, boolean async) {
        if (player != null && song != null) {
            URI songURI = null;
            try {
                synchronized (player) {
                    // A player already preparing or prepared for this song is left alone, so
                    // repeated prefetches cost nothing.
                    if (player.isSetup(song)) {
                        return;
                    }
                    player.status = PreparedStatus.NOT_PREPARED;
                    player.preparedSong = song;
                    player.betterReset();
                    String path = null;
                    boolean seekable = false;
                    // A DRM song fails through the catch below. There handleError reports
                    // SONG_DRM_ERROR if it was the current song.
                    if (song.isDrmProtected()) {
                        throw new IllegalArgumentException(
                                "Attempting to get URI for DRMed song " + song);
                    } else {
                        songURI = ZumoManager.getInstance().getSongStreamURI(song, true);
                    }
                    // Local files are seekable at once. Streams start unseekable and are updated
                    // from media info in the background.
                    if (URIHelper.isFile(songURI)) {
                        path = (new File(songURI)).getAbsolutePath();
                        seekable = true;
                    } else {
                        path = songURI.toString();
                    }
                    // An IllegalStateException gets one reset and retry. A second failure falls
                    // through to the outer catch.
                    try {
                        player.betterPrepare(path, seekable, async);
                    } catch (IllegalStateException ise) {
                        Log.w(TAG, "Failed to prepare, retrying for Player=" + player, ise);
                        player.betterReset();
                        player.betterPrepare(path, seekable, async);
                    }
                }
            } catch (Exception e) {
                // songURI is null when the failure came before a URI was obtained, as with DRM
                // songs, and then nothing is logged here.
                if (songURI != null) {
                    Log.e(TAG, "Error in prepareMediaPlayer(). Player=" + player
                            + ", URI=" + songURI, e);
                }
                handleError(player, song, (player == currentMediaPlayer),
                        MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return;
            }
            if (!player.seekable) {
                SafeRunnable runnable = new SafeRunnable() {
                    public void safeRun() {
                        try {
                            MediaInfo info = ZumoManager.getInstance().getMediaInfo(song, false);
                            if (info != null) {
                                synchronized (player) {
                                    // The player may have moved to another song while media info
                                    // was fetched, so seekability is set only if it still holds
                                    // this one.
                                    if (player.isSetup(song)) {
                                        // Streams that aren't transcoded can be seeked
                                        player.seekable = !info.needsTranscode();
                                    }
                                }
                            }
                        } catch (RemoteServerException e) {
                            Log.w(TAG, "Failed to get media info for Song=" + song + ", Reason=" + e);
                        }
                        return;
                    }
                };
                RunnableManager.getInstance().scheduleOneTimeTask(runnable);
            }
        }
    }

    // Starts to play the next song on the playlist
    public synchronized SongInfo startNextSong() {
        if (prefetchFuture != null && !prefetchFuture.isDone()) {
            prefetchFuture.cancel(false);
        }
        SongInfo nextSong = getNextSong();
        if (nextSong != null) {
            // Here we need to pause WITHOUT sending pause notification
            pause(false);
            // STARTED means an async prepare is still under way, and RESETTING means a reset is in
            // progress. Such a player is not reset again. Its listeners are swapped so that any
            // late callback only releases it and never reaches this manager. It is released off
            // this thread so this locked section does not wait on it.
            if (currentMediaPlayer.status == PreparedStatus.STARTED ||
                    currentMediaPlayer.status == PreparedStatus.RESETTING) {
                // An in-use player is not reset; it is released on a separate thread
                // and replaced with a fresh one.
                currentMediaPlayer.setOnErrorListener(new OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.release();
                        return true;
                    }
                });
                currentMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                currentMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.release();
                    }
                });
                final ZumoMediaPlayer releaseMediaPlayer = currentMediaPlayer;
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                releaseMediaPlayer.release();
                            }
                        }
                ).start();
                // The player is dropped from the set before setupPlayers. setupPlayers then
                // refills only the empty current slot. The dropped player is no longer reached by
                // shutdownPlayers or setVolume.
                mediaPlayers.remove(currentMediaPlayer);
                currentMediaPlayer = null;
                setupPlayers();
            } else {
                currentMediaPlayer.betterReset();
            }
            // The prefetched spare becomes current. The old current, whether reset or newly
            // created, becomes the spare for the next prefetch.
            ZumoMediaPlayer tmp = currentMediaPlayer;
            currentMediaPlayer = nextMediaPlayer;
            nextMediaPlayer = tmp;
            // The move uses the pending step and then records it as the way back. Example: offset
            // 5 and nextOffset 2, after one failed prefetch was skipped, give offset 7 and
            // prevOffset 2. The previous song is then 5 again.
            int oldNextOffset = nextOffset;
            offset += nextOffset;
            nextOffset = 1;
            prevOffset = oldNextOffset;
            isActive = true;
            isPaused = false;
            if (delegate != null) {
                delegate.onSongSelected(nextSong);
            }
            // If the spare is still preparing this song, isSetup is true but the player is not yet
            // prepared. start() would then do nothing, and onPrepared starts it instead because
            // isActive is set. A spare prepared for some other song is re-prepared after a short
            // delay.
            if (!currentMediaPlayer.isSetup(nextSong)) {
                // The prefetched player isn't set up for this song, so prepare it
                // after a short delay.
                futurePrepareMediaPlayer();
            } else if (!isPlaying()) {
                start();
            }
        } else {
            // Running past the end of a non-repeating queue stops playback and clears the queue.
            stop(false);
        }
        return nextSong;
    }

    public synchronized SongInfo startPreviousSong() {
        SongInfo prevSong = getPreviousSong();
        if (prevSong != null) {
            if (prefetchFuture != null && !prefetchFuture.isDone()) {
                prefetchFuture.cancel(false);
            }
            // Here we need to pause WITHOUT sending pause notification
            pause(false);
            if (currentMediaPlayer.status == PreparedStatus.STARTED ||
                    currentMediaPlayer.status == PreparedStatus.RESETTING) {
                // An in-use player is not reset; it is released on a separate thread
                // and replaced with a fresh one.
                currentMediaPlayer.setOnErrorListener(new OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.release();
                        return true;
                    }
                });
                currentMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                currentMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.release();
                    }
                });
                final ZumoMediaPlayer releaseMediaPlayer = currentMediaPlayer;
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                releaseMediaPlayer.release();
                            }
                        }
                ).start();
                mediaPlayers.remove(currentMediaPlayer);
                currentMediaPlayer = null;
                setupPlayers();
            } else {
                currentMediaPlayer.betterReset();
            }
            // Going back makes the spare current. The spare holds the prefetched next song, not
            // the previous one, so a prepare is always scheduled below. The old current becomes
            // the spare.
            ZumoMediaPlayer tmp = nextMediaPlayer;
            nextMediaPlayer = currentMediaPlayer;
            currentMediaPlayer = tmp;
            // This mirrors startNextSong. Example: offset 7 and prevOffset 2 give offset 5 and
            // nextOffset 2, so "next" returns to 7.
            int oldPrevOffset = prevOffset;
            offset -= prevOffset;
            prevOffset = 1;
            nextOffset = oldPrevOffset;
            isActive = true;
            isPaused = false;
            if (delegate != null) {
                delegate.onSongSelected(prevSong);
            }
            futurePrepareMediaPlayer();
        } else {
            // With no previous song, because the queue is at its start and not repeating, the
            // current song restarts.
            seekTo(0);
        }
        return prevSong;
    }

    // Plays a list of songs with the given criterions
    public void playSongs(String artist, String album, String genre,
            int selected, boolean onlyAvailable, boolean shuffle,
            MusicSort sorting) {
        playSongs(artist, album, genre, null, selected, onlyAvailable, shuffle, sorting);
    }

    public synchronized void playSongs(String artist, String album, String genre,
            List<String> serverIds, int selected, boolean onlyAvailable,
            boolean shuffle, MusicSort sorting) {
        Log.i(TAG, "playSongs(artist=" + artist + ", album=" + album + ", genre=" + genre +
                ", serverIds=" + serverIds + ", " + selected + ", " +
                onlyAvailable + ", " + shuffle + ")");
        // stop(true) tells the delegate a new queue follows. Players are recreated because stop
        // released them.
        stop(true);
        setupPlayers();
        this.selectedArtist = artist;
        this.selectedAlbum = album;
        this.selectedGenre = genre;
        this.preferredSorting = sorting;
        this.validServers = serverIds;
        this.onlyAvailable = onlyAvailable;
        this.random = shuffle;
        this.pagingEnabled = true;
        int length = (int) SongInfo.getTotalSongs(selectedArtist, selectedAlbum,
                selectedGenre, validServers, onlyAvailable);
        setupShuffleQueue(selected, length);
        startQueueAtCurrentSong();
    }

    // Plays the given list of songs
    public synchronized void playSongs(final List<SongInfo> songs, final int selected,
            final boolean shuffle) {
        if (songs == null || songs.isEmpty()) {
            return;
        }
        Log.i(TAG, "playSongs(listSize=" + songs.size() + ", " + selected + ", " + shuffle + ")");
        stop(true);
        setupPlayers();
        random = shuffle;
        // stop(true) has cleared shuffleQueue, so this returns songs.size(), which then sizes the
        // new queue.
        int length = loadSongList(songs, 0);
        setupShuffleQueue(selected, length);
        startQueueAtCurrentSong();
    }

    // Plays a song from the passed in Playlist.
    public synchronized void playSongs(Playlist playlist, int selected,
            boolean onlyAvailable, boolean shuffle) {
        String playlistString = null;
        if (playlist == null) {
            playlistString = null;
        } else {
            playlistString = "[" + playlist.getPlaylistId() + ", " + playlist.getServerId() + "]";
        }
        Log.i(TAG, "playSongs(playlist=" + playlistString + ", " + selected + ", " +
                onlyAvailable + ", " + shuffle + ")");
        if (playlist != null) {
            stop(true);
            setupPlayers();
            selectedPlaylist = playlist;
            this.onlyAvailable = onlyAvailable;
            random = shuffle;
            pagingEnabled = true;
            int length = playlist.getTracks(onlyAvailable).size();
            setupShuffleQueue(selected, length);
            startQueueAtCurrentSong();
        }
    }

    // Plays a song from the passed in Folder
    public synchronized void playSongs(RemoteFile folder, SongInfo selectedSong, boolean shuffle) {
        String folderString = null;
        if (folder == null) {
            folderString = null;
        } else {
            folderString = "[" + folder.getFileId() + ", " + folder.getServerId() + "]";
        }
        String songString = null;
        if (selectedSong != null) {
            songString = "[" + selectedSong.getFileId() + ", " + selectedSong.getServerId() + "]";
        }
        Log.i(TAG, "playSongs(folder=" + folderString + ", song=" + songString + ", " + shuffle +
                ")");
        if (folder != null) {
            stop(true);
            setupPlayers();
            random = shuffle;
            List<SongInfo> songs = SongInfo.getSongsForFolder(folder);
            int length = loadSongList(songs, 0);
            // If the selected song is absent from the folder, -1 starts the queue at its first
            // position.
            int selected = -1;
            if (selectedSong != null) {
                for (int i = 0; i < length; ++i) {
                    if (selectedSong.equals(songQueue.get(i))) {
                        selected = i;
                        break;
                    }
                }
            }
            setupShuffleQueue(selected, length);
            startQueueAtCurrentSong();
        }
    }

    private synchronized void setupShuffleQueue(int selected, int length) {
        // -- Generate a list of Integers 0...length --
        List<Integer> newShuffleQueue =
                Collections.synchronizedList(new ArrayList<Integer>(length));
        // The list is built even when not random. Its size still bounds the queue, though getSong
        // then uses positions directly as song indices.
        for (int i = 0; i < length; ++i) {
            if (i != selected) {
                newShuffleQueue.add(i);
            }
        }
        // Example: length 5, selected 2. The list [0,1,3,4] might shuffle to [3,0,4,1]. Appending
        // the head gives [3,0,4,1,3], and setting position 0 gives [2,0,4,1,3]. The displaced song
        // moves to the end, so every index appears exactly once.
        Collections.shuffle(newShuffleQueue);
        // A selected value of -1 pins nothing, so the queue starts from the shuffled head.
        if (selected >= 0) {
            // -- Place currently playing song in the 0th position --
            if (newShuffleQueue.size() > 0) {
                newShuffleQueue.add(newShuffleQueue.get(0));
                newShuffleQueue.set(0, selected);
            } else {
                newShuffleQueue.add(selected);
            }
        }
        // In random mode the selected song sits at position 0. Otherwise the position equals the
        // song index.
        if (random) {
            offset = 0;
        } else {
            if (selected >= 0) {
                offset = selected;
            } else {
                offset = 0;
            }
        }
        shuffleQueue = newShuffleQueue;
    }

    private int loadSongList(List<SongInfo> songList, int offset) {
        int inserted = 0;
        for (int i = 0; i < songList.size(); ++i) {
            // Once a queue exists, inserts stop at the first index past its size, so a page cannot
            // grow the cache beyond the queue. After stop the queue is null, so the whole list is
            // inserted and the count equals the list size.
            if (shuffleQueue == null || (offset + i) <= shuffleQueue.size()) {
                songQueue.put(offset + i, songList.get(i));
                ++inserted;
            } else {
                break;
            }
        }
        return inserted;
    }

    // Returns the volume of the Audio Player when accessed
    public float getVolume() {
        return volume;
    }

    // Sets the volume of the Audio Player
    public void setVolume(float leftVolume, float rightVolume) {
        for (ZumoMediaPlayer player : mediaPlayers) {
            player.setVolume(leftVolume, rightVolume);
        }
        // The stored volume is the channel average, so 0.2 and 0.8 give 0.5. Players created later
        // use that value on both channels.
        volume = (leftVolume + rightVolume) / 2.0f;
    }
    
    // Sets the Delegate and its methods to be accessed by the Multimedia Manager in other methods
    public void setDelegate(MusicPlayerDelegate delegate) {
        this.delegate = delegate;
    }

    // Returns what the current song is based on the offset when accessed
    public SongInfo getCurrentSong() {
        return getSong(offset);
    }

    // Returns what the next song will be when accessed
    public SongInfo getNextSong() {
        return getSong(offset + nextOffset);
    }

    // Returns what the previous song was when accessed
    public SongInfo getPreviousSong() {
        return getSong(offset - prevOffset);
    }

    // Clears the song cache, keeping only the currently playing song
    public synchronized void invalidateCache() {
        // Only bother ensuring we can continue.
        if (pagingEnabled && shuffleQueue != null && shuffleQueue.size() != 0) {
            // Only the current song survives, kept under its song index. Everything else reloads
            // page by page on demand.
            final int index = currentSongIndex();
            final SongInfo song = getCurrentSong();
            Log.i(TAG, "Clearing music cache... Song[" + index + "] = " + song);
            songQueue.clear();
            if (song != null) {
                songQueue.put(index, song);
            }
        }
    }

    // The song index of the current queue position, which repeating may have moved past either
    // end of a non-empty queue.
    private int currentSongIndex() {
        final int wrapped = ((offset % shuffleQueue.size()) + shuffleQueue.size())
                % shuffleQueue.size();
        return random ? shuffleQueue.get(wrapped) : wrapped;
    }

    // Returns the song given a certain index
    private synchronized SongInfo getSong(final int raw_index) {
        SongInfo song = null;
        // This returns null when there is no queue (for example after stop) or when the index is
        // out of range and repeating is off. Callers read null as "no such song".
        if (songQueue != null && shuffleQueue != null && shuffleQueue.size() != 0) {
            // Out-of-range indices are only allowed when repeating
            if (repeating || (raw_index >= 0 && raw_index < shuffleQueue.size())) {
                int index = raw_index;
                // Wrap the index into the queue's range
                while (index < 0) {
                    index += shuffleQueue.size();
                }
                while (index >= shuffleQueue.size()) {
                    index -= shuffleQueue.size();
                }
                // In random mode the queue position is mapped to a song index. songQueue is always
                // keyed by song index.
                int adjusted_index = random ? shuffleQueue.get(index) : index;
                song = songQueue.get(adjusted_index);
                if (pagingEnabled && song == null) {
                    // We didn't have that in our cache...
                    // See if we have the page...
                    int current = currentSongIndex();
                    SongInfo curSong = null;
                    // Pages are aligned to PAGE_LIMIT. Example: song index 123 gives page 100,
                    // which loads songs 100 to 149 under keys 100 to 149.
                    int page = (adjusted_index / PAGE_LIMIT) * PAGE_LIMIT;
                    // The current song is saved only when it lies in the page about to be
                    // reloaded. Example: current 120 with page 100 falls inside [100, 150).
                    if (page <= current && (page + PAGE_LIMIT) > current) {
                        curSong = songQueue.get(current);
                    }

                    List<SongInfo> songs = null;

                    if (selectedPlaylist != null) {
                        songs = selectedPlaylist.getSongs(PAGE_LIMIT, page, onlyAvailable);
                    } else {
                        songs = SongInfo.getSongs(selectedArtist, selectedAlbum, selectedGenre,
                                validServers, onlyAvailable, PAGE_LIMIT, page, preferredSorting);
                    }
                    loadSongList(songs, page);
                    song = songQueue.get(adjusted_index);
                    /*
                     * What if the user reloaded the cache while we were trying to
                     * get a valid song.
                     * We need to aggressively make sure the cache has the OLD song's index.
                     */
                    if (curSong != null) {
                        songQueue.put(current, curSong);
                    }
                }
            }
        }
        return song;
    }

    public boolean isRandom() {
        return random;
    }

    /**
     * The flag flips at once. The queue is rebuilt later on another thread under this object's
     * lock, so getSong may briefly read the old queue with the new flag.
     */
    public void setRandom(boolean rand) {
        final boolean r = rand;
        final int oldOffset = offset;
        if (random != rand) {
            random = r;
            Thread nextThread = new Thread() {
                @Override
                public void run() {
                    synchronized (MusicPlayerManager.this) {
                        if (isRandom() && shuffleQueue != null) {
                            // Turning random on pins the current song, which is still a song index
                            // at this point, to position 0, and sets offset to 0.
                            setupShuffleQueue(offset, shuffleQueue.size());
                        } else {
                            // This is only fair if we are in shuffleQueue and the same
                            // condition (true, false) still maps to true or false.
                            if (r == isRandom() && offset == oldOffset) {
                                offset = findOffset(r, oldOffset);
                            }
                        }
                    }
                }
            };
            nextThread.start();
        }
    }

    /**
     * Example with queue [2,0,4,1,3]: leaving random at position 1 returns song 0, and entering
     * random for song 4 returns position 2. An out-of-range oldOffset yields 0.
     */
    private synchronized int findOffset(boolean changingToRandom, int oldOffset) {
        int retval = 0;
        // NOTE: If oldOffset < 0 || oldOffset > length => 0
        if (oldOffset >= 0 && shuffleQueue != null && oldOffset < shuffleQueue.size()) {
            // If we're changing to rand, the SONG is what's important, not the index
            if (changingToRandom) {
                for (int j = 0; j < shuffleQueue.size(); j++) {
                    if (shuffleQueue.get(j) == oldOffset) {
                        retval = j; // We found it.
                        break;
                    }
                }
            } else {
                retval = shuffleQueue.get(oldOffset);
            }
        }
        return retval;
    }

    public boolean isLooping() {
        return currentMediaPlayer != null && currentMediaPlayer.isPrepared() ? currentMediaPlayer
                .isLooping()
                : false;
    }

    public void setLooping(boolean looping) {
        if (currentMediaPlayer != null && currentMediaPlayer.isPrepared()) {
            currentMediaPlayer.setLooping(looping);
        }
    }

    public boolean isRepeating() {
        return repeating;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // Each buffering update below 100 percent pushes the prefetch back to 15 seconds after the
        // latest update. An update at 100 does not reschedule, so an already scheduled prefetch
        // still runs.
        if (player == currentMediaPlayer && percent != 100) {
            synchronized (this) {
                if (prefetchFuture != null && !prefetchFuture.isDone()) {
                    prefetchFuture.cancel(false);
                }
                prefetchFuture = RunnableManager.getInstance().scheduleOneTimeTask(
                        new SafeRunnable() {
                            public void safeRun() {
                                // The spare player is prepared with the song that follows, so
                                // startNextSong can swap straight to it.
                                prepareMediaPlayer(nextMediaPlayer, getNextSong(), true);
                                Log.i(TAG, "Prefetching next song");
                                synchronized (MusicPlayerManager.this) {
                                    prefetchFuture = null;
                                }
                            }
                        }, FUTURE_PREFETCH_DURATION);
            }
        }
    }

    public interface MusicPlayerDelegate {
        void onPlaybackPaused(SongInfo song);

        void onPlaybackStopped(boolean newQueue);

        void onPlaybackStarted(SongInfo song);

        void onSongSelected(SongInfo song);

        void onPlaybackError(SongInfo song, MusicPlayerError error, int what, int extra);
    }

    /**
     * STARTED means preparing, FINISHED means prepared, RESETTING means inside betterReset, and
     * RELEASED is final.
     */
    private enum PreparedStatus {
        NOT_PREPARED,
        STARTED,
        FINISHED,
        RESETTING,
        RELEASED
    }

    /**
     * Each instance records the song it was prepared for. It takes the manager's volume and
     * listeners when created.
     */
    private class ZumoMediaPlayer extends MediaPlayer {

        private SongInfo preparedSong;
        private boolean seekable;
        private boolean hasError;
        private PreparedStatus status = PreparedStatus.NOT_PREPARED;

        public ZumoMediaPlayer() {
            super();
            setVolume(volume, volume);
            setOnBufferingUpdateListener(MusicPlayerManager.this);
            setOnCompletionListener(MusicPlayerManager.this);
            setOnErrorListener(MusicPlayerManager.this);
            setOnInfoListener(MusicPlayerManager.this);
            setOnPreparedListener(MusicPlayerManager.this);
        }

        /**
         * Every player reports unprepared while no queue exists, so position, duration and playing
         * checks read as idle after stop.
         */
        boolean isPrepared() {
            return songQueue != null && shuffleQueue != null && shuffleQueue.size() != 0 &&
                    status == PreparedStatus.FINISHED;
        }

        boolean isSetup(SongInfo song) {
            return songQueue != null && shuffleQueue != null && shuffleQueue.size() != 0
                    && song != null && song.equals(preparedSong) &&
                    (status == PreparedStatus.STARTED || status == PreparedStatus.FINISHED);
        }

        /**
         * During the reset the status is RESETTING so that onError ignores errors it raises. A
         * failed reset is retried once, and a second failure propagates. The status ends
         * NOT_PREPARED either way.
         */
        void betterReset() {
            try {
                // If the reset fails, it is retried once
                status = PreparedStatus.RESETTING;
                super.reset();
                hasError = false;
            } catch (Exception e) {
                Log.w(TAG, "Reset() failed, retrying... Player=" + this, e);
                super.reset();
                hasError = false;
            } finally {
                status = PreparedStatus.NOT_PREPARED;
            }
        }

        void betterPrepare(String songURI, boolean seekable, boolean async) throws
                IllegalStateException, IOException {
            // A released player is never prepared again, and it stays RELEASED.
            if (status == PreparedStatus.RELEASED) {
                return;
            }
            Log.i(TAG, "Preparing song, Player=" + this);
            super.setDataSource(songURI);
            super.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.seekable = seekable;
            if (async) {
                // STARTED marks a prepare in progress. For async prepares, onPrepared sets
                // FINISHED.
                status = PreparedStatus.STARTED;
                super.prepareAsync();
            } else {
                status = PreparedStatus.STARTED;
                super.prepare();
                status = PreparedStatus.FINISHED;
            }
        }

        @Override
        public void release() {
            // The status is set before the native release, so isSetup and isPrepared are false
            // from then on.
            this.status = PreparedStatus.RELEASED;
            super.release();
        }

        @Override
        public String toString() {
            return new StringBuilder(this.getClass().getSimpleName()).append("@").
                    append(Integer.toHexString(this.hashCode())).append(
                    " Prep Status=").append(status).append(", Seekable=").append(seekable).
                    append(", Song=").append(preparedSong).toString();
        }
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mediaPlayer) {
        if (!(mediaPlayer instanceof ZumoMediaPlayer)) {
            Log.e(TAG, "Received Non-ZumoMediaPlayer in onPrepared()! Player=" + mediaPlayer);
            return;
        }
        final ZumoMediaPlayer player = (ZumoMediaPlayer) mediaPlayer;
        // A player not tracked by this manager is released, and its callback is not acted on.
        if (!mediaPlayers.contains(player)) {
            player.release(); // Media player somehow got out of our list ... release it...
        } else {
            Log.d(TAG, "Media Player has been prepared, Player=" + player);
            player.status = PreparedStatus.FINISHED;
            /*
             * It's possible during a failure before the file was prepared we moved
             * on to the next track and didn't pause (i.e. to stop).
             * Only start the NEXT PREPARED player if we're actively playing a song.
             * Otherwise, we should register this as a prefetched item and just "be ready".
             */
            if (player == currentMediaPlayer && isActive) {
                start();
            }
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mediaPlayer) {
        if (!(mediaPlayer instanceof ZumoMediaPlayer)) {
            Log.e(TAG, "Received Non-ZumoMediaPlayer in onCompletion()! Player=" + mediaPlayer);
            return;
        }
        ZumoMediaPlayer player = (ZumoMediaPlayer) mediaPlayer;
        // A completion after an error is ignored here because handleError already chose what plays
        // next.
        if (player.hasError) {
            Log.d(TAG, "Ignoring completion for: " + player);
        } else {
            player.status = PreparedStatus.NOT_PREPARED;
            startNextSong();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        switch (what) {
            // No detailed constants for this
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                Log.w(TAG, "Media Info: Unknown. Player=" + player);
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.w(TAG, "Media Info: Video track lagging. Player=" + player);
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.w(TAG, "Media Info: Bad interleaving. Player=" + player);
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.w(TAG, "Media Info: Not seekable. Player=" + player);
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.w(TAG, "Media Info: Metadata Update. Player=" + player);
                break;
            default:
                Log.w(TAG, "Media Info: Code=" + what + ", Player=" + player);
        }
        // Info events are only logged and always reported as handled.
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        boolean handled = false;
        if (!(mediaPlayer instanceof ZumoMediaPlayer)) {
            Log.e(TAG, "Received Non-ZumoMediaPlayer in onError()! Player=" + mediaPlayer);
            return handled;
        }
        final ZumoMediaPlayer player = (ZumoMediaPlayer) mediaPlayer;
        if (!mediaPlayers.contains(player)) {
            player.release(); // Media player somehow got out of our list ... release it...
            return handled;
        }
        // A reset raises errors of its own on a player that was still preparing. Returning true
        // marks them handled, so Android does not follow up with onCompletion and the queue is not
        // advanced.
        if (player.status == PreparedStatus.RESETTING) {
            Log.w(TAG, "Media Error: Resetting a player in preparing state. Player=" + player);
            return true;
        }
        // This flag makes the onCompletion that Android sends after an unhandled error
        // (handleError returning false) get ignored. handleError has already moved the queue on,
        // so without it the queue would advance twice. betterReset clears the flag.
        player.hasError = true;
        boolean isCurrent = false; // We might have SKIPPED to the next track
        SongInfo song = null;
        synchronized (this) {
            // Remember whether the failing player is the current or the next one
            if (player == currentMediaPlayer) {
                isCurrent = true;
            }
            song = player.preparedSong;
            switch (what) {
                // General Errors
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Log.e(TAG, "Media Error: Unknown. Player=" + player);
                    // The broken player is replaced in the slot it held. The new one gets this
                    // manager's listeners and the current volume but is not prepared.
                    mediaPlayers.remove(player);
                    // Release the broken player and replace it with a new one
                    synchronized (player) {
                        player.release();
                    }
                    if (isCurrent) {
                        currentMediaPlayer = new ZumoMediaPlayer();
                        mediaPlayers.add(currentMediaPlayer);
                    } else {
                        nextMediaPlayer = new ZumoMediaPlayer();
                        mediaPlayers.add(nextMediaPlayer);
                    }
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    Log.e(TAG, "Media Error: Server died. Player=" + player);
                    // Handled via handleError()
                    break;
                // Extra Error
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Log.e(TAG, "Media Error: Not valid for progressive playback. Player=" + player);
                    // Handled via handleError()
                    break;
                default:
                    Log.e(TAG, "Media Info: Code=" + what + ". Player=" + player);
            }
        }
        handled = handleError(player, song, isCurrent, what, extra);
        return handled;
    }

    private boolean handleError(final ZumoMediaPlayer player, SongInfo song, boolean isCurrent,
            int what, int extra) {
        // Stays true for the no-queue, offline and reconnecting cases, so no completion follows
        // those errors.
        boolean handled = true;

        if (songQueue == null || shuffleQueue == null || shuffleQueue.size() == 0) {
            Log.e(TAG, "Playback error because we don't have a queue?! Queue=" + songQueue);
            if (isCurrent && delegate != null) {
                delegate.onPlaybackError(song,
                        MusicPlayerError.SINGLE_MEDIA_ERROR, what, extra);
            }
        } else if (!ZumoDroid.isOnline()) {
            Log.i(TAG, "Playback error because we're not connected... Song=" + song);
            if (isCurrent && delegate != null) {
                delegate.onPlaybackError(song,
                        MusicPlayerError.NETWORK_ERROR, what, extra);
            }

        } else { // We have a queue and a network connection, check the server
            ZumoServer server = null;
            if (song != null) {
                server = ZumoManager.getInstance().getServerById(song.getServerId());
            }
            Log.w(TAG, "Playback error isCurrent=" + isCurrent +
                    ", Server=" + server + ", Song=" + song +
                    ", Player=" + player);
            // A server that is offline and still in its first discovery is waited for, not
            // skipped. Only the current player's failure registers for status broadcasts.
            if (server != null && !server.isOnline() && !server.isZumoDrive() &&
                    server.getServerInfo().isFirstDiscovery()) {
                Log.i(TAG, "Song server is connecting, Server=" + server + ", Song=" + song);
                if (isCurrent) {
                    // Wait for the server's status change before continuing
                    isReconnecting = true;
                    ZumoDroid.getInstance().registerReceiver(serverReceiver,
                            new IntentFilter(ZumoDroid.getInstance()
                                    .getOnlineStatusChangedNotification()));
                    if (delegate != null) {
                        delegate.onPlaybackError(song,
                                MusicPlayerError.SONG_SERVER_RECONNECTING_ERROR, what, extra);
                    }
                }
            } else {
                if (song != null) {
                    // The queue advances only while active, and only if the failed song is still
                    // the current or next one. Errors from a player already skipped past do
                    // nothing.
                    if (isActive) {
                        if (isCurrent && song.equals(getCurrentSong())) {
                            Log.i(TAG, "Starting next song after failure");
                            startNextSong();
                        } else if (!isCurrent && song.equals(getNextSong())) {
                            Log.i(TAG, "Preparing the next song after failure");
                            // Skip past the failed song and prepare the one after it
                            nextOffset++;
                            prepareMediaPlayer(nextMediaPlayer, getNextSong(), true);
                        } else {
                            Log.i(TAG, "Doing nothing after failure");
                        }
                    } else {
                        Log.i(TAG, "Doing nothing after failure");
                    }
                }
                // Only failures of the current player are reported to the delegate. DRM is checked
                // before server state.
                if (song != null && song.isDrmProtected()) {
                    Log.i(TAG, "Song has DRM, Song=" + song);
                    if (isCurrent && delegate != null) {
                        delegate.onPlaybackError(song,
                                MusicPlayerError.SONG_DRM_ERROR, what, extra);
                    }
                } else if (server != null && !server.isOnline()) {
                    Log.i(TAG, "Song server is offline, Server=" + server + ", Song=" + song);
                    if (isCurrent && delegate != null) {
                        delegate.onPlaybackError(song,
                                MusicPlayerError.SONG_SERVER_OFFLINE_ERROR, what, extra);
                    }
                } else if (isCurrent && delegate != null) {
                    delegate.onPlaybackError(song,
                            MusicPlayerError.RECOVERABLE_ERROR, what, extra);
                }
                // Here the error is left unhandled. Android then calls onCompletion, which
                // hasError turns into a no-op.
                handled = false;
            }
        }
        return handled;
    }
}
