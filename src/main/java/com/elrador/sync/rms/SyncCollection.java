package com.elrador.sync.rms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elrador.api.parcelable.collections.ZumoCollection;
import com.elrador.api.parcelable.sync.SyncResults;

import java.util.List;

/**
 * This is the base class for collection sync transactions. When a response comes back
 * from the server, the various tasks derive from here to do the translation.
 * 
 */
public abstract class SyncCollection<T extends SyncResults<V>,V extends ZumoCollection> extends SyncBase<T> {

    private static final String TAG = SyncCollection.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    final BatchOperation mDeleteBatchOperation;
    
    /**
     * @param contentUri
     *            Content URI the collections are stored under.
     * @param context
     *            Instance of the caller's application context.
     * @param results
     *            Results from the server.
     * @param type
     *            What type of request this is
     */
    public SyncCollection(Uri contentUri, Context context, T results, SyncType type) {
        super(contentUri, context, results, type);
        mDeleteBatchOperation = new BatchOperation(mContext, mResolver);
    }
    
    /**
     * Do the necessary work to apply the response against Remote Media Store
     */
    @Override
    public void process() {
        // Only status 200 applies results and updates the sync time. If the result list is null,
        // lsync stays 0 and 0 is written. Status 205 removes every row for the server without
        // touching the sync time, and any other status is only logged. A SyncException from the
        // sync-time update is logged, not rethrown.
        try {
            boolean update = false;
            long lsync = 0;          
            if (mStatus == 200L) {
                update = true;
                List<V> col = mResults.getResults();
                if (col != null ) {
                    processCollection(col);
                    lsync = mResults.getLastSynced();
                }
            } else if (mStatus == 205L) {
                // wipe out this table for the given server
                Log.w(TAG, "Rx content reset for " + mServerId + " - " + mSyncType);
                removeAllItems(mResolver, mServerId);
            } else {
                Log.e(TAG, "sync Error: " + mStatus + " while syncing " + mSyncType + " from " + mServerId);
            }
        
            if(update) { 
                updateSyncTimeColumn(lsync);         
            }
        } catch (SyncException se) {
            Log.e(TAG, "SyncException during " + mSyncType + " for server " + mServerId + ": " + se);
        }
    }

    /**
     * Process the given collection (x number of items) as the representative
     * content result set from a server query. Update the local database
     * (RemoteMediaStore) accordingly: deleted collections are removed, new ones
     * are added and existing ones are replaced.
     * 
     * @param col
     *            Complete collection representing the results from a server
     *            query
     */
    protected void processCollection(List<V> col) {
        // A changed collection is removed and added again rather than updated in place. A deleted
        // item with no local row is ignored. The queued deletes run before bulkInsert, so a
        // replaced row is gone before its new version is written.
        for (V item : col) {
            Long id;            
            
            id = getRMSCollectionId(mContext, item.getServerId(), item.getCollectionId());
            if(item.isDeleted()) {
                if(id != null) {                            
                    removeCollection(id);
                }
            } else {
                if (id == null) {
                    addCollection(item);
                } else {
                    removeCollection(id);
                    addCollection(item);
                }
            }
        }
        // Apply the queued deletes
        mDeleteBatchOperation.execute();

        // perform the bulk of the inserts now.
        bulkInsert(mContentUri);

        // Now go back and process the items, inserts against RemoteMediaStore if not deleted.
        for (V item : col) {
            // Items are added only after the collection rows are inserted, and only for
            // collections not marked deleted.
            if (!item.isDeleted()) {
            	addCollectionItems(item);
            }
        }
    }

    /**
     * Collection (such as an album) call to affect any removal processing.
     * 
     * @param id
     */
    protected void removeCollection(long id) {
        Uri duri = ContentUris.withAppendedId(mContentUri, id);
        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(duri);
        mDeleteBatchOperation.add(b.build());
    }
    
    
    /**
     * @param context
     *            Application context.
     * @param serverId
     *            Server the collection belongs to.
     * @param id
     *            The collection id on the server
     * @return null for not found. Otherwise the Id
     */
    protected Long getRMSCollectionId(Context context, String serverId, long id) {
        // Returns the _id of the first row matching both the server and the collection id, or null
        // when none matches. The cursor is closed on every path.
        String[] proj = new String[] { "_id" };
        String select = "remote_server_id = ? AND " + getCollectionIdColumnName() + " = ?";
        String[] selectArgs = new String[] { serverId, String.valueOf(id) };
        Long idFound = null;
        
        Cursor c = null;

        try {
            ContentResolver cr = context.getContentResolver();
            c = cr.query(mContentUri, proj, select, selectArgs, null);
            if (c != null) {
                if (c.moveToFirst()) {   
                    int idColumn = c.getColumnIndex("_id");
                    idFound = c.getLong(idColumn);
                }
            }
        } 
        finally {
            if (c != null) {
                c.close();
            }
        }

        return idFound;
    }

    @Override
    protected void bulkDelete() {

    }
    
    @Override
    protected void bulkInsert(final Uri contentUri) {
        // Writes in chunks of at most 1000 rows, so 2500 queued rows go out as 1000, 1000 and 500.
        // The queue is cleared afterwards, and an empty queue does nothing.
        int len = mItemsToInsert.size();
        
        if (len > 0) {
            
            ContentValues[] cvArray = new ContentValues[] {};
            
            int pos = 0;
            int max = 1000;
            int range = 0;
            do {

                // need to compute the range
                if (len - pos >= max) {
                    range = max;
                } else {
                    range = len - pos;
                }
                List<ContentValues> batch = mItemsToInsert.subList(pos, pos + range);
 
                // The empty array only supplies the type, so toArray allocates a new array sized
                // to each batch.
                ContentValues[] values = batch.toArray(cvArray);
                mResolver.bulkInsert(contentUri, values);
                pos += range;
            } while (pos < len);

            // just empty all the operations
            mItemsToInsert.clear();
        }        
    }
        
    /**
     * Base call for child classes to handle
     * 
     * @param datas
     */
    protected abstract void addCollection(V datas);
    
    protected abstract void addCollectionItems(V datas);

    @Override
    protected void bulkUpdate() {

    }

    /**
     * Removes the items that belong to the given collection.
     * 
     */
    protected abstract void removeCollectionItems(V datas);
    
    /**
     * Get the column name in the Database to get the collection id
     * 
     * @return the colum name, maybe used in a where clause
     */
    protected abstract String getCollectionIdColumnName();
}
