package com.elrador.droid.activities;

import static com.elrador.stubs.StartApp.names;
import static com.elrador.stubs.StartApp.open;
import static com.elrador.stubs.StartApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.utils.Storage;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.HomeServerStub;
import com.elrador.stubs.SampleFolder;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;
import com.elrador.sync.files.CleanCacheSyncTask;
import com.elrador.sync.files.FileMetadataSyncTask;
import com.elrador.sync.files.ValidateCacheSyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Files tab of the signed-in app, over the home server stand-in's sample folder. */
@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

    /**
     * These ids are passed to clickMenuItem, so each must equal the id the activity gives the
     * matching options-menu item.
     */
    private static final int MENU_REFRESH = 1;
    private static final int MENU_FILTER = 6;

    private StandIns standIns;
    private FileListActivity files;
    private TransferListActivity transfers;

    @Before
    public void setUp() throws Exception {
        standIns = StartApp.startStandIns();
        // The tab started after sign-in is cast to FileListActivity, so the Files tab must be the
        // current one at that point.
        files = (FileListActivity) AndroidHost.startCurrentTab(StartApp.signIn());
    }

    @After
    public void tearDown() {
        AndroidHost.signOut(); // the app's own state goes with this run
        standIns.stop();
    }

    @Test
    public void browsesFoldersPagesBacksAndRefreshes() throws Exception {
        // The %03d padding gives file000 to file204, so the sorted order is the numeric order and
        // index 204 is the last row.
        String[] many = new String[205];
        for (int i = 0; i < many.length; i++) {
            many[i] = String.format("Many/file%03d.txt", i);
        }
        addOnServer(many);
        openServer();
        waitFor(files, "Videos");
        // The top level lists folders by name, with the new Many folder among the sample ones.
        assertEquals(Arrays.asList("Documents", "Many", "Music", "Photos", "Videos"), names(files));

        open(files, "Many");
        ListView list = files.getListView();
        // Waits until the adapter reports all 205 rows, then asks for the view of the last row to
        // bring in its page.
        assertTrue(AndroidHost.idleUntil(20000, () -> list.getAdapter().getCount() == 205));
        list.getAdapter().getView(204, null, list); // scrolled to the end: the page is fetched
        waitFor(files, "file204.txt");

        // Going back returns to the server's root, where Documents is listed again.
        back();
        waitFor(files, "Documents");
        open(files, "Documents");
        waitFor(files, "Readme.html");
        assertEquals(Arrays.asList("Notes.txt", "Readme.html"), names(files));

        addOnServer("Documents/Added.txt");
        // Gets the stored record of the folder that is open.
        RemoteFile documents = RemoteFile.getByFile(files.getCurrentDirectory());
        documents.setLastFetched(0); // listed long ago: a folder listed within 10 s is not listed again
        // Saving writes the reset time, so the refresh below lists the folder again and finds the
        // new file.
        documents.save();
        shadowOf(files).clickMenuItem(MENU_REFRESH);
        waitFor(files, "Added.txt");

        // a sync of the open folder started elsewhere in the app tells the list by broadcast
        addOnServer("Documents/Later.txt");
        // The task is built from the same folder record, so it syncs the folder the list is
        // showing.
        new FileMetadataSyncTask(documents, FileMetadataSyncTask.Type.CHILDREN).enqueue();
        waitFor(files, "Later.txt");
    }

    @Test
    public void opensADocumentInAViewerAfterDownloadingItWithProgress() throws Exception {
        openServer();
        open(files, "Documents");
        open(files, "Notes.txt");
        // Opening a document shows a progress dialog with the open-file message while the file
        // downloads.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(files.getString(R.string.dialog_file_list_open_file_message), shadowOf(progress).getMessage().toString());

        Intent[] started = new Intent[1];
        // The array holds the intent because the lambda cannot assign a local variable. The poll
        // stops at the first activity the list starts.
        assertTrue(AndroidHost.idleUntil(20000, () -> (started[0] = shadowOf(files).getNextStartedActivity()) != null));
        Intent viewer = started[0];
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // The viewer's data path is the downloaded copy, and its bytes must equal the server's
        // sample document.
        File download = new File(viewer.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File(standIns.getHomeServer().getFolder(), SampleFolder.DOCUMENT).toPath()),
                Files.readAllBytes(download.toPath()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void aDocumentOfAServerGoneOfflineIsNotHandedToAViewer() {
        openServer();
        open(files, "Documents");
        waitFor(files, "Notes.txt");
        // The server stops after the row is listed, so the row is there but its download cannot be
        // fetched.
        standIns.getHomeServer().stop();
        open(files, "Notes.txt");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits until the dialog closes, and then no activity may have been started.
        assertTrue(AndroidHost.idleUntil(20000, () -> !progress.isShowing()));
        assertNull(shadowOf(files).getNextStartedActivity());
    }

    @Test
    public void downloadsForOfflineUseFiltersTheDownloadedFolderAndDeletesADownload() {
        openServer();
        open(files, "Documents");
        // Downloading for offline use marks the row, and waitShownAsDownloaded waits for that
        // mark.
        quickAction("Notes.txt", R.string.file_list_download_file);
        waitShownAsDownloaded("Notes.txt");
        back();
        open(files, "Photos");
        quickAction("Beach.png", R.string.file_list_download_file);
        waitShownAsDownloaded("Beach.png");
        back();
        // Two backs leave Photos and then the server's root, reaching the level where Downloaded
        // is listed.
        back();

        open(files, "Downloaded");
        waitFor(files, "Notes.txt");
        waitFor(files, "Beach.png");
        shadowOf(files).clickMenuItem(MENU_FILTER);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        AndroidHost.idle(100); // laid out, its rows checked
        filter.getListView().performItemClick(null, 0, 0); // Documents off
        // With the Documents category unchecked and the dialog confirmed, only the photo may
        // remain.
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AndroidHost.idleUntil(20000, () -> names(files).equals(Arrays.asList("Beach.png"))));

        // The cache path is read while the row still exists, because after the delete the row is
        // gone and can no longer be looked up.
        File cached = CachedFile.getForFileAndType(RemoteFile.getByFile(item("Beach.png")), ResourceType.DOWNLOAD).getCachePath();
        assertTrue(cached.exists());
        quickAction("Beach.png", R.string.file_list_delete_download);
        assertTrue(AndroidHost.idleUntil(20000, () -> names(files).isEmpty()));
        // Deleting the download removes the cached file as well as the row.
        assertFalse(cached.exists());
    }

    @Test
    public void aDownloadWhoseCachedCopyWentMissingLeavesTheDownloadedFolder() {
        openServer();
        open(files, "Documents");
        quickAction("Notes.txt", R.string.file_list_download_file);
        waitShownAsDownloaded("Notes.txt");
        // The record is fetched while the row is still listed, so it can be reloaded later.
        RemoteFile notes = RemoteFile.getByFile(item("Notes.txt"));
        // The delete returning true shows that the cached copy existed before the check.
        assertTrue(CachedFile.getForFileAndType(notes, ResourceType.DOWNLOAD).getCachePath().delete());

        // The validation task finds the cached copy missing and clears the record's user-download
        // flag. reload re-reads the record on every poll.
        new ValidateCacheSyncTask().enqueue();
        assertTrue(AndroidHost.idleUntil(20000, () -> !notes.reload().isUserDownload()));
        back();
        back();
        open(files, "Downloaded");
        // The Downloaded folder no longer lists the file.
        assertEquals(Arrays.asList(), names(files));
    }

    @Test
    public void photoAndVideoRowsGetThumbnailsWhichTheCacheCleanupKeepsWithinItsLimit() throws Exception {
        File home = standIns.getHomeServer().getFolder();
        // the server's thumbnail of a video is the still stored beside it
        Files.copy(new File(home, SampleFolder.PHOTO).toPath(), new File(home, "Videos/Clip.png").toPath());
        Thread.sleep(1000); // which the server sees within a second
        openServer();
        open(files, "Photos");
        waitForThumbnail("Beach.png");
        back();
        open(files, "Videos");
        waitForThumbnail("Clip.mp4");
        // A video's thumbnail is cached under the THUMBNAIL resource type, separate from any
        // download.
        File thumbnail = CachedFile.getForFileAndType(RemoteFile.getByFile(item("Clip.mp4")), ResourceType.THUMBNAIL).getCachePath();
        assertTrue(thumbnail.exists());

        // A cache limit of 0 leaves no room, so the cleanup task has to remove the thumbnail.
        files.getZumoService().setFileCacheLimit(0);
        new CleanCacheSyncTask().enqueue();
        assertTrue(AndroidHost.idleUntil(20000, () -> !thumbnail.exists()));
    }

    @Test
    public void uploadsACameraPhotoIntoTheOpenFolder() throws Exception {
        openServer();
        open(files, "Photos");
        byte[] photo = Files.readAllBytes(new File(standIns.getHomeServer().getFolder(), SampleFolder.PHOTO).toPath());
        // takePhoto writes the bytes as the camera's result and reports success, which starts an
        // upload into the open folder.
        takePhoto(photo);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress message names the upload's file, whose name starts with image-.
        assertTrue(shadowOf(progress).getMessage().toString().startsWith("Uploading image-"));

        assertTrue(AndroidHost.idleUntil(20000, () -> !progress.isShowing()));
        // The image- prefix singles out the uploaded copy from the sample photos. There must be
        // exactly one, with the same bytes that were sent.
        File[] uploaded = new File(standIns.getHomeServer().getFolder(), "Photos").listFiles((dir, name) -> name.startsWith("image-"));
        assertEquals(1, uploaded.length);
        assertArrayEquals(photo, Files.readAllBytes(uploaded[0].toPath()));
        back();
        // Leaving and reopening the folder lists it again, so the uploaded file shows among the
        // rows.
        open(files, "Photos");
        waitFor(files, uploaded[0].getName());
    }

    @Test
    public void cancellingAnUploadTheServerDoesNotAnswerCancelsItsTask() throws Exception {
        openServer();
        open(files, "Photos");
        int port = standIns.getHomePort();
        // The stub is stopped first so that its port is free for the silent socket, which the try
        // block closes at the end.
        standIns.getHomeServer().stop();
        // the server's port now takes connections but never answers
        try (ServerSocket hung = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            takePhoto(new byte[] {1, 2, 3});
            // The latest dialog is the upload's progress dialog, and cancelling it must cancel the
            // upload's task.
            ShadowDialog.getLatestDialog().cancel();
            // The cancel shows up only as a log line under the activity's tag, so the test polls
            // the captured logs for it.
            assertTrue(AndroidHost.idleUntil(20000, () -> ShadowLog.getLogsForTag("FileListActivity").stream()
                    .anyMatch(log -> log.msg.startsWith("Upload was cancelled"))));
        }
    }

    @Test
    public void transfersAreListedFromTheNotificationAndCancelledRetriedAndCleared() throws Exception {
        openServer();
        open(files, "Documents");
        waitFor(files, "Readme.html");
        int port = standIns.getHomePort();
        standIns.getHomeServer().stop();
        ActivityController<TransferListActivity> list;
        // the server stops answering: the first download hangs, the second waits in the queue
        try (ServerSocket hung = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            quickAction("Notes.txt", R.string.file_list_download_file);
            quickAction("Readme.html", R.string.file_list_download_file);
            ShadowNotificationManager notifications = shadowOf((NotificationManager) files.getSystemService(Context.NOTIFICATION_SERVICE));
            // Waits for a single notification that has a content intent to open.
            assertTrue(AndroidHost.idleUntil(20000, () -> notifications.size() == 1
                    && notifications.getAllNotifications().get(0).contentIntent != null));
            Notification progress = notifications.getAllNotifications().get(0);
            // The transfer list is built from the intent the notification would start, as a tap on
            // it would do.
            list = Robolectric.buildActivity(TransferListActivity.class, shadowOf(progress.contentIntent).getSavedIntent()).setup();
            transfers = list.get();
            // Rows read as the file name followed by the status constant's name.
            assertEquals(Arrays.asList("Notes.txt RUNNING", "Readme.html QUEUED"), transfers());

            // Cancelling the queued download removes its row, while the running one stays.
            transferAction("Readme.html", R.string.cancel);
            assertTrue(AndroidHost.idleUntil(20000, () -> transfers().equals(Arrays.asList("Notes.txt RUNNING"))));
        }
        // Closing the silent socket ends the stuck download. A new stub then serves the same
        // folder and name on the same port, so a retry can succeed.
        HomeServerStub back = new HomeServerStub(standIns.getHomeServer().getFolder(), standIns.getHomeServer().getName(), port);
        back.start();
        try {
            assertTrue(AndroidHost.idleUntil(20000, () -> transfers().contains("Notes.txt FAILED")));
            // A retry with the server answering must end in SUCCEEDED.
            transferAction("Notes.txt", R.string.retry);
            assertTrue(AndroidHost.idleUntil(20000, () -> transfers().equals(Arrays.asList("Notes.txt SUCCEEDED"))));
            shadowOf(transfers).clickMenuItem(0); // Clear completed
            assertTrue(AndroidHost.idleUntil(20000, () -> transfers().isEmpty()));
        } finally {
            // The finally block stops the new stub and takes the transfer activity through the end
            // of its lifecycle, even when an assertion fails.
            back.stop();
            list.pause().stop().destroy();
        }
    }

    /**
     * Gives one string per adapter row, the friendly name and the status joined by a space, in
     * adapter order.
     */
    private List<String> transfers() {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = transfers.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ZumoTransferItem item = (ZumoTransferItem) adapter.getItem(i);
            rows.add(item.getFriendlyName() + " " + item.getStatus());
        }
        return rows;
    }

    /** Long-presses the transfer's row and picks the action from its context menu. */
    private void transferAction(String name, int label) {
        ListView list = transfers.getListView();
        // Waits until every adapter row has a child view, so that the position of a row in the
        // list of names is also its child index.
        AndroidHost.idleUntil(20000, () -> list.getChildCount() == list.getAdapter().getCount());
        List<String> rows = transfers();
        int position = 0;
        // Matching the name plus a space keeps one name from matching a longer name that starts
        // with it. If no row matches, rows.get runs past the end and throws.
        while (!rows.get(position).startsWith(name + " ")) {
            position++;
        }
        list.showContextMenuForChild(list.getChildAt(position));
        // Idling lets the context menu dialog show before its list is read, and lets the action
        // take effect afterwards.
        AndroidHost.idle(100);
        pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), label);
        AndroidHost.idle(100);
    }

    /** Clicks the entry of a menu's or quick-action window's list that bears the label. */
    private void pick(ListView list, int label) {
        // Compares the label's string with each entry's toString and clicks the first match. If no
        // entry matches, the test fails with an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (files.getString(label).equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no entry " + files.getString(label));
    }

    /** The camera app wrote its photo where the app asked, and returns. */
    private void takePhoto(byte[] jpeg) throws Exception {
        // The file name, the Uploads directory and the request code 5 must be the ones the
        // activity uses for its camera capture.
        Files.write(new File(Storage.getStorageDirectory(Storage.StorageType.Uploads), "tmp_image_capture.jpg").toPath(), jpeg);
        // The null data intent means the result carries nothing, so the photo can only come from
        // the file written above.
        files.onActivityResult(5, Activity.RESULT_OK, null);
    }

    /** Long-presses the row and picks the action from its quick-action window. */
    private void quickAction(String name, int label) {
        assertTrue(AndroidHost.idleUntil(20000, () -> rowView(name) != null));
        files.getListView().showContextMenuForChild(rowView(name));
        // The quick action opens in a popup window. The first child of its quickaction view is the
        // list of actions.
        View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pick((ListView) ((ViewGroup) window.findViewById(R.id.quickaction)).getChildAt(0), label);
    }

    private void waitShownAsDownloaded(String name) {
        // The downloaded mark is the row's right image turning VISIBLE.
        assertTrue(name + " not shown as downloaded", AndroidHost.idleUntil(20000,
                () -> rowView(name).findViewById(R.id.list_item_right_image).getVisibility() == View.VISIBLE));
    }

    /** A loaded thumbnail fills its row's image (a plain icon is centred inside). */
    private void waitForThumbnail(String name) {
        assertTrue(name + " has no thumbnail", AndroidHost.idleUntil(20000, () -> rowView(name) != null
                && ((ImageView) rowView(name).findViewById(R.id.list_item_image)).getScaleType() == ImageView.ScaleType.CENTER_CROP));
    }

    private ZumoFile item(String name) {
        // The position in names(files) is used as the adapter position, so both must list rows in
        // the same order.
        return (ZumoFile) files.getListView().getAdapter().getItem(names(files).indexOf(name));
    }

    private View rowView(String name) {
        ListView list = files.getListView();
        // A child index is the adapter position minus the first visible position. The result is
        // null when the name is not listed, and getChildAt also gives null for a row scrolled out
        // of view.
        return names(files).contains(name) ? list.getChildAt(names(files).indexOf(name) - list.getFirstVisiblePosition()) : null;
    }

    private void back() {
        // The BACK key goes straight to the activity's onKeyDown, and the idle lets the list
        // reload.
        files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AndroidHost.idle(100);
    }

    /** Opens the home server's folder once its row shows it online. */
    private void openServer() {
        // Waits until the server's row shows the Online text, because opening it earlier could
        // fail.
        assertTrue(AndroidHost.idleUntil(20000, () -> AndroidHost.visibleTexts(files).contains("Online")));
        open(files, standIns.getHomeServer().getName());
    }

    /** Files put into the served folder, which the server looks at at most once a second. */
    private void addOnServer(String... paths) throws Exception {
        for (String path : paths) {
            File file = new File(standIns.getHomeServer().getFolder(), path);
            file.getParentFile().mkdirs();
            // Each file's content is its own path in UTF-8, so every file is non-empty and differs
            // from the others.
            Files.write(file.toPath(), path.getBytes("UTF-8"));
        }
        // A single pause after all the writes covers the whole batch.
        Thread.sleep(1000);
    }
}
