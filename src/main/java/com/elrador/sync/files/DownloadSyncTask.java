package com.elrador.sync.files;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.constants.TaskStatus;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.services.R;
import com.elrador.droid.utils.Storage;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;

import java.io.File;

/**
 * Fetches one resource of a remote file (download, stream, preview or thumbnail, as the cache
 * entry's type says) into its cache entry. An entry that is already cached in full is only
 * touched, not fetched again.
 * <p/>
 * ZumoManager.getFile writes to a temporary file and moves it into place only when the whole
 * resource has arrived, dropping it on any failure, so an interrupted download starts over on the
 * next run rather than resuming.
 */
public class DownloadSyncTask extends TransferSyncTask {
    private static final String TAG = DownloadSyncTask.class.getSimpleName();

    /**
     * Milliseconds between progress reports (and cancellation checks) while bytes arrive.
     */
    private static final long PROGRESS_INTERVAL = 1000;

    private final CachedFile cachedFile;
    /**
     * A task that runs this download inline from its own execute(), as DownloadMusicGroupTask
     * does for each song. Such a download is never queued, so only the outer task gets
     * cancelled; the download stops when it is.
     */
    private final SyncTask parentTask;

    private volatile long completed;
    /**
     * Expected size in bytes, 0 while unknown.
     */
    private volatile long total;

    public DownloadSyncTask(CachedFile cachedFile) {
        this(cachedFile, (SyncTask.SyncTaskListener) null);
    }

    public DownloadSyncTask(CachedFile cachedFile, SyncTask.SyncTaskListener listener) {
        super(listener);
        this.cachedFile = cachedFile;
        this.parentTask = null;
    }

    /**
     * A download run from within parentTask's execute(); cancelling parentTask stops it.
     */
    public DownloadSyncTask(CachedFile cachedFile, SyncTask parentTask) {
        super();
        this.cachedFile = cachedFile;
        this.parentTask = parentTask;
    }

    public CachedFile getCachedFile() {
        return cachedFile;
    }

    /**
     * The file the resource is (or will be) stored in, or null when no path can be determined.
     */
    public Uri getDownloadUri() {
        File file = (cachedFile == null) ? null : cachedFile.getCachePath();
        return (file == null) ? null : Uri.fromFile(file);
    }

    public long getCompleted() {
        return completed;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public SyncManager.Priority getPriority() {
        // Downloads the UI waits for are scheduled ahead of background downloads.
        return isUiRequested() ? SyncManager.Priority.HIGH : SyncManager.Priority.LOW;
    }

    @Override
    public boolean canStart() {
        if (cachedFile == null) {
            return false;
        }
        // A complete copy needs neither the server nor storage changes.
        if (cachedFile.isCached()) {
            return true;
        }
        RemoteFile remoteFile = cachedFile.getRemoteFile();
        if (remoteFile == null || !ZumoManager.getInstance().isServerOnline(remoteFile.getServerId())) {
            return false;
        }
        // User downloads are written to the shared Downloads folder
        if (cachedFile.getStorageType() == Storage.StorageType.Downloads && !Storage.isExternalStorageAvailable()) {
            return false;
        }
        return super.canStart();
    }

    @Override
    public String getStatusString() {
        Resources res = ZumoDroid.getInstance().getResources();
        TaskStatus status = getStatus();

        if (res != null && status == TaskStatus.RUNNING) {
            return res.getString(R.string.downloading);
        }

        if (res != null && status == TaskStatus.QUEUED && cachedFile != null) {
            if (cachedFile.getStorageType() == Storage.StorageType.Downloads && !Storage.isExternalStorageAvailable()) {
                return res.getString(R.string.download_no_sdcard);
            }
            // A download waiting on an offline server names that server.
            RemoteFile remoteFile = cachedFile.getRemoteFile();
            if (remoteFile != null && !ZumoManager.getInstance().isServerOnline(remoteFile.getServerId())) {
                ZumoServer server = ZumoManager.getInstance().getServerById(remoteFile.getServerId());
                if (server != null && server.getServerInfo() != null) {
                    return res.getString(R.string.queue_server_offline_format, server.getServerInfo().getServerName());
                }
            }
        }

        return super.getStatusString();
    }

    @Override
    public boolean execute() throws Exception {
        if (cachedFile == null) {
            Log.e(TAG, "Nothing to download: no cache entry");
            return false;
        }

        RemoteFile remoteFile = cachedFile.getRemoteFile();
        if (remoteFile == null) {
            Log.e(TAG, "Cannot download, remote file is gone: " + cachedFile);
            return false;
        }

        checkCancelled();

        if (cachedFile.isCached()) {
            // Already complete on disk; only record the access so the cache keeps it longest.
            completed = total = cachedFile.getSize();
            cachedFile.setLastAccessed(System.currentTimeMillis());
            cachedFile.save();
            return true;
        }

        // Originals (and streams, which usually are the original) are expected at the file's
        // size; previews and thumbnails have no known size until they arrive.
        ResourceType type = cachedFile.getType();
        total = (type == ResourceType.DOWNLOAD || type == ResourceType.STREAM) ? remoteFile.getFileSize() : 0;
        completed = 0;

        notifyWillBegin();

        Log.i(TAG, "Downloading " + type + " of " + remoteFile);
        boolean fetched = ZumoManager.getInstance().getFile(cachedFile, new OperationControl() {
            public void continueOperation(long completedBytes) throws RequestCancelled {
                // Throwing from the progress callback aborts the transfer and drops the partial
                // file.
                checkCancelled();
                completed = completedBytes;
                notifyProgress(completedBytes, total);
            }

            public long getInterval() {
                return PROGRESS_INTERVAL;
            }
        });

        if (!fetched) {
            Log.w(TAG, "Download of " + type + " of " + remoteFile + " did not complete");
            return false;
        }

        // Marks the entry complete with its real size and tells the remote file it is cached.
        cachedFile.finishDownload();
        if (!cachedFile.isComplete()) {
            Log.w(TAG, "Downloaded " + type + " of " + remoteFile + " is missing from " + cachedFile.getCachePath());
            return false;
        }

        completed = total = cachedFile.getSize();
        notifyProgress(completed, total);
        Log.i(TAG, "Downloaded " + type + " of " + remoteFile + ", size=" + completed);
        return true;
    }

    /**
     * Throws when this task, the task running it, or its thread was cancelled.
     */
    private void checkCancelled() throws RequestCancelled {
        if (isCancelled() || (parentTask != null && parentTask.isCancelled())
                || Thread.currentThread().isInterrupted()) {
            throw new RequestCancelled();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Identity is the remote file and resource type of the cache entry, not its row id: an
        // entry gets its row id on its first save, which may happen while the task is queued, and
        // a task built later to cancel this one holds a fresh entry for the same pair.
        int result = super.hashCode();
        if (cachedFile != null) {
            long localFileId = cachedFile.getLocalFileId();
            result = prime * result + (int) (localFileId ^ (localFileId >>> 32));
            result = prime * result + ((cachedFile.getType() == null) ? 0 : cachedFile.getType().hashCode());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof DownloadSyncTask))
            return false;
        DownloadSyncTask other = (DownloadSyncTask) obj;
        if (cachedFile == null || other.cachedFile == null) {
            return cachedFile == other.cachedFile;
        }
        return cachedFile.getLocalFileId() == other.cachedFile.getLocalFileId()
                && cachedFile.getType() == other.cachedFile.getType();
    }

    @Override
    public String toString() {
        return super.toString() + " CachedFile=" + cachedFile;
    }
}
