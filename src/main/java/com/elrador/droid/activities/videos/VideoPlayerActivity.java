/*
 * Plays one video, either in a native VideoView or in a WebView that loads a player page whose
 * script reports back through a JavaScript bridge. onZumoStart resolves the ZumoFile from the
 * intent, registers a screen-off receiver and schedules startVideo. startVideo picks the mode from
 * the target format, checks the plugin and network rules, pauses music, then either offers to
 * resume from a saved position or plays from the start. In web mode the activity is the
 * controller's MediaPlayerControl: pause, start and seekTo send javascript: URLs, while bridge
 * callbacks refresh cached second-based position, buffer and duration fields. Seeks are debounced
 * on a Timer, and positions are saved to shared preferences in onPause.
 */
package com.elrador.droid.activities.videos;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.app.RunnableManager;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.R;
import com.elrador.droid.utils.ActivityHelper;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.URIHelper;
import com.elrador.utils.FormatHelper;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class VideoPlayerActivity extends ZumoActivity implements MediaController.MediaPlayerControl {

    private static final String TAG = "VideoPlayerActivity";

    /**
     * Milliseconds without position progress, while playing and resumable, after which
     * updateStatus treats web playback as stalled.
     */
    private static final int EMPTY_BUFFER_DELAY = 8000;

    /**
     * Seconds that must remain for onPause to save a resume point: duration 600 and position 550
     * leave 50, so nothing is saved.
     */
    private static final int MIN_AMOUNT_REMAINING = 60;

    /**
     * Milliseconds seekTo waits before the real seek. Each new seekTo cancels the pending one, so
     * only the last request within this window runs.
     */
    private static final int SEEK_TIMER_DELAY = 700;

    /**
     * Milliseconds between the page reporting metadata and the resume seek.
     */
    private static final int RESUME_TIMER_DELAY = 100;

    private static final String HTTP_LIVE_STREAMING_FORMAT = "m3u8";

    /**
     * Lower-case extensions or target formats that determineNativeMode sends to the VideoView; any
     * other format, such as flv, goes to the web view.
     */
    private static Set<String> NATIVE_FORMATS = new HashSet<String>(Arrays.asList("mp4", "m4v", "3gp", "3gpp",
            HTTP_LIVE_STREAMING_FORMAT));

    private WebView webView;

    private VideoView videoView;

    /**
     * Set only when the target format is m3u8. realSeekTo then seeks in place, and the screen-off
     * receiver no longer finishes the activity.
     */
    private boolean httpLiveStreaming = false;

    /**
     * Either the skinned VideoViewController or a stock MediaController. In web mode it drives
     * this activity; in native mode it drives videoView.
     */
    private MediaController controller;

    private boolean useSkinnedController = false;

    private boolean useTabletSkin = false;

    /**
     * Daemon timer that runs the debounced seek and resume tasks; each task hops back to the UI
     * thread. It is cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * Pending debounced seek. While it is non-null, updateStatus ignores script reports, so stale
     * positions cannot overwrite the seek target.
     */
    private TimerTask seekTask;

    /**
     * The file being played.
     */
    private ZumoFile zumoFile;

    /**
     * Lazily filled by getMediaInfo, and only for files that are not cached.
     */
    private MediaInfo mediaInfo;

    /**
     * Popup holding an indeterminate spinner, centred over whichever player view exists.
     */
    private PopupWindow progressWindow;

    /**
     * Black placeholder content shown until initWebView or initVideoView replaces it.
     */
    private View mView;

    /**
     * Position in seconds: reported by the script in web mode, copied from videoView in onPause in
     * native mode; getCurrentPosition scales it to milliseconds.
     */
    private int currentPosition;

    /**
     * Duration in seconds, from the same sources as currentPosition.
     */
    private int duration;

    /**
     * Web-mode playing flag. When videoView exists, isPlaying() asks the view instead.
     */
    private boolean isPlaying;

    /**
     * Wall-clock milliseconds when the reported position last advanced. Zero means the stall timer
     * is not running.
     */
    private long lastPlayTime;

    /**
     * Previous reported position in seconds, compared against the new one in updateStatus.
     */
    private long lastPosition;

    /**
     * Seconds buffered so far, used by getBufferPercentage.
     */
    private int bufferedPosition;

    /**
     * Seconds requested by the latest seekTo, read when the debounced task finally runs.
     */
    private int targetPosition;

    /**
     * Seconds to jump to once the web player reports metadata; zero means no pending resume.
     */
    private int resumePosition;

    /**
     * Guards startVideo so it runs only once per activity instance.
     */
    private boolean videoStarted;

    /**
     * Gates both saving a resume point in onPause and stall detection. It is set from
     * needsTranscode, from keyframe metadata, or forced on in native mode.
     */
    private boolean canResume;

    /**
     * Set when a stall is detected and cleared on buffer full or on new web playback; while set,
     * start() re-seeks instead of plain play.
     */
    private boolean seekAfterResume;

    /**
     * Whether the video is played by the native video view instead of the web view.
     */
    private boolean nativeMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoStarted = false;
        // Daemon thread, so pending tasks do not keep the process alive.
        timer = new Timer(true);

        // Initialize progress indicator
        ProgressBar progressIndicator = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
        progressIndicator.setIndeterminate(true);
        progressWindow = new PopupWindow(progressIndicator);
        progressWindow.setBackgroundDrawable(new BitmapDrawable());
        progressWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        progressWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        progressWindow.setTouchable(true);

        // The window feature must be requested before setContentView, which Android rejects
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The two flags are distinct single bits, so adding them gives the same value as OR-ing
        // them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN +
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mView = new View(this);
        mView.setBackgroundColor(Color.BLACK);
        setContentView(mView);

        Intent intent = getIntent();

        // The tablet skin forces the skinned controller on.
        useSkinnedController = intent.getBooleanExtra("com.elrador.droid.activities.video.skin", false);
        useTabletSkin = intent.getBooleanExtra("com.elrador.droid.activities.video.tablet-skin", false);
        if (useTabletSkin) {
            useSkinnedController = true;

            try {
                // The Holo theme is looked up by reflection, so the code also runs where that
                // style field is absent; any lookup failure keeps the current theme.
                Class<?> c = Class.forName("android.R$style");
                int defTheme = c.getField("Theme_Holo_NoActionBar_Fullscreen").getInt(c);
                setTheme(defTheme);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }


        }

    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Frees the WebView's resources; the page and plugin die with it.
            webView.destroy();
        }

        hideProgressIndicator();
        // Stops the position checker so it cannot post against torn-down views.
        mHandler.removeCallbacks(mPlayingChecker);
        mView = null;

        // Drops any pending seek or resume task, since those would call into destroyed views.
        timer.cancel();
        controller = null;

        if (videoView != null) {
            // Stops playback and releases the native player.
            videoView.stopPlayback();
        }

        videoView = null;
        webView = null;

        progressWindow = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Native mode: if paused, show the controller with no timeout (show(0)) so the user can
        // resume.
        if (nativeMode && (videoView != null)) {
            if (!videoView.isPlaying()) {
                controller.show(0);
            }
        } else if (webView != null) {
            // Resumes the WebView through callPrivateWebViewMethod, which looks the method up by
            // name.
            callPrivateWebViewMethod("onResume");

            if (!isPlaying) {

                // The controller show is deferred through RunnableManager rather than run
                // directly.
                RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        controller.show(0);
                    }

                }, 500, this);
            }
        } else {
            // No player view exists yet: start the checker from the current position. With no
            // videoView, that position is currentPosition*1000.
            mPlayingChecker.checkPosition = getCurrentPosition();
            mHandler.postDelayed(mPlayingChecker, 500);
        }
    }

    @Override
    public void onPause() {
        if (videoView != null) {
            // Converted to seconds so the save rule below uses the same units as web mode.
            currentPosition = videoView.getCurrentPosition() / 1000;
            duration = videoView.getDuration() / 1000;
        }
        SharedPreferences.Editor editor = getPositionPreferences().edit();
        if (nativeMode) {
            // Native playback can always seek, so its position is always worth saving.
            canResume = true;
        }

        // Example: position 300 s, duration 1200 s, resumable → key "server_file" gets 300. A zero
        // position or less than a minute left skips saving.
        if (canResume && (currentPosition > 0) && (zumoFile != null) && (duration > 0)
                && (duration - currentPosition > MIN_AMOUNT_REMAINING)) {
            editor.putInt(getVideoKey(zumoFile), currentPosition);
        } else if (isPlaying()) {
            editor.remove(getVideoKey(zumoFile));
        }
        // apply() writes asynchronously, so onPause is not blocked.
        editor.apply();

        if (nativeMode && (videoView != null)) {
            videoView.pause();
        } else {
            // Web mode pauses both the page's player and the WebView itself.
            pause();
            callPrivateWebViewMethod("onPause");

            if (isFinishing()) {
                if (webView != null) {
                    // When leaving for good, loading a blank page stops the player page.
                    webView.loadUrl("about:blank");
                }
            }
        }

        // Stops the polling checker while in the background.
        mHandler.removeCallbacks(mPlayingChecker);
        super.onPause();
    }

    public void showProgressIndicator() {
        // Does nothing if already showing or after onDestroy. It anchors to videoView, then
        // webView, then the placeholder, in that order of preference.
        if ((progressWindow != null) && !progressWindow.isShowing()) {
            if (videoView != null) {
                progressWindow.showAtLocation(videoView, Gravity.CENTER, 0, 0);
            } else if (webView != null) {
                progressWindow.showAtLocation(webView, Gravity.CENTER, 0, 0);
            } else {
                Log.d(TAG, "Show progressWindow on view.");
                progressWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
            }
        }
    }

    public void hideProgressIndicator() {
        if ((progressWindow != null) && progressWindow.isShowing()) {
            progressWindow.dismiss();
        }
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getAudioSessionId() {
        return (videoView != null) ? videoView.getAudioSessionId() : 0;
    }

    public int getBufferPercentage() {
        // Integer percentage of duration buffered: 45 of 180 seconds gives 25. A zero duration
        // returns 0 instead of dividing by zero.
        return (duration == 0) ? 0 : (bufferedPosition * 100 / duration);
    }

    public int getCurrentPosition() {
        // In web mode the position only has whole-second resolution, since the stored seconds are
        // multiplied by 1000.
        return (videoView != null) ? videoView.getCurrentPosition() : currentPosition * 1000;
    }

    public int getDuration() {
        return (videoView != null) ? videoView.getDuration() : duration * 1000;
    }

    public boolean isPlaying() {
        return (videoView != null) ? videoView.isPlaying() : isPlaying;
    }

    public void pause() {
        // The flag is cleared at once rather than waiting for the next script status report.
        isPlaying = false;
        callJSMethod("pause()");
    }

    /**
     * Debounced seek, called by the controller with milliseconds. Calls of 30000 then 45000 within
     * 700 ms cancel the first task, so only realSeekTo(45) runs.
     */
    public void seekTo(int pos) {
        if (seekTask != null) {
            seekTask.cancel();
        }
        seekTask = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        Log.i(TAG, "Seeking to: " + targetPosition);
                        realSeekTo(targetPosition);
                        // Clearing the task re-enables updateStatus.
                        seekTask = null;
                    }

                });
            }
        };

        // Playback is paused while the seek is pending.
        if (isPlaying) {

            Log.i(TAG, "Pausing video because of seek");
            pause();
        }

        // Milliseconds become seconds. Setting currentPosition makes the controller show the
        // target straight away.
        targetPosition = currentPosition = (int) (pos / 1000);
        timer.schedule(seekTask, SEEK_TIMER_DELAY);
    }

    /**
     * Performs the seek in seconds and marks the video playing. Cached files, direct streams and
     * HLS seek within the page; transcoded remote files load a new stream that starts at the
     * target.
     */
    private void realSeekTo(int posInSec) {
        isPlaying = true;

        MediaInfo mediaInfo = getMediaInfo();
        // Without media info, the file is treated as not needing a transcode.
        boolean needsTranscode = ((mediaInfo != null) && mediaInfo.needsTranscode());

        if (!zumoFile.isFileCached()) {
            showProgressIndicator();
        }

        // If we need to transcode, play from a far away source
        // if the file is cached, we're dealing with a local file
        if (zumoFile.isFileCached() || !needsTranscode || httpLiveStreaming) {
            // If we do NOT need to transcode, simply seek to where the user
            // wants us to seek (in seconds)
            callJSMethod(String.format("seekTo(%d)", posInSec));
            Log.i(TAG, String.format("Seeking to: %d", posInSec));

        } else {
            // When not in Cached mode, we need to use a stream that has been
            // transcoded
            lastPlayTime = 0;
            // Asks the service for a transcoded stream starting at posInSec and hands it to the
            // page as a second seekTo argument. On RemoteException it only logs, so isPlaying
            // stays true.
            try {
                String videoURL = getZumoService().getVideoStreamURI(zumoFile, posInSec, true);
                callJSMethod(String.format("seekTo(%d, \"%s\")", posInSec, videoURL));
            } catch (RemoteException e) {
                Log.w(TAG, "Could not seek", e);
            }
        }
    }

    public void start() {
        // After a stall was flagged, play resumes by re-seeking to the current position.
        // Otherwise it is a plain play with the stall timer cleared.
        if (seekAfterResume && (currentPosition > 0)) {
            // Example: a stall flagged at 120 s makes play call realSeekTo(120), which for a
            // transcoded file requests a fresh stream from 120.
            realSeekTo(currentPosition);
        } else {
            isPlaying = true;
            // Zeroing lastPlayTime restarts stall detection from the next position change.
            lastPlayTime = 0;
            callJSMethod("play()");
        }
    }

    private boolean isDirectSeek(int position) {
        // The result depends only on whether the file is cached; the position argument is not
        // read.
        return zumoFile.isFileCached();
    }

    /**
     * Runs a script expression in the current page, so seekTo(45) becomes "javascript:seekTo(45)".
     * With no webView it does nothing, so in native mode pause() only clears the flag.
     */
    private void callJSMethod(final String method) {
        if (webView != null) {
            webView.loadUrl(String.format("javascript:%s", method));
        }
    }

    private void updateStatus(boolean isPlaying, int currentPosition, int bufferedPosition, int duration) {
        // Reports are ignored while a debounced seek is pending, so the target shown by the
        // controller survives.
        if (seekTask == null) {
            lastPosition = this.currentPosition;
            this.currentPosition = currentPosition;
            this.bufferedPosition = bufferedPosition;
            this.duration = duration;

            if (isPlaying) {
                // Any change in position restarts the stall clock.
                if (lastPosition != this.currentPosition) {
                    lastPlayTime = System.currentTimeMillis();
                } else if (canResume && (lastPlayTime > 0)
                        && (System.currentTimeMillis() - lastPlayTime > EMPTY_BUFFER_DELAY)) {
                    // Stall example: position stuck at 120 with lastPlayTime 1000 ms; a report
                    // after 9000 ms sets playing false and flags a re-seek. A zero lastPlayTime
                    // never counts as a stall.
                    isPlaying = false;
                    this.seekAfterResume = true;
                }
            } else {
                // When paused, the stall clock is reset so the pause itself is not mistaken for a
                // stall.
                lastPlayTime = 0;
            }

            // Stores the reported flag, or false when a stall was detected above.
            this.isPlaying = isPlaying;
        }
    }

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     */
    Handler mHandler = new Handler();

    PlayingCheckerRunnable mPlayingChecker = new PlayingCheckerRunnable();

    /**
     * Polls playback progress. While the position is unchanged it shows the spinner and reposts
     * itself every 250 ms; once the position moves it hides the spinner and stops.
     */
    class PlayingCheckerRunnable implements Runnable {

        int checkPosition = 0;

        public void run() {
            // Compares against the baseline stored before the last post: 60000 again means still
            // stuck, while 60250 means playback has moved.
            if (checkPosition != getCurrentPosition()) {
                mHandler.removeCallbacks(mPlayingChecker);
                hideProgressIndicator();
            } else {
                showProgressIndicator();
                mPlayingChecker.checkPosition = getCurrentPosition();
                mHandler.postDelayed(mPlayingChecker, 250);
            }
        }
    }

    /**
     * Invokes a public no-argument WebView method looked up by name. If the method is missing or
     * the call fails, it only logs.
     */
    private void callPrivateWebViewMethod(final String methodName) {
        if (webView != null) {
            // Invoke the named WebView method reflectively
            try {
                Method method = WebView.class.getMethod(methodName); // NoSuchMethodException
                method.invoke(webView); // IllegalAccessException |
                                        // InvocationTargetException;
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "No such method: " + methodName, e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Illegal access: " + methodName, e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Invocation target exception: " + methodName, e);
            }
        }
    }

    /**
     * Exposed to the page as CONTROLLER; the player script calls these methods. Any work that
     * touches views or dialogs is posted with runOnUiThread.
     */
    class JavaScriptInterface {

        /**
         * Called by javascript to update current status.
         * 
         * @param isPlaying
         *            true iff the video is currently playing
         * @param currentPosition
         *            current video position
         * @param bufferedPosition
         *            up to what position is currently buffered
         * @param duration
         *            total duration of the video
         */
        public void updateStatus(boolean isPlaying, int currentPosition, int bufferedPosition, int duration) {
            VideoPlayerActivity.this.updateStatus(isPlaying, currentPosition, bufferedPosition, duration);
        }

        /**
         * Called by javascript when a playback error occurs
         */
        public void onPlaybackError(String details) {
            // The error dialog is posted to the UI thread; its OK button finishes the activity.
            Log.e(TAG, "Video playback error: " + details);
            VideoPlayerActivity.this.runOnUiThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    displayPlaybackErrorDialog();
                }

            });
        }

        /**
         * Called by javascript when the playback is finished
         */
        public void onPlaybackFinished() {

            Log.i(TAG, "Playback finished, finishing activity");
            VideoPlayerActivity.this.runOnUiThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    VideoPlayerActivity.this.finish();
                }

            });
        }

        /**
         * Called by javascript when the metadata has been loaded.
         */
        public void onMetadataLoaded(boolean hasKeyframes) {
            // canResume only ever turns on here: keyframe metadata can enable resuming, but never
            // disables it once set.
            if (!canResume) {
                canResume = hasKeyframes;
            }
            // A resume position chosen in the dialog is applied only now: close() is sent to the
            // page, then after RESUME_TIMER_DELAY the stored seconds are sought to.
            if (resumePosition > 0) {
                runOnUiThread(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        callJSMethod("close();");
                    }
                });
                // Copied and cleared before scheduling, so a repeated metadata callback cannot
                // seek twice.
                final int resumeTo = resumePosition;
                resumePosition = 0;
                TimerTask resumeTask = new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new SafeRunnable() {

                            @Override
                            public void safeRun() {
                                Log.i(TAG, "Resuming from: " + resumeTo);
                                realSeekTo(resumeTo);
                            }
                        });
                    }
                };

                timer.schedule(resumeTask, RESUME_TIMER_DELAY);
            }
        }

        public void onBufferEmpty() {
            Log.i(TAG, "Buffer empty");
            runOnUiThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    showProgressIndicator();
                }
            });
        }

        public void onBufferFull() {
            Log.i(TAG, "Buffer full");
            runOnUiThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    hideProgressIndicator();
                }
            });
            // Buffering recovered, so the next start() is a plain play rather than a re-seek.
            seekAfterResume = false;
        }

        public void log(String message) {
            Log.i(TAG, message);
        }

        public void flashIsLoaded() {
            runOnUiThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    // Hiding first forces a re-show, since showProgressIndicator skips when the
                    // spinner is already visible; the popup is re-anchored over the current view.
                    hideProgressIndicator();
                    showProgressIndicator();
                }
            });
        }
    }

    private MediaInfo getMediaInfo() {
        // Fetched at most once while the file is not cached. On failure it stays null, so the next
        // call asks again.
        if ((mediaInfo == null) && !zumoFile.isFileCached()) {
            try {
                mediaInfo = getZumoService().getMediaInfo(zumoFile, false);
            } catch (Exception e) {
                Log.e(TAG, "Could not get MediaInfo", e);
            }
        }

        return mediaInfo;
    }

    /**
     * Sets nativeMode, and httpLiveStreaming for m3u8. Local files use their extension, and
     * anything other than flv counts as mp4, so "clip.avi" plays natively. Remote files use the
     * media info's target format, or else the file name's extension.
     */
    private void determineNativeMode(URI videoURI) {
        String format;
        if (URIHelper.isFile(videoURI)) {
            // FIXME Hack to determine if the file is FLV encoded or not
            format = StringUtils.substringAfterLast(videoURI.getPath(), ".").toLowerCase();
            if (!format.equals("flv")) {
                format = "mp4";
            }
        } else {
            MediaInfo mediaInfo = getMediaInfo();
            if (mediaInfo != null) {
                format = mediaInfo.getTargetFormat();
            } else {
                format = StringUtils.substringAfterLast(zumoFile.getFileName(), ".").toLowerCase();
            }
        }

        if (NATIVE_FORMATS.contains(format)) {
            nativeMode = true;
            if (HTTP_LIVE_STREAMING_FORMAT.equals(format)) {
                httpLiveStreaming = true;
            }
        } else {
            nativeMode = false;
        }
    }

    private void initWebView() {
        if (webView == null) {
            Log.i(TAG, "loading web view");
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Replaces the placeholder with the web layout that holds the WebView.
            View mLayout = inflater.inflate(R.layout.video_player_web, null);
            setContentView(mLayout);

            webView = (WebView) mLayout.findViewById(R.id.web_video_view);

            webView.setBackgroundColor(Color.BLACK);
            // Plugins and JavaScript are needed by the player page and by the CONTROLLER bridge.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setPadding(0, 0, 0, 0);
            webView.setHorizontalFadingEdgeEnabled(false);
            webView.setVerticalFadingEdgeEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);

            webView.addJavascriptInterface(new JavaScriptInterface(), "CONTROLLER");

            // A tap toggles the controller; consuming ACTION_DOWN keeps the page from also
            // handling it.
            webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!controller.isShowing()) {
                            controller.show();
                        } else {
                            controller.hide();
                        }
                        return true;
                    }
                    return false;
                }
            });

            if (useSkinnedController) {
                controller = new VideoViewController(VideoPlayerActivity.this, mLayout, true, useTabletSkin);
                // The activity is the player, so controller actions go through pause, start and
                // seekTo into the page.
                controller.setMediaPlayer(VideoPlayerActivity.this);
                controller.setAnchorView(webView);

            } else {
                controller = new MediaController(this, false);
                controller.setMediaPlayer(VideoPlayerActivity.this);
                controller.setAnchorView(webView);
            }

            // Taps landing on the spinner popup are forwarded to the WebView, so the controller
            // toggle still works while the spinner covers it.
            progressWindow.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        runOnUiThread(new SafeRunnable() {

                            @Override
                            public void safeRun() {
                                Log.d(TAG, "ACTION_DOWN of progressWindow, dispatch to webView");
                                webView.dispatchTouchEvent(event);
                            }
                        });
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void initVideoView() {
        if (videoView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View mLayout;
            if (useTabletSkin) {
                // The layout follows the tablet flag; both layouts must contain native_video_view.
                mLayout = inflater.inflate(R.layout.video_player_tab, null);
            } else {
                mLayout = inflater.inflate(R.layout.video_player_native, null);
            }
            setContentView(mLayout);
            Log.i(TAG, "loading video view");
            videoView = (VideoView) findViewById(R.id.native_video_view);

            if (useSkinnedController) {
                controller = new VideoViewController(VideoPlayerActivity.this, mLayout, false, useTabletSkin);
                // The controller drives videoView directly, bypassing this activity's
                // MediaPlayerControl methods.
                controller.setMediaPlayer(videoView);
                controller.setAnchorView(videoView);
            } else {
                controller = new MediaController(this, false);
                controller.setMediaPlayer(videoView);
                controller.setAnchorView(videoView);
            }
            videoView.setMediaController(controller);

            videoView.setOnErrorListener(new OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "Error playing media, what: " + what + ", current position: " + getCurrentPosition());
                    displayPlaybackErrorDialog();
                    // Returning true marks the error as handled, so MediaPlayer does not also fire
                    // the completion listener.
                    return true;
                }
            });

            videoView.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    hideProgressIndicator();
                }
            });

            videoView.setOnSeekListener(new OnSeekListener() {

                @Override
                public void onSeek() {
                    // After each native seek, the spinner shows until the checker sees the
                    // position move.
                    showProgressIndicator();
                    mPlayingChecker.checkPosition = getCurrentPosition();
                    mHandler.postDelayed(mPlayingChecker, 250);
                }
            });

            progressWindow.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        runOnUiThread(new SafeRunnable() {

                            @Override
                            public void safeRun() {
                                // Forwards taps on the spinner popup to the video view.
                                videoView.dispatchTouchEvent(event);
                            }
                        });
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Starts playback at a position in seconds, unless the media info reports an error, DRM, or no
     * openable streams; in those cases it shows a dialog instead.
     */
    private void playVideo(String videoURL, int position) {
        MediaInfo mediaInfo = getMediaInfo();
        if (mediaInfo != null) {
            if (mediaInfo.hasErrorMessage()) {
                displayErrorDialog(mediaInfo.getErrorMessage());
                return;
            } else if (mediaInfo.isDrm()) {
                displayErrorDialog(R.string.video_drmed, zumoFile.getFileName());
                return;
            }

            // Make sure there are some streams
            if (mediaInfo.canOpen()) {
                // Transcoded streams can be re-requested at any offset, so they are resumable.
                // When there is no media info, canResume keeps its previous value.
                canResume = mediaInfo.needsTranscode();
            } else {
                displayPlaybackErrorDialog();
                return;
            }
        }

        URI videoURI;
        try {
            videoURI = new URI(videoURL);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Invalid URI: " + videoURL);
            // An unparsable URL ends the activity.
            finish();
            return;
        }

        boolean isLocalFile = URIHelper.isFile(videoURI);

        if (nativeMode) {
            initVideoView();

            if (isLocalFile) {
                File file = new File(videoURI);
                videoView.setVideoPath(file.getAbsolutePath());
            } else {
                // Remote URLs are handed to the view as a URI; local ones above as an absolute
                // path.
                videoView.setVideoURI(Uri.parse(videoURL));
            }

            videoView.requestFocus();

            videoView.setOnCompletionListener(new OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    // Native playback finishing closes the player.
                    finish();
                }
            });

            videoView.start();

            if (position > 0) {
                // The seek follows start(); the position is scaled from seconds to milliseconds.
                videoView.seekTo(position * 1000);
            }
        } else {
            initWebView();
            // A new web playback starts with no pending re-seek.
            seekAfterResume = false;

            String playerURL = null;
            try {
                getZumoService().startMediaProxy();
                if (isLocalFile) {
                    File file = new File(videoURI);
                    // Local files are served through the service's file proxy so the page can load
                    // them.
                    videoURL = getZumoService().getFileProxyURI(file.toString());
                }
                playerURL = getZumoService().getVideoPlayerProxyURI(videoURL);
            } catch (Exception e) {
                Log.e(TAG, "Could not get video URL for Flash playback", e);
                displayPlaybackErrorDialog();
                return;
            }

            Log.i(TAG, String.format("Playing video: %s, duration: %d", playerURL, duration));

            // Applied later in onMetadataLoaded, once the page reports metadata.
            resumePosition = position;
            webView.loadUrl(playerURL);
        }

        if (!isLocalFile) {
            showProgressIndicator();
        }

        // Marked playing before any status report, for onPause and the controller.
        isPlaying = true;
    }

    /**
     * Start the video. Once the video has been started, successive calls of this method do nothing.
     */
    private void startVideo() {
        if (!videoStarted) {
            videoStarted = true;

            SharedPreferences prefs = getPositionPreferences();
            int startPosition;

            // Saved resume point in seconds, or 0 when none is stored.
            startPosition = prefs.getInt(getVideoKey(zumoFile), 0);

            try {
                // The position-0 stream URI is used only to decide the mode and whether the video
                // is local.
                URI videoURI = URI.create(getZumoService().getVideoStreamURI(zumoFile, 0, true));
                determineNativeMode(videoURI);

                String videoURL;
                if (httpLiveStreaming) {
                    videoURL = getZumoService().getHLSVideoStreamURI(zumoFile, 0, false);
                } else {
                    videoURL = videoURI.toString();
                }

                // Check to see if Flash is installed. If it isn't, we inform the user that they
                // should install it.
                String mVersion;
                boolean flashAvailable;
                try {
                    // The plugin counts as available only when its package is installed.
                    mVersion = getPackageManager().getPackageInfo("com.adobe.flashplayer", 0).versionName;
                    Log.d("Flash", "Installed: " + mVersion);
                    flashAvailable = true;
                } catch (PackageManager.NameNotFoundException nnfe) {
                    Log.d("Flash", "Not installed");
                    flashAvailable = false;
                }

                // Playable when the video is local or the mobile-network rule allows it, and when
                // native mode or the plugin can play it. A remote mp4 under that rule fails and
                // shows the Wi-Fi error.
                boolean canPlayVideo = ((URIHelper.isFile(videoURI))
                        || (!DeviceUtils.shouldDisallowVideoOverMobileNetwork(this))) && (nativeMode || flashAvailable);

                if (canPlayVideo) {
                    int desiredOrientation = getDesiredOrientation();
                    // -1 equals SCREEN_ORIENTATION_UNSPECIFIED, which getDesiredOrientation
                    // returns when the size is unknown; the orientation is then left as is.
                    if (desiredOrientation != -1) {
                        setRequestedOrientation(desiredOrientation);
                    }

                    // Stop any music if we are going to play any video
                    try {
                        IZumoService service = getZumoService();
                        if (service.isMusicPlaying()) {
                            service.pauseMusic();
                        }
                    } catch (RemoteException e) {
                        // can't do much about it.
                    }

                    // Ask the stock music player to pause as well
                    ZumoDroid.getInstance().sendBroadcast(new Intent("com.android.music.musicservicecommand.pause"));
                }

                // Copied into finals for use inside the UI-thread runnable.
                final boolean playable = canPlayVideo;
                final String playUrl = videoURL;
                final boolean flashAvailable2 = flashAvailable;
                runOnUiThread(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        Log.e(TAG, "canplayVideo = " + playable);
                        Log.e(TAG, "nativeMode = " + nativeMode);
                        Log.e(TAG, "flashAvailable = " + flashAvailable2);
                        if (!playable) {
                            // No way to play a non-native format: offer the store page when a
                            // market exists, otherwise just OK. Both cancel and dismiss finish the
                            // activity, so choosing "get now" also closes the player.
                            if (!nativeMode && !flashAvailable2) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                                builder.setTitle(R.string.video_play_flash_required_title);
                                builder.setMessage(R.string.video_play_flash_required_message);
                                if (DeviceUtils.hasAndroidMarket()) {
                                    builder.setPositiveButton(R.string.dialog_get_now, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            Intent market = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=com.adobe.flashplayer"));
                                            market.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            try {
                                                startActivity(market);
                                            } catch (ActivityNotFoundException e) {
                                                Log.e(TAG, "No activity available to handle market intent");
                                            }
                                        }
                                    });
                                    builder.setNeutralButton(R.string.dialog_maybe_later, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                                AlertDialog dialog = builder.create();
                                dialog.setOnCancelListener(new OnCancelListener() {

                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                dialog.setOnDismissListener(new OnDismissListener() {

                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                dialog.show();
                            } else {
                                // Otherwise the block came from the network rule, so the Wi-Fi
                                // error is shown and the activity finishes.
                                ActivityHelper.displayRequireWifiError(VideoPlayerActivity.this,
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                            }
                        } else {
                            // Saved points of 30 seconds or less are ignored and play starts from
                            // 0; larger ones prompt the user.
                            if (startPosition > 30) {
                                displayResumeDialog(playUrl, startPosition);
                            } else {
                                playVideo(playUrl, 0);
                            }
                        }
                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, "Could not play video", e);
                // A service failure ends the activity.
                finish();
            }
        }
    }

    /**
     * Preferences key: server id, an underscore, then file id, so the same file id on two servers
     * gets separate entries.
     */
    private String getVideoKey(ZumoFile file) {
        return file.getServerId() + "_" + file.getFileId();
    }

    @Override
    protected void onZumoCreate() {

    }

    @Override
    protected void onZumoStart() {
        Intent intent = getIntent();
        if (intent != null) {
            // A file extra takes precedence; a video extra is converted only when no file extra is
            // given.
            zumoFile = (ZumoFile) intent.getParcelableExtra("com.elrador.droid.activities.video.zumo_file");
            if (zumoFile == null) {
                ZumoVideo video = (ZumoVideo) intent.getParcelableExtra("com.elrador.droid.activities.video.zumo_video");
                if (video == null) {
                    Log.e(TAG, "No file or video specified, finishing activity");
                    finish();
                    return;
                } else {
                    // The basic conversion is kept if the service lookup fails or returns null.
                    zumoFile = video.toBasicZumoFile();
                    // Try to update before playing
                    try {
                        ZumoFile file = getZumoService().getFileById(video.getServerId(), video.getFileId());
                        if (file != null) {
                            zumoFile = file;
                        }
                    } catch (RemoteException e) {
                        // Cannot do anything about it
                    }
                }
            }

            // Registered here and unregistered in onStop.
            registerReceiver(screenLockReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

            // startVideo runs as a scheduled task rather than inside this callback.
            RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {

                @Override
                public void safeRun() {
                    startVideo();
                }

            });
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (controller != null) {
            // Hides the controller popup when the activity is no longer visible.
            controller.hide();
        }

        try {
            unregisterReceiver(screenLockReceiver);
        } catch (IllegalArgumentException exception) {
            // Ignore
        }
    }

    private SharedPreferences getPositionPreferences() {
        // Mode 0 is MODE_PRIVATE.
        return getSharedPreferences("VideoPositionInfo", 0);
    }

    /**
     * Uses the media info's video details when available, otherwise asks the service. 1280x720
     * gives sensor landscape, 720x1280 sensor portrait, a square landscape; sizes of 100 or less,
     * or no data, give unspecified.
     */
    private int getDesiredOrientation() {
        MediaInfo mediaInfo = getMediaInfo();

        ZumoVideo zumoVideo = null;
        if (mediaInfo != null) {
            zumoVideo = mediaInfo.getVideoInfo();
        } else {
            try {
                zumoVideo = getZumoService().getVideoNodeById(zumoFile.getServerId(), zumoFile.getFileId());
            } catch (Exception e) {
                // Ignore
            }
        }

        if (zumoVideo != null) {
            int width = zumoVideo.getWidth();
            int height = zumoVideo.getHeight();
            if ((width > 100) && (height > 100)) {
                return (width >= height) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
        }

        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    private BroadcastReceiver screenLockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Screen off finishes playback, except for HTTP live streams or when already
            // finishing.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && !httpLiveStreaming && !isFinishing()) {
                finish();
            }
        }

    };

    protected void displayPlaybackErrorDialog() {
        // A failure after playback has progressed shows the unexpected-error message; at position
        // 0 it shows the format message.
        if (getCurrentPosition() > 0) {
            displayErrorDialog(R.string.video_unexpected, ZumoDroid.getInstance().getAppName());
        } else {
            displayErrorDialog(R.string.video_format, ZumoDroid.getInstance().getAppName());
        }
    }

    protected void displayErrorDialog(int messageID) {
        displayErrorDialog(getResources().getString(messageID));
    }

    protected void displayErrorDialog(int messageID, Object... args) {
        displayErrorDialog(getResources().getString(messageID, args));
    }

    /**
     * Error dialog whose OK button finishes the activity.
     */
    protected void displayErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.video_error);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    /**
     * Offers two choices: index 0 resumes at the saved seconds and index 1 starts at 0. No item is
     * preselected, and cancelling finishes the activity.
     */
    protected void displayResumeDialog(final String videoURL, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.video_resume_question);

        Resources res = getResources();

        final CharSequence[] items = new CharSequence[2];
        items[0] = String.format(res.getString(R.string.resume_from_format), FormatHelper.formatTimeSimple(position));
        items[1] = res.getString(R.string.resume_from_start);

        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                playVideo(videoURL, which == 0 ? position : 0);
            }
        });

        builder.setOnCancelListener(new OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }

}
