package com.elrador.sync.rms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elrador.api.parcelable.ZumoMedia;
import com.elrador.api.parcelable.sync.SyncResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base class to process a MediaSyncResponse object from the sync servlet.
 * Provides the common methods for all media types to set the ContentValues.
 * Prior to updating the actual content provider, the list of media items
 * to be updated & inserted that already exist in the content provider are
 * determined.
 *
 * @param <T> A MediaSyncResults object.
 * @param <V> A ZumoMedia object.
 */
public abstract class SyncMedia<T extends SyncResults<V>, V extends ZumoMedia> extends SyncBase<T> {

  private static final String TAG = SyncMedia.class.getSimpleName();
  private static final boolean LOCAL_LOGV = false;
  /**
   * File ids bound per statement. SQLite's default limit is 999 bound variables, and one of them
   * is taken by the server id.
   */
  private static final int MAX_FILE_IDS_PER_QUERY = 998;
  /**
   * Maps remote_file_id to the local _id row for this server. getExistingMediaItems fills it,
   * update() reads it, and processItems empties it at the end of each pass.
   */
  HashMap<Long, Long> mFileIdToRowIdMap;
  List<V> mMediaToBeDeleted;
  List<V> mMediaToBeUpdated;
  List<V> mMediaToBeInserted;
  /**
   * Shared by every update() call in a pass. Operations build up here until bulkUpdate executes
   * them.
   */
  final BatchOperation mUpdateBatchOperation;

  /**
   * Constructor.
   *
   * @param contentUri {@link Uri} of the content provider.
   * @param context The application's context.
   * @param syncResults Sync results from the sync servlet.
   * @param syncType Sync type label.
   */
  public SyncMedia(Uri contentUri, Context context,
      T syncResults, SyncType syncType) {
    super(contentUri, context, syncResults, syncType);
    mFileIdToRowIdMap = new HashMap<Long, Long>();
    mUpdateBatchOperation = new BatchOperation(mContext, mResolver);
  }

  /**
   * Syncs the media type supplied by the object with the data in the
   * content provider.
   */
  @Override
  public void process() {

    try {
      boolean update = false;
      long lsync = 0;
      
      // 200 carries results. 205 asks for a content reset, so every row for this server is deleted
      // and the sync time is left unchanged. Any other status is only logged.
      if (mStatus == 200L) {
        update = true;
        List<V> responses = mResults.getResults();
        if (null != responses) {
          processItems(responses);
          lsync = mResults.getLastSynced();
        }
      } else if (mStatus == 205L) {
        Log.w(TAG, "Rx content reset for " + mServerId + " - " + 
            mSyncType);
        removeAllItems(mResolver, mServerId);
      } else {
        Log.e(TAG, "sync Error: " + mStatus + " while syncing " +
              mSyncType + " from " + mServerId);
      }
      // On a 200 the sync time is written even if the result list was null, and lsync then stays
      // 0.
      if (update) {
        updateSyncTimeColumn(lsync);
      }

    } catch (SyncException se) {
      // A SyncException ends the pass with a log entry only. It is not rethrown.
      Log.e(TAG, "SyncException during " + mSyncType + " for server " +
          mServerId + ": " + se);

    }
  }

  /*
   * Sorts the media from the sync servlet into update, insert, delete
   * actions based on the media's deleted flag and rows in the content
   * provider.  Once triaged, then it deletes the corresponding rows of media
   * items to be deleted, builds up the single bulk inserts and bulk
   * update operations of items to be added or modified, respectively.
   */
  protected void processItems(List<V> responses) {
    
    // Must run first. It builds the three lists and fills mFileIdToRowIdMap, which update() needs
    // in order to find row ids.
    preProcessItems(responses);
    
    for (V mediaItem : mMediaToBeDeleted) {
      remove(mediaItem);
    }
    for (V mediaItem : mMediaToBeInserted) {
      add(mediaItem);
    }
    for (V mediaItem : mMediaToBeUpdated) {
      update(mediaItem);
    }

    // Deletes run before inserts, and inserts before updates. No item is in two lists, because
    // preProcessItems splits on isDeleted() and then on whether a row exists.
    bulkDelete();
    bulkInsert(mContentUri);
    bulkUpdate();
    
    // Leaves the object empty so that another processItems call starts from fresh lists and a
    // fresh map.
    mMediaToBeDeleted.clear();
    mMediaToBeUpdated.clear();
    mMediaToBeInserted.clear();
    mFileIdToRowIdMap.clear();
  }
  
  /**
   * Remove an item from the content provider.
   *
   * @param item The object to be removed from the content provider.
   */
  protected void remove(V item) {
    mItemsToDelete.add(item.getFileId());
  }

  /**
   * Add an item to the content provider.
   *
   * @param item The object to be added to the content provider.
   */
  protected void add(V item) {
    final ContentValues cv = convertItem(item);
    mItemsToInsert.add(cv);
  }

  /**
   * Queues an update of an item that already exists in the content provider.
   *
   * @param item The object to be updated in the content provider.
   */
  protected void update(V item) {
    final ContentValues cv = convertItem(item);
    Long rowId = mFileIdToRowIdMap.get(item.getFileId());
    // Items with no known row are skipped without notice. Only items matched by
    // getExistingMediaItems have a row id.
    if (rowId != null) {
      ContentProviderOperation.Builder b =
      ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
        mContentUri, rowId));
      b.withValues(cv);
      mUpdateBatchOperation.add(b.build());
    }
  }
  
  /**
   * Deletes all the items in mItemsToDelete from the content provider.
   */
  @Override
  protected void bulkDelete() {
    final int deleteCount = mItemsToDelete.size();
    if (deleteCount > 0) {
      for (int start = 0; start < deleteCount; start += MAX_FILE_IDS_PER_QUERY) {
        final int end = Math.min(start + MAX_FILE_IDS_PER_QUERY, deleteCount);
        final StringBuilder selection = new StringBuilder(1024);
        // One slot for the server id plus one per file id. For example, 3 deletes give 4 args and
        // "IN ( ?, ?, ?)".
        final String[] selectionArgs = new String[end-start+1];
        selection.append("remote_server_id = ? AND remote_file_id IN ( ?");
        selectionArgs[0] = mServerId;
        selectionArgs[1] = String.valueOf(mItemsToDelete.get(start));
        for(int i = start+1; i < end; i++) {
          selection.append(", ?");
          selectionArgs[i-start+1] = String.valueOf(mItemsToDelete.get(i));
        }
        selection.append(')');
        mResolver.delete(mContentUri, 
            selection.toString(),
            selectionArgs);
      }
      // Cleared only after the delete calls. With nothing queued, no query is made.
      mItemsToDelete.clear();
    }
  }

  /**
   * Bulk inserts all the items in mItemsToInsert into the content
   * provider at the given {@link Uri}.
   *
   * @param uri The {@link Uri} of the content provider.
   */
  @Override
  protected void bulkInsert(Uri uri) {
    int size = mItemsToInsert.size();
    if (size > 0) {
      Log.i(TAG, "Begin Bulk Insert of " + size + " items to " + uri);
      ContentValues[] values = new ContentValues[size];
      mItemsToInsert.toArray(values);
      mResolver.bulkInsert(uri, values);
      Log.i(TAG, "End Bulk Insert of " + size + " items to " + uri);
      mItemsToInsert.clear();
    }
  }
  
  /**
   * Executes the update operations collected in mUpdateBatchOperation.
   */
  @Override
  protected void bulkUpdate() {
    int size = mUpdateBatchOperation.size();
    if (size > 0) {
      Log.i(TAG, "Begin Bulk Update of " + size + " items to " + mContentUri);
      mUpdateBatchOperation.execute();
      Log.i(TAG, "End Bulk Update of " + size + " items to " + mContentUri);
    }
  }

  /*
   * Converts the SyncResults media item into a {@link ContentValues} object
   * that can be used to apply to an insert or update operation.  The map
   * of properties to column names in RMS or Remote Media Store
   * is object specific.
   *
   * @param item A syncable media object.
   *
   * @return {@link ContentValues} construct to be applied for update or
   *         insert.
   */
  protected abstract ContentValues convertItem(V item);

  /**
   * Removes all the items associated with the content provider and sync
   * target server.
   * 
   * @param resolver {@link ContentResolver} object.
   * @param serverId Server id.
   */
  @Override
  protected abstract int removeAllItems(ContentResolver resolver, String serverId);
  
  /*
   * Triage the list of Media Sync Responses into the three possible actions;
   * insertion, update and delete.  If the response indicates it is deleted,
   * then it will be grouped into a set to be deleted from RMS.  If it
   * response can't be found in the content provider, then it is placed in the
   * list to be inserted.  If the response can be found in the content
   * provider already, then it is placed in a list to be updated. 
   *
   */
  private void preProcessItems(List<V> responses) {
    
    mMediaToBeDeleted = new ArrayList<V>();
    final List<V> addOrUpdateItems = new ArrayList<V>();
    
    for (V mediaItem : responses) {
      if (mediaItem.isDeleted()) {
        mMediaToBeDeleted.add(mediaItem);
      } else
        addOrUpdateItems.add(mediaItem);
    }
    
    mMediaToBeUpdated = getExistingMediaItems(addOrUpdateItems);
    // removeAll relies on V.equals. The update list holds the same objects taken from
    // addOrUpdateItems, so each one is removed even under identity equality.
    addOrUpdateItems.removeAll(mMediaToBeUpdated);
    mMediaToBeInserted = new ArrayList<V>();
    mMediaToBeInserted.addAll(addOrUpdateItems);
    
    Log.i(TAG, "MediaToBeDeleted: " + mMediaToBeDeleted.size() +
        ", MediaToBeUpdated: " + mMediaToBeUpdated.size() +
        ", MediaToBeInserted: " + mMediaToBeInserted.size());
  }

  /*
   * Examines the set of media items to be inserted or updated, and determines
   * the media items that already exist in the media store so that they can
   * be bulk updated in the media store instead of the to be inserted
   * media items.  A query against the media store is performed on using the
   * remote server id and the file ids from the media item set.  If the file id
   * can be found in the media store with the remote server id, then it is
   * considered to be an existing record which then allows for that media item
   * to be updated.
   *
   * @return List of media items that already have records in the media store
   * by file id.
   */
  private List<V> getExistingMediaItems(List<V> items) {
    
    final List<V> existingItems = new ArrayList<V>();
    
    // Returns early on an empty list, so no query is made.
    if (items == null || items.size() <= 0)
      return existingItems;
    
    final String[] projection =
        new String[] { "remote_server_id",
            "remote_file_id", "_id" };
    
    for (int start = 0; start < items.size(); start += MAX_FILE_IDS_PER_QUERY) {
      final int end = Math.min(start + MAX_FILE_IDS_PER_QUERY, items.size());
      final StringBuilder selection = new StringBuilder(1024);
      final String[] selectionArgs = new String[end-start+1];
      selection.append("remote_server_id = ? AND remote_file_id IN ( ?");
      selectionArgs[0] = mServerId;
      selectionArgs[1] = String.valueOf(items.get(start).getFileId());
      for (int i = start+1; i < end; i++) {
        selection.append(", ?");
        selectionArgs[i-start+1] = String.valueOf(items.get(i).getFileId());
      }
      selection.append(')');
      
      Cursor cursor = null;
      
      try {
        cursor = mResolver.query(mContentUri, projection, 
          selection.toString(), selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
          final int fileIdIdx = cursor.getColumnIndex("remote_file_id");
          final int idIdx = cursor.getColumnIndex("_id");
          do {
            // If several rows share a remote_file_id, the last row read wins.
            mFileIdToRowIdMap.put(cursor.getLong(fileIdIdx), cursor.getLong(idIdx));
          } while (cursor.moveToNext());
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    
    // Keeps the input order. An input that repeats a file id is added, and later updated, once per
    // occurrence.
    for (V item: items) {
      if (mFileIdToRowIdMap.containsKey(item.getFileId())) {
        existingItems.add(item);
      }
    }
    
    return existingItems;
  }
}
