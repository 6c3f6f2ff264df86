/*
 * Robolectric test of the full-screen photo gallery. It adds two copies of the sample photo to the
 * home server, signs in and walks the Files tab to Beach.png, which starts PhotoGalleryActivity
 * over the folder's three photos. The "i / n" count text then tracks the slide show, a fling,
 * overlay toggles, a context-menu download and Home. Time is driven with frames instead of plain
 * idling, so the gallery's self-posting animation advances only a step per 16 ms.
 */
package com.elrador.droid.activities.photos;

import static com.elrador.stubs.StartApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.activities.FileListActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.widgets.ZDGallery;
import com.elrador.file.RemoteFile;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.SampleFolder;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;
import com.motorola.motocast.standalone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * A photo opened from the Files tab shows in the full-screen gallery over its folder's photos; Home
 * from it shows the Files tab, as this program has no Photos tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryActivityTest {

    /**
     * Menu id that toggles the slide show: clicked once to start it and once to stop it.
     */
    private static final int MENU_SLIDE_SHOW = 0;

    @Test
    public void galleryFromFilesTabSlidesSwipesTogglesOverlayDownloadsAndGoesHome() throws Exception {
        StandIns standIns = StartApp.startStandIns();
        try {
            File home = standIns.getHomeServer().getFolder();
            for (String name : new String[] {"Hills.png", "Sunset.png"}) {
                // Beach.png plus these two makes three photos; Files.copy throws if a target
                // already exists.
                Files.copy(new File(home, SampleFolder.PHOTO).toPath(), new File(home, "Photos/" + name).toPath());
            }
            Thread.sleep(1100); // the stand-in reads its folder again at most once a second
            FileListActivity files = (FileListActivity) AndroidHost.startCurrentTab(StartApp.signIn());
            open(files, standIns.getHomeServer().getName());
            open(files, "Photos");
            open(files, "Beach.png");
            PhotoGalleryActivity gallery = (PhotoGalleryActivity) AndroidHost.startNextActivity(files, 5000);
            ZDGallery photos = gallery.getGallery();
            TextView count = (TextView) gallery.getWindow().findViewById(R.id.photo_gallery_count_text);
            // Beach.png opens first of three, with Hills.png next, which the download step below
            // relies on.
            assertEquals("1 / 3", count.getText().toString());

            shadowOf(gallery).clickMenuItem(MENU_SLIDE_SHOW);
            // The first wait is longer than the following ones; each 4000 ms step then moves the
            // slide show one photo on.
            frames(4500);
            assertEquals("2 / 3", count.getText().toString());
            frames(4000);
            assertEquals("3 / 3", count.getText().toString());
            frames(4000);
            // The count goes 1, 2, 3, then back to 1.
            assertEquals("1 / 3", count.getText().toString()); // after the last photo, the first
            shadowOf(gallery).clickMenuItem(MENU_SLIDE_SHOW);
            // The second click stops the slide show.
            assertFalse(photos.getSlideShowState());

            // A negative x velocity is a leftward swipe, moving to the next photo; 2000 ms lets
            // the fling settle.
            photos.onFling(null, null, -1500, 0); // a swipe to the left
            frames(2000);
            assertEquals("2 / 3", count.getText().toString());

            View overlay = gallery.getWindow().findViewById(R.id.photo_gallery_controls_layout);
            // Position 1 is Hills, the photo now selected; each tap toggles the controls overlay.
            photos.performItemClick(photos.getSelectedView(), 1, 1);
            assertFalse(overlay.isShown());
            photos.performItemClick(photos.getSelectedView(), 1, 1);
            assertTrue(overlay.isShown());

            // The context menu appears as an AlertDialog whose list row 1 is the download entry.
            photos.showContextMenuForChild(photos.getSelectedView()); // a long press
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals("Download Photo", menu.getAdapter().getItem(1).toString());
            menu.performItemClick(null, 1, 1);
            ZumoFile hills = (ZumoFile) photos.getSelectedItem();
            // Waits for the photo's record to show both a user download and a cached file.
            assertTrue(AndroidHost.idleUntil(20000, () -> RemoteFile.getByFileId(hills.getFileId(), hills.getServerId()).isUserDownload()
                    && RemoteFile.getByFileId(hills.getFileId(), hills.getServerId()).isFileCached()));

            // Calls MenuManager directly with a fake Home item instead of going through the
            // activity's menu.
            MenuManager.optionsItemSelected(gallery, new RoboMenuItem(MenuManager.MENU_HOME));
            TabActivity tabs = (TabActivity) AndroidHost.startNextActivity(gallery, 5000);
            assertEquals(ZumoTabActivity.ActivityType.FILE_ACTIVITY.name(), tabs.getTabHost().getCurrentTabTag()); // no Photos tab
        } finally {
            standIns.stop();
        }
    }

    /**
     * Runs the main looper frame by frame (16 ms), as the display does: a task that posts itself
     * again for the same moment (the gallery's fling) runs once a frame instead of forever.
     */
    private static void frames(long millis) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Reflection reads MessageQueue's private head message so the next message's due time can
        // be compared with the clock.
        Field messages = MessageQueue.class.getDeclaredField("mMessages");
        messages.setAccessible(true);
        // Steps of 16 ms from 0 while below millis: 4500 gives 282 steps, so the clock moves 4512
        // ms.
        for (long t = 0; t < millis; t += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            long now = SystemClock.uptimeMillis();
            Message head;
            // Only messages due strictly before now run; a message reposted for the current time
            // waits for the next frame, so the loop ends.
            while ((head = (Message) messages.get(Looper.getMainLooper().getQueue())) != null && head.getWhen() < now) {
                looper.runOneTask();
            }
        }
    }
}
