package com.elrador.utils;

import android.webkit.MimeTypeMap;

import com.elrador.api.parcelable.ZumoFile;

import java.net.URLConnection;
import java.util.Locale;

/**
 * MIME types of remote files, from their file name extensions.
 */
public class MIMEHelper {

    /**
     * @return the MIME type for the file's extension, e.g. "image/jpeg" for "a.JPG"; null when
     *         the file has no extension or the extension is unknown
     */
    public static String getMimeType(ZumoFile file) {
        String name = file != null ? file.getFileName() : null;
        String extension = FileUtils.getExtension(name);
        if (extension == null) {
            return null;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (mimeType == null) {
            // the platform's table is the fallback where the system map lacks an entry
            mimeType = URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.US));
        }
        return mimeType;
    }
}
