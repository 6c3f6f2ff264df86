package com.elrador.api.interfaces;

import java.util.List;

/**
 * A photo album of a server. Photos and videos are file ids on that server.
 */
public interface ZumoPhotoAlbumBase {

    long getAlbumId();

    long getFileId();

    String getServerId();

    String getName();

    String getApplicationName();

    String getAlbumType();

    List<Long> getPhotos();

    List<Long> getVideos();

    long getCoverFileId();

    long getEarliestTimestamp();

    long getLatestTimestamp();

    /**
     * True when the server sent only part of the photo and video lists.
     */
    boolean isTruncated();

}
