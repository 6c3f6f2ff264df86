package com.elrador.sync.media;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoMedia;
import com.elrador.api.parcelable.collections.ZumoCollection;
import com.elrador.api.parcelable.sync.SyncResults;
import com.elrador.configuration.SyncSettings;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.sync.rms.SyncException;
import com.elrador.sync.rms.SyncRmsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The paged metadata sync of one server's media (songs, photos, videos) or collections
 * (playlists, photo albums). A Delegate supplies what differs per kind.
 * <p/>
 * A pass asks for the items changed since the stored sync time, one page at a time, for as long
 * as the server says more are available: each request after the first starts after the last item
 * of the page before. Every page is stored in one
 * transaction (changed rows update in place, new rows are bulk inserted), mirrored to the remote
 * media store and announced to the UI. The position reached is stored after each page, so an
 * interrupted pass resumes there; once a page comes back short, the server time of the pass's
 * first page becomes the new sync time and the next pass asks only for later changes.
 * <p/>
 * Status 205 means the server cannot give changes against what the client holds: the server's
 * rows are dropped here and the pass starts over from nothing.
 */
public class MetadataSync {
    private static final String TAG = MetadataSync.class.getSimpleName();

    private static final long STATUS_OK = 200L;
    private static final long STATUS_RESET_CONTENT = 205L;

    /**
     * What a metadata sync of one kind needs.
     *
     * @param <Z> item type the server sends
     * @param <R> database row the item is stored in
     * @param <S> page of items as the server returns it
     */
    public interface Delegate<Z extends Parcelable, R extends DBRow, S extends SyncResults<Z>> {
        /**
         * Items changed since mtime (0 for all), starting after the item with id startId (0 for
         * the first page), at most pageSize of them. May return null when the server sent nothing.
         */
        S getChanged(String serverId, long mtime, long startId, int pageSize) throws RemoteServerException;

        /** Called before the first change of a sync is applied. */
        void sendMetadataUpdateStart();

        /** Results with status 205 for the server, telling the remote media store to drop its rows. */
        S getResetResults(String serverId);

        /**
         * Applies one item to the database: updates or deletes an existing row, or, with
         * saveNew false, returns a new unsaved row for the bulk insert. May return null.
         */
        R updateFromServer(Z item, boolean saveNew);

        DatabaseUtils.InsertHelper getInsertHelper();

        void performBulkInsert(DatabaseUtils.InsertHelper helper, List<R> newRows);

        FileCategory getCategory();

        /** Deletes every row of the server whose id is its one parameter. */
        SQL getContentResetByServerQuery();

        /** Action of the broadcast that makes the UI reload. */
        String getBroadcastToRefreshUI();

        /** Key under which the remote media store receives these results. */
        String getUpdateBroadcastSyncExtrasKey();

        int getPageSize();
    }

    private MetadataSync() {
    }

    public static <Z extends ZumoMedia, R extends DBRow, S extends SyncResults<Z>> void syncMediaFromServer(
            ZumoServer server, Delegate<Z, R, S> delegate) {
        sync(delegate, new MediaPosition<Z>(delegate.getCategory(), getServerId(server)));
    }

    public static <Z extends ZumoCollection, R extends DBRow, S extends SyncResults<Z>> void syncCollectionsFromServer(
            ZumoServer server, Delegate<Z, R, S> delegate) {
        sync(delegate, new CollectionPosition<Z>(delegate.getCategory(), getServerId(server)));
    }

    /**
     * Drops the server's media of the delegate's kind so that the next sync fetches all of it.
     */
    public static <Z extends ZumoMedia, R extends DBRow, S extends SyncResults<Z>> void resetMediaForServer(
            ZumoServer server, Delegate<Z, R, S> delegate) {
        reset(delegate, new MediaPosition<Z>(delegate.getCategory(), getServerId(server)));
    }

    /**
     * Drops the server's collections of the delegate's kind so that the next sync fetches all of
     * them.
     */
    public static <Z extends ZumoCollection, R extends DBRow, S extends SyncResults<Z>> void resetCollectionsFromServer(
            ZumoServer server, Delegate<Z, R, S> delegate) {
        reset(delegate, new CollectionPosition<Z>(delegate.getCategory(), getServerId(server)));
    }

    /**
     * Tells the remote media store that a sync of the category on the server started or ended.
     */
    public static void sendMetadataSyncStatus(ZumoServer server, FileCategory category, boolean running) {
        if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
            SyncRmsAdapter.getInstance().handleSyncStatusUpdate(getServerId(server), category, running);
        }
    }

    /**
     * Hands results to the remote media store under the given key (one of the
     * "com.motorola.zumocast.sync.*SyncResults" keys). Nothing is sent when either is null or the
     * store is not kept up to date.
     *
     * @throws RemoteException when the store could not take the update
     */
    public static void sendMetadataUpdate(String key, SyncResults<?> results) throws RemoteException {
        if (key == null || results == null || !ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
            return;
        }
        try {
            SyncRmsAdapter.getInstance().handleMetaDataUpdate(key, results);
        } catch (SyncException e) {
            RemoteException re = new RemoteException("Remote media store rejected " + key + " of "
                    + results.getServerId() + ": " + e.getMessage());
            re.initCause(e);
            throw re;
        }
    }

    private static <Z extends Parcelable, R extends DBRow, S extends SyncResults<Z>> void sync(
            Delegate<Z, R, S> delegate, SyncPosition<Z> position) {
        final String serverId = position.serverId;
        final int pageSize = delegate.getPageSize();

        long mtime = position.getSyncTime();
        long startId = position.getOffset();
        // Server time of this pass's first page, or the stored sync time when resuming an earlier
        // pass; becomes the sync time when the pass completes
        long passTime = startId > 0 ? mtime : -1;
        boolean wasReset = false;

        while (!Thread.currentThread().isInterrupted()) {
            S results;
            try {
                results = delegate.getChanged(serverId, mtime, startId, pageSize);
            } catch (RemoteServerException e) {
                // The stored position is kept, so the next sync resumes at this page
                Log.w(TAG, "Could not fetch " + delegate.getCategory() + " changes from " + serverId
                        + ", mtime=" + mtime + ", startId=" + startId + ": " + e);
                return;
            }
            if (results == null) {
                Log.w(TAG, "No " + delegate.getCategory() + " changes returned by " + serverId);
                return;
            }

            final long status = results.getStatus();
            if (status == STATUS_RESET_CONTENT) {
                if (wasReset) {
                    Log.e(TAG, "Server " + serverId + " asked again to reset " + delegate.getCategory()
                            + ", giving up for now");
                    return;
                }
                Log.w(TAG, "Server " + serverId + " asked to reset " + delegate.getCategory());
                reset(delegate, position);
                wasReset = true;
                mtime = position.getSyncTime();
                startId = position.getOffset();
                passTime = -1;
                continue;
            }
            if (status != STATUS_OK) {
                Log.e(TAG, "Unexpected status " + status + " syncing " + delegate.getCategory() + " from "
                        + serverId);
                return;
            }

            if (passTime < 0) {
                passTime = results.getLastSynced();
            }

            List<Z> items = results.getResults();
            if (items != null && !items.isEmpty()) {
                delegate.sendMetadataUpdateStart();
                store(delegate, items);
                sendUpdate(delegate, results);
                broadcastRefresh(delegate, serverId);
            }

            if (!results.isMoreAvailable() || items == null || items.isEmpty()) {
                // Last page: everything changed up to the start of this pass is stored
                position.setSyncTime(passTime);
                position.setOffset(0);
                return;
            }

            // The server names where the next page starts; without that, the last item does
            long lastId = results.getLastItemId() > 0 ? results.getLastItemId()
                    : position.getPageKey(items.get(items.size() - 1));
            if (lastId == startId) {
                // The server returned the same page again; asking on would never end
                Log.e(TAG, "Server " + serverId + " did not move past " + delegate.getCategory()
                        + " id " + startId);
                return;
            }
            startId = lastId;
            position.setOffset(startId);
        }
    }

    /**
     * Applies one page in a single transaction: existing rows are updated or deleted one by one,
     * new rows go in together through the insert helper.
     */
    private static <Z extends Parcelable, R extends DBRow, S extends SyncResults<Z>> void store(
            Delegate<Z, R, S> delegate, List<Z> items) {
        Database db = Database.getInstance();
        if (db != null) {
            db.startTransaction(TAG);
        }
        DatabaseUtils.InsertHelper helper = null;
        try {
            List<R> newRows = new ArrayList<R>();
            for (Z item : items) {
                R row = delegate.updateFromServer(item, false);
                if (row != null && row.isNewRecord()) {
                    newRows.add(row);
                }
            }
            if (!newRows.isEmpty()) {
                helper = delegate.getInsertHelper();
                delegate.performBulkInsert(helper, newRows);
            }
        } finally {
            if (helper != null) {
                helper.close();
            }
            if (db != null) {
                db.endTransaction(TAG);
            }
        }
    }

    /**
     * Drops the server's rows of the delegate's kind, forgets the sync position and tells the
     * remote media store and the UI.
     */
    private static <Z extends Parcelable, R extends DBRow, S extends SyncResults<Z>> void reset(
            Delegate<Z, R, S> delegate, SyncPosition<Z> position) {
        delegate.sendMetadataUpdateStart();

        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot reset " + delegate.getCategory() + " for non-existent database.");
        } else {
            db.executeQuery(delegate.getContentResetByServerQuery(), position.serverId);
        }

        position.setSyncTime(0);
        position.setOffset(0);

        sendUpdate(delegate, delegate.getResetResults(position.serverId));
        broadcastRefresh(delegate, position.serverId);
    }

    private static <Z extends Parcelable, R extends DBRow, S extends SyncResults<Z>> void sendUpdate(
            Delegate<Z, R, S> delegate, S results) {
        try {
            sendMetadataUpdate(delegate.getUpdateBroadcastSyncExtrasKey(), results);
        } catch (RemoteException e) {
            // The local database is what the app shows, so the sync goes on
            Log.e(TAG, "Send update exception:", e);
        }
    }

    private static <Z extends Parcelable, R extends DBRow, S extends SyncResults<Z>> void broadcastRefresh(
            Delegate<Z, R, S> delegate, String serverId) {
        Intent intent = new Intent(delegate.getBroadcastToRefreshUI());
        intent.putExtra("com.elrador.file.RemoteFile.serverId", serverId);
        ZumoDroid.getInstance().sendBroadcast(intent);
    }

    /**
     * The server id the sync settings and requests use: "" for the Drive.
     */
    private static String getServerId(ZumoServer server) {
        return server.isZumoDrive() ? "" : server.getServerInfo().getServerId();
    }

    /**
     * Where a sync of one kind on one server stands: the server time it has everything up to, and
     * the id of the last item taken during a pass that has not completed (0 when none).
     */
    private static abstract class SyncPosition<Z> {
        final FileCategory category;
        final String serverId;

        SyncPosition(FileCategory category, String serverId) {
            this.category = category;
            this.serverId = serverId;
        }

        abstract long getSyncTime();

        abstract void setSyncTime(long time);

        abstract long getOffset();

        abstract void setOffset(long offset);

        /** The id the next page starts after when this item ends a page. */
        abstract long getPageKey(Z item);
    }

    private static class MediaPosition<Z extends ZumoMedia> extends SyncPosition<Z> {
        MediaPosition(FileCategory category, String serverId) {
            super(category, serverId);
        }

        @Override
        long getSyncTime() {
            // -1 when there are no settings: ask for everything
            return Math.max(0, SyncSettings.getMediaSyncTime(category, serverId));
        }

        @Override
        void setSyncTime(long time) {
            SyncSettings.setMediaSyncTime(category, serverId, time);
        }

        @Override
        long getOffset() {
            return Math.max(0, SyncSettings.getMediaSyncOffset(category, serverId));
        }

        @Override
        void setOffset(long offset) {
            SyncSettings.setMediaSyncOffset(category, serverId, offset);
        }

        @Override
        long getPageKey(Z item) {
            return item.getFileId();
        }
    }

    private static class CollectionPosition<Z extends ZumoCollection> extends SyncPosition<Z> {
        CollectionPosition(FileCategory category, String serverId) {
            super(category, serverId);
        }

        @Override
        long getSyncTime() {
            return Math.max(0, SyncSettings.getCollectionSyncTime(category, serverId));
        }

        @Override
        void setSyncTime(long time) {
            SyncSettings.setCollectionSyncTime(category, serverId, time);
        }

        @Override
        long getOffset() {
            return Math.max(0, SyncSettings.getCollectionSyncOffset(category, serverId));
        }

        @Override
        void setOffset(long offset) {
            SyncSettings.setCollectionSyncOffset(category, serverId, offset);
        }

        @Override
        long getPageKey(Z item) {
            return item.getCollectionId();
        }
    }
}
