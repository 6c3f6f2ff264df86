package com.elrador.sync.rms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects operations against the remote media store and applies them through one
 * ContentResolver when execute() is called.
 */
public class BatchOperation {

    private static final String TAG = BatchOperation.class.getSimpleName();

    /**
     * Operations per applyBatch call. The store runs in another process and each call travels in
     * one binder transaction, whose size is limited, so a long queue goes out in slices.
     */
    private static final int MAX_OPERATIONS_PER_BATCH = 100;

    private final ContentResolver mResolver;
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, ContentResolver resolver) {
        mResolver = (resolver != null) ? resolver : context.getContentResolver();
    }

    public synchronized int size() {
        return mOperations.size();
    }

    public synchronized void add(ContentProviderOperation cpo) {
        mOperations.add(cpo);
    }

    /**
     * Applies the queued operations in order and empties the queue. A slice the store rejects is
     * logged and skipped; the following slices are still applied.
     */
    public synchronized void execute() {
        final int count = mOperations.size();
        for (int start = 0; start < count; start += MAX_OPERATIONS_PER_BATCH) {
            List<ContentProviderOperation> slice =
                    mOperations.subList(start, Math.min(count, start + MAX_OPERATIONS_PER_BATCH));
            try {
                mResolver.applyBatch(RemoteMediaStore.AUTHORITY, new ArrayList<ContentProviderOperation>(slice));
            } catch (RemoteException e) {
                Log.e(TAG, "Remote media store unavailable, dropped " + slice.size() + " operations", e);
            } catch (OperationApplicationException e) {
                Log.e(TAG, "Remote media store rejected " + slice.size() + " operations", e);
            } catch (IllegalArgumentException e) {
                // Thrown when no provider holds the authority
                Log.e(TAG, "No remote media store, dropped " + slice.size() + " operations: " + e);
            }
        }
        mOperations.clear();
    }
}
