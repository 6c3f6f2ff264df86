/*
 * Trims three local caches (cached files, thumbnails and album art) back under the size limits
 * from user settings, each enabled by its own constructor flag. execute first requires external
 * storage, then handles each enabled cache in turn. For each one it measures the used size,
 * deletes the oldest entries in pages until the excess is covered, then measures again and repeats
 * while the cache is still over its limit. Equality ignores the flags, so every instance equals
 * every other.
 */
package com.elrador.sync.files;

import com.elrador.configuration.UserSettings;
import com.elrador.droid.utils.Storage;
import com.elrador.file.cache.AlbumArt;
import com.elrador.file.cache.CachedFile;
import com.elrador.file.cache.Thumbnail;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

/**
 * A {@link SyncTask} to clean up the cache. This will delete files, thumbnails and album art
 * in the cache down to their limits in the event the device's storage is available.
 * 
 */
public class CleanCacheSyncTask extends SyncTask {

    /**
     * Number of oldest entries fetched per query while deleting; one deletion pass may fetch
     * several pages before enough bytes are freed.
     */
    private static final int PAGE_SIZE = 100;

    private boolean cleanFiles;
    private boolean cleanThumbs;
    private boolean cleanAlbumArt;
    
    /**
     * The default task cleans all three caches.
     */
    public CleanCacheSyncTask() {
        this(true, true, true);
    }
    
    public CleanCacheSyncTask(boolean cleanFiles, boolean cleanThumbs, boolean cleanAlbumArt) {
        super();
        
        this.cleanFiles = cleanFiles;
        this.cleanThumbs = cleanThumbs;
        this.cleanAlbumArt = cleanAlbumArt;
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.sync.SyncTask#getPriority()
     */
    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.MEDIUM;
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.sync.SyncTask#execute()
     */
    @Override
    public boolean execute() {
        // Without external storage nothing is measured or deleted, and the run reports failure.
        if (!Storage.isExternalStorageAvailable()) {
            return false;
        }

        if (cleanFiles) {
            // clean files
            long limit = UserSettings.getFileCacheLimit();
            long usedSpace = CachedFile.getTotalCacheSize(false);
            while (usedSpace > limit) {
                // delete the oldest
                long needToFree = usedSpace - limit;
                while (needToFree > 0) {
                    // The query takes no offset, so each pass depends on the previous pass's
                    // deletions to reach other entries.
                    List<CachedFile> filesToDelete = CachedFile.getOldestNonDownloads(PAGE_SIZE);
                    for (CachedFile file : filesToDelete) {
                        needToFree -= file.getSize();
                        file.delete();
                        // The page stops once the running total drops below zero; at exactly zero
                        // the next entry in the page is still deleted.
                        if (needToFree < 0) break;
                    }
                }
                // Measuring again catches any gap between the recorded entry sizes and the real
                // total, and the outer loop repeats while the cache is still over the limit.
                usedSpace = CachedFile.getTotalCacheSize(false);
            }
        }

        if (cleanThumbs) {
            // clean thumbnails
            long limit = UserSettings.getThumbnailCacheLimit();
            // Thumbnails and album art follow the same delete-oldest steps, each with its own
            // limit and its own oldest-entries query.
            long usedSpace = Thumbnail.getTotalCacheSize();
            while (usedSpace > limit) {
                // delete the oldest
                long needToFree = usedSpace - limit;
                while (needToFree > 0) {
                    List<Thumbnail> filesToDelete = Thumbnail.getOldest(PAGE_SIZE);
                    for (Thumbnail file : filesToDelete) {
                        needToFree -= file.getSize();
                        file.delete();
                        if (needToFree < 0) break;
                    }
                }
                usedSpace = Thumbnail.getTotalCacheSize();
            }
        }

        if (cleanAlbumArt) {
            // clean album art
            long limit = UserSettings.getAlbumArtCacheLimit();
            long usedSpace = AlbumArt.getTotalCacheSize();
            while (usedSpace > limit) {
                // delete the oldest
                long needToFree = usedSpace - limit;
                while (needToFree > 0) {
                    List<AlbumArt> filesToDelete = AlbumArt.getOldest(PAGE_SIZE);
                    for (AlbumArt file : filesToDelete) {
                        needToFree -= file.getSize();
                        file.delete();
                        if (needToFree < 0) break;
                    }
                }
                usedSpace = AlbumArt.getTotalCacheSize();
            }
        }
        
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Any other CleanCacheSyncTask is equal no matter which caches it cleans, which matches
        // the constant hash code below.
        if (obj == null || !(obj instanceof CleanCacheSyncTask)) {
            return false;
        }
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return 11;
    }
}
