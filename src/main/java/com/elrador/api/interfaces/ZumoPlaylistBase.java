package com.elrador.api.interfaces;

import java.util.List;

/**
 * A playlist of a server. The tracks are file ids on that server.
 */
public interface ZumoPlaylistBase {

    long getPlaylistId();

    String getServerId();

    String getName();

    List<Long> getTracks();

    /**
     * True when the server sent only part of the track list.
     */
    boolean isTruncated();

}
