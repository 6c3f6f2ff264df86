package com.elrador.sync.rms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.api.parcelable.sync.PlaylistSyncResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Class used to process a PlaylistSyncResults object from the sync
 * servlet.  Sets the ContentValues for the playlists and their members
 * in the collections provider.
 */
public class SyncPlaylist extends SyncCollection<PlaylistSyncResults,
                                          ZumoPlaylist> {

  private static final String TAG = SyncPlaylist.class.getSimpleName();
  private static final boolean LOCAL_LOGV = false;

  public SyncPlaylist(Context context, PlaylistSyncResults results) {
    super(RemoteMediaStore.Audio.Playlists.REMOTE_CONTENT_URI, context,
          results, SyncType.SYNC_PLAYLIST_TYPE);
  }

  /*
   * Converts the {@link ZumoPlaylist} into a {@link ContentValues} object
   * and queues it for insertion.  The playlist tracks are inserted by a
   * separate bulk insert operation.
   *
   * @param collection {@link ZumoPlaylist} playlist.
   */
  @Override
  protected void addCollection(ZumoPlaylist collection) {
    final ContentValues cv = new ContentValues();
    // Dummy value for file data
    cv.put("_data", "");
    // Set to integer 0 instead of null
    cv.put("date_modified", 0);
    cv.put("name", collection.getName());
    cv.put("remote_server_id", collection.getServerId());
    cv.put("remote_playlist_id", collection.getCollectionId());
    mItemsToInsert.add(cv);
  }

  @Override
  protected void addCollectionItems(ZumoPlaylist collection) {
    List<Long> mediaIdSet;

    // Retrieve playlist RMS Id for collection
    final Long mspid = getRMSCollectionId(mContext, collection.getServerId(),
        collection.getCollectionId());
    // Retrieve the item RMS ids from the RemoteMediaFiles table for provider uris
    if (collection.getTracks().size() > 0) {
      // Discards anything still queued, so the bulk insert below holds only this playlist's
      // tracks.
      mItemsToInsert.clear();
      mediaIdSet = getRmsIds(mContext, collection.getServerId(), collection.getTracks());
      // play_order starts at 0 and counts only tracks that were found, so missing tracks leave no
      // gap. With A, B, C where B is absent, A gets 0 and C gets 1.
      int order = 0;
      for (Long entry : mediaIdSet) {
        addPlaylistItem(mspid, entry, order);
        order++;
      }

      // Bulk insert the playlist members against the Uri of this playlist
      // rather than mContentUri.
      Uri providerUri = ContentUris.withAppendedId(mContentUri, mspid );
      bulkInsert(providerUri);
    }
  }

  @Override
  protected int removeAllItems(ContentResolver resolver, String serverId) {
    return resolver.delete(RemoteMediaStore.Audio.Playlists.REMOTE_CONTENT_URI,
                           "remote_server_id = ?",
                           new String[] {serverId});
  }

  @Override
  protected void removeCollectionItems(ZumoPlaylist collection) {
    // Existing tracks are not removed one by one here.
    return; // no operation
  }

  /*
   * Retrieve the collection ID column name.
   *
   * @return Playlist id label.
   */
  @Override
  protected String getCollectionIdColumnName() {
    return "remote_playlist_id";
  }

  /*
   * Retrieve the sync column for playlist sync.
   *
   * @return Playlist sync column.
   */
  @Override
  protected String getSyncColumn() {
    return "remote_server_last_sync_playlists";
  }

  private void addPlaylistItem(Long playlistId, Long songId, int order) {
    final ContentValues cv = new ContentValues();
    // Insert value is internal ID, not file ID for audio table
    cv.put("audio_id", songId);
    cv.put("playlist_id", playlistId);
    cv.put("play_order", order);
    mItemsToInsert.add(cv);
  }


  /**
   * Queries the content provider for the RmsIds.
   * Given remote file ids (FileIds) belonging to server, returns the row ids
   * of the audio entries with those remote file ids, in the order of the
   * given file ids.
   *
   * @param context the application's {@link Context}
   * @param serverId server id
   * @param remoteFileIds the remote file ids of the items
   * @return {@link List} of RmsIds
   */
  static List<Long> getRmsIds(final Context context, final String serverId,
                            final List<Long> remoteFileIds) {
    final String[] proj = {"_id", "remote_file_id"};
    // File ids are joined into the SQL text. Only the server id is a bound argument.
    final String where = "remote_server_id = ? AND remote_file_id IN ( " +
            StringUtils.join(remoteFileIds, ',') + " )";
    final String[] whereArgs = { serverId };
    final Map<Long, Long> mIdMap = new HashMap<Long, Long>(remoteFileIds.size());

    final Cursor c = context.getContentResolver().query(
        RemoteMediaStore.Audio.Media.REMOTE_CONTENT_URI,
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

    // A list rather than a set. A song listed twice is inserted twice, each time with its own
    // play_order.
    final List<Long> idSet = new ArrayList<Long>(remoteFileIds.size());
    for (Long id : remoteFileIds) {
      if (mIdMap.containsKey(id))
        idSet.add(mIdMap.get(id));
    }

    return idSet;
  }
}
