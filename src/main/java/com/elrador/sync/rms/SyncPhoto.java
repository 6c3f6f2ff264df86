package com.elrador.sync.rms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.sync.PhotoSyncResults;

/**
 * Class used to process a PhotoSyncResponse object from Sync servlet.
 * Extends SyncMedia and overrides for the needs of photo syncing.
 *
 */
public class SyncPhoto extends SyncMedia<PhotoSyncResults, ZumoPhoto> {

  private static final String TAG = SyncPhoto.class.getSimpleName();
  private static final boolean LOCAL_LOGV = false;

  public SyncPhoto(Context context, PhotoSyncResults syncResults) {
    super(RemoteMediaStore.Images.Media.REMOTE_CONTENT_URI, context,
          syncResults, SyncType.SYNC_PHOTOS_TYPE);
  }

  /**
   * Removes all records from the photo library:
   *   {@link RemoteMediaStore.Images.Media#REMOTE_CONTENT_URI} based on the
   *   sync target server.
   *
   * @param resolver {@link ContentResolver} object.
   * @param serverId Server id.
   *
   * @return Number of rows deleted.
   */
  @Override
  protected int removeAllItems(ContentResolver resolver, String serverId) {
    return mResolver.delete(RemoteMediaStore.Images.Media.REMOTE_CONTENT_URI,
        "remote_server_id = ?",
        new String[] {serverId});
  }

  /**
   * Returns the sync column for photo sync.
   *
   * @return Photo sync column
   */
  @Override
  protected String getSyncColumn() {
    return "remote_server_last_sync_images";
  }

  /*
   * Converts the {@link ZumoPhoto} into a {@link ContentValues} object that
   * can be used to apply to a bulk insert or bulk update operation.
   *
   * @param photo Photo media item.
   *
   * @return {@link ContentValues} construct to be applied for insert.
   */
  @Override
  protected ContentValues convertItem(ZumoPhoto zmp) {
    final String file_name = (null != zmp.getFileName()) ?
                             zmp.getFileName() : "";
    // Photos have no separate title. The title is always the file name without its last extension,
    // e.g. "IMG_01.jpg" gives "IMG_01".
    final String title = (file_name.lastIndexOf(".") == -1) ?
                         file_name : file_name.substring(0, file_name.lastIndexOf("."));
    final String file_path = SyncConstants.getMediaUri("image",
                                                  zmp.getServerId(),
                                                  String.valueOf(zmp.getFileId()));
    Double latitude = null;
    Double longitude = null;
    // Coordinates are parsed only when both strings are present. Otherwise both columns are stored
    // as null.
    if (zmp.getLatitude() != null && zmp.getLongitude() != null) {
      try {
        latitude = Double.valueOf(zmp.getLatitude());
        longitude = Double.valueOf(zmp.getLongitude());
      } catch (NumberFormatException e) {
        // No longitude and latitude if number format string for either is invalid
        latitude = null;
      }
    }

    final ContentValues cv = new ContentValues();
    cv.put("_data", file_path);
    // Stored in seconds, not milliseconds
    cv.put("date_modified", zmp.getLastModified()/1000);
    cv.put("_display_name", file_name);
    cv.put("mime_type", "image");
    cv.put("_size", zmp.getFileSize());
    cv.put("title", title);
    cv.put("bucket_display_name", zmp.getAlbum());
    cv.put("bucket_id", SyncConstants.getBucketId(zmp.getServerId(),
                                                  zmp.getAlbumId()));
    cv.put("datetaken", zmp.getDateTaken());
    cv.put("description", "");
    cv.put("latitude", latitude);
    cv.put("longitude", longitude);
    cv.put("location", zmp.getLocation());
    // Only values 0 through 8 are kept. Anything else, including -1, is stored as 0.
    cv.put("orientation", (zmp.getOrientation() > -1 && 
                                     zmp.getOrientation() < 9) ?
                                     zmp.getOrientation() : 0);
    cv.put("width", zmp.getWidth());
    cv.put("height", zmp.getHeight());
    cv.put("maker", zmp.getCameraMake());
    cv.put("remote_server_id", zmp.getServerId());
    cv.put("remote_file_id", zmp.getFileId());
    cv.put("fingerprint", "");
    // Always 0 for photos, unlike songs, where it follows the DRM flag.
    cv.put("protect_status", 0);
    cv.put("user_downloaded", zmp.isUserDownload());
    cv.put("file_cached", zmp.isFileCached());

    return cv;
  }
}
