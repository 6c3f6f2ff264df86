package com.elrador.api.parcelable.collections;

import android.os.Parcelable;

/**
 * A playlist or photo album as it comes from a metadata sync. A deleted collection tells the
 * receiver to drop its copy.
 */
public interface ZumoCollection extends Parcelable {

    long getCollectionId();

    String getServerId();

    boolean isDeleted();

}
