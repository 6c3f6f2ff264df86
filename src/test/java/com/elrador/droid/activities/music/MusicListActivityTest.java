/*
 * Robolectric tests of the Music tab, each starting its own StandIns; the @After method stops them
 * if a test got that far. Each test signs in, opens the tab with openMusicTab and waits for the
 * library's summary text. It then opens rows of the category list (0 albums, 1 artists, 2 songs, 3
 * playlists) with open. Downloads are driven through quickAction's long-press popup and checked
 * through the service's song list with downloaded(). The static helpers read the service through
 * ZumoServiceConnection and wrap its RemoteException as unchecked, so they can run inside
 * idleUntil lambdas.
 */
package com.elrador.droid.activities.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.activities.ZumoServiceConnection;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.services.IZumoService;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.SampleFolder;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Music tab from the start: the synced library, its lists and filter, and music downloads. */
@RunWith(RobolectricTestRunner.class)
public class MusicListActivityTest {

    /**
     * Item ids of the quick-action popup's entries; quickAction compares them with the adapter's
     * ids, not with positions.
     */
    private static final long DOWNLOAD = 12;
    private static final long DELETE_DOWNLOAD = 13;

    /**
     * Null when a test fails before starting its StandIns, hence the check.
     */
    private StandIns standIns;

    @After
    public void stopStandIns() {
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Test
    public void syncedLibraryIsListedByArtistAlbumSongAndPlaylist() throws Exception {
        // 20 more one-song artists, so the artist list gets its A-Z index (over 20 rows)
        File folder = SampleFolder.create();
        // Twenty names, one for each letter from A to T, giving twenty artists besides the sample
        // folder's own songs.
        String[] bands = {"Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India",
            "Juliett", "Kilo", "Lima", "Mike", "November", "Oscar", "Papa", "Quebec", "Romeo", "Sierra", "Tango"};
        // Read once and then altered in place on each pass.
        byte[] wav = Files.readAllBytes(new File(folder, SampleFolder.SONG_1).toPath());
        for (String band : bands) {
            // Each band gets an album Demo holding one song.
            File song = new File(folder, "Music/" + band + "/Demo/01 Tune.wav");
            song.getParentFile().mkdirs();
            // The change builds up: the nth copy's last byte is raised n times, and byte
            // arithmetic wraps without error.
            wav[wav.length - 1]++; // a song of its own
            Files.write(song.toPath(), wav);
        }
        // Serves the folder built above with default options.
        standIns = StartApp.startStandIns(folder, new StandIns.Options());
        Activity music = openMusicTab();
        // 22 songs: the sample folder's 2 plus the 20 copies.
        assertTrue(AndroidHost.idleUntil(20000, () -> AndroidHost.visibleTexts(music).contains("22 songs, less than 1 minute")));
        assertTrue(AndroidHost.visibleTexts(music).containsAll(Arrays.asList("Albums", "Artists", "Songs", "Playlists")));

        // Row 1 of the category list is Artists.
        Activity artists = open(music, 1);
        SectionIndexer index = (SectionIndexer) list(artists).getAdapter();
        // getPositionForSection gives the first row under "K", and Kilo is the only artist
        // starting with K.
        int kilo = Arrays.asList(index.getSections()).indexOf("K");
        assertEquals("Kilo", item(artists, index.getPositionForSection(kilo)).getArtist());
        Activity artistSongs = open(artists, names(artists).indexOf(SampleFolder.ARTIST)); // one album: its songs
        assertEquals(Arrays.asList("Morning", "Evening"), names(artistSongs));

        Activity albums = open(music, 0);
        List<String> shown = AndroidHost.visibleTexts(albums);
        assertEquals("All songs", shown.get(2)); // row 0, under the title bar
        assertTrue(shown.containsAll(Arrays.asList("Demo", SampleFolder.ALBUM)));

        Activity songs = open(music, 2);
        // All 22 songs are in one list.
        assertEquals(22, list(songs).getAdapter().getCount());

        Activity playlists = open(music, 3);
        assertTrue(AndroidHost.visibleTexts(playlists).contains("Favourites"));
        // The playlist keeps its own order, Evening before Morning, unlike the sample artist's
        // album.
        assertEquals(Arrays.asList("Evening", "Morning"), names(open(playlists, 0)));
    }

    @Test
    public void quickActionsDownloadAndDeleteSongAlbumArtistAndPlaylist() throws Exception {
        standIns = StartApp.startStandIns();
        Activity music = openMusicTab();
        // Only the sample folder's two songs here.
        assertTrue(AndroidHost.idleUntil(20000, () -> AndroidHost.visibleTexts(music).contains("2 songs, less than 1 minute")));
        Activity songs = open(music, 2); // Evening, Morning
        // Row 0 is Evening; the wait requires exactly that one title to be downloaded.
        quickAction(songs, 0, DOWNLOAD);
        assertTrue(AndroidHost.idleUntil(10000, () -> downloaded().equals(Arrays.asList("Evening"))));
        // getChildAt(0) is the first visible row, which is row 0 while the list is unscrolled.
        assertTrue(AndroidHost.idleUntil(5000, // the row shows it downloaded
                () -> list(songs).getChildAt(0).findViewById(R.id.list_item_right_image).getVisibility() == View.VISIBLE));
        ZumoSong evening = item(songs, 0);
        // Asking for the cached stream gives a local file URI, whose bytes must equal SONG_2 on
        // the home server.
        URI cached = URI.create(service().getSongStreamURI(evening, true));
        assertArrayEquals(Files.readAllBytes(new File(standIns.getHomeServer().getFolder(), SampleFolder.SONG_2).toPath()),
                Files.readAllBytes(new File(cached).toPath()));
        quickAction(songs, 0, DELETE_DOWNLOAD);
        // Both the service's flag and the cached file must be gone.
        assertTrue(AndroidHost.idleUntil(5000, () -> downloaded().isEmpty() && !new File(cached).exists()));

        // The playlist holds both songs, so both download; then deleting through the artist row
        // removes both again.
        quickAction(open(music, 3), 0, DOWNLOAD); // the playlist
        assertTrue(AndroidHost.idleUntil(10000, () -> downloaded().size() == 2));
        quickAction(open(music, 1), 0, DELETE_DOWNLOAD); // the artist
        assertTrue(AndroidHost.idleUntil(5000, () -> downloaded().isEmpty()));
        quickAction(open(music, 0), 1, DOWNLOAD); // the album (row 0 is "All songs")
        assertTrue(AndroidHost.idleUntil(10000, () -> downloaded().size() == 2));
    }

    @Test
    public void offlineServerLeavesOnlyDownloadedSongsPlayable() throws Exception {
        standIns = StartApp.startStandIns();
        Activity music = openMusicTab();
        assertTrue(AndroidHost.idleUntil(20000, () -> AndroidHost.visibleTexts(music).contains("2 songs, less than 1 minute")));
        Activity songs = open(music, 2); // Evening, Morning
        quickAction(songs, 1, DOWNLOAD);
        assertTrue(AndroidHost.idleUntil(10000, () -> downloaded().equals(Arrays.asList("Morning"))));

        // The server is stopped first and the broadcast then makes the app notice it, up to 10 s.
        standIns.getHomeServer().stop();
        networkChanged();
        assertTrue(AndroidHost.idleUntil(10000, () -> !serverReachable()));

        ListView list = list(songs);
        // Row 0 is Evening, which was not downloaded.
        list.performItemClick(list.getChildAt(0), 0, 0); // Evening is not downloaded: refused
        assertNull(shadowOf(songs).getNextStartedActivity());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals("Evening is on " + standIns.getHomeServer().getName() + ", which is offline right now.",
                shadowOf(refused).getMessage().toString());

        // the filter hides what cannot be played now
        songs.findViewById(R.id.button).performClick();
        // The filter button opens a popup window; its checkbox hides songs that cannot be played
        // now.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list_item_checkbox).performClick();
        assertTrue(AndroidHost.idleUntil(5000, () -> names(songs).equals(Arrays.asList("Morning"))));
    }

    // --- helpers (the player's test shares them): the Music tab, a user's taps on rows and quick actions ---

    /** Signs in and opens the Music tab. */
    public static Activity openMusicTab() {
        // Fails the test at once if sign-in yields no tab activity.
        TabActivity tabs = StartApp.signIn();
        assertNotNull(tabs);
        // Switches to the Music tab by its id, and startCurrentTab then starts that tab's
        // activity.
        tabs.getTabHost().setCurrentTab(ZumoTabActivity.ActivityType.MUSIC_ACTIVITY.getTabId());
        return AndroidHost.startCurrentTab(tabs);
    }

    public static IZumoService service() {
        return ZumoServiceConnection.getInstance().getZumoService();
    }

    /** Titles of the songs downloaded for offline use. */
    static List<String> downloaded() {
        List<String> titles = new ArrayList<String>();
        try {
            // Keeps the songs that are both cached and marked as user downloads, in the order the
            // service returns them.
            for (ZumoSong song : service().getSongs(null, null, false, -1, -1)) {
                if (song.isFileCached() && song.isUserDownload()) {
                    titles.add(song.getTitle());
                }
            }
        } catch (RemoteException e) {
            // Unchecked, so callers may use this inside lambdas.
            throw new IllegalStateException(e);
        }
        return titles;
    }

    static boolean serverReachable() {
        try {
            // Looks only at the first local server; an empty list throws
            // IndexOutOfBoundsException.
            return service().getLocalServerInfo().get(0).isReachable();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's broadcast of a lost network connection. */
    public static void networkChanged() {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A Wi-Fi NetworkInfo in the DISCONNECTED state, with both detailed and plain state
        // disconnected.
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // Sent through the application, so it reaches receivers registered anywhere in the app.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    public static ListView list(Activity activity) {
        // The list view of a ListActivity, which every music list here is assumed to be.
        return (ListView) activity.findViewById(android.R.id.list);
    }

    public static ZumoSong item(Activity activity, int position) {
        // Throws ClassCastException if the adapter's item is not a ZumoSong.
        return (ZumoSong) list(activity).getAdapter().getItem(position);
    }

    /** What the list shows: the songs' titles, or the artists on the artist list. */
    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            ZumoSong song = item(activity, i);
            // Artist lists show each row's artist, and every other list its title.
            names.add(activity instanceof ArtistListActivity ? song.getArtist() : song.getTitle());
        }
        return names;
    }

    /** Taps a row and starts the activity the tap starts. */
    public static Activity open(Activity activity, int position) {
        ListView list = list(activity);
        // Builds a fresh row from the adapter, so the position need not be on screen.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Waits up to 5 s for the started activity, then idles 500 ms so it can load its list.
        Activity next = AndroidHost.startNextActivity(activity, 5000);
        assertNotNull(next);
        AndroidHost.idle(500);
        return next;
    }

    /** Long-presses a row and picks the quick action with the given id. */
    static void quickAction(Activity activity, int position, long actionId) {
        ListView list = list(activity);
        // Lets the list lay out its rows before one is pressed.
        AndroidHost.idle(200);
        // Child indices are relative to the first visible row, so the position must be on screen
        // or getChildAt returns null.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's quickaction container holds the actions' ListView as its first child.
        ListView actions = (ListView) ((ViewGroup) popup.getContentView().findViewById(R.id.quickaction)).getChildAt(0);
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            // Matches on the item id, so the entries' order does not matter; no match ends in an
            // AssertionError.
            if (actions.getAdapter().getItemId(i) == actionId) {
                actions.performItemClick(null, i, actionId);
                return;
            }
        }
        throw new AssertionError("No quick action " + actionId);
    }
}
