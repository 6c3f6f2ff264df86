/*
 * Adds dimensions, a length, a capture time and audio and subtitle stream lists to an aggregating
 * media entry, and makes its two cache flags writable.
 */
package com.elrador.api.interfaces;

import java.util.List;

/**
 * A video node or a video.
 */
public interface ZumoVideoBase extends ZumoAggregatingMediaBase {

    boolean isVideo();

    double getLength();

    int getWidth();

    int getHeight();

    /**
     * In milliseconds.
     */
    long getDateTaken();

    String getRelativePath();

    List<String> getAudioStreams();

    List<String> getSubtitleStreams();

    @Deprecated
    String getAlbum();

    @Deprecated
    long getAlbumId();

    void setFileCached(boolean fileCached);

    void setUserDownload(boolean userDownload);

}
