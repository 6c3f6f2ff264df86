/*
 * Turns a server's changed-playlists reply into a parcelable page of ZumoPlaylist items; status,
 * paging and the parcel layout come from SyncResults.
 */
package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.collections.ZumoPlaylist;

import java.util.List;
import java.util.Map;

/**
 * One page of changed playlists of one server. Each item of "results" is a playlist as
 * ZumoPlaylist reads it.
 */
public class PlaylistSyncResults extends SyncResults<ZumoPlaylist> {

    /**
     * Example: a reset made locally passes status 205 and null results, and getResults() then
     * returns null.
     */
    public PlaylistSyncResults(String serverId, long status, long lastSynced, List<ZumoPlaylist> results) {
        super(serverId, status, lastSynced, results);
    }

    /**
     * Each map in "results" becomes a ZumoPlaylist tied to the given server, or to null for the
     * drive, through createResult.
     */
    public PlaylistSyncResults(Map<String, Object> map, LocalServerInfo server) {
        super(map, server);
    }

    private PlaylistSyncResults(Parcel source) {
        // The playlist creator rebuilds the typed list that the base wrote with writeTypedList.
        super(source, ZumoPlaylist.CREATOR);
    }

    @Override
    protected ZumoPlaylist createResult(Map<String, Object> item, LocalServerInfo server) {
        return new ZumoPlaylist(item, server);
    }

    public static final Parcelable.Creator<PlaylistSyncResults> CREATOR = new Parcelable.Creator<PlaylistSyncResults>() {
        @Override
        public PlaylistSyncResults createFromParcel(Parcel source) {
            return new PlaylistSyncResults(source);
        }

        @Override
        public PlaylistSyncResults[] newArray(int size) {
            return new PlaylistSyncResults[size];
        }
    };

}
