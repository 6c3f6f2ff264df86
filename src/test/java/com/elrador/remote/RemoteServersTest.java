/*
 * Runs the app's own sign-in and server classes against StandIns under Robolectric, without any
 * activity. setUp builds a sample home folder in a JUnit temporary folder, starts StandIns on it,
 * adds an account and applies the StandIns settings to system properties. homeServer signs in,
 * expects exactly one online server from get_local_server_info and builds a ZumoServer for it. The
 * test walks from the root to Documents/Notes.txt with child, and fetch sends the download URI
 * through ServerAPI, once for the whole file and once from byte 10.
 */
package com.elrador.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.api.ZumoServer;
import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.stubs.SampleFolder;
import com.elrador.stubs.StandIns;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own remote classes against the stand-ins: signed in through Authentication, the
 * home server found through get_local_server_info, browsed and downloaded from through
 * ZumoServer (uploads: PushHandlerTest and FileListActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServersTest {

    private static final String EMAIL = "remote@example.com";
    private static final String PASSWORD = "remote-password";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File folder;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        folder = SampleFolder.create(temp.newFolder("home"));
        standIns = StandIns.start(folder);
        standIns.getAccountService().addAccount("Remote User", EMAIL, PASSWORD);
        standIns.applyToSystemProperties();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void browsesAndDownloadsWholeAndPartly() throws Exception {
        ZumoServer server = homeServer();
        ZumoFile documents = child(server.list(server.getServerInfo().getRootInfo().getFileId()), "Documents");
        ZumoFile notes = child(server.list(documents.getFileId()), "Notes.txt");
        byte[] expected = Files.readAllBytes(new File(folder, SampleFolder.DOCUMENT).toPath());

        URI uri = server.downloadURI(notes.getFileId(), true);
        assertArrayEquals(expected, fetch(new HttpGet(uri), 200));

        HttpGet range = new HttpGet(uri);
        // bytes=10- is open-ended, everything from offset 10, so the expected tail is length − 10
        // bytes and the status is 206.
        range.setHeader("Range", "bytes=10-");
        byte[] tail = new byte[expected.length - 10];
        System.arraycopy(expected, 10, tail, 0, tail.length);
        assertArrayEquals(tail, fetch(range, 206));
    }

    /** Signs in and finds the stand-in home server as LocalServerInfoSyncTask does, pinging it. */
    private static ZumoServer homeServer() throws Exception {
        UserCredentials credentials = Authentication.getInstance().signin(EMAIL, PASSWORD);
        List<LocalServerInfo> infos = new ZumoServer(credentials).getLocalServerInfo(true);
        // Exactly one server must be reported and it must be online, or the test stops here.
        assertEquals(1, infos.size());
        assertTrue(infos.get(0).isOnline());
        return new ZumoServer(credentials, infos.get(0));
    }

    private static ZumoFile child(List<ZumoFile> files, String name) {
        for (ZumoFile f : files) {
            if (name.equals(f.getFileName())) {
                return f;
            }
        }
        // Fails the test with the name instead of returning null.
        throw new AssertionError(name + " not listed");
    }

    private static byte[] fetch(HttpGet get, int status) throws Exception {
        HttpResponse response = ServerAPI.getInstance().executeRequest(get, null);
        try {
            assertEquals(status, response.getStatusLine().getStatusCode());
            return EntityUtils.toByteArray(response.getEntity());
        } finally {
            // The response is finished after the body is read, even when the status check fails.
            ServerAPI.getInstance().finishResponse(response);
        }
    }
}
