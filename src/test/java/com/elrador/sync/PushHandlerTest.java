package com.elrador.sync;

import com.elrador.droid.activities.FileListActivity;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.SampleFolder;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.elrador.stubs.StartApp.names;
import static com.elrador.stubs.StartApp.open;
import static org.junit.Assert.assertTrue;

/**
 * The push channel of the signed-in app: it subscribes on the account service's push port, and an
 * upload into the open folder (a song) makes the service push metadata_updates and
 * invalidate_paths, so the music library is synced again and the open list shows the new file.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {

    @Test
    public void uploadElsewhereIsPushedIntoOpenListAndLibrary() throws Exception {
        StandIns standIns = StartApp.startStandIns();
        try {
            FileListActivity files = (FileListActivity) AndroidHost.startCurrentTab(StartApp.signIn());
            assertTrue(AndroidHost.idleUntil(20000, () -> standIns.getAccountService().getSubscriberCount() == 1));
            open(files, standIns.getHomeServer().getName());
            open(files, "Documents");
            assertTrue(AndroidHost.idleUntil(20000, () -> names(files).contains("Notes.txt")));
            assertTrue(AndroidHost.idleUntil(20000, () -> SongInfo.getAllSongs(10, 0).size() == 2));
            // a folder listed less than LIST_DELAY (10 s) ago is not fetched again on a refresh
            RemoteFile documents = RemoteFile.getByFile(files.getCurrentDirectory());
            assertTrue(AndroidHost.idleUntil(20000, () -> System.currentTimeMillis() - documents.getLastFetched() > 10500));

            File song = new File(standIns.getHomeServer().getFolder(), SampleFolder.SONG_1);
            ZumoManager.getInstance().getServerById(standIns.getHomeServer().getServerId())
                    .uploadFile("/" + standIns.getHomeServer().getName() + "/Documents", song);

            assertTrue(names(files).toString(), AndroidHost.idleUntil(20000, () -> names(files).contains(song.getName())));
            assertTrue(AndroidHost.idleUntil(20000, () -> SongInfo.getAllSongs(10, 0).size() == 3));
        } finally {
            standIns.stop();
        }
    }
}
