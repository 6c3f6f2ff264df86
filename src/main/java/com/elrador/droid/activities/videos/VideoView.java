package com.elrador.droid.activities.videos;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.util.AttributeSet;

/**
 * Platform VideoView that also reports finished seeks to an {@link OnSeekListener}, whether the
 * seek came from the controller or from seekTo before playback was prepared.
 */
public class VideoView extends android.widget.VideoView {

    private OnSeekListener mOnSeekListener;
    private OnPreparedListener mOnPreparedListener;

    /**
     * The player is handed out only when it is prepared, so the seek listener is attached there.
     */
    private final OnPreparedListener mPreparedListener = new OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mp.setOnSeekCompleteListener(mSeekCompleteListener);
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
        }
    };

    private final OnSeekCompleteListener mSeekCompleteListener = new OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
            if (mOnSeekListener != null) {
                mOnSeekListener.onSeek();
            }
        }
    };

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPreparedListener(mPreparedListener);
    }

    public void setOnSeekListener(OnSeekListener listener) {
        mOnSeekListener = listener;
    }

    /**
     * Called after this view's own preparation handling.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }
}
