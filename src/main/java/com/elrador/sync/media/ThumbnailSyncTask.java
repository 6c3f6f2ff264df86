/*
 * Downloads and caches one thumbnail for a file at a requested size as a SyncTask. getThumbnail
 * picks the cache object: a song with both artist and album gets album art keyed on those, any
 * other file gets a per-file thumbnail. execute skips the download when the image is already
 * cached, checks ZumoManager's fail-fast list before requesting, and adds the file to that list
 * when the server returns an error code in DONT_RETRY_FAILURE_STATUSES. hashCode and equals branch
 * on the same artwork test, so tasks for songs with art hash by artist and album.
 */
package com.elrador.sync.media;

import android.util.Log;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.constants.FileCategory;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.cache.AlbumArt;
import com.elrador.file.cache.ArbitraryThumbnail;
import com.elrador.file.cache.Thumbnail;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import org.apache.commons.lang.StringUtils;

public class ThumbnailSyncTask extends SyncTask {
    private static final String TAG = ThumbnailSyncTask.class.getSimpleName();

    private ZumoFileBase file;
    private int width;
    private int height;

    public ThumbnailSyncTask(ZumoFileBase file, int width, int height) {
        this(file, width, height, null);
    }

    public ThumbnailSyncTask(ZumoFileBase file, int width, int height, SyncTask.SyncTaskListener listener) {
        super(listener);
        this.file = file;
        this.width = width;
        this.height = height;
    }

    @Override
    public SyncManager.Priority getPriority() {
        // Video and Other files get VIDEO_THUMBNAIL priority; every other category gets THUMBNAIL.
        if (file.getCategory() == FileCategory.Video || file.getCategory() == FileCategory.Other) {
            return SyncManager.Priority.VIDEO_THUMBNAIL;
        }

        return SyncManager.Priority.THUMBNAIL;
    }

    @Override
    public boolean execute() throws Exception {
        // Returns false when no thumbnail object is available, so nothing is downloaded or saved.
        ArbitraryThumbnail thumbnail = getThumbnail();
        if (thumbnail == null) {
            return false;
        }

        // A cached thumbnail skips the network entirely and goes straight to save.
        if (!thumbnail.isCached()) {
            // Don't make the call if we've failed before
            if (ZumoManager.getInstance().shouldThumbnailFailFast(file)) {
                ZumoManager.getInstance().putThumbnailFailFast(file);
                return false;
            }

            try {
                ZumoManager.getInstance().getThumbnail(file, thumbnail.getThumbPath(), thumbnail.getHeight(),
                        thumbnail.getWidth());
                // The size is set only after getThumbnail returns without throwing; on a
                // RemoteServerException neither size nor save happens.
                thumbnail.setSize(thumbnail.getThumbPath().length());
            } catch (RemoteServerException e) {
                Log.i(TAG, "Failed to download thumbnail=" + thumbnail + ", Reason=" + e);

                // Only error codes in the do-not-retry set add the file to the fail-fast list;
                // other failures return false and leave a later task free to try again.
                if (ServerAPI.DONT_RETRY_FAILURE_STATUSES.contains(e.errorCode())) {
                    ZumoManager.getInstance().putThumbnailFailFast(file);
                }
                return false;
            }
        }

        // Reached both for already-cached and for freshly downloaded thumbnails.
        thumbnail.save();
        return true;
    }

    public ZumoFileBase getFile() {
        return file;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Return the Thumbnail or AlbumArt object that represents this work.
     */
    public ArbitraryThumbnail getThumbnail() {
        ArbitraryThumbnail result = null;

        // Album art is tried first for songs with both artist and album; if that yields null, or
        // the file is not such a song, the per-file thumbnail is used.
        if (file instanceof ZumoSongBase) {
            ZumoSongBase zumoSong = (ZumoSongBase) file;

            if (hasMusicArtwork(zumoSong)) {
                result = AlbumArt.getForSong(zumoSong.getArtist(), zumoSong.getAlbum(), width, height);
            }
        }

        if (result == null) {
            result = Thumbnail.getForFile(file, width, height);
        }

        return result;
    }

    /**
     * Songs with album art hash on artist and album instead of the file id and server.
     */
    @Override
    public int hashCode() {
        // Example: width 100 and height 100 give 31 + 100 = 131, then 31 * 131 + 100 = 4161,
        // before the artist/album or file/server fields are mixed in.
        int result = 31 + width;
        result = 31 * result + height;

        if (file instanceof ZumoSongBase && hasMusicArtwork((ZumoSongBase) file)) {
            ZumoSongBase zumoSong = (ZumoSongBase) file;
            result = 31 * result + zumoSong.getArtist().hashCode();
            result = 31 * result + zumoSong.getAlbum().hashCode();
        } else {
            // Folds the 64-bit file id into an int by XOR of its high and low halves, as
            // Long.hashCode does.
            result = 31 * result + (int) (file.getFileId() ^ (file.getFileId() >>> 32));
            result = 31 * result + (file.getServerId() == null ? 0 : file.getServerId().hashCode());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        } else if (!(obj instanceof ThumbnailSyncTask)) {
            return false;
        }

        ThumbnailSyncTask other = (ThumbnailSyncTask) obj;

        // Size must match first, so the same file at two sizes gives two distinct tasks.
        if (other.getWidth() != getWidth() || other.getHeight() != getHeight()) {
            return false;
        }

        ZumoFileBase otherFile = other.getFile();

        if (otherFile == null && file != null) {
            return false;
        } else if (file == null && otherFile != null) {
            return false;
        } else if (file.getCategory() != otherFile.getCategory()) {
            return false;
        } else if (file instanceof ZumoSongBase && !(otherFile instanceof ZumoSongBase)) {
            return false;
        }

        // For songs, both must agree on whether art applies and, if it does, on artist and album;
        // after that, every file type must also share server id and file id.
        if (file instanceof ZumoSongBase) {
            ZumoSongBase zumoSong = (ZumoSongBase) file;
            ZumoSongBase otherSong = (ZumoSongBase) otherFile;

            boolean hasArt = hasMusicArtwork(zumoSong);
            if (hasArt != hasMusicArtwork(otherSong)) {
                return false;
            } else if (hasArt) {
                if (!StringUtils.equals(zumoSong.getArtist(), otherSong.getArtist())
                    || !StringUtils.equals(zumoSong.getAlbum(), otherSong.getAlbum())) {
                    return false;
                }
            }
        }

        return StringUtils.equals(file.getServerId(), otherFile.getServerId()) &&
            file.getFileId() == otherFile.getFileId();
    }

    @Override
    public String toString() {
        return String.format("%s File=%s, %dx%d", super.toString(),
                              file.toString(), width, height);
    }

    protected boolean hasMusicArtwork(ZumoSongBase zumoSong) {
        // Both fields must be non-empty; StringUtils.isEmpty treats null as empty, so a missing
        // artist or album falls back to the per-file thumbnail.
        return !StringUtils.isEmpty(zumoSong.getArtist()) && !StringUtils.isEmpty(zumoSong.getAlbum());
    }
}
