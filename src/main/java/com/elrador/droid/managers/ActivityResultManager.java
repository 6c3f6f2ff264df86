package com.elrador.droid.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.configuration.DebugSettings;
import com.elrador.droid.interfaces.UploadCapable;
import com.elrador.droid.utils.Storage;
import com.elrador.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Holds static state about a file opened in an external app, and turns pick and capture results
 * into uploads. One slot exists, so opening a second file before returning replaces the first.
 */
public class ActivityResultManager {
    private static final String TAG = ActivityResultManager.class.getSimpleName();

    /**
     * Set before opening a file elsewhere and checked on the next activityResult. All three are
     * cleared on every result, whatever its request code.
     */
    private static ZumoFile lastOpenedZumoFile;
    private static File lastOpenedFile;
    private static long lastOpenedModificationTime;

    public static ZumoFile getLastOpenedZumoFile() {
        return lastOpenedZumoFile;
    }

    public static void setLastOpenedZumoFile(ZumoFile file) {
        lastOpenedZumoFile = file;
    }

    public static File getLastOpenedFile() {
        return lastOpenedFile;
    }

    public static void setLastOpenedFile(File file) {
        lastOpenedFile = file;
    }

    public static long getLastOpenedModificationTime() {
        return lastOpenedModificationTime;
    }

    public static void setLastOpenedModificationTime(long time) {
        lastOpenedModificationTime = time;
    }

    public static void resetLastState() {
        ActivityResultManager.setLastOpenedFile(null);
        ActivityResultManager.setLastOpenedZumoFile(null);
        ActivityResultManager.setLastOpenedModificationTime(0);
    }

    /**
     * Runs for every activity result. The opened-file check runs before the result code is looked
     * at, so a cancelled result can still prompt to upload changes.
     */
    public static void activityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if (ActivityResultManager.getLastOpenedZumoFile() != null) {
            // we launched an intent to open a file and the last opened state was
            // set, so check it to see if we want to upload changes
            ActivityResultManager.checkSync(activity,
                                            ActivityResultManager.getLastOpenedZumoFile(),
                                            ActivityResultManager.getLastOpenedFile(),
                                            ActivityResultManager.getLastOpenedModificationTime());
        }
        // Reset even when checkSync returned early, so an old opened file is never compared again
        // on a later result.
        ActivityResultManager.resetLastState();

        if (resultCode == Activity.RESULT_OK) {
            // Now we are beyond the basic stuff, so check to see if we care about
            // the application you were using when we were away...
            File file = null;
            // Only codes 4 to 7 lead to an upload. Picked files and captured video are uploaded
            // where they are, with useBestName false.
            switch (requestCode) {
            case 4: // pick image
                file = ActivityResultManager.getImagePickActivityResult(activity, data);
                ActivityResultManager.uploadFile(activity, file, false);
                break;
            case 6: // pick video
                file = ActivityResultManager.getVideoPickActivityResult(activity, data);
                ActivityResultManager.uploadFile(activity, file, false);
                break;
            case 5: // capture image
                file = ActivityResultManager.getImageCaptureActivityResult(activity, data);
                // Moved (copy=false) from the fixed capture file to a timestamped name in the same
                // uploads directory. This frees the fixed name, so the next capture does not
                // overwrite this one.
                ActivityResultManager.uploadFile(activity, file,
                                                 FileUtils.createFileTimeStampName("image-", ".jpg"),
                                                 false, true);
                
                break;
            case 7: // capture video
                file = ActivityResultManager.getVideoCaptureActivityResult(activity, data);
                ActivityResultManager.uploadFile(activity, file, false);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Prompts only when the file on disk is strictly newer than the recorded time. An equal time
     * counts as unchanged.
     */
    private static void checkSync(final Activity activity, final ZumoFile zumoFile, final File file, long modifyTime) {
        // first check that both files are known, then the modified time
        if (zumoFile == null || file == null) {
            // again we were expecting these to be non-null
            return;
        }

        if (!(activity instanceof UploadCapable)) {
            // we are not interested if our activity cannot upload
            return;
        }

        if (!DebugSettings.enableUploads()) {
            // we are not interested if uploads are not enabled
            return;
        }

        // File.lastModified() returns 0 for a missing file, so a deleted file is not offered when
        // the recorded time is 0 or later.
        if (file.lastModified() <= modifyTime) {
            // no need to ask to upload the file if there have been no changes
            return;
        }

        // we end up here when the user used the Elrador Droid app to open a file with a
        // third party application, made some changes to the file (hopefully) and returned
        // back to Elrador Droid
        DialogManager.setTitle(activity, R.string.upload_changes_title);
        // TODO: should customize this message depending on if file was copied to local uploads or not
        DialogManager.setMessage(activity, R.string.upload_changes_message, zumoFile.getFileName());
        // DialogManager stores this listener statically. QUERY has defaultOkButton false, so its
        // OK button calls this listener. Here copy=true, so the opened file stays where it is.
        DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // copy the changed file to the uploads directory under its original name and upload it
                ActivityResultManager.uploadFile(activity, file, zumoFile.getFileName(), true, true);
            }
        });
        // The dialog id is the QUERY ordinal. Its content comes from the static state set just
        // above.
        DialogManager.showDialog(activity, DialogManager.DialogType.QUERY);
    }

    /**
     * Copy (or move) given file to tmp upload dir and start the upload
     * 
     * @param activity Current Activity
     * @param srcFile File to copy (or move) from
     * @param name Name to assume in new tmp location
     * @param copy copy file if true, move file if false
     * @param bestName Second argument passed on to UploadCapable.uploadFile
     */
    private static void uploadFile(final Activity activity, final File srcFile, String name, boolean copy,
            boolean bestName) {
        // Success is judged by whether file2 exists afterwards. renameTo reports failure by its
        // return value, not by throwing. If file2 is absent, the source is uploaded from where it
        // is.
        File dir = Storage.getStorageDirectory(Storage.StorageType.Uploads);
        final File file2 = new File(dir, name);

        try {
            // mkdir creates only the last directory level and leaves an existing directory as it
            // is.
            dir.mkdir();
            if (copy) {
                FileUtils.copyFile(srcFile, file2);
            } else {
                srcFile.renameTo(file2);
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to copy or move: " + srcFile + " to " + file2, ioe);
            if (!file2.equals(srcFile)) {
                file2.delete();
            }
        }
        if (file2.exists()) {
            ActivityResultManager.uploadFile(activity, file2, bestName);
        } else {
            ActivityResultManager.uploadFile(activity, srcFile, bestName);
        }
        
    }

    /**
     * Does nothing for a null file, for an activity that is not UploadCapable, or when uploads are
     * not allowed.
     */
    private static void uploadFile(final Activity activity, File file, boolean useBestName) {
        if (file != null && (activity instanceof UploadCapable)) {
            // for the moment, just assume that the activity is using our manager
            final UploadCapable upActivity = (UploadCapable) activity;
            if (upActivity.isUploadAllowed()) {
                upActivity.uploadFile(file, useBestName);
            }
        }
    }

    /**
     * Returns null when the intent or its data URI is null.
     */
    private static File getImagePickActivityResult(Activity activity, Intent data) {
        File file = null;
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String mimeType = data.getType();
                file = ActivityResultManager.getPathFromImageUri(activity, mimeType, uri);
            }
        }
        return file;
    }

    private static File getVideoPickActivityResult(Activity activity, Intent data) {
        File file = null;
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String mimeType = data.getType();
                file = ActivityResultManager.getPathFromVideoUri(activity, mimeType, uri);
            }
        }
        return file;
    }

    /**
     * Returns the fixed capture path whether or not that file exists.
     */
    private static File getImageCaptureActivityResult(Activity activity, Intent data) {
        // the captured image is read from a fixed file in the uploads directory
        File file = Storage.getStorageDirectory(Storage.StorageType.Uploads);
        file = new File(file, "tmp_image_capture.jpg");
        Log.i(TAG, "Image capture file: " + file);
        return file;        
    }

    private static File getVideoCaptureActivityResult(Activity activity, Intent data) {
        File file = null;
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String mimeType = data.getType();
                file = ActivityResultManager.getPathFromVideoUri(activity, mimeType, uri);
            }
        }
        return file;
    }

    /**
     * Maps a content URI to a filesystem path through the MediaStore DATA column and reads only
     * the first row. Returns null when the column is absent. managedQuery ties the cursor to the
     * activity's lifecycle.
     */
    private static File getPathFromImageUri(Activity activity, String mimeType, Uri imageUri) {
        File file = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.managedQuery(imageUri, projection, null, null, null);
        int key = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (key >= 0 && cursor.moveToFirst()) {
            file = new File(cursor.getString(key));
        }
        Log.i(TAG, "Path from Image URI: mimeType=" + mimeType + ", uri=" + imageUri + ", File=" + file);
        return file;
    }

    /**
     * Same lookup as for images, using the video DATA column.
     */
    private static File getPathFromVideoUri(Activity activity, String mimeType, Uri videoUri) {
        File file = null;
        String[] projection = { MediaStore.Video.Media.DATA };
        Cursor cursor = activity.managedQuery(videoUri, projection, null, null, null);
        int key = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        if (key >= 0 && cursor.moveToFirst()) {
            file = new File(cursor.getString(key));
        }
        Log.i(TAG, "Path from Video URI: mimeType=" + mimeType + ", uri=" + videoUri + ", File=" + file);
        return file;
    }

}
