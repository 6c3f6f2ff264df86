/*
 * Mirrors the set of resolved local servers and their synced media into the remote-servers table
 * and related content URIs, reacting to server, service and sync-status broadcasts. Most entry
 * points first resolve the server's row with locateServer, and when no row exists they run
 * syncServers to rebuild the table before going on. syncServers upserts one row per live server
 * through syncServer and then deletes rows for servers no longer listed. Per-type metadata results
 * are dispatched to a SyncMedia or SyncCollection subclass chosen by the results key, and
 * sync-in-progress flags go through SyncStatus as bits of a per-server bitmask.
 */
package com.elrador.sync.rms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoMedia;
import com.elrador.api.parcelable.collections.ZumoCollection;
import com.elrador.api.parcelable.sync.MusicSyncResults;
import com.elrador.api.parcelable.sync.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.sync.PhotoSyncResults;
import com.elrador.api.parcelable.sync.PlaylistSyncResults;
import com.elrador.api.parcelable.sync.SyncResults;
import com.elrador.api.parcelable.sync.VideoSyncResults;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.local.server.LocalServer;

import java.util.ArrayList;
import java.util.List;

/**
 * SyncRms Adapter framework
 */
public class SyncRmsAdapter {

    private static final String TAG = SyncRmsAdapter.class.getSimpleName();
    static final boolean LOCAL_LOGV = false;

    /**
     * Eagerly created singleton; the private constructor means every caller shares this instance
     * and its single receiver.
     */
    private static final SyncRmsAdapter sInstance = new SyncRmsAdapter();

    /**
     * One receiver per adapter, so register and unregister must be paired on this same instance;
     * Android throws IllegalArgumentException when unregistering a receiver that was never
     * registered.
     */
    private SyncStatusChangeReceiver mStatusReceiver = new SyncStatusChangeReceiver();

    private SyncRmsAdapter() {
    }

    public static SyncRmsAdapter getInstance() {
        return sInstance;
    }

    public void registerSyncStatusReceiver(Context ctx) {
        mStatusReceiver.registerReceiver(ctx);
    }

    public void unregisterSyncStatusReceiver(Context ctx) {
        mStatusReceiver.unregisterReceiver(ctx);
    }

    /**
     * Runs on a background task from the receiver. A null server id in the intent makes the whole
     * call a no-op.
     */
    public void handleServerStatusChange(Context ctx, Intent intent) {
        String serverId = intent.getStringExtra("com.elrador.local.server.serverId");
        boolean serverStatus = intent.getBooleanExtra("com.elrador.local.server.serverStatus", false);

        if (serverId != null) {

            try {
                // Any failure here, including a missing row or an update count other than one,
                // falls back to a full resync of all servers rather than being reported.
                updateServerStatus(serverId, serverStatus);
            } catch (Exception e) {
                try {
                    syncServers();
                } catch (SyncException e1) {
                    Log.e(TAG, "Sync servers exception:", e1);
                }
            }
        }

    }

    /**
     * Callers must pass a non-null key when results is non-null, since key.equals is called on it.
     * A SyncException from the fallback resync propagates to the caller.
     */
    public void handleMetaDataUpdate(String key, SyncResults<?> results) throws SyncException {
        if (results != null) {

            try {
                // Used only for its side effect of proving the row exists; a missing row triggers
                // a resync, while a null server id aborts the whole update.
                locateServer(results.getServerId());
            } catch (SyncException e) {
                syncServers();
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "handleMetaDataUpdate error: " + iae.toString());
                return;
            }

            SyncMedia<? extends SyncResults<? extends ZumoMedia>, ? extends ZumoMedia> syncMedia = null;
            SyncCollection<? extends SyncResults<? extends ZumoCollection>, ? extends ZumoCollection> syncCollection = null;

            Context context = ZumoDroid.getInstance();
            // Each known key selects exactly one handler, either a media or a collection one, so
            // at most one process call runs; an unrecognised key does nothing.
            if (key.equals("com.motorola.zumocast.sync.musicSyncResults")) {
                syncMedia = new SyncMusic(context, (MusicSyncResults) results);
            } else if (key.equals("com.motorola.zumocast.sync.photoSyncResults")) {
                syncMedia = new SyncPhoto(context, (PhotoSyncResults) results);
            } else if (key.equals("com.motorola.zumocast.sync.videoSyncResults")) {
                syncMedia = new SyncVideo(context, (VideoSyncResults) results);
            } else if (key.equals("com.motorola.zumocast.sync.photoAlbumSyncResults")) {
                syncCollection = new SyncPhotoAlbum(context, (PhotoAlbumSyncResults) results);
            } else if (key.equals("com.motorola.zumocast.sync.playlistSyncResults")) {
                syncCollection = new SyncPlaylist(context, (PlaylistSyncResults) results);
            }

            if (syncMedia != null) {
                syncMedia.process();
            }

            if (syncCollection != null) {
                syncCollection.process();
            }
        }
    }

    public void handleServiceStatusChange(Context ctx, Intent intent) {
        boolean status = intent.getBooleanExtra("com.elrador.droid.status.serviceStarted",
                false);
        // Both a missing extra and an explicit false count as shutdown.
        if (status == false) {
            // clear server status on the service shutdown.
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("remote_server_available", 0);
            // Only rows currently marked available (1) are touched, so rows already at 0 are left
            // alone and the update count reflects servers that actually went offline.
            resolver.update(RemoteMediaStore.RemoteServers.CONTENT_URI, cv, "remote_server_available"
                    + " = ?", new String[] { "1" });
        } else {
            // force sync
            try {
                syncServers();
            } catch (SyncException e1) {
                Log.e(TAG, "Sync servers exception:", e1);
            }
        }

    }

    /**
     * Resolves the row first so the status write in SyncStatus has a row to modify; a failed
     * resync or a null server id aborts before any status change.
     */
    public void handleSyncStatusUpdate(String serverId, FileCategory cat, boolean running) {

        try {
            locateServer(serverId);
        } catch (SyncException e) {
            try {
                syncServers();
            } catch (SyncException e1) {
                // failed
                Log.e(TAG, "Sync servers failure:", e1);
                return;
            }
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "handleSyncStatusUpdate error: " + iae.toString());
            return;
        }

        // Categories other than Music, Photo and Video keep this zero field id, which sets or
        // clears no bit in the bitmask.
        SyncType syncType = SyncType.SYNC_NOT_IN_PROGRESS_TYPE;
        switch (cat) {
            case Music: {
                syncType = SyncType.SYNC_MUSIC_TYPE;
            }
                break;
            case Photo: {
                syncType = SyncType.SYNC_PHOTOS_TYPE;
            }
                break;
            case Video: {
                syncType = SyncType.SYNC_VIDEOS_TYPE;
            }
                break;
        }

        SyncStatus.getInstance()
                .setContentSyncStatus(ZumoDroid.getInstance(), serverId, syncType, running);
    }

    public void clearStore() {
        ContentResolver resolver = ZumoDroid.getInstance().getContentResolver();
        // Deletes with no selection, so every row exposed under this URI is removed.
        resolver.delete(Uri.parse("content://com.motorola.media.extensions2/all"), null, null);
    }

    /**
     * Upserts one server row: updates it in place when locateServer finds it, otherwise inserts a
     * fresh row.
     */
    private void syncServer(LocalServerStatus server) {
        ContentResolver resolver = ZumoDroid.getInstance().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("remote_server_name", server.getName());
        cv.put("remote_server_id", server.getServerId());
        // A server counts as available when it reports any connection type, e.g. a null connection
        // type stores 0.
        cv.put("remote_server_available",
                (server.getConnectionType() != null ? 1 : 0));
        cv.put("remote_server_auto_upload_capable", 1);

        try {
            Uri serverURI = locateServer(server.getServerId());
            // The URI already names the row by _id; the extra id selection restricts the update to
            // the row whose stored server id still matches.
            resolver.update(serverURI, cv, "remote_server_id" + " = ?",
                    new String[] { server.getServerId() });
        } catch (SyncException e) {
            /*
             * New server entry: the last sync columns start at zero, and so
             * does the sync status bitmask, whose bits are the field ids of
             * SyncType (a set bit means that sync type is in progress).
             */
            cv.put("remote_server_last_sync_images", 0);
            cv.put("remote_server_last_sync_audio", 0);
            cv.put("remote_server_last_sync_video", 0);
            cv.put("remote_server_last_sync_playlists", 0);
            cv.put("remote_server_sync_status", 0);

            Uri ret = resolver.insert(RemoteMediaStore.RemoteServers.CONTENT_URI, cv);
            // A failed insert is only logged, so the caller continues with the next server.
            if (ret == null) {
                Log.e(TAG, "Failed to insert server into server table");
            }
        } catch (IllegalArgumentException iae) {
            // Reached only when the server id is null, which getLocalServerInfo already filters
            // out.
            Log.e(TAG, "syncServer error: " + iae.toString());
        }

    }

    /**
     * syncServers on the connected servers to Mediastore.
     * 
     * @throws SyncException
     */

    private void syncServers() throws SyncException {
        ContentResolver resolver = ZumoDroid.getInstance().getContentResolver();
        List<LocalServerStatus> serverInfos = getLocalServerInfo();

        // With no live servers the method returns before the delete step, so an empty list never
        // wipes the table.
        if (serverInfos == null || serverInfos.size() == 0)
            return;

        for (LocalServerStatus server : serverInfos) {
            syncServer(server);
        }

        // Remove obsolete
        String[] whereArgs = new String[serverInfos.size()];
        StringBuilder where = new StringBuilder(128);
        where.append("remote_server_id").append(" NOT IN ( ?");

        whereArgs[0] = serverInfos.get(0).getServerId();
        for (int i = 1; i < serverInfos.size(); i++) {
            where.append(", ?");
            whereArgs[i] = serverInfos.get(i).getServerId();
        }
        where.append(")");

        // Removes rows for servers that are no longer resolved, after the upserts above so current
        // servers are never deleted.
        resolver.delete(RemoteMediaStore.RemoteServers.CONTENT_URI, where.toString(), whereArgs);
    }

    /**
     * Function which returns URI for a server ID, indicating that a mapping
     * exists in the remote servers table
     * 
     * @param uid
     *            The server's ID.
     * @throws SyncException
     *             Thrown when no server entry can be found.
     * @throws IllegalArgumentException
     *             Thrown when the server ID is null.
     */
    private Uri locateServer(String uid) throws SyncException, IllegalArgumentException {

        if (uid == null) {
            throw new IllegalArgumentException("Server ID is null!");
        }

        ContentResolver resolver = ZumoDroid.getInstance().getContentResolver();
        // Returns the first matching row; e.g. a row with _id 7 yields CONTENT_URI with "/7"
        // appended.
        Cursor c = resolver.query(RemoteMediaStore.RemoteServers.CONTENT_URI, new String[] {
                "_id", "remote_server_id" },
                "remote_server_id"
                        + " = ?", new String[] { uid }, null);
        // The cursor is closed in finally whether the row is found, missing, or the column lookup
        // throws.
        try {
            if (c != null && c.moveToFirst()) {
                int srvId = c.getInt(c.getColumnIndexOrThrow("_id"));
                Uri uri = ContentUris.withAppendedId(RemoteMediaStore.RemoteServers.CONTENT_URI, srvId);
                return uri;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Reached when the query returns null or no rows; callers treat this as "no row yet" and
        // resync.
        throw new SyncException("Not Found");
    }

    /**
     * Updates Server (available, auto upload capable)
     * 
     * @throws SyncException
     */
    private void updateServerStatus(String server_id, boolean server_sts) throws SyncException {
        ContentResolver resolver = ZumoDroid.getInstance().getContentResolver();
        try {
            // A missing row throws SyncException out to the caller, which resyncs instead.
            Uri serverUri = locateServer(server_id);

            // Skips the write when both stored flags already match, avoiding needless provider
            // updates.
            if (isUpdateRequired(server_id, server_sts, serverUri)) {
                ContentValues cv = new ContentValues();
                cv.put("remote_server_available", server_sts);

                cv.put("remote_server_auto_upload_capable",
                        (supportsAutoUpload(server_id) ? 1 : 0));

                int res = resolver.update(serverUri, cv, null, null);
                // Exactly one row must change since the URI names a single _id; any other count is
                // reported as a SyncException.
                if (res != 1) {
                    Log.w(TAG, "Failed to udpate server status for :" + serverUri);
                    throw new SyncException("failed to update server status for: " + serverUri);
                }

            }
        } catch (SyncException se) {
            throw se;
        } catch (IllegalArgumentException iae) {
            // A null server id is logged and swallowed here, so the caller sees success.
            Log.e(TAG, "updateServerStatus error: " + iae.toString());
        }
    }

    // Fetch all the server information which is currently resolved
    private List<LocalServerStatus> getLocalServerInfo() {
        List<LocalServerStatus> statuses = new ArrayList<LocalServerStatus>();
        for (LocalServer server : LocalServer.getLocalServers()) {
            // Deleted servers and servers without an id are skipped, so every id later used in
            // queries and NOT IN args is non-null.
            if (!server.getServerInfo().isDeleted() && server.getServerInfo().getServerId() != null) {
                statuses.add(server.getServerInfo().asParcelable());
            }
        }

        return statuses;
    }

    // Return capabilities of local server from connect library
    private boolean supportsAutoUpload(String serverId) {
        boolean supported = false;
        Log.w(TAG, "Inside supports upload");
        // Returns false when the server is unknown or yields no parcelable status.
        LocalServer server = LocalServer.getByServerId(serverId, false);
        if (server != null) {
            LocalServerStatus status = server.getServerInfo().asParcelable();
            if (status != null) {
                Log.w(TAG, "Server Id:" + serverId);
                Log.w(TAG, "Supports Auto Upload:" + Boolean.toString(status.supportsAutoUpload()));
                supported = status.supportsAutoUpload();
            }
        }
        return supported;
    }

    /**
     * Compares the stored available and auto-upload flags against the new status and the server's
     * live capability. When the row cannot be read both stored values default to 0; e.g. stored
     * available 1, capable 0, with new status false and capability true gives 0 vs 1, so an update
     * is required.
     */
    private boolean isUpdateRequired(String server_id, boolean server_sts, Uri uri) {

        ContentResolver resolver = ZumoDroid.getInstance().getContentResolver();

        String[] projection = {
                "remote_server_available",
                "remote_server_auto_upload_capable"
        };
        String selection = "remote_server_id" + "=?";
        String[] selectionArgs = {
            server_id
        };

        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        int available = 0;
        int capable = 0;

        if (cursor != null && (cursor.moveToFirst())) {
            available = cursor.getInt(cursor.getColumnIndex("remote_server_available"));
            capable = cursor.getInt(cursor
                    .getColumnIndex("remote_server_auto_upload_capable"));
        }
        if (cursor != null) {
            cursor.close();
        }

        int currentStatus = (server_sts == true ? 1 : 0);
        int currentCapability = (supportsAutoUpload(server_id) == true ? 1 : 0);
        if ((available != currentStatus) || (capable != currentCapability)) {
            return true;

        }
        return false;
    }
}
