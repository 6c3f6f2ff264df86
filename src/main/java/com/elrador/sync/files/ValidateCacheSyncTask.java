/*
 * Walks every cached file page by page and asks RemoteFile to validate each complete download or
 * stream entry. A static timestamp shared by all instances limits enqueueIfNecessary to one
 * enqueue per refresh interval. Because every instance compares equal, the queue sees all of them
 * as the same task.
 */
package com.elrador.sync.files;

import android.util.Log;

import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.utils.Storage;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class ValidateCacheSyncTask extends SyncTask {
    private static final String TAG = ValidateCacheSyncTask.class.getSimpleName();
    private static final int PAGE_SIZE = 100;
    private static final int REFRESH_INTERVAL = 300000; // 5 minutes
    /**
     * Starts at 0, so the first call in a process always passes the interval test.
     */
    private static long lastCheck = 0;

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.MEDIUM;
    }

    public static boolean enqueueIfNecessary() {
        boolean enqueued = false;

        // The timestamp is updated only when execute finishes a scan. With lastCheck at 1,000,000
        // ms, a call at 1,200,000 is skipped and a call at 1,300,001 enqueues.
        if (System.currentTimeMillis() - lastCheck > REFRESH_INTERVAL) {
            Log.d(TAG, "Adding validate cache sync task, lastCheck=" + lastCheck);
            enqueued = new ValidateCacheSyncTask().enqueue();
        } else {
            Log.d(TAG, "No reason to add validate cache sync task, lastCheck=" + lastCheck);
        }

        return enqueued;
    }

    @Override
    public boolean execute() {
        boolean result = true;

        // The method returns false without touching lastCheck, so the next enqueueIfNecessary call
        // tries again.
        if (!Storage.isExternalStorageAvailable()) {
            result = false;
        } else {
            List<CachedFile> files;
            long fromId = -1;
            boolean hasMore = false;
            do {
                // fromId starts at -1 and then becomes the id of the last file on each page, so
                // each query resumes after the previous page. The loop ends on a null or empty
                // page.
                files = CachedFile.getAllCachedFiles(PAGE_SIZE, fromId);
                if (files != null && !files.isEmpty()) {

                    hasMore = true;
                    for (CachedFile file : files) {
                        // Incomplete entries and other resource types are left as they are.
                        if (file.isComplete() && (file.getType() == ResourceType.DOWNLOAD || file.getType() == ResourceType.STREAM)) {
                            Log.d(TAG, "Validating " + file);
                            RemoteFile.validateResourceCached(file);
                        }
                    }
                    fromId = files.get(files.size() - 1).getId();
                } else {
                    hasMore = false;
                }
            } while (hasMore);

            lastCheck = System.currentTimeMillis();
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality ignores all state, and hashCode is a constant to match.
        return obj != null && obj instanceof ValidateCacheSyncTask;
    }

    @Override
    public int hashCode() {
        return 23;
    }
}
