/*
 * Adds tag fields, a checksum and a media id to the shared file attributes, and lets callers write
 * back the two cache flags.
 */
package com.elrador.api.interfaces;

/**
 * A song and its tag metadata.
 */
public interface ZumoSongBase extends ZumoFileBase {

    long getMediaId();

    boolean isDrmProtected();

    String getGenre();

    String getAlbumArtist();

    String getArtist();

    String getAlbum();

    String getTitle();

    int getDisk();

    int getTrack();

    /**
     * In whole seconds.
     */
    int getLength();

    String getChecksum();

    String getAmgId();

    void setFileCached(boolean fileCached);

    void setUserDownload(boolean userDownload);

}
