package com.elrador.api.parcelable;

import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoIdentifiable;

/**
 * A song, photo or video as it comes from a metadata sync. A deleted item tells the receiver to
 * drop its copy.
 */
public interface ZumoMedia extends Parcelable, ZumoIdentifiable {

    boolean isDeleted();

}
