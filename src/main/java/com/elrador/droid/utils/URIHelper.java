/*
 * Classifies java.net.URI and android.net.Uri values by scheme and host, and builds a file URI
 * that has an authority part. Each overload pair gives the same answers, and a null argument
 * yields false.
 */
package com.elrador.droid.utils;

import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class URIHelper {
    
    public static boolean isFile(URI uri) {
        return uri != null && uri.getScheme() != null && uri.getScheme().equals("file");
    }
    
    public static boolean isFile(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }
    
    /**
     * Only the host is compared, against the two literal strings, so a URI with no host yields
     * false.
     */
    public static boolean isLocal(URI uri) {
        return uri != null && (
           "localhost".equals(uri.getHost()) ||
           "127.0.0.1".equals(uri.getHost()));
    }
    
    public static boolean isLocal(Uri uri) {
        return uri != null && (
           "localhost".equals(uri.getHost()) ||
           "127.0.0.1".equals(uri.getHost()));
    }
    
    public static URI createURI(File file) {
        URI uri = null;
        try {
            URI fileURI = file.toURI();
            String uriString = fileURI.toString().replace("file:", "file://");
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            
        }
        return uri;
    }
}
