package com.elrador.sync.rms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.api.parcelable.sync.PhotoAlbumSyncResults;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Class used to process a PhotoAlbumSyncResults object from Sync servlet.
 * Extends SyncCollection and overrides for the needs of photo/video album
 * syncing.
 *
 */
public class SyncPhotoAlbum extends SyncCollection<PhotoAlbumSyncResults,
                                         ZumoPhotoAlbum> {

  private static final String TAG = SyncPhotoAlbum.class.getSimpleName();
  private static final boolean LOCAL_LOGV = false;

  /**
   * Selects which table getRmsIds searches, and the media_type_uri stored for a member (1 photo, 2
   * video).
   */
  private enum IdType {
    PHOTO_TYPE,
    VIDEO_TYPE,
  }

  public SyncPhotoAlbum(Context context, PhotoAlbumSyncResults results) {
    super(RemoteMediaStore.VisualMedia.Albums.REMOTE_CONTENT_SYNC_URI, context,
          results, SyncType.SYNC_PHOTO_VIDEO_ALBUMS_TYPE);
  }

  /*
   * Converts the {@link ZumoPhotoAlbum} into a {@link ContentValues} object
   * and queues it for insertion.
   *
   * @param collection {@link ZumoPhotoAlbum} photo/video album.
   */
  @Override
  protected void addCollection(ZumoPhotoAlbum collection) {
    final ContentValues cv = new ContentValues();
    cv.put("album_id", collection.getCollectionId());
    cv.put("file_id", collection.getFileId());
    cv.put("name", collection.getName());
    cv.put("application_name", collection.getApplicationName());
    cv.put("album_type", collection.getAlbumType());
    cv.put("cover_file_id", collection.getCoverFileId());
    // The album's _data points at its cover image, built from the cover file id.
    cv.put("_data",
           SyncConstants.getMediaUri("image", collection.getServerId(),
                                String.valueOf(collection.getCoverFileId())));
    cv.put("earliest_timestamp",
                             convertTimeStampToMs(collection.getEarliestTimestamp()));
    cv.put("latest_timestamp",
                             convertTimeStampToMs(collection.getLatestTimestamp()));
    cv.put("is_truncated", collection.isTruncated());
    cv.put("remote_server_id", collection.getServerId());

    mItemsToInsert.add(cv);
  }

  @Override
  protected void removeCollectionItems(ZumoPhotoAlbum collection) {
    // No-op. Members are not removed one by one here.
    return;
  }

  @Override
  protected void addCollectionItems(ZumoPhotoAlbum collection) {

    // Retrieve RMS Album ID for collection
    final Long msaid = getRMSCollectionId(mContext, collection.getServerId(),
        collection.getCollectionId());
    // Retrieve the photos & videos RMS ids from the RemoteMediaFiles table for
    // provider uris.
    final List<Long> photoFileIdList = collection.getPhotos();
    final List<Long> videoFileIdList = collection.getVideos();
    
    // Discards anything still queued, so the bulk insert below holds only this album's members.
    mItemsToInsert.clear();

    Set<Long> mediaIdSet;

    // Photos and videos go into one batch, photos first.
    if (null != photoFileIdList && photoFileIdList.size() > 0) {
      mediaIdSet = getRmsIds(mContext, collection.getServerId(),
                             photoFileIdList, IdType.PHOTO_TYPE);
      for (Long entry : mediaIdSet) {
        addAlbumItem(msaid, entry, IdType.PHOTO_TYPE);
      }
    }

    if (null != videoFileIdList && videoFileIdList.size() > 0) {
      mediaIdSet = getRmsIds(mContext, collection.getServerId(),
                             videoFileIdList, IdType.VIDEO_TYPE);
      for (Long entry : mediaIdSet) {
        addAlbumItem(msaid, entry, IdType.VIDEO_TYPE);
      }
    }

    // Bulk insert the album members against the Uri of this album rather
    // than mContentUri.
    Uri providerUri = ContentUris.withAppendedId(RemoteMediaStore.VisualMedia.Albums.REMOTE_CONTENT_URI, msaid );
    bulkInsert(providerUri);

  }

  @Override
  protected String getCollectionIdColumnName() {
    return "album_id";
  }

  @Override
  protected String getSyncColumn() {
    // Albums and playlists share this column, so a sync of either advances the same timestamp.
    return "remote_server_last_sync_playlists"; // same column
  }

  private void addAlbumItem(Long albumId, Long itemId, IdType type) {
    final ContentValues cv = new ContentValues();
    // Insert value is internal ID, not file ID
    cv.put("visual_media_id", itemId);
    cv.put("album_id", albumId);
    cv.put("media_type_uri",
             (type == IdType.PHOTO_TYPE) ? 1 : 2);
    mItemsToInsert.add(cv);
  }

  @Override
  protected int removeAllItems(ContentResolver resolver, String serverId) {
    return resolver.delete(RemoteMediaStore.VisualMedia.Albums.REMOTE_CONTENT_URI,
                           "remote_server_id = ?",
                           new String[] {serverId});
  }

  // Timestamps below 10000000000 are taken to be in seconds
  private static long convertTimeStampToMs(long timeStamp) {
    // For example, 1400000000 becomes 1400000000000, while 1400000000000 is returned as is.
    return (timeStamp < 10000000000L) ?  timeStamp*1000 : timeStamp;
  }

  /**
   * Queries the content provider for the RmsIds.
   * Given remote file ids (FileIds) belonging to server, returns the row ids
   * of the photo or video entries with those remote file ids, in the order
   * of the given file ids.
   *
   * @param context the application's {@link Context}
   * @param serverId server id
   * @param remoteFileIds the remote file ids of the items
   * @param type whether the ids belong to photos or videos
   * @return {@link Set} of RmsIds
   */
  static Set<Long> getRmsIds(final Context context, final String serverId,
      final List<Long> remoteFileIds, IdType type) {
    final String[] proj = {"_id", "remote_file_id",
            "remote_server_id"};
    // File ids are joined into the SQL text. Only the server id is a bound argument. Callers pass
    // a non-empty list, because an empty one would give "IN (  )".
    final String where = "remote_server_id = ? AND remote_file_id IN ( " +
            StringUtils.join(remoteFileIds, ',') + " )";
    final String[] whereArgs = { serverId };
    final HashMap<Long, Long> mIdMap = new HashMap<Long, Long>(remoteFileIds.size());
    final Uri providerUri;

    if (type == IdType.PHOTO_TYPE) {
      providerUri = RemoteMediaStore.Images.Media.REMOTE_CONTENT_URI;
    } else {
      providerUri = RemoteMediaStore.Video.Media.REMOTE_CONTENT_URI;
    }

    final Cursor c = context.getContentResolver().query(providerUri,
                         proj, where, whereArgs, null);

    if (c != null) {
      try {
         if (c.moveToFirst()) {
          final int fileIdIdx = c.getColumnIndex("remote_file_id");
          final int idIdx = c.getColumnIndex("_id");
          do {
            mIdMap.put(c.getLong(fileIdIdx), c.getLong(idIdx));
          } while (c.moveToNext());
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }

    // LinkedHashSet keeps the order of remoteFileIds and drops repeated row ids. File ids with no
    // matching row are skipped.
    final Set<Long> idSet = new LinkedHashSet<Long>(remoteFileIds.size());
    for (Long id : remoteFileIds) {
      if (mIdMap.containsKey(id))
        idSet.add(mIdMap.get(id));
    }

    return idSet;
  }

}
