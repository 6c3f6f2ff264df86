package com.elrador.api.interfaces;

/**
 * A node or leaf of the combined aggregate tree, which groups media of several categories.
 */
public interface ZumoCombinedAggregateBase extends ZumoAggregatingMediaBase {

    String getRelativePath();

}
