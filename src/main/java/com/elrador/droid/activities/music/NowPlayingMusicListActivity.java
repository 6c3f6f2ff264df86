package com.elrador.droid.activities.music;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServicePlayerCallback;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;

/**
 * Music list screen with a "now playing" bar. The bar shows the song the player holds, with its
 * artwork, title and artist, is hidden while there is none, and opens the song player when tapped.
 * Subclasses add getNowPlayingView() to their layout.
 */
public abstract class NowPlayingMusicListActivity extends DownloadFilterListActivity {

    private static final String TAG = NowPlayingMusicListActivity.class.getSimpleName();

    private View mNowPlayingView;
    private FlexImageView<ZumoSong> mNowPlayingImage;
    private TextView mNowPlayingTitle;
    private TextView mNowPlayingArtist;
    private ThumbnailManager<ZumoSong> mArtworkRequests;

    private boolean mResumed = false;

    /**
     * The service has a single player delegate. This screen holds it only while resumed; the song
     * player takes it over when it starts.
     */
    private final IZumoServicePlayerCallback.Stub mPlayerCallback = new IZumoServicePlayerCallback.Stub() {

        public void onSongSelected(ZumoSong song) throws RemoteException {
            updateNowPlayingOnUiThread();
        }

        public void onPlaybackStarted(ZumoSong song) throws RemoteException {
            updateNowPlayingOnUiThread();
        }

        public void onPlaybackPaused(ZumoSong song) throws RemoteException {
            updateNowPlayingOnUiThread();
        }

        public void onPlaybackStopped(boolean isPlayingNewQueue) throws RemoteException {
            updateNowPlayingOnUiThread();
        }

        public void onPlaybackError(ZumoSong song, int errorCause, int extra, int extra2)
                throws RemoteException {
            updateNowPlayingOnUiThread();
        }
    };

    /**
     * The bar, inflated on the first call and hidden until a song is known. The layout
     * music_now_playing must hold music_now_playing_root (tapped to open the player), the
     * FlexImageView music_now_playing_image and the TextViews music_now_playing_title and
     * music_now_playing_artist.
     */
    @SuppressWarnings("unchecked")
    protected View getNowPlayingView() {
        if (mNowPlayingView == null) {
            mNowPlayingView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.music_now_playing, null);
            mNowPlayingImage = (FlexImageView<ZumoSong>) mNowPlayingView.findViewById(R.id.music_now_playing_image);
            mNowPlayingImage.setDefaultImageId(R.drawable.music_now_playing);
            mNowPlayingTitle = (TextView) mNowPlayingView.findViewById(R.id.music_now_playing_title);
            mNowPlayingArtist = (TextView) mNowPlayingView.findViewById(R.id.music_now_playing_artist);

            mNowPlayingView.findViewById(R.id.music_now_playing_root).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openSongPlayer();
                }
            });

            mNowPlayingView.setVisibility(View.GONE);
        }
        return mNowPlayingView;
    }

    /**
     * Subclasses that override this must call updateNowPlaying() themselves; onResume updates the
     * bar in any case.
     */
    @Override
    protected void onZumoStart() {
        updateNowPlaying();
        if (mResumed) {
            setPlayerCallback(mPlayerCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (getZumoService() != null) {
            updateNowPlaying();
            setPlayerCallback(mPlayerCallback);
        }
    }

    @Override
    protected void onPause() {
        mResumed = false;
        setPlayerCallback(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mArtworkRequests != null) {
            mArtworkRequests.stopAllThumbnailRequests();
        }
        if (mNowPlayingImage != null) {
            mNowPlayingImage.setImageDrawable(null);
        }
        super.onDestroy();
    }

    private void setPlayerCallback(IZumoServicePlayerCallback callback) {
        IZumoService service = getZumoService();
        if (service != null) {
            try {
                service.setMusicPlayerDelegate(callback);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not set music player delegate", e);
            }
        }
    }

    private void updateNowPlayingOnUiThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                updateNowPlaying();
            }
        });
    }

    /**
     * Shows the song the player is playing or has paused in the bar, or hides the bar when there
     * is none. Does nothing before the bar exists or while the service is not bound.
     */
    protected void updateNowPlaying() {
        IZumoService service = getZumoService();
        if (mNowPlayingView == null || service == null) {
            return;
        }

        ZumoSong song = null;
        try {
            // A paused player is not active, but its song is still the one to return to.
            if (service.isMusicPlayerActive() || service.isMusicPaused()) {
                song = service.getCurrentSong();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Could not get current song", e);
        }

        if (song == null) {
            mNowPlayingView.setVisibility(View.GONE);
            if (mArtworkRequests != null) {
                mArtworkRequests.cancelRequest(mNowPlayingImage);
            }
            mNowPlayingImage.clearThumbnail();
            return;
        }

        mNowPlayingTitle.setText(SongTextHelper.getTitleText(this, song));
        mNowPlayingArtist.setText(SongTextHelper.getArtistText(this, song));

        ZumoSong shown = mNowPlayingImage.getFile();
        if (shown == null || shown.getFileId() != song.getFileId()
                || (shown.getServerId() == null ? song.getServerId() != null : !shown.getServerId().equals(song.getServerId()))) {
            if (mArtworkRequests == null) {
                mArtworkRequests = new ThumbnailManager<ZumoSong>(this);
            }
            mArtworkRequests.cancelRequest(mNowPlayingImage);
            mArtworkRequests.requestThumbnail(song, mNowPlayingImage);
        }

        mNowPlayingView.setVisibility(View.VISIBLE);
    }

    /**
     * Brings the song player to the front without a play request, so it shows what is playing.
     */
    private void openSongPlayer() {
        Intent intent = new Intent(this, SongPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
