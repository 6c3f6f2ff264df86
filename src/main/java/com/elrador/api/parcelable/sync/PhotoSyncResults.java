/*
 * Carries one page of a server's changed photos between components as a Parcelable, giving the
 * shared sync fields a ZumoPhoto item type.
 */
package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoPhoto;

import java.util.List;
import java.util.Map;

/**
 * One page of changed photos of one server. Each item of "results" is a photo as ZumoPhoto reads
 * it.
 */
public class PhotoSyncResults extends SyncResults<ZumoPhoto> {

    /**
     * For results built on this side: no more pages follow and the last item id is 0.
     */
    public PhotoSyncResults(String serverId, long status, long lastSynced, List<ZumoPhoto> results) {
        super(serverId, status, lastSynced, results);
    }

    public PhotoSyncResults(Map<String, Object> map, LocalServerInfo server) {
        super(map, server);
    }

    private PhotoSyncResults(Parcel source) {
        // ZumoPhoto.CREATOR lets createTypedArrayList in the base rebuild each photo in the order
        // writeToParcel wrote them.
        super(source, ZumoPhoto.CREATOR);
    }

    @Override
    protected ZumoPhoto createResult(Map<String, Object> item, LocalServerInfo server) {
        return new ZumoPhoto(item, server);
    }

    /**
     * Android finds this field by name when the page is read from a parcel; it goes through the
     * private constructor.
     */
    public static final Parcelable.Creator<PhotoSyncResults> CREATOR = new Parcelable.Creator<PhotoSyncResults>() {
        @Override
        public PhotoSyncResults createFromParcel(Parcel source) {
            return new PhotoSyncResults(source);
        }

        @Override
        public PhotoSyncResults[] newArray(int size) {
            return new PhotoSyncResults[size];
        }
    };

}
