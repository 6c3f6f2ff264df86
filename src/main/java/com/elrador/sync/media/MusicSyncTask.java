/*
 * Runs one music metadata sync for one server as a medium-priority SyncTask. execute proceeds only
 * if music metadata sync is enabled and the server is online or a reset is forced. It then clears
 * and reloads the server's songs and playlists through MetadataSync when a reset is forced, and
 * pulls changed songs and then playlists when the server is online. Two anonymous delegates adapt
 * MetadataSync to songs and to playlists and share the sentMetadataStart flag, so one start status
 * and one matching end status go out per run. A static counter reports whether any music sync is
 * running.
 */
package com.elrador.sync.media;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.api.parcelable.sync.MusicSyncResults;
import com.elrador.api.parcelable.sync.PlaylistSyncResults;
import com.elrador.constants.FileCategory;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.Playlist;
import com.elrador.file.SongInfo;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class MusicSyncTask extends SyncTask {
    private static final String TAG = MusicSyncTask.class.getSimpleName();

    /**
     * Number of music syncs currently running.
     */
    private static int syncCount = 0;

    /**
     * Returns true while at least one run has passed startingSync in execute and not yet reached
     * endingSync.
     */
    public static synchronized boolean isDoingWork() {
        return (syncCount != 0);
    }

    /**
     * Called once near the start of each run in execute; the server argument is not used.
     */
    private static void startingSync(ZumoServer server) {
        syncCount++;
    }

    /**
     * Called from execute's finally block, so the count drops and the ending broadcast goes out
     * even when a reset or sync step throws.
     */
    private static void endingSync(ZumoServer server) {
        syncCount--;

        Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_MUSIC_ENDING");

        ZumoDroid.getInstance().sendBroadcast(intent);
    }

    private ZumoServer server;
    /**
     * When true, execute deletes and reloads this server's music data, and runs even if the server
     * is offline; the incremental sync is still skipped while offline.
     */
    private boolean forceReset;

    public MusicSyncTask(ZumoServer server, boolean forceReset) {
        this.server = server;
        this.forceReset = forceReset;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.MEDIUM;
    }

    /**
     * Shared by both delegates, so songs and playlists together send at most one start status per
     * task; execute reads it to decide whether to send the end status. Nothing shown sets it back
     * to false.
     */
    private boolean sentMetadataStart = false;

    /**
     * Song adapter: fetches changed songs 200 per page through ZumoManager, turns each server copy
     * into a SongInfo, bulk-inserts them, and clears the server's songs with SONG_DELETE_BY_SERVER
     * on reset.
     */
    private final MetadataSync.Delegate<ZumoSong,SongInfo,MusicSyncResults> MUSIC_SYNC_DELEGATE = new MetadataSync.Delegate<ZumoSong,SongInfo,MusicSyncResults>() {

        @Override
        public MusicSyncResults getChanged(String serverUuid, long fileId, long pageKey, int pageSize) throws RemoteServerException {
            return ZumoManager.getInstance().getChangedSongs(serverUuid, fileId, pageKey, pageSize);
        }

        @Override
        public void sendMetadataUpdateStart() {
            // Whichever delegate reaches this first sends the start status; later calls from
            // either delegate do nothing.
            if (!sentMetadataStart) {
                MetadataSync.sendMetadataSyncStatus(server, getCategory(), true);
                sentMetadataStart = true;
            }
        }

        @Override
        public MusicSyncResults getResetResults(String serverUuid) {
            return new MusicSyncResults(serverUuid, 205L, 1, null);
        }

        @Override
        public SongInfo updateFromServer(ZumoSong copy, boolean isLast) {
            return SongInfo.updateFromServer(copy, isLast);
        }

        @Override
        public DatabaseUtils.InsertHelper getInsertHelper() {
            return SongInfo.getInsertHelper();
        }

        @Override
        public void performBulkInsert(DatabaseUtils.InsertHelper helper, List<SongInfo> newSongs) {
            SongInfo.performBulkInsert(helper, newSongs);
        }

        @Override
        public FileCategory getCategory() {
            return FileCategory.Music;
        }

        @Override
        public SQL getContentResetByServerQuery() {
            return SQL.SONG_DELETE_BY_SERVER;
        }

        @Override
        public String getBroadcastToRefreshUI() {
            return "com.elrador.droid.action.ACTION_SYNC_MUSIC";
        }

        @Override
        public String getUpdateBroadcastSyncExtrasKey() {
            return "com.motorola.zumocast.sync.musicSyncResults";
        }

        @Override
        public int getPageSize() {
            return 200;
        }

    };

    /**
     * Playlist adapter: pages of 10, the Music category and the same UI refresh action as songs,
     * so listeners see one music sync; a separate extras key keeps playlist results apart from
     * song results.
     */
    private final MetadataSync.Delegate<ZumoPlaylist, Playlist, PlaylistSyncResults> PLAYLIST_SYNC_DELEGATE = new MetadataSync.Delegate<ZumoPlaylist, Playlist, PlaylistSyncResults>() {

        @Override
        public PlaylistSyncResults getChanged(String serverUuid, long fileId, long pageKey, int pageSize) throws RemoteServerException {
            return ZumoManager.getInstance().getChangedPlaylists(serverUuid, fileId, pageKey, pageSize);
        }

        @Override
        public void sendMetadataUpdateStart() {
            if (!sentMetadataStart) {
                MetadataSync.sendMetadataSyncStatus(server, getCategory(), true);
                sentMetadataStart = true;
            }
        }

        @Override
        public PlaylistSyncResults getResetResults(String serverUuid) {
            return new PlaylistSyncResults(serverUuid, 205L, 1, null);
        }

        @Override
        public Playlist updateFromServer(ZumoPlaylist copy, boolean isLast) {
            return Playlist.updateFromServer(copy, isLast);
        }

        @Override
        public DatabaseUtils.InsertHelper getInsertHelper() {
            return Playlist.getInsertHelper();
        }

        @Override
        public void performBulkInsert(DatabaseUtils.InsertHelper helper, List<Playlist> items) {
            Playlist.performBulkInsert(helper, items);
        }

        @Override
        public FileCategory getCategory() {
            return FileCategory.Music;
        }

        @Override
        public SQL getContentResetByServerQuery() {
            return SQL.PLAYLIST_DELETE_BY_SERVER;
        }

        @Override
        public String getBroadcastToRefreshUI() {
            return "com.elrador.droid.action.ACTION_SYNC_MUSIC";
        }

        @Override
        public String getUpdateBroadcastSyncExtrasKey() {
            return "com.motorola.zumocast.sync.playlistSyncResults";
        }

        @Override
        public int getPageSize() {
            return 10;
        }

    };

    /**
     * Always returns true. It does nothing when music metadata sync is off, or when the server is
     * offline and no reset is forced.
     */
    @Override
    public boolean execute() {
        if (ZumoDroid.getInstance().syncMetadata(FileCategory.Music)) {
            if (server.isOnline() || forceReset) {
                startingSync(server);
                try {
                    Log.d(TAG, "Syncing music for server: " + server);
                    // The reset runs before the incremental sync, so a forced run on an online
                    // server first wipes and reloads, then pulls changes; songs always go before
                    // playlists.
                    if (forceReset) {
                        MetadataSync.resetMediaForServer(server, MUSIC_SYNC_DELEGATE);
                        MetadataSync.resetCollectionsFromServer(server, PLAYLIST_SYNC_DELEGATE);
                    }
                    if (server.isOnline()) {
                        MetadataSync.syncMediaFromServer(server, MUSIC_SYNC_DELEGATE);
                        MetadataSync.syncCollectionsFromServer(server, PLAYLIST_SYNC_DELEGATE);
                    }
                } finally {
                    // Sends the end status only if a start was sent, so listeners never receive an
                    // end without a start.
                    if (sentMetadataStart) {
                        MetadataSync.sendMetadataSyncStatus(server, FileCategory.Music, false);
                    }
                    endingSync(server);
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (forceReset ? 1231 : 1237);
        result = prime * result + ((server == null) ? 0 : server.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when SyncTask's equality holds and both tasks share forceReset and an equal or
        // both-null server. These are the fields hashCode mixes in, so equal tasks hash alike.
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof MusicSyncTask))
            return false;
        MusicSyncTask other = (MusicSyncTask) obj;
        if (forceReset != other.forceReset)
            return false;
        if (server == null) {
            if (other.server != null)
                return false;
        } else if (!server.equals(other.server))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + " Server=" + server;
    }

}
