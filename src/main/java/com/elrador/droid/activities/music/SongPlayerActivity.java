/*
 * Drives a full-screen player for music that plays inside the service returned by
 * getZumoService(). The activity plays no audio itself: every transport action (play, pause, seek,
 * previous, next, shuffle, repeat, volume) becomes an IZumoService call, and the screen is redrawn
 * from values read back from the service. onZumoStart reads the launching intent's extras once,
 * then either asks the service to build a new queue or just refreshes from what is already
 * playing. While the screen is started, a service callback and a headset-plug receiver are
 * registered, and onPause removes both and stops polling. A handler message loop redraws the seek
 * bar, time labels, play button and toggles about once a second, and one view holder is kept per
 * screen orientation.
 */
package com.elrador.droid.activities.music;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.constants.MusicPlayerError;
import com.elrador.constants.MusicSort;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServicePlayerCallback;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.MusicPlayerViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManager;

import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SongPlayerActivity extends ZumoActivity implements Refreshable, ActivityInfo, MediaController.MediaPlayerControl {
    private static final String TAG = SongPlayerActivity.class.getSimpleName();

    /**
     * Playback position in milliseconds beyond which the previous button restarts the current song
     * instead of stepping back in the queue. A press at 6000 ms rewinds to 0, while a press at
     * 3000 ms goes to the earlier track.
     */
    private static final int PREV_SONG_POSITION_THRESHOLD = 5000; // 5 seconds

    /**
     * Loads album art into the current holder's artwork view. It is created in onCreate, cancelled
     * per view as holders and songs change, and stopped in onDestroy.
     */
    private ThumbnailManager<ZumoSong> thumbnailRequests;

    /**
     * View holders keyed by the Configuration orientation value, so each orientation's layout is
     * built and wired once and then reused after every rotation.
     */
    private final Map<Integer, MusicPlayerViewHolder> viewHolders = new HashMap<>();
    /**
     * The holder whose view is the content view. All UI updates write to it, and layoutSubviews
     * swaps it on rotation.
     */
    private MusicPlayerViewHolder currentViewHolder;

    /**
     * Set once onZumoStart has consumed the intent extras, so a later start does not restart the
     * same queue. onCreate and onNewIntent clear it so new extras are read.
     */
    private boolean intentLoaded;

    /**
     * Last headset state reported by the plug broadcast. It lets the receiver pause only on an
     * unplug that follows a plug.
     */
    private boolean mIsWiredHeadsetOn = false;
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The HEADSET_PLUG broadcast reports state 0 when the headset is removed. A missing
            // extra defaults to 1 and counts as plugged in.
            final boolean isRemoved = intent.getIntExtra("state", 1) == 0;
            // Requiring a prior plugged state means an unplugged report while no headset was known
            // to be connected does not pause playback.
            if (isRemoved && mIsWiredHeadsetOn) {
                pause();
            }
            mIsWiredHeadsetOn = !isRemoved;
        }
    };

    /**
     * Receives player events from the service. These calls arrive on a binder thread, so any work
     * that touches views is forwarded to the UI thread.
     */
    private final IZumoServicePlayerCallback.Stub mServiceCallback = new IZumoServicePlayerCallback.Stub() {

        // No action is needed on selection; the shown song is updated later by the
        // playback-started event and by polling in updatePausePlay.
        @Override
        public void onSongSelected(final ZumoSong file) throws RemoteException {
        }

        @Override
        public void onPlaybackStarted(final ZumoSong msd) throws RemoteException {
            onPlaybackStartedImpl(msd);
        }

        @Override
        public void onPlaybackError(final ZumoSong msd, final int errorCause,
                final int extra, final int extra2) throws RemoteException {
            onPlaybackErrorImpl(msd, errorCause, extra, extra2);
        }

        @Override
        public void onPlaybackPaused(final ZumoSong msd) throws RemoteException {
            updateMediaControlOnUiThread();
        }

        // Closes the screen when playback stops, unless the stop only happened because the service
        // is switching to a new queue.
        @Override
        public void onPlaybackStopped(final boolean isPlayingNewQueue) throws RemoteException {
            if (!isPlayingNewQueue) {
                finish();
            }
        }
    };

    /**
     * Previous button: it either restarts the current song or shows the previous queue entry at
     * once, then switches tracks on a worker thread.
     */
    private final View.OnClickListener previousSongListener = new View.OnClickListener() {

        public void onClick(final View _v) {

            final IZumoService service = getZumoService();
            if (null == service) {
                return;
            }

            try {

                final long currentPosition = service.getSongPosition();
                // Past the 5 second threshold the press acts as a rewind. It seeks to 0, resumes
                // play and returns without touching the queue.
                if (currentPosition > PREV_SONG_POSITION_THRESHOLD) {
                    // set position to 0
                    service.setSongPosition(0);
                    service.playMusic();
                    return;
                }

                // Shows the loading spinner for the coming switch. updateMediaControl posts an
                // immediate redraw; updatePausePlay hides the spinner once the service reports it
                // is playing or inactive.
                if (null != currentViewHolder) {
                    currentViewHolder.getProgressIndicator().setVisibility(View.VISIBLE);
                    updateMediaControl();
                }

                // Peeks at the previous queue entry so its title and art appear before the switch
                // finishes. Entries with a non-positive file id are not previewed.
                final ZumoSong prevSong = service.getPreviousSongInQueue();
                if (prevSong != null && prevSong.getFileId() > 0) {
                    updateSongPlayerDisplay(prevSong);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error in onClick()", e);
                return;
            } catch (Exception e) {
                Log.e(TAG, "Serious error in onClick()", e);
                return;
            }

            // The queue change runs on a new thread so the UI thread does not wait on the service
            // call. It is reached only if the steps above did not throw.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getZumoService().playPreviousSong();

                    } catch (RemoteException e) {
                        Log.e(TAG, "Error in prevSong()", e);
                    } catch (Exception e) {
                        Log.e(TAG, "Serious error in prevSong()", e);
                    }
                }
            }).start();
        }
    };

    /**
     * Next button: it shows the next queue entry at once and then advances the queue on a worker
     * thread. Unlike the previous button, it has no restart threshold.
     */
    private final View.OnClickListener nextSongListener = new View.OnClickListener() {

        public void onClick(final View _v) {

            final IZumoService service = getZumoService();
            if (null == service) {
                return;
            }

            try {
                if (null != currentViewHolder) {
                    currentViewHolder.getProgressIndicator().setVisibility(View.VISIBLE);
                    updateMediaControl();
                }

                // Previews the next queue entry so the display changes immediately. A null entry
                // or one with a non-positive file id leaves the display as it is.
                final ZumoSong nextSong = service.getNextSongInQueue();
                if (nextSong != null && nextSong.getFileId() > 0) {
                    updateSongPlayerDisplay(nextSong);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error in onClick()", e);
                return;
            } catch (Exception e) {
                Log.e(TAG, "Serious error in onClick()", e);
            }

            // Advances the queue off the UI thread. Result events then arrive through
            // mServiceCallback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getZumoService().playNextSong();

                    } catch (RemoteException e) {
                        Log.e(TAG, "Error in nextSong()", e);
                    } catch (Exception e) {
                        Log.e(TAG, "Serious error in nextSong()", e);
                    }
                }
            }).start();
        }
    };

    /**
     * True while the user drags the seek bar. setProgress then leaves the bar alone and returns 0,
     * and the handler falls back to its slower 3 second tick.
     */
    private boolean mDragging = false;

    private final View.OnClickListener mPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            doPauseResume();
        }
    };

    private final View.OnClickListener shuffleListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            setMusicRandom();
        }

    };

    private final View.OnClickListener repeatListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            setMusicRepeat();
        }
    };

    /**
     * Seek bar listener. The bar's max is 1000, so its progress is per-mille of the song duration.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(final SeekBar bar) {
            mDragging = true;
            // Stops the polling loop during a drag so service positions do not pull the thumb away
            // from the user's finger.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, final int progress, final boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            final long duration = getDuration();
            // Converts per-mille to milliseconds. Progress 250 on a 200000 ms song gives 250 *
            // 200000 / 1000 = 50000 ms. The long duration makes the product a long, so it cannot
            // overflow.
            final long newposition = (progress * duration) / 1000L;
            // Seeks on every user move, not just on release, and the labels show the target time
            // instead of a polled one.
            seekTo((int) newposition);
            if (currentViewHolder != null) {
                currentViewHolder.getCurrentPositionText().setText(stringForTime((int) newposition));
                currentViewHolder.getDurationText().setText(stringForTime((int) duration));
            }
        }

        @Override
        public void onStopTrackingTouch(final SeekBar bar) {
            // Ends the drag and restarts normal polling with an immediate redraw of bar, labels
            // and play button.
            mDragging = false;
            setProgress();
            updatePausePlay();
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Message code of the redraw loop, the only code mHandler acts on.
     */
    private static final int SHOW_PROGRESS = 2;

    /**
     * Created during construction on the UI thread, so its messages run there and may touch views.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS:
                    // Drops any other queued tick so only one loop message is pending, even when
                    // several callers send SHOW_PROGRESS.
                    removeMessages(SHOW_PROGRESS);
                    int pos = setProgress();
                    updatePausePlay();
                    // Toggles are reset from service state on each tick, so a change made
                    // elsewhere, or a failed set, shows up within a tick.
                    currentViewHolder.getShuffleButton().setChecked(isMusicRandom());
                    currentViewHolder.getRepeatButton().setChecked(isMusicLooping());

                    // While active and not dragging, the next tick is aimed at the next whole
                    // second of playback. At position 12345 ms the delay is 1000 - 345 = 655 ms,
                    // so the seconds label turns over on time. Otherwise it polls every 3000 ms.
                    if (!mDragging && isActive()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    } else {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 3000);
                    }
                    break;
            }
        }
    };


    /**
     * Makes the holder for the current orientation the content view, building and wiring it on
     * first use of that orientation.
     */
    private void layoutSubviews() {
        // Spinner visibility given to a new holder when no holder existed before, as on the first
        // call from onCreate.
        int progressVisibility = View.VISIBLE;

        if (currentViewHolder != null) {
            // Carries the outgoing holder's spinner state into a newly built holder, so a loading
            // state survives rotation.
            progressVisibility = currentViewHolder.getProgressIndicator().getVisibility();

            // Cancels any art load for the outgoing holder and clears its image, so a late load
            // does not land in a view that is no longer shown.
            thumbnailRequests.cancelRequest(currentViewHolder.getArtworkView());
            currentViewHolder.getArtworkView().clearThumbnail();
        }

        // one view holder per orientation
        currentViewHolder = viewHolders.get(getResources().getConfiguration().orientation);
        if (null == currentViewHolder) {
            currentViewHolder = new MusicPlayerViewHolder(this);

            currentViewHolder.getSeekBar().setOnSeekBarChangeListener(mSeekListener);
            // Bar range is 0 to 1000; setProgress and mSeekListener both scale positions by this
            // value.
            currentViewHolder.getSeekBar().setMax(1000);

            currentViewHolder.getPlayButton().setOnClickListener(mPlayListener);
            currentViewHolder.getPrevButton().setOnClickListener(previousSongListener);
            currentViewHolder.getNextButton().setOnClickListener(nextSongListener);
            currentViewHolder.getShuffleButton().setOnClickListener(shuffleListener);
            // Applied only when a holder is built. A reused holder keeps whatever spinner state it
            // had.
            currentViewHolder.getProgressIndicator().setVisibility(progressVisibility);
            currentViewHolder.getArtworkView().setDefaultImageId(R.drawable.music_background);

            // The repeat toggle is hidden, yet its listener is attached and the handler still sets
            // its checked state each tick.
            currentViewHolder.getRepeatButton().setVisibility(View.GONE);
            currentViewHolder.getRepeatButton().setOnClickListener(repeatListener);

            viewHolders.put(getResources().getConfiguration().orientation, currentViewHolder);
        }

        // Called on every layout pass, so after rotation the matching holder's view replaces the
        // old one.
        setContentView(currentViewHolder.getView());
    }

    /**
     * Sets up the window and the first holder. Playback setup waits for onZumoStart, which reads
     * the intent.
     */
    @Override
    public void onCreate(final Bundle savedInstance) {
        Log.d(TAG, "SongPlayerActivity onCreate()");
        super.onCreate(savedInstance);
        // Must exist before any display update, since updateSongPlayerDisplay and layoutSubviews
        // call it.
        thumbnailRequests = new ThumbnailManager<ZumoSong>(this, false);
        // Has to come before setContentView, which layoutSubviews calls on the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        layoutSubviews();
        intentLoaded = false;
        currentViewHolder.getArtworkView().setDefaultImageId(R.drawable.music_background);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "SongPlayerActivity onResume()");

        // Without a bound service there is nothing to show yet, and refresh itself does nothing in
        // that case.
        if (getZumoService() != null) {
            refresh();
        }
        super.onResume();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "SongPlayerActivity onRestart()");
        super.onRestart();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "SongPlayerActivity onPause()");
        // Unregisters the callback and receiver and stops the redraw loop, so no UI work is queued
        // while paused.
        disableSongPlayerServiceCallbacks();
        mHandler.removeMessages(SHOW_PROGRESS);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "SongPlayerActivity onStop()");
        try {
            final IZumoService service = getZumoService();
            // Removes the song notification when nothing is playing as the screen leaves view. A
            // RemoteException here is ignored.
            if (service != null && !service.isMusicPlaying()) {
                service.clearSongNotification();
            }
        } catch (RemoteException e) {
        }
        super.onStop();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Log.d(TAG, "SongPlayerActivity onNewIntent()");
        super.onNewIntent(intent);
        // Stores the new intent and clears intentLoaded, so the next onZumoStart reads the new
        // extras instead of the old ones.
        setIntent(intent);
        intentLoaded = false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Builds or reuses the holder for the new orientation and repaints it from the service.
        // Orientation values other than landscape and portrait change nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // UI Changes for landscape orientation
            layoutSubviews();
            refresh();

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // UI Changes for portrait orientation
            layoutSubviews();
            refresh();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back stops the service's music only when it is not playing, as when paused, then closes.
        // When music is playing it keeps going after the screen closes. The key event still goes
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                final IZumoService service = getZumoService();
                if (service != null && !service.isMusicPlaying()) {
                    service.stopMusic();
                }
                finish();
            } catch (RemoteException e) {
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    // the following methods are from mediaplayercontroller

    public int getBufferPercentage() {
        // This method and the MediaPlayerControl methods below each make one service call and
        // return a neutral default (0, false or null) if it fails. That includes a null service,
        // whose NullPointerException falls into the generic catch.
        try {
            return getZumoService().getSongBufferPercentage();
        } catch (RemoteException e) {
            Log.e(TAG, "Error in getBufferPercentage()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in getBufferPercentage()", e);
        }
        return 0;
    }

    public int getCurrentPosition() {
        try {
            return getZumoService().getSongPosition();
        } catch (RemoteException e) {
            Log.e(TAG, "Error in getCurrentPosition()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in getCurrentPosition()", e);
        }
        return 0;
    }

    /**
     * Returns 0 on failure. setProgress then leaves the bar where it was but still writes 00:00 as
     * the duration label.
     */
    public int getDuration() {
        int result = 0;
        try {
            result = getZumoService().getSongDuration();
        } catch (RemoteException e) {
            Log.e(TAG, "Error in getDuration()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in getDuration()", e);
        }
        return result;
    }

    public boolean isPlaying() {
        try {
            return getZumoService().isMusicPlaying();
        } catch (RemoteException e) {
            Log.e(TAG, "Error in isPlaying()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in isPlaying()", e);
        }
        return false;
    }

    /**
     * isActive, not isPlaying, decides the play/pause image and what doPauseResume does. isPlaying
     * only controls hiding the spinner.
     */
    public boolean isActive() {
        try {
            return getZumoService().isMusicPlayerActive();
        } catch (RemoteException e) {
            Log.e(TAG, "Error in isActive()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in isActive()", e);
        }
        return false;
    }

    public boolean isMusicRandom() {
        boolean value = false;
        try {
            value = getZumoService().isMusicRandom();
        } catch (Exception e) {
            Log.e(TAG, "Error in isMusicRandom()", e);
        }
        return value;
    }

    public boolean isMusicLooping() {
        boolean value = false;
        try {
            value = getZumoService().isMusicLooping();
        } catch (Exception e) {
            Log.e(TAG, "Error in isMusicLooping()", e);
        }
        return value;
    }

    /**
     * Pause and both seek directions are always reported as supported.
     */
    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    // The player runs in the service, which does not report its audio session.
    public int getAudioSessionId() {
        return 0;
    }

    public void pause() {
        try {
            getZumoService().pauseMusic();
        } catch (RemoteException e) {
            Log.e(TAG, "Error in pause()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in pause()", e);
        }
    }

    public void seekTo(final int msec) {
        try {
            getZumoService().setSongPosition(msec);
        } catch (RemoteException e) {
            Log.e(TAG, "Error in seekTo()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in seekTo()", e);
        }
    }

    public void start() {
        try {
            getZumoService().playMusic();
        } catch (RemoteException e) {
            Log.e(TAG, "Error in start()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in start()", e);
        }
    }

    public void changeVolume(final SeekBar seekBar, final int progress) {
        try {
            // Maps the bar to an equal 0 to 1 volume for both channels. Progress 30 on a bar whose
            // max is 100 gives 0.3f. The float cast before dividing avoids integer division down
            // to 0.
            getZumoService().setVolume((float) progress / seekBar.getMax(),
                    (float) progress / seekBar.getMax());
        } catch (RemoteException e) {
            Log.e(TAG, "Error in changeVolume()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in changeVolume()", e);
        }
    }

    public float getVolume() {
        // Returned as is if the service call fails.
        float volume = 0.5f;
        try {
            volume = getZumoService().getVolume();
        } catch (RemoteException e) {
            Log.e(TAG, "Error in getVolume()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in getVolume()", e);
        }
        return volume;
    }

    private void setMusicRandom() {
        try {
            // Sends the toggle's state after the click has flipped it. The next handler tick
            // resets the toggle to what the service reports.
            getZumoService().setMusicRandom(currentViewHolder.getShuffleButton().isChecked());
        } catch (RemoteException e) {
            Log.e(TAG, "Error in setMusicRandom()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in setMusicRandom()", e);
        }
    }

    private void setMusicRepeat() {
        try {
            getZumoService().setMusicLooping(currentViewHolder.getRepeatButton().isChecked());
        } catch (RemoteException e) {
            Log.e(TAG, "Error in setMusicLooping()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in setMusicLooping()", e);
        }
    }

    /**
     * Null when nothing is current or the call fails. refresh treats null as nothing playing and
     * closes the screen.
     */
    public ZumoSong getCurrentSong() {
        try {
            return getZumoService().getCurrentSong();
        } catch (RemoteException e) {
            Log.e(TAG, "Error in getCurrentSong()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in getCurrentSong()", e);
        }
        return null;
    }

    @Override
    protected void onZumoCreate() {
        // Nothing to do.
    }

    /**
     * Turns the launching intent into a play request. With no request, or once the extras are
     * already consumed, it only refreshes from the service.
     */
    @Override
    protected synchronized void onZumoStart() {
        // These keep their defaults when the extras were already read, which routes control to the
        // refresh branch below.
        String artistName = null;
        String albumName = null;
        String genre = null;
        String songNameFile = null;
        long playlistId = 0;
        int songOffset = 0;
        long fileId = 0;
        long parentId = 0;
        String serverId = null;

        // Should we only show downloaded content
        boolean downloadFilter = false;

        boolean shuffle = false;

        final Bundle b = getIntent().getExtras();

        // The intent extras are only read once.
        if (!intentLoaded && b != null) {
            artistName = b.getString("com.elrador.droid.activities.SongPlayerActivity.ArtistName");
            albumName = b.getString("com.elrador.droid.activities.SongPlayerActivity.AlbumName");
            genre = b.getString("com.elrador.droid.activities.SongPlayerActivity.Genre");
            songNameFile = b.getString("com.elrador.droid.activities.SongPlayerActivity.SongNameFile");
            playlistId = b.getLong("com.elrador.droid.activities.SongPlayerActivity.PlaylistId");
            songOffset = b.getInt("com.elrador.droid.activities.SongPlayerActivity.SongOffset");
            fileId = b.getLong("com.elrador.droid.activities.SongPlayerActivity.SongFileId");
            parentId = b.getLong("com.elrador.droid.activities.SongPlayerActivity.SongParentId");
            serverId = b.getString("com.elrador.droid.activities.SongPlayerActivity.ServerId");
            // These two keys use a different prefix from the keys above, so senders must use
            // exactly these strings.
            downloadFilter = b.getBoolean("com.elrador.droid.activities.music.DownloadFilter", false);
            shuffle = b.getBoolean("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", false);
            intentLoaded = true;
        }

        // Registered before any play call, so events from the new queue reach this screen.
        enableSongPlayerServiceCallbacks();

        // Only the request fields count here. serverId, downloadFilter and shuffle on their own do
        // not start playback.
        if (songOffset <= 0
            && fileId <= 0
            && parentId <= 0
            && artistName == null
            && albumName == null
            && genre == null
            && songNameFile == null
            && playlistId <= 0) {
            // this must be a resume of a previous activity
            refresh();
        } else {
            // this is a new request to play songs
            try {
                ZumoSong song = null;

                // try to find the song by id if we have one
                if (fileId > 0) {
                    // Looks up full metadata for the requested file, used for the DRM check and
                    // the initial display.
                    song = getZumoService().getSongById(serverId, fileId);
                }

                // create an empty song if all else fails
                if (song == null && fileId > 0 && songNameFile != null) {
                    // Fallback built from the extras, so a title can be shown even when the
                    // service has no record of the file.
                    song = new ZumoSong(fileId, serverId, artistName, albumName, songNameFile);
                }

                // A DRM-protected song gets an alert, and the screen closes when the alert is
                // dismissed. No queue is built.
                if (song != null && song.isDrmProtected()) {
                    DialogManager.setTitle(this, R.string.dialog_error_drm_title);
                    DialogManager.setMessage(this, R.string.dialog_error_drm_message,
                            SongTextHelper.getTitleText(this, song));
                    final Dialog d = DialogManager.createDialog(this, DialogManager.DialogType.ALERT.ordinal());
                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(final DialogInterface _dialog) {
                            finish();
                        }
                    });
                    d.show();
                    return;
                }

                // -1 means no song is preselected when shuffling
                if (parentId > 0 && !downloadFilter) {
                    // Branch order matters: a folder with downloads unfiltered, then a
                    // downloaded-only folder (parentId is not passed), then a playlist, then an
                    // artist, album and genre filter in natural sort order.
                    getZumoService().playSongsFromFolder(parentId, serverId, fileId, shuffle);
                } else if (parentId > 0) {
                    getZumoService().playSongsFromDownloadedFolder(serverId, fileId, shuffle);
                } else if (playlistId > 0) {
                    final ZumoPlaylist playlist = getZumoService().getPlaylistById(serverId, playlistId);
                    // Fetches the playlist object first because the service plays it by object,
                    // not by id.
                    getZumoService().playPlaylist(playlist, shuffle ? -1 : songOffset, downloadFilter, shuffle);
                } else {
                    getZumoService().playSongs(artistName, albumName, genre, shuffle ? -1 : songOffset, downloadFilter, shuffle, MusicSort.NATURAL.ordinal());
                }

                // Shows the requested song right away. If none was resolved, the display waits for
                // the playback-started callback and polling.
                if (song != null) {
                    updateSongPlayerDisplay(song);
                    updateMediaControl();
                }
            } catch (Exception e) {
                // Any failure, remote or not, is only logged, and the screen stays open.
                Log.e(TAG, "Failed to play songs from service"
                        + ", FileID=" + fileId
                        + ", ServerID=" + serverId
                        + ", Artist=" + artistName
                        + ", Album=" + albumName
                        + ", Genre=" + genre
                        + ", FileName=" + songNameFile
                        + ", PlaylistID=" + playlistId, e);
            }
        }
    }

    /**
     * Called by mServiceCallback when the service starts a song.
     */
    protected void onPlaybackStartedImpl(final ZumoSong msd) {
        // this needs to be ran on the UI thread because each of these methods
        // are actually called by service callbacks. so they actually get called
        // on
        // a binder thread
        runOnUiThread(new Runnable() {

            public void run() {
                // Redraws at once, then queues a second tick 1500 ms later so the state is read
                // again after playback has settled.
                updateMediaControl();

                // after starting playback, we'll query (on the ui thread) the
                // state of the svc to update our button states and text fields
                final Message msg = new Message();
                msg.what = SHOW_PROGRESS;
                mHandler.sendMessageDelayed(msg, 1500); // 1.5 seconds delay

                try {
                    // Closes the reconnecting spinner that onPlaybackErrorImpl may have shown for
                    // a server reconnect.
                    DialogManager.dismissDialog(SongPlayerActivity.this, DialogManager.DialogType.INDETERMINATE_PROGRESS);
                } catch (IllegalArgumentException e) {
                    // the dialog wasn't showing so there is no need to really do
                    // anything here
                }
            }
        });
    }

    /**
     * Turns a service error code into a dialog, a toast or nothing. It runs on the binder thread,
     * so labels are built here and views are touched only in runnables posted to the UI thread.
     */
    protected void onPlaybackErrorImpl(final ZumoSong msd, final int errorCause, final int extra, final int extra2) {
        String songInfo;
        if (msd == null) {
            // A null song gets the generic unknown-song label. Otherwise the label is the title
            // followed by the artist in parentheses.
            songInfo = getResources().getString(R.string.unknown_song);
        } else {
            songInfo = SongTextHelper.getTitleText(this, msd) + " (" + SongTextHelper.getArtistText(this, msd) + ")";
        }

        final MusicPlayerError err = MusicPlayerError.getError(errorCause);
        switch (err) {
            case NETWORK_ERROR:
                final String s = songInfo;
                runOnUiThread(new Runnable() {
                    public void run() {
                        currentViewHolder.getView().invalidate();
                        DialogManager.setTitle(SongPlayerActivity.this, R.string.dialog_music_service_network_error_title);
                        DialogManager.setMessage(SongPlayerActivity.this, R.string.dialog_music_service_network_error_message, s);
                        DialogManager.showDialog(SongPlayerActivity.this, DialogManager.DialogType.ALERT);
                    }
                });
                break;
            case SINGLE_MEDIA_ERROR:
                runOnUiThread(new Runnable() {
                    public void run() {
                        currentViewHolder.getView().invalidate();
                        DialogManager.setTitle(SongPlayerActivity.this, R.string.dialog_music_service_single_media_error_title);
                        DialogManager.setMessage(SongPlayerActivity.this, R.string.dialog_music_service_single_media_error_message);
                        DialogManager.showDialog(SongPlayerActivity.this, DialogManager.DialogType.ALERT);
                    }
                });
                break;
            case SONG_DRM_ERROR:
            case SONG_SERVER_OFFLINE_ERROR:
                // nothing to be done here
                break;
            // Finds the display name of the song's server on this thread before posting. The name
            // stays empty if the song is null, the server is not listed or the call fails.
            case SONG_SERVER_RECONNECTING_ERROR:
                String serverName = "";
                try {
                    final List<LocalServerStatus> serverStatuses = getZumoService().getLocalServerInfo();
                    for (LocalServerStatus status : serverStatuses) {
                        if (msd != null && status.getServerId().equals(msd.getServerId())) {
                            serverName = status.getName();
                            break;
                        }
                    }
                } catch (RemoteException e) {
                    // this shouldn't really be a problem, this is just to pretty up the dialog
                }
                final String finalServerName = serverName;
                runOnUiThread(new Runnable() {
                    public void run() {
                        currentViewHolder.getView().invalidate();
                        DialogManager.setMessage(SongPlayerActivity.this, R.string.dialog_music_service_server_reconnecting_message, finalServerName);
                        // Shows the cancelable progress dialog. Cancelling it stops music and
                        // closes the screen, as set up in onCreateDialog.
                        DialogManager.showDialog(SongPlayerActivity.this, DialogManager.DialogType.INDETERMINATE_PROGRESS);
                    }
                });
                break;
            // All other error codes are treated as recoverable and only get a long toast.
            default:
                final String s2 = songInfo;
                runOnUiThread(new Runnable() {
                    public void run() {
                        currentViewHolder.getView().invalidate();
                        DialogManager.displayToast(SongPlayerActivity.this, Toast.LENGTH_LONG, R.string.toast_recoverable_music_service_error, s2);
                    }
                });
                break;
        }
    }

    protected void updateMediaControlOnUiThread() {
        runOnUiThread(new Runnable() {

            public void run() {
                updateMediaControl();
            }
        });
    }

    /**
     * Requests an immediate redraw tick. Because the handler removes duplicates, repeated calls
     * collapse into one running loop.
     */
    public void updateMediaControl() {
        // show the progress bar here
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Only the first down event of headset hook, play/pause or space toggles playback. Repeats
        // and key-up events of those keys fall through to super.
        boolean handled = true;
        final int keycode = event.getKeyCode();
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN
                && (keycode == KeyEvent.KEYCODE_HEADSETHOOK || keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keycode ==  KeyEvent.KEYCODE_SPACE)) {
            doPauseResume();
            if (currentViewHolder != null) {
                currentViewHolder.getPlayButton().requestFocus();
            }
        } else if (keycode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (isActive()) {
                pause();
                updatePausePlay();
            }
        } else if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN || keycode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys go to super, which adjusts the music stream chosen in onCreate.
            handled = super.dispatchKeyEvent(event);
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Chooses pause or play from isActive, then redraws the play button at once instead of waiting
     * for the next tick.
     */
    private void doPauseResume() {
        if (isActive()) {
            pause();
        } else {
            start();
        }
        updatePausePlay();
    }

    /**
     * Redraws title and art from the current song, hides the spinner once audio plays, and picks
     * the pause or play image from isActive. An inactive player also hides the spinner.
     */
    private void updatePausePlay() {
        if (currentViewHolder != null) {
            final ZumoSong song = getCurrentSong();
            if (song != null) {
                updateSongPlayerDisplay(song);
            }

            if (isPlaying()) {
                currentViewHolder.getProgressIndicator().setVisibility(View.INVISIBLE);
            }
            if (isActive()) {
                currentViewHolder.getPlayButton().setBackgroundResource(R.drawable.song_player_pause_button);
            } else {
                currentViewHolder.getPlayButton().setBackgroundResource(R.drawable.song_player_play_button);
                currentViewHolder.getProgressIndicator().setVisibility(View.INVISIBLE);
            }
        }
    }

    StringBuilder mFormatBuilder;
    Formatter mFormatter;

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up. 65000 ms becomes 01:05, and
     * 3725000 ms is 3725 s, which becomes 1:02:05.
     */
    private String stringForTime(final int timeMs) {
        if (mFormatBuilder == null) {
            mFormatBuilder = new StringBuilder();
        }
        if (mFormatter == null) {
            mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        }

        final int totalSeconds = timeMs / 1000;

        final int seconds = totalSeconds % 60;
        final int minutes = (totalSeconds / 60) % 60;
        final int hours = totalSeconds / 3600;

        // Formatter appends to this builder, so it is emptied first. Otherwise each call would
        // return every earlier result joined together.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Pushes position, buffer and time labels to the current holder and returns the position in
     * milliseconds, which the handler uses to time its next tick.
     */
    private int setProgress() {
        if (mDragging) {
            return 0;
        }
        final int position = getCurrentPosition();
        final int duration = getDuration();

        if (currentViewHolder != null) {
            if (duration > 0) {
                // use long to avoid overflow
                final long pos = 1000L * position / duration;
                // 90000 ms into a 180000 ms song gives 1000 * 90000 / 180000 = 500, the midpoint
                // of the bar.
                currentViewHolder.getSeekBar().setProgress((int) pos);
            }
            final int percent = getBufferPercentage();
            // Scales a 0 to 100 buffer percentage onto the 0 to 1000 bar, so 45 percent becomes
            // 450.
            currentViewHolder.getSeekBar().setSecondaryProgress((percent * 10));

            currentViewHolder.getDurationText().setText(stringForTime(duration));
            currentViewHolder.getCurrentPositionText().setText(stringForTime(position));
        }
        return position;
    }

    /**
     * Undoes enableSongPlayerServiceCallbacks. Both steps are tried independently, so a failure in
     * one does not skip the other.
     */
    private void disableSongPlayerServiceCallbacks() {
        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            // the receiver may not have been registered, so any exception
            // here is logged and otherwise ignored
            Log.w(TAG, "Failed to unregister receiver", e);
        }

        try {
            // A null delegate makes the service stop sending player events to this screen.
            getZumoService().setMusicPlayerDelegate(null);
        } catch (RemoteException e) {
            Log.e(TAG, "Error in disableServiceCallbacks()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in disableSongPlayerServiceCallbacks()", e);
        }
    }

    private void enableSongPlayerServiceCallbacks() {
        // HEADSET_PLUG is a sticky broadcast, so the current headset state is delivered right
        // after registration and sets mIsWiredHeadsetOn.
        registerReceiver(headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));

        try {
            getZumoService().setMusicPlayerDelegate(mServiceCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "Error in enableServiceCallbacks()", e);
        } catch (Exception e) {
            Log.e(TAG, "Serious error in enableSongPlayerServiceCallbacks(), service=" + getZumoService() + ", callback=" + mServiceCallback, e);
        }
    }

    /**
     * Repaints text and art only when the song differs from the one attached to the artwork view,
     * using ZumoSong.equals. A null song or a negative file id shows the nothing-playing state.
     */
    protected void updateSongPlayerDisplay(final ZumoSong song) {
        if (currentViewHolder == null) {
            return;
        }

        final ZumoSong oldSong = (ZumoSong) currentViewHolder.getArtworkView().getFile();
        if (oldSong == null || !oldSong.equals(song)) {
            if (null != song && song.getFileId() >= 0) {
                Log.i(TAG, "Playing song: " + song);
                currentViewHolder.getSongText().setText(SongTextHelper.getTitleText(SongPlayerActivity.this, song));
                currentViewHolder.getAlbumText().setText(SongTextHelper.getAlbumText(SongPlayerActivity.this, song));
                currentViewHolder.getArtistText().setText(SongTextHelper.getArtistText(SongPlayerActivity.this, song));

                // Cancels any earlier load before requesting, so an old song's art cannot
                // overwrite the new one.
                thumbnailRequests.cancelRequest(currentViewHolder.getArtworkView());
                thumbnailRequests.requestThumbnail(song, currentViewHolder.getArtworkView());

            } else {
                currentViewHolder.getSongText().setText(getResources().getString(R.string.nothing_playing));
                currentViewHolder.getAlbumText().setText("");
                currentViewHolder.getArtistText().setText("");
                currentViewHolder.getArtworkView().clearThumbnail();
            }
        }
    }

    /**
     * Dialog ids are DialogManager.DialogType ordinals; content comes from the title and message
     * set just before showDialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog = DialogManager.createDialog(this, id);
        // Only the reconnecting progress dialog is cancelable in a way that stops the service's
        // music and closes the screen.
        if (id == DialogManager.DialogType.INDETERMINATE_PROGRESS.ordinal()) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(final DialogInterface _dialog) {
                    try {
                        if (getZumoService() != null) {
                            getZumoService().stopMusic();
                        }
                    } catch (RemoteException e) {
                    }
                    finish();
                }
            });
        }
        return dialog;
    }

    /**
     * Uses the shared options menu, then sets the music icon on the item with id 0.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuManager.createOptionsMenu(this, menu);
        menu.findItem(0).setIcon(R.drawable.ic_menu_music);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return MenuManager.optionsItemSelected(this, item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }

    /**
     * Repaints from the service's current song and closes the screen when none is current. Without
     * a bound service it does nothing.
     */
    @Override
    public void refresh() {
        if (getZumoService() != null) {
            final ZumoSong song = getCurrentSong();
            updateSongPlayerDisplay(song);
            updateMediaControl();
            if (null == song) {
                // nothing playing anymore? then leave
                finish();
            }
        }
    }

    @Override
    public Refreshable.RefreshType refreshType() {
        return Refreshable.RefreshType.MusicPlayer;
    }

    @Override
    public ZumoTabActivity.ActivityType getActivityType() {
        return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
    }

    /**
     * Stops every art load and drops the images held by every holder, including the one for the
     * orientation not on screen.
     */
    @Override
    public void onDestroy() {
        if (null != thumbnailRequests) {
            thumbnailRequests.stopAllThumbnailRequests();
        }
        for (final MusicPlayerViewHolder holder : viewHolders.values()) {
            holder.getArtworkView().setImageDrawable(null);
        }

        super.onDestroy();
    }

    /**
     * A RelativeLayout that always measures as a square whose side is the smaller of the offered
     * width and height, so 720 by 1000 becomes 720 by 720.
     */
    public static class FixedRatioRelativeLayout extends RelativeLayout {

        public FixedRatioRelativeLayout(final Context context) {
            super(context);
        }

        public FixedRatioRelativeLayout(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        public FixedRatioRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // calculate the width and height of the view we specify in the
            // specs
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // Despite its name this holds the smaller dimension, which keeps the square inside
            // both offered sizes.
            final int largestSize = Math.min(width, height);
            final int newSpec = MeasureSpec.makeMeasureSpec(largestSize, MeasureSpec.EXACTLY);

            final int newWidth = MeasureSpec.getSize(newSpec);
            final int newWidthMode = MeasureSpec.getMode(newSpec);
            final int newHeight = MeasureSpec.getSize(newSpec);

            setMeasuredDimension(newWidth, newHeight);
            // Children are measured against the same exact square spec, so they lay out inside the
            // square, not the original bounds.
            super.onMeasure(newSpec, newSpec);
        }
    }
}
