/*
 * Plays videos from the Videos tab and checks VideoPlayerActivity under Robolectric. setUp starts
 * the StandIns servers, writes a generated clip and a file of plain text into the home server's
 * Videos folder, then signs in through VideoListActivityTest.videosTab and opens that folder. play
 * taps a row, checks that the list asked for VideoPlayerActivity and builds it from the captured
 * intent, waiting until either the video view exists or a dialog shows. The tests cover playback
 * through the proxy with pause, seek and resume, an error dialog for the unplayable file, and a
 * Wi-Fi prompt on a mobile network. tearDown clears the static DeviceType.currentDeviceType, which
 * the last test sets and which would otherwise carry over into later tests.
 */
package com.elrador.droid.activities.videos;

import static com.elrador.stubs.StartApp.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.DeviceType;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.SampleFolder;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;
import com.motorola.motocast.standalone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

/** A video tapped in the Videos tab plays in VideoPlayerActivity through the app's local proxy. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private StandIns standIns;
    private File folder;
    private VideoListActivity videos;

    @Before
    public void setUp() throws Exception {
        standIns = StartApp.startStandIns();
        folder = standIns.getHomeServer().getFolder();
        SampleFolder.video(new File(folder, "Videos/Long.mp4"), 120, 640, 360);
        // Text bytes under a video name: the file the server cannot open in
        // videoTheServerCannotOpenShowsError.
        Files.write(new File(folder, "Videos/Broken.mp4").toPath(), "not a movie".getBytes("UTF-8"));
        Thread.sleep(1100); // the stand-in reads its folder again at most once a second
        videos = VideoListActivityTest.videosTab();
        open(videos, "Videos");
    }

    @After
    public void tearDown() {
        DeviceType.currentDeviceType = null;
        standIns.stop();
    }

    @Test
    public void playsThroughProxyPausesSeeksAndResumes() throws Exception {
        ActivityController<VideoPlayerActivity> first = play("Long.mp4");
        VideoView view = (VideoView) first.get().findViewById(R.id.native_video_view);
        ShadowVideoView shadow = shadowOf(view);
        // The player is handed a local proxy address rather than the home server's, and the bytes
        // served there must equal the file on disk.
        assertTrue(shadow.getVideoURIString(), shadow.getVideoURIString().startsWith("http://127.0.0.1:25637/"));
        try (InputStream in = new URL(shadow.getVideoURIString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(folder, "Videos/Long.mp4").toPath()), in.readAllBytes());
        }
        // The view starts playing on its own; each click on R.id.pause toggles between PAUSE and
        // START.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        first.get().findViewById(R.id.pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        first.get().findViewById(R.id.pause).performClick();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // Seeking needs a known duration and the seek flags, which prepared supplies as if the
        // stream header had been read.
        prepared(view, 120000);
        SeekBar bar = (SeekBar) first.get().findViewById(R.id.progressbar1);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Progress 400 must land at 48000 ms of the 120000 ms set above, which implies a bar range
        // of 1000: 400 / 1000 × 120000 = 48000.
        drag.onProgressChanged(bar, 400, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(48000, view.getCurrentPosition());
        // Leaving through back and the full pause, stop, destroy sequence must let the next play
        // of the same file see the 48 s position.
        first.get().onBackPressed();
        first.pause().stop().destroy();

        // watched before: the player offers to go on from where it was left
        ActivityController<VideoPlayerActivity> again = play("Long.mp4");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // 48000 ms shows as 00:48, minutes and seconds of the seek above.
        assertEquals("Resume from 00:48", choices.getAdapter().getItem(0).toString());
        // Choosing entry 0 must start the new view at that position, not at zero, and already
        // playing.
        choices.performItemClick(null, 0, 0);
        VideoView resumed = (VideoView) again.get().findViewById(R.id.native_video_view);
        assertEquals(48000, resumed.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(resumed).getCurrentVideoState());
    }

    @Test
    public void videoTheServerCannotOpenShowsError() throws Exception {
        ActivityController<VideoPlayerActivity> player = play("Broken.mp4");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows R.string.video_format filled with the app name, no video view is
        // created, and its neutral button closes the player; the 100 ms idle lets the finish take
        // effect.
        assertEquals(player.get().getString(R.string.video_format, ZumoDroid.getInstance().getAppName()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(player.get().findViewById(R.id.native_video_view));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AndroidHost.idle(100);
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void phoneWithoutMobileVideoNeedsWifi() throws Exception {
        // Sets this device type and an active, connected mobile network; with both, tapping a
        // video must show the Wi-Fi prompt and start no activity.
        DeviceType.currentDeviceType = DeviceType.EDISON_ATT;
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        open(videos, "Clip.mp4");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(videos.getString(R.string.video_play_wifi_required_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(videos).getNextStartedActivity());
    }

    /** Taps the video and starts the player it asks for, as the system would. */
    private ActivityController<VideoPlayerActivity> play(String name) {
        open(videos, name);
        // Robolectric only records the started intent, so the test builds the activity from it
        // itself.
        Intent next = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, next).setup();
        // Player setup is asynchronous: the wait ends on either the video view or a showing
        // dialog, so each caller checks which of the two it got.
        assertTrue(AndroidHost.idleUntil(20000, () -> player.get().findViewById(R.id.native_video_view) != null
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return player;
    }

    /** The platform's media player has read the stream's header: it knows the length and can seek. */
    private static void prepared(VideoView view, int millis) throws Exception {
        shadowOf(view).setDuration(millis);
        // The seek-back and seek-forward flags are private fields of android.widget.VideoView, so
        // they are set by reflection; the names must match the platform class or getDeclaredField
        // throws.
        for (String name : new String[] {"mCanSeekBack", "mCanSeekForward"}) {
            Field field = android.widget.VideoView.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(view, true);
        }
        // Fires the prepared listener the view registered, with a fresh MediaPlayer as the
        // argument.
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
    }
}
