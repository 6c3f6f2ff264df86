package com.elrador.api.interfaces;

import com.elrador.constants.FileCategory;

/**
 * The attributes every remote file has, whether it is held as a database row or as a parcelable
 * copy.
 */
public interface ZumoFileBase extends ZumoIdentifiable {

    String getFileName();

    long getFileSize();

    FileCategory getCategory();

    /**
     * In milliseconds.
     */
    long getLastModified();

    boolean isFileCached();

    boolean isUserDownload();

}
