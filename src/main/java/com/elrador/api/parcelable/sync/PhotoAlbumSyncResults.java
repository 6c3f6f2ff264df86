/*
 * Wraps a server's changed photo albums as a parcelable page, so sync code gets typed
 * ZumoPhotoAlbum items alongside the base class's status and paging data.
 */
package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;

import java.util.List;
import java.util.Map;

/**
 * One page of changed photo albums of one server. Each item of "results" is a photo album as
 * ZumoPhotoAlbum reads it.
 */
public class PhotoAlbumSyncResults extends SyncResults<ZumoPhotoAlbum> {

    public PhotoAlbumSyncResults(String serverId, long status, long lastSynced, List<ZumoPhotoAlbum> results) {
        super(serverId, status, lastSynced, results);
    }

    /**
     * An absent "results" leaves the list null and an empty one gives an empty list; otherwise
     * each entry becomes one ZumoPhotoAlbum through createResult.
     */
    public PhotoAlbumSyncResults(Map<String, Object> map, LocalServerInfo server) {
        super(map, server);
    }

    private PhotoAlbumSyncResults(Parcel source) {
        super(source, ZumoPhotoAlbum.CREATOR);
    }

    /**
     * Runs inside the base constructor before this subclass's own initializers, so it must rely
     * only on its arguments.
     */
    @Override
    protected ZumoPhotoAlbum createResult(Map<String, Object> item, LocalServerInfo server) {
        return new ZumoPhotoAlbum(item, server);
    }

    public static final Parcelable.Creator<PhotoAlbumSyncResults> CREATOR = new Parcelable.Creator<PhotoAlbumSyncResults>() {
        @Override
        public PhotoAlbumSyncResults createFromParcel(Parcel source) {
            return new PhotoAlbumSyncResults(source);
        }

        @Override
        public PhotoAlbumSyncResults[] newArray(int size) {
            return new PhotoAlbumSyncResults[size];
        }
    };

}
