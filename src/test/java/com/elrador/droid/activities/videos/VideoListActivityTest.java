/*
 * Drives the Videos tab of a signed-in app end to end under Robolectric. setUp starts the StandIns
 * servers and, through videosTab, signs in and starts the Videos tab; tearDown stops the servers,
 * so each test gets fresh ones. The single test opens the Videos folder and goes back, adds a file
 * on the home server and enqueues a VideoSyncTask so the list shows it, downloads a row and
 * deletes that download through its quick-action popup, then uses the Home menu item. item and
 * quickAction find a row by its position in names(videos), so both depend on the list's current
 * contents.
 */
package com.elrador.droid.activities.videos;

import static com.elrador.stubs.StartApp.names;
import static com.elrador.stubs.StartApp.open;
import static com.elrador.stubs.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.managers.MenuManager;
import com.elrador.file.VideoNode;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.SampleFolder;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;
import com.elrador.sync.media.VideoSyncTask;
import com.motorola.motocast.standalone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The Videos tab of the signed-in app over the home server stand-in's video nodes. */
@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    /**
     * Item ids the quick-action list is expected to report for its first entry; quickAction
     * asserts the match before clicking, so a popup in a different order fails there instead of
     * running another action.
     */
    private static final long DOWNLOAD = 2;
    private static final long DELETE_DOWNLOAD = 3;

    private StandIns standIns;
    private VideoListActivity videos;

    @Before
    public void setUp() throws Exception {
        standIns = StartApp.startStandIns();
        videos = videosTab();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void listsNodesGoesBackRefreshesOnSyncAndDownloads() throws Exception {
        open(videos, "Videos");
        waitFor(videos, "Clip.mp4");
        // A back key press from inside the folder returns to the top level, whose two entries are
        // checked next.
        videos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(videos, "Videos");
        assertEquals(Arrays.asList("Downloaded", "Videos"), names(videos));

        open(videos, "Videos");
        waitFor(videos, "Clip.mp4");
        // Copies the sample video into the open folder under a new name on the home server's disk,
        // so the next sync has a new node to report.
        Files.copy(new File(standIns.getHomeServer().getFolder(), SampleFolder.VIDEO).toPath(),
                new File(standIns.getHomeServer().getFolder(), "Videos/Second.mp4").toPath());
        Thread.sleep(1100); // the stand-in reads its folder again at most once a second
        // a sync of the open node started elsewhere in the app tells the list by broadcast
        new VideoSyncTask(VideoNode.getByFile(videos.getCurrentDirectory())).enqueue();
        waitFor(videos, "Second.mp4");

        quickAction("Clip.mp4", DOWNLOAD);
        // The download runs in the background, so the check polls for up to 20 s until both the
        // cached flag and the user-download flag are set; the delete is then polled the same way
        // until the cached flag clears.
        assertTrue(AndroidHost.idleUntil(20000, () -> item("Clip.mp4").isFileCached() && item("Clip.mp4").isUserDownload()));
        quickAction("Clip.mp4", DELETE_DOWNLOAD);
        assertTrue(AndroidHost.idleUntil(20000, () -> !item("Clip.mp4").isFileCached()));

        shadowOf(videos).clickMenuItem(MenuManager.MENU_HOME);
        // Home from the menu starts a new activity, and the tab host it opens must land on the
        // Videos tab again.
        TabActivity home = (TabActivity) AndroidHost.startNextActivity(videos, 5000);
        assertEquals(ZumoTabActivity.ActivityType.VIDEO_ACTIVITY.name(), home.getTabHost().getCurrentTabTag());
    }

    /** Signs in and starts the Videos tab. */
    static VideoListActivity videosTab() {
        TabActivity tabs = StartApp.signIn();
        tabs.getTabHost().setCurrentTabByTag(ZumoTabActivity.ActivityType.VIDEO_ACTIVITY.name());
        return (VideoListActivity) AndroidHost.startCurrentTab(tabs);
    }

    private ZumoFileBase item(String name) {
        // The index in names(videos) is used as the adapter position, so names must list the rows
        // in adapter order.
        return (ZumoFileBase) videos.getListView().getAdapter().getItem(names(videos).indexOf(name));
    }

    /** Long-presses the row and picks the quick action with the given id. */
    private void quickAction(String name, long actionId) {
        ListView list = videos.getListView();
        // getChildAt counts only visible children, so the adapter index is shifted by the first
        // visible position; a row scrolled out of view has no child to long-press.
        list.showContextMenuForChild(list.getChildAt(names(videos).indexOf(name) - list.getFirstVisiblePosition()));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's R.id.quickaction group holds the actions list as its first child.
        ListView actions = (ListView) ((ViewGroup) popup.getContentView().findViewById(R.id.quickaction)).getChildAt(0);
        assertEquals(actionId, actions.getAdapter().getItemId(0));
        // Clicks entry 0, passing the expected id as the row id.
        actions.performItemClick(null, 0, actionId);
    }
}
