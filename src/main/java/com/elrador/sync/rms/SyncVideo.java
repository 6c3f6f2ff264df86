/*
 * Converts synced video records from a server into ContentValues rows for the remote video URI,
 * supplying the base SyncMedia with its content URI, sync type, per-server delete and last-sync
 * column. The row conversion derives title, timestamps, duration and resolution from the video
 * record.
 */
package com.elrador.sync.rms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.sync.VideoSyncResults;

/**
 * Sync the video records.
 */
public class SyncVideo extends SyncMedia<VideoSyncResults, ZumoVideo> {

    private static final String TAG = SyncVideo.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    public SyncVideo(Context context, VideoSyncResults items) {
        super(RemoteMediaStore.Video.Media.REMOTE_CONTENT_URI, context, items,
                SyncType.SYNC_VIDEOS_TYPE);
    }

    /**
     * @param video which is retrieved as part of sync from the connect server.
     * @return ContentValues based on MediaStore table.
     */
    @Override
    protected ContentValues convertItem(ZumoVideo video) {
        /* Remove extension from filename if it has one */
        String file = video.getFileName() != null ? video.getFileName() : ""; //$NON-NLS-1$
        // Strips only the last extension; e.g. "clip.final.mp4" becomes "clip.final", a name
        // without a dot is kept whole, and a null file name gives "" for both fields.
        String title = file.lastIndexOf(".") == -1 ? file : file.substring(0, file.lastIndexOf(".")); //$NON-NLS-1$ //$NON-NLS-2$

        String path = SyncConstants.getMediaUri("video",
                video.getServerId(), String.valueOf(video.getFileId()));

        ContentValues cv = new ContentValues();

        cv.put("_data", path);
        // Converts milliseconds to seconds; e.g. 1500000000123 becomes 1500000000.
        cv.put("date_modified", video
                .getLastModified() / 1000L);
        cv
                .put("_display_name",
                        file);
        cv.put("mime_type", "video");
        cv.put("_size", video.getFileSize());
        cv.put("title", title);
        cv.put("bucket_display_name",
                video.getAlbum());
        cv.put("bucket_id", SyncConstants.getBucketId(
                video.getServerId(), video.getAlbumId()));
        cv.put("album", video.getAlbum());
        cv.put("artist", ""); //$NON-NLS-1$
        cv.put("bookmark", "");
        // Convert to msecs
        cv.put("duration", video.getLength() + "000"); //$NON-NLS-1$
        // Stored as width and height joined by "x", e.g. "1920x1080".
        cv.put("resolution", video.getWidth() + "x" + video.getHeight()); //$NON-NLS-1$
        cv.put("remote_server_id", video.getServerId());
        cv.put("remote_file_id",
                video.getFileId());
        cv.put("fingerprint", "");
        cv.put("protect_status", video.isDrmProtected());
        cv.put("datetaken", video.getLastModified());
        cv.put("user_downloaded",
                video.isUserDownload());
        cv.put("file_cached", video.isFileCached());
        
        return cv;
    }

    /**
     * Deletes every video row belonging to the given server and returns the provider's deleted-row
     * count.
     */
    @Override
    protected int removeAllItems(ContentResolver resolver, String serverId) {
        return mResolver.delete(RemoteMediaStore.Video.Media.REMOTE_CONTENT_URI,
                "remote_server_id"
                        + " = ?",
                new String[] { serverId });

    }

    @Override
    protected String getSyncColumn() {
        return "remote_server_last_sync_video";
    }

}
