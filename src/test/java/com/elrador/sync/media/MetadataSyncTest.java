/*
 * Runs MetadataSync.syncCollectionsFromServer with a delegate backed by FakeServer. FakeServer
 * keeps a catalog of playlist ids, each with the time of its last change, and logs each request as
 * "mtime/startId". It answers each request with up to PAGE_SIZE playlists that come after startId
 * and changed after mtime. The delegate passes storage calls on to Playlist. Each test checks the
 * logged requests and the count of stored rows.
 */
package com.elrador.sync.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.api.parcelable.sync.PlaylistSyncResults;
import com.elrador.configuration.Settings;
import com.elrador.constants.FileCategory;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.Playlist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The paging, resume and reset rules of the metadata sync, run with playlists against a server
 * kept in memory (the Drive, whose server id is "").
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataSyncTest {

    /**
     * With 5 playlists and pages of 2, a full pass takes three requests: ids 1-2, 3-4 and then 5.
     */
    private static final int PAGE_SIZE = 2;

    private FakeServer server;
    private final ZumoServer drive = new ZumoServer(null);

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.init(app);
        Database.setupDatabase(app);
        server = new FakeServer();
    }

    @After
    public void tearDown() {
        Database.closedownDatabase();
    }

    @Test
    public void pagesUntilNoMoreThenAsksOnlyForLaterChanges() {
        server.time = 100;
        server.put(1, 2, 3, 4, 5);

        // Requests 0/0 returns ids 1 and 2 with more set, because 3 still matches. 0/2 returns 3
        // and 4. 0/4 returns only 5, with more false.
        MetadataSync.syncCollectionsFromServer(drive, server.delegate);

        assertEquals(Arrays.asList("0/0", "0/2", "0/4"), server.requests);
        assertEquals(5, storedPlaylists());

        server.requests.clear();
        server.time = 200;
        server.put(3);

        MetadataSync.syncCollectionsFromServer(drive, server.delegate);

        // mtime is the first page's time of the finished pass; the changed playlist is updated in place
        assertEquals(Arrays.asList("100/0"), server.requests);
        assertEquals(5, storedPlaylists());
        // In the second pass, ids 1, 2, 4 and 5 have time 100, which is not above mtime 100, so
        // they are skipped. Only id 3 at time 200 comes back.
        assertEquals("playlist 3 @200", Playlist.getByServerId("", 3).getName());
    }

    @Test
    public void failedPageIsAskedForAgainByTheNextSync() {
        server.time = 100;
        server.put(1, 2, 3, 4, 5);
        server.failAt = 2;

        // Request 0/0 succeeds and stores ids 1 and 2. Request 0/2 then throws, which ends the
        // pass with 2 rows.
        MetadataSync.syncCollectionsFromServer(drive, server.delegate);
        assertEquals(2, storedPlaylists());

        server.requests.clear();
        MetadataSync.syncCollectionsFromServer(drive, server.delegate);

        // The next sync resumes at start id 2 with mtime still 0, because the failed pass never
        // finished. failAt was cleared, so 0/2 succeeds this time.
        assertEquals(Arrays.asList("0/2", "0/4"), server.requests);
        assertEquals(5, storedPlaylists());
    }

    @Test
    public void resetStatusDropsTheServersRowsAndStartsOver() {
        server.time = 100;
        server.put(1, 2, 3);
        MetadataSync.syncCollectionsFromServer(drive, server.delegate);

        // The server lost its catalog: everything the client holds is stale
        server.catalog.clear();
        server.time = 300;
        server.put(10, 11);
        server.resetBefore = 300;
        server.requests.clear();

        MetadataSync.syncCollectionsFromServer(drive, server.delegate);

        // Request 100/0 gets 205 because 100 is below resetBefore 300. The client then calls
        // getResetResults, drops this server's rows and restarts with 0/0, which stores ids 10 and
        // 11.
        assertEquals(Arrays.asList("100/0", "0/0"), server.requests);
        assertEquals(2, storedPlaylists());
        assertEquals(1, server.resets);

        // A server that keeps answering 205 is not asked forever
        server.alwaysReset = true;
        server.requests.clear();
        MetadataSync.syncCollectionsFromServer(drive, server.delegate);

        // Both requests get 205. The client stops after restarting once, and the reset leaves no
        // rows.
        assertEquals(Arrays.asList("300/0", "0/0"), server.requests);
        assertEquals(0, storedPlaylists());
    }

    private static long storedPlaylists() {
        // Counts every row of the playlists table, whichever server it belongs to.
        return Database.getInstance().getRecord(Long.class, "SELECT count(*) FROM playlists");
    }

    /**
     * Playlists by id with the server time of their last change; answers get_changed_playlists
     * the way SyncResults documents it.
     */
    private static class FakeServer {
        /**
         * A TreeMap, so tailMap walks the ids in ascending order and pages follow id order.
         */
        final TreeMap<Long, Long> catalog = new TreeMap<Long, Long>();
        final List<String> requests = new ArrayList<String>();
        /**
         * Stamped onto each put id and returned as last_synced.
         */
        long time;
        /** A request with a positive mtime older than this gets 205. */
        long resetBefore;
        boolean alwaysReset;
        /** The request with this start id fails once. */
        long failAt = -1;
        int resets;

        void put(long... ids) {
            for (long id : ids) {
                catalog.put(id, time);
            }
        }

        /**
         * Logs the request first, so failed and reset requests also appear in requests.
         */
        PlaylistSyncResults changed(long mtime, long startId, int size) throws RemoteServerException {
            requests.add(mtime + "/" + startId);
            // failAt is cleared before throwing, so a retry of the same start id succeeds.
            if (startId == failAt) {
                failAt = -1;
                throw new RemoteServerException("connection reset");
            }
            Map<String, Object> answer = new HashMap<String, Object>();
            if (alwaysReset || (mtime > 0 && mtime < resetBefore)) {
                answer.put("status", 205);
                return new PlaylistSyncResults(answer, null);
            }
            List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
            boolean more = false;
            long lastId = startId;
            // The tail excludes startId, so a page starting at the previous last_item_id resumes
            // just after it.
            for (Map.Entry<Long, Long> item : catalog.tailMap(startId, false).entrySet()) {
                if (item.getValue() <= mtime) {
                    continue;
                }
                // more is set only when another match exists beyond a full page. A page that is
                // exactly full with nothing after it reports false.
                if (results.size() == size) {
                    more = true;
                    break;
                }
                Map<String, Object> playlist = new HashMap<String, Object>();
                playlist.put("id", item.getKey());
                playlist.put("name", "playlist " + item.getKey() + " @" + item.getValue());
                playlist.put("tracks", new ArrayList<Long>(Arrays.asList(1L)));
                results.add(playlist);
                // If nothing matches, lastId stays at startId.
                lastId = item.getKey();
            }
            answer.put("status", 200L);
            answer.put("results", results);
            answer.put("more_available", more);
            answer.put("last_item_id", lastId);
            answer.put("last_synced", time);
            return new PlaylistSyncResults(answer, null);
        }

        final MetadataSync.Delegate<ZumoPlaylist, Playlist, PlaylistSyncResults> delegate =
                new MetadataSync.Delegate<ZumoPlaylist, Playlist, PlaylistSyncResults>() {
            public PlaylistSyncResults getChanged(String serverId, long mtime, long startId, int pageSize)
                    throws RemoteServerException {
                return changed(mtime, startId, pageSize);
            }

            public void sendMetadataUpdateStart() {
            }

            // The counter lets tests see how often the client fell back to a reset.
            public PlaylistSyncResults getResetResults(String serverId) {
                resets++;
                return new PlaylistSyncResults(serverId, 205L, 1, null);
            }

            public Playlist updateFromServer(ZumoPlaylist copy, boolean isLast) {
                return Playlist.updateFromServer(copy, isLast);
            }

            public DatabaseUtils.InsertHelper getInsertHelper() {
                return Playlist.getInsertHelper();
            }

            public void performBulkInsert(DatabaseUtils.InsertHelper helper, List<Playlist> items) {
                Playlist.performBulkInsert(helper, items);
            }

            public FileCategory getCategory() {
                return FileCategory.Music;
            }

            public SQL getContentResetByServerQuery() {
                return SQL.PLAYLIST_DELETE_BY_SERVER;
            }

            public String getBroadcastToRefreshUI() {
                return "com.elrador.droid.action.ACTION_SYNC_MUSIC";
            }

            public String getUpdateBroadcastSyncExtrasKey() {
                return "com.motorola.zumocast.sync.playlistSyncResults";
            }

            public int getPageSize() {
                return PAGE_SIZE;
            }
        };
    }
}
