package com.elrador.api.interfaces;

/**
 * Media arranged in a tree of nodes. A node groups other items and is addressed by its media id;
 * a leaf is one playable file.
 */
public interface ZumoAggregatingMediaBase extends ZumoFileBase {

    long getMediaId();

    boolean isNode();

    boolean isLeaf();

}
