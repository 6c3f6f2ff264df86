package com.elrador.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /**
     * Copies the content of src to dst, creating or replacing dst.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                StreamUtils.copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a file or a directory with everything in it.
     *
     * @return true when nothing is left at the path (also when nothing was there)
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
        return !dir.exists();
    }

    /**
     * @return the text after the last dot of the name, e.g. "jpg" for "a.b.jpg"; null when the
     *         name is null, has no dot, or ends with one
     */
    public static String getExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1);
    }

    /**
     * @return prefix + the current local time + suffix, e.g. "image-20240131-154502.jpg"
     */
    public static String createFileTimeStampName(String prefix, String suffix) {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        return (prefix != null ? prefix : "") + stamp + (suffix != null ? suffix : "");
    }
}
