package com.elrador.droid.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Gives file access to resources packaged with the application, for code that needs a File (such
 * as the proxy serving the video player page).
 */
public class AssetHelper {

    private static final String TAG = AssetHelper.class.getSimpleName();

    /**
     * Files written by this process. A file is written again once per process, so a new version of
     * the application replaces what an older one left.
     */
    private static final Set<String> sExtractedFiles = new HashSet<String>();

    /**
     * Copies the raw resource to fileName under the application's files directory (fileName may
     * hold sub-directories, e.g. "video/video_player.html") and returns that file.
     */
    public static File getRawResourceFile(Context context, int rawResourceId, String fileName)
            throws IOException {
        File file = new File(context.getFilesDir(), fileName);

        synchronized (sExtractedFiles) {
            if (!sExtractedFiles.contains(file.getPath()) || !file.exists()) {
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Could not create directory " + parent);
                }

                Log.d(TAG, "Extracting raw resource " + rawResourceId + " to " + file);
                InputStream in = context.getResources().openRawResource(rawResourceId);
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                sExtractedFiles.add(file.getPath());
            }
        }

        return file;
    }
}
