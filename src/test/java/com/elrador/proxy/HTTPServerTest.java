package com.elrador.proxy;

import android.app.TabActivity;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.file.SongInfo;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.SampleFolder;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's local proxy on 127.0.0.1, asked over plain HTTP while the signed-in app runs. */
@RunWith(RobolectricTestRunner.class)
public class HTTPServerTest {

    /**
     * Overwritten by every get call.
     */
    private int status;
    private String contentRange;
    private String contentType;

    @Test
    public void proxyServesStreamsFilesPlayerPageAndSongs() throws Exception {
        StandIns standIns = StartApp.startStandIns();
        try {
            TabActivity tabs = StartApp.signIn();
            tabs.getTabHost().setCurrentTab(ZumoTabActivity.ActivityType.MUSIC_ACTIVITY.getTabId());
            AndroidHost.startCurrentTab(tabs);
            // Songs sync in the background after the Music tab starts; the query polls until both
            // are listed.
            assertTrue(AndroidHost.idleUntil(30000, () -> SongInfo.getAllSongs(10, 0).size() == 2));
            SongInfo song = SongInfo.getAllSongs(10, 0).get(0);
            // The song's bytes on the home server's disk, found in the artist and album folder by
            // its file name, are what every song path below must return.
            byte[] wav = Files.readAllBytes(new File(standIns.getHomeServer().getFolder(),
                    "Music/" + SampleFolder.ARTIST + "/" + SampleFolder.ALBUM + "/" + song.getFileName()).toPath());

            // /http: the remote stream as the player asks for it, a range passed on and answered
            URI stream = ZumoManager.getInstance().getSongStreamURI(song.asZumoSong(), false);
            // Ranges are inclusive, so bytes=10-19 returns 10 bytes, matching copyOfRange(wav, 10,
            // 20), and the total after the slash is the file length.
            byte[] part = get(stream, "bytes=10-19");
            assertEquals(206, status);
            assertEquals("bytes 10-19/" + wav.length, contentRange);
            assertArrayEquals(Arrays.copyOfRange(wav, 10, 20), part);

            // /mcproxy: the synced song by server and file id, forwarded to /http
            byte[] whole = get(proxy("/mcproxy/get_audio?sid=" + song.getServerId() + "&id=" + song.getFileId()), null);
            assertEquals(200, status);
            assertArrayEquals(wav, whole);

            // /file: a local file with its stamp and size
            File local = new File(ZumoDroid.getInstance().getFilesDir(), "local.txt");
            Files.write(local.toPath(), "local bytes".getBytes(StandardCharsets.UTF_8));
            // getProxyURI ties the URL to this file; the second test shows it stops working once
            // the stamp changes.
            assertEquals("local bytes", new String(get(FileProxy.getProxyURI(local), null), StandardCharsets.UTF_8));
            assertEquals(200, status);

            // /video/player: the page with the video's address filled in
            URI video = new URI("http://127.0.0.1:1/api/stream?file_id=5&token=t");
            String page = new String(get(VideoPlayer.getPlayerURI(video), null), StandardCharsets.UTF_8);
            assertEquals(200, status);
            assertEquals("text/html", contentType);
            // The page must hold the address URL-encoded, and neither placeholder token may
            // remain.
            assertTrue(page, page.contains(URLEncoder.encode(video.toString(), "UTF-8")));
            assertFalse(page, page.contains("$VIDEO_LOCATION_ENCODED") || page.contains("$PLAYER_LOCATION"));

            // a path no handler takes goes to the default handler, which maps no folder
            // (VirtualPaths.init does nothing): 400
            get(proxy("/nothing/here"), null);
            assertEquals(400, status);
        } finally {
            standIns.stop();
        }
    }

    @Test
    public void fileProxyRefusesChangedStampAndMissingFile() throws Exception {
        StandIns standIns = StartApp.startStandIns();
        try {
            StartApp.launch();
            File local = new File(ZumoDroid.getInstance().getFilesDir(), "changed.txt");
            Files.write(local.toPath(), "before".getBytes(StandardCharsets.UTF_8));
            URI uri = FileProxy.getProxyURI(local);

            // Moving the stamp back a minute after the URL was made must give 401; deleting the
            // file afterwards gives 404.
            assertTrue(local.setLastModified(local.lastModified() - 60000));
            get(uri, null);
            assertEquals(401, status);

            assertTrue(local.delete());
            get(uri, null);
            assertEquals(404, status);
        } finally {
            standIns.stop();
        }
    }

    private static URI proxy(String pathAndQuery) {
        // The port comes from the running app, so this only works once the app has started.
        return URI.create("http://127.0.0.1:" + ZumoDroid.getInstance().getProxyPort() + pathAndQuery);
    }

    /** GET with an optional Range header; keeps the status and headers, returns the body. */
    private byte[] get(URI uri, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        status = connection.getResponseCode();
        contentRange = connection.getHeaderField("Content-Range");
        contentType = connection.getHeaderField("Content-Type");
        // HttpURLConnection throws from getInputStream for error codes, so for 400 and above the
        // error stream is read; it can be null, which gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        try {
            return in == null ? new byte[0] : in.readAllBytes();
        } finally {
            // Disconnects even when reading the body fails.
            connection.disconnect();
        }
    }
}
