package com.elrador.droid.views.holders;

import android.content.Context;
import android.widget.TextView;

import com.elrador.api.R;

/**
 * Row holder for the song count and total playing time of the music list.
 */
public class MusicListMetricsViewHolder extends ViewHolder {

    private TextView text;

    public MusicListMetricsViewHolder(Context context) {
        this(context, R.layout.music_list_song_metrics_item);
    }

    /**
     * The layout must provide music_list_song_metrics_text.
     */
    protected MusicListMetricsViewHolder(Context context, int resourceID) {
        super(context, resourceID);
        text = (TextView)getView().findViewById(R.id.music_list_song_metrics_text);
    }

    public TextView getText() {
        return text;
    }
}
