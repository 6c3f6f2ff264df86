/*
 * Runs one photo metadata sync for one server as a medium-priority SyncTask. execute proceeds only
 * if photo metadata sync is enabled and the server is online or a reset is forced. It then clears
 * and reloads the server's photos and albums when a reset is forced, and pulls changed photos and
 * then albums when online. Two anonymous delegates adapt MetadataSync to photos and albums and
 * share sentMetadataStart, so one start status and one end status go out per run. A static
 * counter, changed under the class lock, reports whether any photo sync is running.
 */
package com.elrador.sync.media;

import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.api.parcelable.sync.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.sync.PhotoSyncResults;
import com.elrador.constants.FileCategory;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.PhotoInfo;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class PhotoSyncTask extends SyncTask {
    private static final String TAG = PhotoSyncTask.class.getSimpleName();

    /**
     * Number of photo syncs currently running.
     */
    private static int syncCount = 0;

    /**
     * Returns true while any run has passed startingSync but not endingSync; reads under the same
     * class lock that guards the counter updates.
     */
    public static synchronized boolean isDoingWork() {
        return (syncCount != 0);
    }

    private static synchronized void startingSync(ZumoServer server) {
        syncCount++;
    }

    /**
     * Reached from execute's finally block, so the count drops even if a sync step throws; unlike
     * the music task it sends no broadcast.
     */
    private static synchronized void endingSync(ZumoServer server) {
        syncCount--;
    }

    private ZumoServer server;
    /**
     * When true, execute resets this server's photo data even if the server is offline; the
     * incremental sync still needs the server online.
     */
    private boolean forceReset;

    public PhotoSyncTask(ZumoServer server, boolean forceReset) {
        this.server = server;
        this.forceReset = forceReset;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.MEDIUM;
    }

    /**
     * Shared by both photo delegates so photos and albums send a single start status; execute
     * checks it before sending the end status.
     */
    private boolean sentMetadataStart = false;

    /**
     * Photo adapter: fetches changed photos 200 per page, converts each server copy into a
     * PhotoInfo, bulk-inserts them, and removes the server's photos with PHOTO_DELETE_BY_SERVER on
     * reset.
     */
    private final MetadataSync.Delegate<ZumoPhoto,PhotoInfo, PhotoSyncResults> PHOTO_SYNC_DELEGATE = new MetadataSync.Delegate<ZumoPhoto, PhotoInfo, PhotoSyncResults>() {

        @Override
        public PhotoSyncResults getChanged(String serverUuid, long fileId, long pageKey, int pageSize)
                throws RemoteServerException {
            return ZumoManager.getInstance().getChangedPhotos(serverUuid, fileId, pageKey, pageSize);
        }

        @Override
        public void sendMetadataUpdateStart() {
            // The first delegate call of a run sends the start status; every later call from
            // either delegate skips it.
            if (!sentMetadataStart) {
                MetadataSync.sendMetadataSyncStatus(server, getCategory(), true);
                sentMetadataStart = true;
            }
        }

        @Override
        public PhotoSyncResults getResetResults(String serverUuid) {
            return new PhotoSyncResults(serverUuid, 205L, 1, null);
        }

        @Override
        public PhotoInfo updateFromServer(ZumoPhoto copy, boolean isLast) {
            return PhotoInfo.updateFromServer(copy, isLast);
        }

        @Override
        public DatabaseUtils.InsertHelper getInsertHelper() {
            return PhotoInfo.getInsertHelper();
        }

        @Override
        public void performBulkInsert(DatabaseUtils.InsertHelper helper, List<PhotoInfo> newPhotos) {
            PhotoInfo.performBulkInsert(helper, newPhotos);
        }

        @Override
        public FileCategory getCategory() {
            return FileCategory.Photo;
        }

        @Override
        public SQL getContentResetByServerQuery() {
            return SQL.PHOTO_DELETE_BY_SERVER;
        }

        @Override
        public String getBroadcastToRefreshUI() {
            return "com.elrador.droid.action.ACTION_SYNC_PHOTOS";
        }

        @Override
        public String getUpdateBroadcastSyncExtrasKey() {
            return "com.motorola.zumocast.sync.photoSyncResults";
        }

        @Override
        public int getPageSize() {
            return 200;
        }

    };

    /**
     * Album adapter: pages of 10, the Photo category and the photo UI refresh action, with its own
     * extras key and delete query for albums.
     */
    private final MetadataSync.Delegate<ZumoPhotoAlbum, PhotoAlbum, PhotoAlbumSyncResults> PHOTO_ALBUM_SYNC_DELEGATE = new MetadataSync.Delegate<ZumoPhotoAlbum, PhotoAlbum, PhotoAlbumSyncResults>() {

        @Override
        public PhotoAlbumSyncResults getChanged(String serverUuid, long fileId, long pageKey, int pageSize) throws RemoteServerException {
            return ZumoManager.getInstance().getChangedPhotoAlbums(serverUuid, fileId, pageKey, pageSize);
        }

        @Override
        public void sendMetadataUpdateStart() {
            if (!sentMetadataStart) {
                MetadataSync.sendMetadataSyncStatus(server, getCategory(), true);
                sentMetadataStart = true;
            }
        }

        @Override
        public PhotoAlbumSyncResults getResetResults(String serverUuid) {
            return new PhotoAlbumSyncResults(serverUuid, 205L, 1, null);
        }

        @Override
        public PhotoAlbum updateFromServer(ZumoPhotoAlbum copy, boolean isLast) {
            return PhotoAlbum.updateFromServer(copy, isLast);
        }

        @Override
        public DatabaseUtils.InsertHelper getInsertHelper() {
            return PhotoAlbum.getInsertHelper();
        }

        @Override
        public void performBulkInsert(DatabaseUtils.InsertHelper helper, List<PhotoAlbum> items) {
            PhotoAlbum.performBulkInsert(helper, items);
        }

        @Override
        public FileCategory getCategory() {
            return FileCategory.Photo;
        }

        @Override
        public SQL getContentResetByServerQuery() {
            return SQL.PHOTO_ALBUM_DELETE_BY_SERVER;
        }

        @Override
        public String getBroadcastToRefreshUI() {
            return "com.elrador.droid.action.ACTION_SYNC_PHOTOS";
        }

        @Override
        public String getUpdateBroadcastSyncExtrasKey() {
            return "com.motorola.zumocast.sync.photoAlbumSyncResults";
        }

        @Override
        public int getPageSize() {
            return 10;
        }

    };

    /**
     * Always returns true when nothing throws; it is a no-op when photo sync is off, or when the
     * server is offline and no reset is forced.
     */
    @Override
    public boolean execute() throws RemoteServerException {
        if (ZumoDroid.getInstance().syncMetadata(FileCategory.Photo)) {
            if (server.isOnline() || forceReset) {
                startingSync(server);
                try {
                    Log.d(TAG, "Syncing photos for server: " + server);
                    // Reset before incremental sync, photos before albums, in both steps.
                    if (forceReset) {
                        MetadataSync.resetMediaForServer(server, PHOTO_SYNC_DELEGATE);
                        MetadataSync.resetCollectionsFromServer(server, PHOTO_ALBUM_SYNC_DELEGATE);
                    }
                    if (server.isOnline()) {
                        MetadataSync.syncMediaFromServer(server, PHOTO_SYNC_DELEGATE);
                        MetadataSync.syncCollectionsFromServer(server, PHOTO_ALBUM_SYNC_DELEGATE);
                    }
                } finally {
                    // Only pairs an end status with a start actually sent by a delegate.
                    if (sentMetadataStart) {
                        MetadataSync.sendMetadataSyncStatus(server, FileCategory.Photo, false);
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
        // 1231 and 1237 match Boolean.hashCode for true and false.
        result = prime * result + (forceReset ? 1231 : 1237);
        result = prime * result + ((server == null) ? 0 : server.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares SyncTask equality, forceReset and server (null-aware), the same fields hashCode
        // uses.
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof PhotoSyncTask))
            return false;
        PhotoSyncTask other = (PhotoSyncTask) obj;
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
