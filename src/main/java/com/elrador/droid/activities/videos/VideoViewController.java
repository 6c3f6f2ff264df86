/*
 * A custom playback control bar for video that shows a pause/play button, a seek bar scaled to
 * 0..1000, position and duration labels and an HDMI button, either animated in place or inside a
 * PopupWindow. One Handler drives two tasks: a progress refresher that reschedules itself to the
 * next whole-second boundary while the bar is showing and not being dragged, and a hide task
 * posted after a timeout that keeps re-posting while playback is paused. mCurrentMode selects
 * normal (0/1), progressive-download (2) or live (3) behaviour, which decides whether the duration
 * is shown, whether the bar is indeterminate and whether buffering is drawn. hide dereferences the
 * player and popup placement uses the anchor, so setMediaPlayer and setAnchorView are expected
 * before the bar is shown or hidden. Pause/resume and display-on-TV events reach callers through
 * the two listeners.
 */
package com.elrador.droid.activities.videos;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrador.droid.services.R;

import java.util.Formatter;
import java.util.Locale;

public class VideoViewController extends MediaController {
    private static final String TAG = "VideoViewController";

    private Context mContext;
    /**
     * Handler() binds to the Looper of the thread that builds this controller, so both runnables,
     * and the view updates they make, run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Non-null only when the constructor was asked for animation; show and hide test it to choose
     * between the popup and an in-place view animation.
     */
    private PopupWindow mWindow;
    private View mControllerView;
    /**
     * Anchor for showAtLocation in show, set through setAnchorView.
     */
    private View mAnchorView;
    private ProgressBar mProgress;
    private TextView mTimePosition = null;
    private TextView mTimeDuration = null;
    /**
     * Shared buffer behind mFormatter; stringForTime empties it before each use so every result
     * holds only the current time.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private ImageView mPauseButton;

    /**
     * When true, show does nothing and hide proceeds even while playback is paused.
     */
    private boolean mHideSeekbar = false;
    private boolean mIsHdmiSupported = false;
    private ImageView mHdmiButton;
    /**
     * True from the start to the end of a user drag; while set, setProgress skips the player and
     * the progress refresher stops rescheduling.
     */
    private boolean mDragging = false;
    /**
     * Milliseconds the bar stays up before the hide task runs.
     */
    private static final int sDefaultTimeout = 3000;
    /**
     * Starts true, so the first show call skips the show animation and only refreshes progress,
     * timers and the pause icon.
     */
    private boolean mShowing = true;
    private boolean mUseTabletSkin = false;
    private MediaPlayerControl mPlayer;

    // modes: 0/1 normal, 2 progressive download, 3 live; any other value is handled as the default case
    private int mCurrentMode = 5;

    /**
     * Notified when the HDMI button is clicked.
     */
    private PlayerUtils.OnDisplayOnTvListener mDisplayOnTvListener;
    /**
     * Receives true when playback pauses or a drag begins during playback, false on resume or when
     * a drag ends during playback.
     */
    private PlayerUtils.OnPauseResumeListener mPauseResumeListener;

    /*
     * constructor
     */
    public VideoViewController(Context context, View controllerLayout,
        boolean useAnimation, boolean useTabletSkin)
    {
        // The false argument turns off the base class's fast-forward and rewind buttons.
        super(context, false);
        mContext = context;
        mUseTabletSkin = useTabletSkin;

        // The bar lives inside the caller's layout; both it and the HDMI button are looked up
        // there rather than inflated.
        mControllerView = controllerLayout.findViewById(R.id.controller_bar);
        View v = controllerLayout.findViewById(R.id.video_controller);
        v.setVisibility(View.VISIBLE);
        mHdmiButton = (ImageView)controllerLayout.findViewById(R.id.hdmi_button);
        initControllerView(mControllerView);
        initHdmiButton(mHdmiButton);

        // A view can have only one parent, so the bar is detached from the caller's layout before
        // it becomes the popup's content.
        if (useAnimation) {
            ((ViewGroup)mControllerView.getParent()).removeView(mControllerView);
            mWindow = new PopupWindow(mControllerView);
            mWindow.setWidth(LayoutParams.FILL_PARENT);
            mWindow.setHeight(LayoutParams.WRAP_CONTENT);
            // With outside touches enabled, an ACTION_OUTSIDE tap hides the bar and is consumed;
            // all other events return false and reach the popup normally.
            mWindow.setOutsideTouchable(true);
            mWindow.setTouchInterceptor(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        hide();
                        return true;
                    }
                    return false;
                }
            });
            mControllerView.requestLayout();
        }
    }

    /**
     * Missing views are logged and left null; the later methods check for null before using them.
     */
    private void initControllerView(View v){
        mPauseButton = (ImageView)v.findViewById(R.id.pause);
        if (mPauseButton == null) {
            Log.e(TAG,"mPauseButton is null");
        } else {
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.icn_media_pause);
            } else {
                mPauseButton.setImageResource(R.drawable.ic_media_pause);
            }
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mProgress = (ProgressBar)v.findViewById(R.id.progressbar1);
        if (mProgress == null) {
            Log.e(TAG,"mProgress is null");
        } else {
            // Only a SeekBar can be dragged; a plain ProgressBar just displays the position.
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar)mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            // Progress is kept in thousandths of the duration; setProgress and onProgressChanged
            // convert with this same 1000 scale.
            mProgress.setMax(1000);
        }
        // Returning true consumes every touch on the bar so it never passes to the video view
        // beneath.
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mTimePosition = (TextView)v.findViewById(R.id.time_position);
        mTimeDuration = (TextView)v.findViewById(R.id.time_duration);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    /*
     * sets up the click listener of the hdmi button
     */
    private void initHdmiButton(View v) {
        v.setOnClickListener(mHdmiButtonListener);
    }

    /**
     * Starts the refresher after one second and the auto-hide after sDefaultTimeout directly,
     * without going through show.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        mHandler.postDelayed(mUpdateProgressRunnable, 1000);
        mHandler.postDelayed(mHideRunnable, sDefaultTimeout);
        super.setMediaPlayer(player);
    }

    /**
     * Hiding works at once even while paused, because hide lets mHideSeekbar override the paused
     * check.
     */
    public void setHideSeekbar(boolean hide) {
        mHideSeekbar = hide;
        if (mHideSeekbar) {
            hide();
        }
    }

    public void setIsHdmiSupported(boolean isSupported) {
        mIsHdmiSupported = isSupported;
        // The button appears only if HDMI is supported and the bar is currently up; otherwise it
        // is GONE.
        if (mIsHdmiSupported && mShowing) {
            mHdmiButton.setVisibility(View.VISIBLE);
        } else {
            mHdmiButton.setVisibility(View.GONE);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * Display the seekbar, pause button and message for the
     * specified time.
     * @param timeout The timeout in milliseconds. Use 0 to show
     * until hide is called.
     */
    public void show(int timeout) {
        if (!mHideSeekbar) {
            Log.d(TAG, "show: mCurrentMode = " + mCurrentMode);
            // Dropping the pending hide makes the timeout count from this call.
            mHandler.removeCallbacks(mHideRunnable);
            //need to reset the progress here when the play is paused
            //before the seekbar is shown
            int pos = setProgress();
            if (!mShowing) {
                try {
                    if (mWindow != null) {
                        mWindow.setAnimationStyle(R.anim.controller_show);
                        // The popup sits at the bottom of the anchor's window with a y offset
                        // equal to minus the bar's height (bottom minus top).
                        mWindow.showAtLocation(mAnchorView, Gravity.BOTTOM, 0, -(mControllerView.getBottom()
                                                                             - mControllerView.getTop()));
                    } else {
                        Animation showAnim = AnimationUtils.loadAnimation(mContext,
                                                                      R.anim.controller_show);
                        mControllerView.startAnimation(showAnim);
                    }
                    if (mIsHdmiSupported) {
                        Animation showAnim = AnimationUtils.loadAnimation(mContext,
                                                                      R.anim.hdmi_button_show);
                        mHdmiButton.startAnimation(showAnim);
                    }
                } catch (Resources.NotFoundException e) {
                    Log.w(TAG, "Resources NotFoundException");
                }
                mControllerView.setVisibility(View.VISIBLE);
                if (mIsHdmiSupported) {
                    mHdmiButton.setVisibility(View.VISIBLE);
                }
                mShowing = true;
            }
            mHandler.removeCallbacks(mUpdateProgressRunnable);
            // Aligns the next tick to a whole second: at pos 12345 the delay is 1000 - 345 = 655
            // ms, so the next refresh reads about 13000.
            mHandler.postDelayed(mUpdateProgressRunnable, 1000 - (pos % 1000));
            // A timeout of 0 posts no hide, so the bar stays until hide is called; pausing and
            // dragging rely on this.
            if (timeout != 0) {
                mHandler.postDelayed(mHideRunnable, timeout);
            }
            updatePausePlay();
        }
    }

    public void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        if (mShowing) {
            //keep showing while the player is paused, unless the seekbar should be hidden
            if (mPlayer.isPlaying() || mHideSeekbar) {
                // Progress refresh stops while hidden; show posts it again.
                mHandler.removeCallbacks(mUpdateProgressRunnable);

                try {
                    if (mWindow != null) {
                        mWindow.setAnimationStyle(R.anim.controller_hide);
                        mWindow.dismiss();
                    } else {
                        Animation hideAnim = AnimationUtils.loadAnimation(mContext,
                                                                      R.anim.controller_hide);
                        mControllerView.startAnimation(hideAnim);
                    }
                    if (mIsHdmiSupported) {
                        Animation hideAnim = AnimationUtils.loadAnimation(mContext,
                                                                      R.anim.hdmi_button_hide);
                        mHdmiButton.startAnimation(hideAnim);
                    }
                } catch (Resources.NotFoundException e) {
                    Log.w(TAG, "Resources NotFoundException");
                }
                mControllerView.setVisibility(View.GONE);
                if (mIsHdmiSupported) {
                    mHdmiButton.setVisibility(View.GONE);
                }
                mShowing = false;
            } else {
                mHandler.postDelayed(mHideRunnable, sDefaultTimeout);
            }
        }
    }

    /**
     * Stops both timers without changing visibility; show or setMediaPlayer start them again.
     */
    public void cancelUpdates() {
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.removeCallbacks(mUpdateProgressRunnable);
    }

    /*
     * pause or resume the video and switch the icon on the pause button
     */
    private void doPauseResume() {
        if (mPlayer == null || mPauseButton == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            // Pausing notifies the listener with true and keeps the bar up with show(0) until hide
            // is called.
            mPlayer.pause();
            if (null != mPauseResumeListener) {
                mPauseResumeListener.onPauseResume(true);
            }
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.icn_media_play);
            } else {
                mPauseButton.setImageResource(R.drawable.ic_media_play);
            }
            show(0); // show until hide is called
        } else {
            // Resuming notifies the listener with false and restores the normal auto-hide timeout.
            mPlayer.start();
            if (null != mPauseResumeListener) {
                mPauseResumeListener.onPauseResume(false);
            }
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.icn_media_pause);
            } else {
                mPauseButton.setImageResource(R.drawable.ic_media_pause);
            }
            show(sDefaultTimeout);
        }
    }

    /**
     * Reads the player's state: the pause icon while playing, the play icon otherwise, with icn_
     * drawables for the tablet skin and ic_ drawables elsewhere.
     */
    private void updatePausePlay() {
        if (mControllerView == null || mPlayer == null || mPauseButton == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.icn_media_pause);
            } else {
                mPauseButton.setImageResource(R.drawable.ic_media_pause);
            }
        } else {
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.icn_media_play);
            } else {
                mPauseButton.setImageResource(R.drawable.ic_media_play);
            }
        }
    }

    /*
     * used to switch icons on the pause button externally
     */
    public void setPausePlay(boolean playing) {
        // Same null guards as updatePausePlay, but the icon follows the playing argument rather
        // than the player.
        if (mControllerView == null || mPlayer == null || mPauseButton == null) {
            return;
        }
        if (playing) {
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.icn_media_pause);
            } else {
                mPauseButton.setImageResource(R.drawable.ic_media_pause);
            }
        } else {
            if (mUseTabletSkin) {
                mPauseButton.setImageResource(R.drawable.icn_media_play);
            } else {
                mPauseButton.setImageResource(R.drawable.ic_media_play);
            }
        }
    }

    /*
     * set up the display on tv listener
     */
    public void setDisplayOnTvListener(PlayerUtils.OnDisplayOnTvListener listener) {
        mDisplayOnTvListener = listener;
    }

    /*
     * set up the pause resume listener
     */
    public void setPauseResumeListener(PlayerUtils.OnPauseResumeListener listener) {
        mPauseResumeListener = listener;
    }

    private Runnable mHideRunnable = new Runnable() {
        public void run() {
            // hide may re-post this task itself when playback is paused.
            hide();
        }
    };

    private Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the position first so the next delay can be aligned to the following whole
            // second.
            int pos = setProgress();
            updatePausePlay();
            // The loop ends when a drag starts, the bar hides or there is no player; show and
            // setMediaPlayer start it again.
            if (!mDragging && mShowing && mPlayer != null) {
                mHandler.postDelayed(mUpdateProgressRunnable, 1000 - (pos % 1000));
            }
        }
    };

    private OnClickListener mPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
        }
    };

    /*
     * callback after clicking on the hdmi icon in the controler
     */
    private OnClickListener mHdmiButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDisplayOnTvListener != null) {
                mDisplayOnTvListener.onDisplayOnTv();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // show(0) runs before mDragging is set, so its setProgress still reads the player; the
            // timers it posts are then removed.
            show(0); // show until hide is called
            mDragging = true;
            mHandler.removeCallbacks(mHideRunnable);
            mHandler.removeCallbacks(mUpdateProgressRunnable);
            // Only the listener hears of a pause here; the player itself keeps playing during the
            // drag.
            if (mPlayer.isPlaying() && null != mPauseResumeListener) {
                mPauseResumeListener.onPauseResume(true);
            }
        }

        // Duration read during the last drag step.
        long duration;

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            long newposition;

            // Changes made by setProgress are not from the user and are ignored, so only drags
            // seek.
            if (!fromuser) return;
            // Seeking happens only while a drag is active and the player reports it can seek
            // forward.
            if (mDragging && mPlayer != null && mPlayer.canSeekForward()) {
                duration = mPlayer.getDuration();
                // Maps the 0..1000 bar value to milliseconds in long arithmetic: duration 200000
                // and progress 250 give 50000.
                newposition = (duration * progress) / 1000L;
                mPlayer.seekTo((int) newposition);
                // The label is clamped so it never shows more than the duration.
                if (newposition > duration) {
                    newposition = duration;
                }
                updateCurrentTime(newposition, duration);
            }
            if (mProgress != null) mProgress.setProgress(progress);

            return;
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // Clearing mDragging first lets setProgress read the player again and show restart the
            // refresher and the default timeout.
            mDragging = false;
            setProgress();
            updatePausePlay();
            show(sDefaultTimeout);
            if (mPlayer.isPlaying() && null != mPauseResumeListener) {
                mPauseResumeListener.onPauseResume(false);
            }
            return;
        }
    };

    /*
    * formats a time in milliseconds as [h:]mm:ss
    */
    private String stringForTime(int timeMs) {
        // For 3725000 ms: 3725 s gives 1:02:05; for 65000 ms, with no hours, the result is 01:05.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Formatter appends to the builder, so it is emptied before each format or earlier times
        // would build up.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private void updateCurrentTime(long position, long duration) {
        if (mTimePosition != null && mTimeDuration != null) {
            switch (mCurrentMode) {
                case 2: // progressive download
                    // Reapplies the progressive-download control state on each update, then shows
                    // both times.
                    setModePd();
                    mTimePosition.setText(stringForTime((int)position));
                    mTimeDuration.setText(stringForTime((int)duration));
                    break;
                case 3: // live
                    // Live shows only the position; setMode(3) hides the duration label.
                    mTimePosition.setText(stringForTime((int)position));
                    break;
                default:
                    mTimePosition.setText(stringForTime((int)position));
                    mTimeDuration.setText(stringForTime((int)duration));
                    break;
            }
        }
    }

    private int setProgress() {
        // Returns the position in milliseconds, or 0 without reading the player when there is none
        // or a drag is under way.
        int position = 0;
        if (mPlayer == null || mDragging) {
            return position;
        }
        position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // Outside live mode, a position within the last second snaps to the end: duration 60000
        // and position 59200 become 60000, so the bar fills.
        if (mCurrentMode != 3
            && (position + 1000) > duration) {
            position = duration;
        }
        if (mProgress != null) {
            // An unknown or zero duration leaves the bar unchanged and avoids dividing by zero;
            // 30000 of 120000 gives 250.
            if (duration > 0) {
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
            }
        }
        updateCurrentTime(position, duration);

        if (mCurrentMode == 2) {
            // Buffer percent 0..100 is scaled to the 0..1000 bar: 45 percent draws at 450.
            int percent = mPlayer.getBufferPercentage();
            if (mProgress != null) {
                mProgress.setSecondaryProgress(percent * 10);
            }
        }
        return position;
    }

    /*
     * sets up the mode for the controller
     */
    public void setMode(int mode) {
        // The mode is stored before the switch so later setProgress and updateCurrentTime calls
        // use it.
        Log.d(TAG, "setMode:mode=" + mode + " mCurrentMode=" + mCurrentMode);
        //set the current mode
        mCurrentMode = mode;

        //handle mode setting
        switch (mode) {
            // Modes 0 and 1 are handled the same: the duration is shown and the controls enabled.
            case 0:
                //force intentional fall through
            case 1:
                if (mTimeDuration != null && mTimeDuration.getVisibility() == View.GONE) {
                    mTimeDuration.setVisibility(View.VISIBLE);
                }
                setModeNormal();
                break;
            case 2: // progressive download
                if (mTimeDuration != null && mTimeDuration.getVisibility() == View.GONE) {
                    mTimeDuration.setVisibility(View.VISIBLE);
                }
                setModePd();
                break;
            case 3: // live
                // Live hides the duration and locks the controls.
                if (mTimeDuration != null && mTimeDuration.getVisibility() == View.VISIBLE) {
                    mTimeDuration.setVisibility(View.GONE);
                }
                setModeLive();
                break;
            default:
                // Unknown modes keep the duration visible but leave the enable state of the
                // controls as it was.
                Log.d(TAG, "invalid launch mode "+mode);
                //keep the duration visible
                if (mTimeDuration != null && mTimeDuration.getVisibility() == View.GONE) {
                    mTimeDuration.setVisibility(View.VISIBLE);
                }
        }
    }

    public void setModeLive() {
        Log.d(TAG, "setModeLive");
        // Acts only when both views exist: the bar turns indeterminate and disabled, and the pause
        // button dims to 127 of 255 and is disabled.
        if(mProgress != null && mPauseButton != null) {
            mProgress.setIndeterminate(true);
            mProgress.setEnabled(false);
            mPauseButton.setAlpha(127);
            mPauseButton.setEnabled(false);
        }
    }

    public void setModePd() {
        Log.d(TAG, "setModePd");
        // Restores a determinate, enabled bar and a fully opaque, enabled pause button;
        // setModeNormal does the same.
        if(mProgress != null && mPauseButton != null) {
            mProgress.setIndeterminate(false);
            mProgress.setEnabled(true);
            mPauseButton.setAlpha(255);
            mPauseButton.setEnabled(true);
        }
    }

    public void setModeNormal() {
        Log.d(TAG, "setModeNormal");
        if(mProgress != null && mPauseButton != null) {
            mProgress.setIndeterminate(false);
            mProgress.setEnabled(true);
            mPauseButton.setAlpha(255);
            mPauseButton.setEnabled(true);
        }
    }

    /*
     * set up the view where the PopupWindow is added on
     */
    public void setAnchorView(View view) {
        // Kept for popup placement in show, and also handed to the base MediaController.
        mAnchorView = view;
        super.setAnchorView(view);
    }
}
