package com.elrador.sync.rms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elrador.api.parcelable.sync.SyncResults;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class for all sync tasks. 
 * 
 */
public abstract class SyncBase<T extends SyncResults<?>> {
    private static final String TAG = "BaseSyncTask";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Rows queued for bulkInsert. SyncCollection.bulkInsert clears the list once the rows are
     * written.
     */
    final List<ContentValues> mItemsToInsert = new ArrayList<ContentValues>();
    final List<Long> mItemsToDelete = new ArrayList<Long>();

    final Uri mContentUri;
    final Context mContext;
    final ContentResolver mResolver;
    final T mResults;
    final SyncType mSyncType;    
    final String mServerId;
    final long mStatus;

    /**
     * @param contentUri
     *            Content URI the results are applied against.
     * @param context
     *            Instance of the caller's application context.
     * @param results
     *            Results from the server.
     * @param type
     *            What type of request this is
     */
    public SyncBase(Uri contentUri, Context context, T results, SyncType type) {
        // results must be non-null. The server id and status are read once here, so later changes
        // to results are not seen.
        mContentUri = contentUri;
        mContext = context;
        mResults = results;
        mResolver = mContext.getContentResolver();

        mSyncType = type;
        mServerId = mResults.getServerId();
        mStatus = mResults.getStatus();
    }
     
    
    /**
     * Resolves a remote server id to its row URI, using the first matching row. Throws
     * SyncException("Not Found") when no row matches. The cursor is closed on every path.
     */
    protected Uri locateServer(String serverId) throws SyncException{
        Cursor c = null;

        try{
            c = mResolver.query(RemoteMediaStore.RemoteServers.CONTENT_URI, 
                    new String[]{"_id"}, 
                    "remote_server_id = ?", new String[]{serverId}, null);

            if (c != null && c.moveToFirst()) {
                int serverIndex = c.getColumnIndexOrThrow("_id");
                return ContentUris.withAppendedId(RemoteMediaStore.RemoteServers.CONTENT_URI, c.getInt(serverIndex));
            } 
            else{
                throw new SyncException("Not Found");
            }
        } 
        finally{
            if (c != null) c.close();
        }
    }

    /**
     * Skipped when getSyncColumn returns null or an empty name. Otherwise writes lsync to that
     * column on mServerId's row, and throws SyncException if that row does not exist.
     */
    protected void updateSyncTimeColumn(long lsync) throws SyncException{
        String syncColumn = getSyncColumn();
        if(syncColumn!=null && syncColumn.length()>0){          
            ContentValues cv = new ContentValues();
            cv.put(syncColumn, lsync);                      
            Uri serverURI = locateServer(mServerId);
            mResolver.update(serverURI, cv, "remote_server_id = ?", new String[]{mServerId});            
        }
    }

    /**
     * Do the necessary work to apply the response against Remote Media Store
     */
    public abstract void process();

    /**
     * We handle deletes, inserts, and updates separately from the individual operations due
     * to the volume. This is called once at the apex to perform the bulk delete, remove references, etc...
     */
    protected abstract void bulkDelete();

    /**
     * We handle deletes, inserts, and updates separately from the individual operations due
     * to the volume. This is called once at the apex to perform the bulk delete, remove references, etc...
     */
    protected abstract void bulkInsert(Uri contentUri);

    /**
     * We handle deletes, inserts, and updates separately from the individual operations due
     * to the volume. This is called once at the apex to perform the bulk delete, remove references, etc...
     */
    protected abstract void bulkUpdate();

    /**
     * This needs to be implemented by derived classes (like for an album) and will perform any necessary collection
     * removals to do a full content reset with the given serverId. This is only used for a content reset so it should
     * remove all items (collections and their items) associated with the given server id.
     * 
     * @param resolver
     * @param serverId
     * @return the number of rows that were affected by this removal
     */
    protected abstract int removeAllItems(ContentResolver resolver, String serverId);

    /**
     * This gets the name of the database column that is used to represent the last time there was a successful sync for the sync type used
     * 
     * @return the name of the appropriate sync column if there is one, null if there isn't one used or it is not applicable
     */
    protected abstract String getSyncColumn();
}
