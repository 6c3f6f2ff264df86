package com.elrador.sync.rms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.sync.MusicSyncResults;

/**
 * Class used to process a MusicSyncResponse object from Sync servlet.
 * Extends SyncMedia and overrides for the needs of music syncing.
 *
 */
public class SyncMusic extends SyncMedia<MusicSyncResults, ZumoSong> {

  private static final String TAG = SyncMusic.class.getSimpleName();
  private static final boolean LOCAL_LOGV = false;

  public SyncMusic(Context context, MusicSyncResults syncResults) {
    super(RemoteMediaStore.Audio.Media.REMOTE_CONTENT_URI, context, syncResults,
        SyncType.SYNC_MUSIC_TYPE);
  }

  /**
   * Removes all records from the music library:
   *   {@link RemoteMediaStore.Audio.Media#REMOTE_CONTENT_URI} based on the
   *   sync target server.
   *
   * @param resolver {@link ContentResolver} object.
   * @param serverId Server id.
   *
   * @return Number of rows deleted.
   */
  @Override
  protected int removeAllItems(ContentResolver resolver, String serverId) {
    // Deletes every song row of the given server, whatever its state.
    return mResolver.delete(RemoteMediaStore.Audio.Media.REMOTE_CONTENT_URI,
        "remote_server_id = ?",
        new String[] {serverId});
  }

  /**
   * Returns the sync column for music sync.
   *
   * @return Music sync column
   */
  @Override
  protected String getSyncColumn() {
    return "remote_server_last_sync_audio";
 }

  /*
   * Converts the {@link ZumoSong} into a {@link ContentValues} object that can
   * be used to apply to a bulk insert or bulk update operation.  Genre
   * is part of the insert operation but removed for updates.
   *
   * @param song Song media item.
   *
   * @return {@link ContentValues} construct to be applied for insert.
   */
  @Override
  protected ContentValues convertItem(ZumoSong zms) {
    final String file_name = zms.getFileName() != null ?
        zms.getFileName() : "";
    // Falls back to the file name without its last extension. "song.live.mp3" gives "song.live",
    // "track" stays "track", and a null name gives "".
    final String title = (zms.getTitle() != null) ?
        zms.getTitle() : ((file_name.lastIndexOf(".") == -1) ?
        file_name : file_name.substring(0, file_name.lastIndexOf(".")));
    final String file_path = SyncConstants.getMediaUri("audio",
        zms.getServerId(), String.valueOf(zms.getFileId()));
    // A null or blank genre is stored as "<unknown>". Any other genre is trimmed.
    final String genre = ((null != zms.getGenre()) &&
        (zms.getGenre().trim().length() > 0)) ?
            zms.getGenre().trim() : "<unknown>";

    final ContentValues cv = new ContentValues();
    cv.put("_data", file_path);
    cv.put("date_modified", zms.getLastModified());
    cv.put("_display_name", file_name);
    cv.put("mime_type", "audio");
    cv.put("_size", zms.getFileSize());
    cv.put("title", title);
    cv.put("album", zms.getAlbum());
    cv.put("artist", zms.getArtist());
    // Explicitly set bookmark and composer to empty string
    cv.put("bookmark", "");
    cv.put("composer", "");
    // Converts seconds to milliseconds by appending "000" to the text. A length of 215 becomes
    // "215000".
    cv.put("duration", String.valueOf(zms.getLength()) + "000"); // millis
    cv.put("is_alarm", 0);
    cv.put("is_music", 1);
    cv.put("is_notification", 0);
    cv.put("is_podcast", 0);
    cv.put("is_ringtone", 0);
    cv.put("track", String.valueOf(zms.getTrack()));
    cv.put("remote_server_id", zms.getServerId());
    cv.put("remote_file_id", zms.getFileId());
    // Follows the song's DRM flag. Photos always store 0.
    cv.put("protect_status", zms.isDrmProtected() ? 1 : 0);
    cv.put("genre", genre);
    cv.put("user_downloaded", zms.isUserDownload());
    cv.put("file_cached", zms.isFileCached());

    return cv;
  }
  
  /**
   * Removes the genre field from the converted values before queuing the
   * update of an existing song.
   * 
   * @param item Song to be updated.
   */
  @Override
  protected void update(ZumoSong item) {
    final ContentValues cv = convertItem(item);
    // Dropped so that an update keeps the genre written at insert. The rest repeats the base
    // update(), so any change there must be mirrored here.
    cv.remove("genre");
    Long rowId = mFileIdToRowIdMap.get(item.getFileId());
    if (rowId != null) {
      ContentProviderOperation.Builder b =
      ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
        mContentUri, rowId));
      b.withValues(cv);
      mUpdateBatchOperation.add(b.build());
    }
  }
}
