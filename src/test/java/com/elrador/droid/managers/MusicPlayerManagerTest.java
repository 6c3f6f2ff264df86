/*
 * Plays songs from the Songs list under Robolectric, checking both the stream URLs and
 * SongPlayerActivity's controls. openSongs builds a sample home folder with an album cover, starts
 * StandIns on it, records every ShadowMediaPlayer created afterwards into players, opens the Music
 * tab and, once both songs are listed, opens the Songs list. streamOf asks the service for a
 * song's proxy URL and registers media info for it with ShadowMediaPlayer so playback of that URL
 * can start; started then picks the recorded player in STARTED state. The tests reuse list, item,
 * open and service from MusicListActivityTest, and each calls openSongs, which sets standIns for
 * the @After method to stop.
 */
package com.elrador.droid.managers;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elrador.api.R;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.music.SongPlayerActivity;
import com.elrador.local.server.LocalServer;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.SampleFolder;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elrador.droid.activities.music.MusicListActivityTest.item;
import static com.elrador.droid.activities.music.MusicListActivityTest.list;
import static com.elrador.droid.activities.music.MusicListActivityTest.networkChanged;
import static com.elrador.droid.activities.music.MusicListActivityTest.open;
import static com.elrador.droid.activities.music.MusicListActivityTest.openMusicTab;
import static com.elrador.droid.activities.music.MusicListActivityTest.service;
import static com.elrador.stubs.StartApp.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Songs played from the Songs list: streamed through the local proxy, and the player's controls. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerManagerTest {

    private StandIns standIns;
    /**
     * Shadows of each MediaPlayer the app creates, in creation order, filled by the create
     * listener set in openSongs.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @After
    public void stopStandIns() {
        standIns.stop();
    }

    @Test
    public void tappedSongStreamsThroughTheProxyAndFollowsTheControls() throws Exception {
        Activity songs = openSongs(); // Evening, Morning
        // Both streams are registered before any song is tapped, because the next and previous
        // buttons later open the second one.
        String evening = streamOf(songs, 0);
        String morning = streamOf(songs, 1);
        // The stream goes through the app's proxy on its own port, with the remote address carried
        // in the url query parameter.
        assertTrue(evening.startsWith("http://127.0.0.1:" + ZumoDroid.getInstance().getProxyPort() + "/http/?url="));
        try (InputStream in = new URL(evening).openStream()) { // the proxy hands on the home server's song
            assertArrayEquals(Files.readAllBytes(new File(standIns.getHomeServer().getFolder(), SampleFolder.SONG_2).toPath()),
                    in.readAllBytes());
        }

        SongPlayerActivity player = (SongPlayerActivity) open(songs, 0);
        assertTrue(AndroidHost.idleUntil(10000, player::isPlaying));
        // The data source of the playing player must be exactly the URL streamOf returned.
        assertEquals(DataSource.toDataSource(evening), started().getDataSource());
        assertTrue(AndroidHost.visibleTexts(player).containsAll(Arrays.asList("Evening", SampleFolder.ARTIST, SampleFolder.ALBUM)));
        ImageView art = (ImageView) player.findViewById(R.id.song_player_album_art);
        // Album art loads in the background: it counts as loaded once the image is a bitmap not
        // created from the music_background resource.
        assertTrue(AndroidHost.idleUntil(10000, () -> art.getDrawable() instanceof BitmapDrawable
                && shadowOf(art.getDrawable()).getCreatedFromResId() != R.drawable.music_background));
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the one the player posts; its tap intent must resolve back to
        // SongPlayerActivity.
        Notification playing = shadowOf(notifications).getNotification(1);
        assertEquals(R.layout.notification_player, playing.contentView.getLayoutId());
        Intent reopen = shadowOf(playing.contentIntent).getSavedIntent(); // the PlaySongs action
        assertEquals(SongPlayerActivity.class.getName(),
                player.getPackageManager().resolveActivity(reopen, 0).activityInfo.name);

        // The play button toggles: this press pauses, the one after the seek resumes.
        click(player, R.id.song_player_play_button);
        assertFalse(player.isPlaying());
        SeekBar bar = (SeekBar) player.findViewById(R.id.song_player_progress_bar);
        // The listener is called again on each poll, since a seek only takes effect once the
        // player allows it; progress 900 must land at 2700 ms.
        assertTrue(AndroidHost.idleUntil(5000, () -> { // seekable once the server says it needs no transcoding
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 900, true);
            return player.getCurrentPosition() == 2700;
        }));
        click(player, R.id.song_player_play_button);
        assertTrue(player.isPlaying());

        click(player, R.id.song_player_next_button);
        assertTrue(AndroidHost.idleUntil(10000, () -> player.isPlaying() && "Morning".equals(player.getCurrentSong().getTitle())));
        assertEquals(DataSource.toDataSource(morning), started().getDataSource());
        // Idles 6 s so the position passes the 5 s mark that decides what the previous button
        // does.
        AndroidHost.idle(6000);
        click(player, R.id.song_player_previous_button); // past 5 s: the song starts again
        assertEquals("Morning", player.getCurrentSong().getTitle());
        // Under a second means the same song restarted; a second press right after goes back to
        // Evening instead.
        assertTrue(player.getCurrentPosition() < 1000);
        click(player, R.id.song_player_previous_button);
        assertTrue(AndroidHost.idleUntil(10000, () -> player.isPlaying() && "Evening".equals(player.getCurrentSong().getTitle())));
        click(player, R.id.song_player_shuffle_button);
        // The shuffle state is read from the service, not from the screen.
        assertTrue(service().isMusicRandom());

        // The media buttons and a headset unplug reach the player; the screen follows its callbacks
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(AndroidHost.idleUntil(10000, () -> player.isPlaying() && AndroidHost.visibleTexts(player).contains("Morning")));
        // ACTION_AUDIO_BECOMING_NOISY is the platform broadcast for audio output being unplugged;
        // the player must pause on it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(AndroidHost.idleUntil(5000, () -> !player.isPlaying()));
        // The play/pause key must resume the song paused by the unplug.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(AndroidHost.idleUntil(5000, player::isPlaying));
    }

    @Test
    public void serverGoingOfflineWhilePlayingShowsReconnecting() throws Exception {
        Activity songs = openSongs();
        streamOf(songs, 0);
        SongPlayerActivity player = (SongPlayerActivity) open(songs, 0);
        assertTrue(AndroidHost.idleUntil(10000, player::isPlaying));

        // Stopping the home server makes the stream fail; the first local server's info object
        // serves as the lock below.
        standIns.getHomeServer().stop();
        LocalServerInfo server = LocalServer.getLocalServers().iterator().next().getServerInfo();
        synchronized (server) { // holds the app's new check of the server until the stream has failed
            networkChanged();
            AndroidHost.idle(100);
            // Inside the lock, the network change is reported first and then the playing player
            // raises an I/O error, each followed by a 100 ms idle for the app to handle it.
            started().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            AndroidHost.idle(100);
        }
        // The latest dialog must be the progress dialog naming the server, its message ending in
        // an ellipsis character.
        ProgressDialog reconnecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(reconnecting.isShowing());
        assertEquals("Reconnecting to " + standIns.getHomeServer().getName() + "…",
                shadowOf(reconnecting).getMessage().toString());
    }

    @Test
    public void anotherSongTappedWhileThePlayerIsOpenPlaysInIt() throws Exception {
        Activity songs = openSongs();
        streamOf(songs, 0);
        streamOf(songs, 1);
        SongPlayerActivity player = (SongPlayerActivity) open(songs, 0);
        assertTrue(AndroidHost.idleUntil(10000, player::isPlaying));

        // Back on the list, the next tap brings the open player to the front with a new intent
        Instrumentation host = new Instrumentation();
        // The player's lifecycle is driven by hand in the order the platform uses: paused and
        // stopped as the list comes to the front, then given the list's new intent, restarted,
        // started and resumed.
        host.callActivityOnPause(player);
        host.callActivityOnStop(player);
        ListView list = list(songs);
        // Taps row 1, Morning, with a view built by the adapter for that position.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        host.callActivityOnNewIntent(player, shadowOf(songs).getNextStartedActivity());
        host.callActivityOnRestart(player);
        host.callActivityOnStart(player);
        host.callActivityOnResume(player);
        assertTrue(AndroidHost.idleUntil(10000, () -> player.isPlaying() && "Morning".equals(player.getCurrentSong().getTitle())));
    }

    /** Signs in and opens the Songs list once the two songs (their album has a cover) are synced. */
    private Activity openSongs() throws Exception {
        File folder = SampleFolder.create();
        // Copying the sample photo as cover.png into the album folder gives the album the cover
        // the art check waits for.
        Files.copy(new File(folder, SampleFolder.PHOTO).toPath(),
                new File(folder, "Music/" + SampleFolder.ARTIST + "/" + SampleFolder.ALBUM + "/cover.png").toPath());
        standIns = StartApp.startStandIns(folder, new StandIns.Options());
        // Set before the Music tab opens, so every player the app creates is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity music = openMusicTab();
        // The summary text appears once both songs are synced; position 2 of the Music tab then
        // opens the Songs list.
        assertTrue(AndroidHost.idleUntil(20000, () -> AndroidHost.visibleTexts(music).contains("2 songs, less than 1 minute")));
        return open(music, 2);
    }

    /** The URL the app streams the listed song from; the stand-in media player takes it as a 10-minute track. */
    private static String streamOf(Activity songs, int position) throws Exception {
        String url = service().getSongStreamURI(item(songs, position), true);
        // The info is keyed by DataSource.toDataSource(url), so the app must open exactly this URL
        // for it to apply.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        return url;
    }

    private ShadowMediaPlayer started() {
        // Returns the first STARTED player in creation order, or null when none is started.
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                return player;
            }
        }
        return null;
    }

    /** A press of a media button, sent as the system sends it: ordered, down then up. */
    private static void mediaButton(int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
            // The 100 ms idle after each broadcast lets the receiver handle it before the next
            // event is sent.
            AndroidHost.idle(100);
        }
    }
}
