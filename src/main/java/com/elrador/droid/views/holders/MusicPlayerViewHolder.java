/*
 * Inflates the song player layout through ViewHolder, then looks up each control once in the
 * constructor and keeps it in a field. Callers then reach the controls through getters instead of
 * searching the view tree each time. A subclass can pass another layout that uses the same ids.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.views.thumbnails.FlexImageView;

/**
 * Holder for the song player screen: transport buttons, seek bar, times, song texts and artwork.
 */
public class MusicPlayerViewHolder extends ViewHolder {

    /**
     * Each field is set once in the constructor and never reassigned; a field stays null when the
     * layout lacks its id.
     */
    private SeekBar seekBar;
    private View playButton;
    private View prevButton;
    private View nextButton;
    private CompoundButton shuffleButton;
    private CompoundButton repeatButton;
    private View progressIndicator;
    /**
     * The type argument is not checked at runtime, so only the FlexImageView class itself is
     * verified by the cast.
     */
    private FlexImageView<ZumoSong> artworkView;
    private TextView currentPositionText;
    private TextView durationText;
    private TextView songText;
    private TextView albumText;
    private TextView artistText;

    public MusicPlayerViewHolder(Context context) {
        this(context, R.layout.song_player);
    }

    /**
     * The layout must contain every song_player_* id looked up below; the shuffle and repeat
     * buttons must be CompoundButtons and the album art a FlexImageView.
     */
    @SuppressWarnings("unchecked")
    protected MusicPlayerViewHolder(Context context, int resourceID) {
        // Must run first: getView() returns the root only after the superclass has inflated it,
        // and the lookups below search that root.
        super(context, resourceID);

        // findViewById gives null for an absent id, which is stored without a check.
        seekBar = (SeekBar)getView().findViewById(R.id.song_player_progress_bar);
        playButton = getView().findViewById(R.id.song_player_play_button);
        prevButton = getView().findViewById(R.id.song_player_previous_button);
        nextButton = getView().findViewById(R.id.song_player_next_button);
        // A view that is not a CompoundButton throws ClassCastException here, when the holder is
        // built rather than when it is used.
        shuffleButton = (CompoundButton)getView().findViewById(R.id.song_player_shuffle_button);
        repeatButton = (CompoundButton)getView().findViewById(R.id.song_player_repeat_button);
        progressIndicator = getView().findViewById(R.id.song_player_indeterminate_progress);
        // Unchecked cast, hence the @SuppressWarnings on the constructor.
        artworkView = (FlexImageView<ZumoSong>)getView().findViewById(R.id.song_player_album_art);
        currentPositionText = (TextView)getView().findViewById(R.id.song_player_current_position);
        durationText = (TextView)getView().findViewById(R.id.song_player_duration);
        songText = (TextView)getView().findViewById(R.id.song_player_track_text);
        albumText = (TextView)getView().findViewById(R.id.song_player_album_text);
        artistText = (TextView)getView().findViewById(R.id.song_player_artist_text);
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Typed as View, so any view in the layout can serve as a button.
     */
    public View getPlayButton() {
        return playButton;
    }

    public View getPrevButton() {
        return prevButton;
    }

    public View getNextButton() {
        return nextButton;
    }

    public CompoundButton getShuffleButton() {
        return shuffleButton;
    }

    public CompoundButton getRepeatButton() {
        return repeatButton;
    }

    public View getProgressIndicator() {
        return progressIndicator;
    }

    /**
     * Returns the same instance each call, so state set on it persists for the holder's view.
     */
    public FlexImageView<ZumoSong> getArtworkView() {
        return artworkView;
    }

    public TextView getCurrentPositionText() {
        return currentPositionText;
    }

    public TextView getDurationText() {
        return durationText;
    }

    public TextView getSongText() {
        return songText;
    }

    public TextView getAlbumText() {
        return albumText;
    }

    public TextView getArtistText() {
        return artistText;
    }
}
