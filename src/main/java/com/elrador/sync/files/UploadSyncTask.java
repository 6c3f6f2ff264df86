/*
 * Uploads one local file to a remote location and reports progress and cancellation through the
 * TransferSyncTask base. execute checks the source file, then takes one of two paths based on the
 * destination's parent folder. uploadRegularFile uses ZumoManager.putFile and saves the returned
 * ZumoFile into dest. uploadToSpecialFolder uses ZumoManager.uploadToSpecialFolder and builds its
 * own result record. Both paths try the upload up to NUM_TRIES times and store the outcome in
 * result, which getResult exposes after the task has run.
 */
package com.elrador.sync.files;

import android.content.ContentValues;
import android.content.res.Resources;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.services.R;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.RemoteFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;

import java.io.File;

public class UploadSyncTask extends TransferSyncTask {
    private static final String TAG = UploadSyncTask.class.getSimpleName();
    /**
     * Attempts per upload. Each RemoteServerException uses one attempt, so with 2 a single server
     * failure is retried once before the path returns false.
     */
    private static final int NUM_TRIES = 2;

    private File src;
    private RemoteFile dest;
    private ZumoFile result;
    /**
     * When false, uploadRegularFile first asks ZumoManager whether the remote file exists and
     * skips the upload if it does. uploadToSpecialFolder never reads this flag.
     */
    private boolean shouldOverwrite;

    // overwrite = true by default
    public UploadSyncTask(File src, RemoteFile dest) {
        this(src, dest, null);
    }

    public UploadSyncTask(File src, RemoteFile dest, SyncTask.SyncTaskListener listener) {
        this(src, dest, true, listener);
    }

    public UploadSyncTask(File src, RemoteFile dest, boolean shouldOverwrite, SyncTask.SyncTaskListener listener) {
        super(listener);

        this.src = src;
        this.dest = dest;
        this.shouldOverwrite = shouldOverwrite;
    }

    /**
     * Stays null until one of the upload paths assigns it. After a regular upload it may be
     * non-null even when the task reported failure, for example when the returned file id is -1.
     */
    public ZumoFile getResult() {
        return result;
    }

    @Override
    public SyncManager.Priority getPriority() {
        // Uploads the UI asked for jump ahead in the SyncManager queue; the rest wait at LOW.
        return isUiRequested() ? SyncManager.Priority.HIGH : SyncManager.Priority.LOW;
    }

    @Override
    public boolean canStart() {
        // An offline destination server blocks the start outright, and the base class's own checks
        // are consulted only when the server is online.
        boolean isOnline = ZumoManager.getInstance().isServerOnline(dest.getServerId());
        return !isOnline ? false : super.canStart();
    }

    @Override
    public String getStatusString() {
        Resources res = ZumoDroid.getInstance().getResources();
        String s;

        // Without resources no localized text can be built, so the base string is used.
        if (res == null) {
            s = super.getStatusString();
        } else {
            TaskStatus status = getStatus();
            if (status == TaskStatus.RUNNING) {
                s = res.getString(R.string.uploading);
            } else if (status == TaskStatus.QUEUED) {
                // A queued upload names its destination server in the message. If the server id no
                // longer resolves, the generic base string is used instead.
                ZumoServer server = ZumoManager.getInstance().getServerById(dest.getServerId());
                if (server != null) {
                    s = res.getString(R.string.queue_server_offline_format, server.getServerInfo().getServerName());
                } else {
                    s = super.getStatusString();
                }
            } else {
                s = super.getStatusString();
            }
        }

        return s;
    }

    @Override
    public boolean execute() throws Exception {

        boolean success = false;

        // This check runs before the exists and canRead checks, so a directory, or any path
        // File.isFile rejects, raises an exception instead of returning false.
        if (!src.isFile()) {
            throw new UnsupportedOperationException("We can only upload files, File=" + src);
        }

        if (!src.exists()) {
            Log.e(TAG, "Source file doesn't exist, File=" + src);
        } else if (!src.canRead()) {
            Log.e(TAG, "Source file can't be read, File=" + src);
        } else {
            try {
                // The destination parent decides which upload path runs; both return false rather
                // than throw on server errors that persist across every attempt.
                if (RemoteFile.isSpecialLocalServerFolder(dest.getServerId(), dest.getParentFileId())) {
                    success = uploadToSpecialFolder();
                } else {
                    success = uploadRegularFile();
                }
            } catch (Exception ex) {
                // The exception is logged with the cancel state and rethrown unchanged, so
                // RequestCancelled still reaches the caller.
                Log.e(TAG, "Could not upload " + src + " to " + dest + ", cancelled=" + isCancelled(), ex);

                throw ex;
            }
        }

        return success;
    }

    private boolean uploadRegularFile() throws RemoteServerException, RequestCancelled {
        boolean success = false;

        // Overwriting skips the existence query entirely; otherwise only a missing remote file
        // lets the upload proceed.
        if (shouldOverwrite || !ZumoManager.getInstance().doesFileExists(src, dest)) {

            notifyWillBegin();

            for (int i = 0; i < NUM_TRIES; ++i) {
                try {
                    Log.i(TAG, "Uploading " + src + " to " + dest);
                    // The callback runs during the transfer. When the task is cancelled it throws
                    // RequestCancelled, which ends putFile and leaves this method uncaught,
                    // skipping any remaining attempts.
                    result = ZumoManager.getInstance().putFile(src, dest, new OperationControl() {
                        public void continueOperation(long completed) throws RequestCancelled {
                            Log.v(TAG, "Uploading " + src + " to " + dest + ", complete=" + completed + "/"
                                    + src.length());
                            if (isCancelled()) {
                                throw new RequestCancelled();
                            }
                            notifyProgress(completed, src.length());
                        }

                        public long getInterval() {
                            return 1000;
                        }
                    });
                    Log.i(TAG, "Completed upload of " + src + " to " + dest + ", result=" + result + ", cancelled="
                            + isCancelled());

                    // All three conditions must hold. A non-null result with file id 42 and no
                    // cancel succeeds, while a result with id -1 fails and leads to another
                    // attempt.
                    success = result != null && !isCancelled() && (result.getFileId() != -1);
                    if (success) {
                        // Copies the server's attributes into dest and saves them, which is done
                        // only when the upload is confirmed.
                        this.dest.updateAttributesAndSave(result);
                    }

                    // A cancel flagged after putFile returns ends the loop without retrying, and
                    // success is already false in that case.
                    if (success || isCancelled()) {
                        break;
                    }
                } catch (RemoteServerException e) {
                    Log.w(TAG, "Could not upload " + src + " to " + dest + ", attempt=" + i + ", cancelled="
                            + isCancelled() + ", reason=" + e);
                    success = false;
                }
            }
        } else {
            Log.e(TAG, "Uploading " + src + " to " + dest + " would be overwriting remote file");
        }

        return success;
    }

    private boolean uploadToSpecialFolder() throws RequestCancelled {

        boolean success = false;
        notifyWillBegin();

        for (int i = 0; i < NUM_TRIES; ++i) {
            try {
                Log.i(TAG, "Upload to special folder. From " + src + " to " + dest);
                // This call's return value is not used, so the task has no server-assigned record
                // for the uploaded file.
                ZumoManager.getInstance().uploadToSpecialFolder(src, dest.getServerId(), dest.getParentFileId(),
                        new OperationControl() {
                            public void continueOperation(long completed) throws RequestCancelled {
                                Log.v(TAG, "Uploading " + src + " to " + dest + ", complete=" + completed + "/"
                                        + src.length());
                                if (isCancelled()) {
                                    throw new RequestCancelled();
                                }
                                notifyProgress(completed, src.length());
                            }

                            public long getInterval() {
                                return 1000;
                            }
                        });
                Log.i(TAG, "Completed upload of " + src + " to " + dest + ", result=" + result + ", cancelled="
                        + isCancelled());

                // The result is built locally from the destination ids and the source file name,
                // with file_id 0, because the server returns nothing usable.
                ContentValues cv = new ContentValues();
                cv.put("file_id", 0);
                cv.put("server_id", dest.getServerId());
                cv.put("parent_file_id", dest.getParentFileId());
                cv.put("file_name", src.getName());

                result = new ZumoFile(cv);

                success = true;
            } catch (RemoteServerException e) {
                Log.w(TAG, "Could not upload " + src + " to " + dest + ", attempt=" + i + ", cancelled="
                        + isCancelled() + ", reason=" + e);
                success = false;
            }

            // Only a RemoteServerException leaves success false here and leads to the second
            // attempt.
            if (success) {
                break;
            }
        }

        return success;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Identity is the pair of src and dest only, matching equals. Tasks that differ only in
        // overwrite flag or listener hash and compare as equal.
        result = prime * result + ((dest == null) ? 0 : dest.hashCode());
        result = prime * result + ((src == null) ? 0 : src.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof UploadSyncTask))
            return false;
        UploadSyncTask other = (UploadSyncTask) obj;
        if (dest == null) {
            if (other.dest != null)
                return false;
        } else if (!dest.equals(other.dest))
            return false;
        if (src == null) {
            if (other.src != null)
                return false;
        } else if (!src.equals(other.src))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + " src=" + src + ", dest="+dest;
    }
}
