package com.elrador.sync;

import android.app.TabActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrador.api.parcelable.ZumoFile;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StandIns standIns = StartApp.startStandIns();
        try {
            TabActivity tabs = StartApp.signIn(StartApp.launch(), StartApp.DEMO_EMAIL, StartApp.DEMO_PASSWORD);
            FileListActivity files = (FileListActivity) AndroidHost.startCurrentTab(tabs);
            assertTrue(AndroidHost.idleUntil(20000, () -> standIns.getAccountService().getSubscriberCount() == 1));
            open(files, standIns.getHomeServer().getName());
            open(files, "Documents");
            assertTrue(AndroidHost.idleUntil(20000, () -> names(files).contains("Notes.txt")));
            // the folder was just listed: a refresh fetches it again only once LIST_DELAY (10 s) has passed
            RemoteFile documents = RemoteFile.getByFile(files.getCurrentDirectory());
            assertTrue(AndroidHost.idleUntil(20000, () -> System.currentTimeMillis() - documents.getLastFetched() > 10500));
            File song = new File(standIns.getHomeServer().getFolder(), SampleFolder.SONG_1);
            String sid = standIns.getHomeServer().getServerId();
            long t0 = System.currentTimeMillis();
            System.out.println("[x] uploaded " + ZumoManager.getInstance().getServerById(sid).uploadFile("/" + standIns.getHomeServer().getName() + "/Documents", song));
            assertTrue(names(files).toString(), AndroidHost.idleUntil(20000, () -> names(files).contains("01 Morning.wav")));
            System.out.println("[x] listed after " + (System.currentTimeMillis() - t0));
            assertTrue(AndroidHost.idleUntil(20000, () -> SongInfo.getAllSongs(10, 0).size() == 3));
            System.out.println("[x] songs after " + (System.currentTimeMillis() - t0));
        } finally {
            standIns.stop();
        }
    }

    private static List<String> names(FileListActivity files) {
        ListAdapter adapter = files.getListView().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ZumoFile file = (ZumoFile) adapter.getItem(i);
            names.add(file == null ? null : file.getFileName());
        }
        return names;
    }

    private static void open(FileListActivity files, String name) {
        assertTrue(AndroidHost.idleUntil(20000, () -> names(files).contains(name)));
        ListView list = files.getListView();
        int position = names(files).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AndroidHost.idle(100);
    }
}
