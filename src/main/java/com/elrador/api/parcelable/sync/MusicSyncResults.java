/*
 * Turns a server's changed-songs reply into a typed page for the sync code. It keeps SyncResults'
 * status and paging fields and adds only how each song is built and unparcelled.
 */
package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoSong;

import java.util.List;
import java.util.Map;

/**
 * One page of changed songs of one server. Each item of "results" is a song as ZumoSong reads it.
 */
public class MusicSyncResults extends SyncResults<ZumoSong> {

    public MusicSyncResults(String serverId, long status, long lastSynced, List<ZumoSong> results) {
        super(serverId, status, lastSynced, results);
    }

    /**
     * The base constructor reads the status and paging fields, then calls createResult once per
     * map in "results"; server is null for the drive.
     */
    public MusicSyncResults(Map<String, Object> map, LocalServerInfo server) {
        super(map, server);
    }

    /**
     * Hands ZumoSong.CREATOR to the base so it can rebuild the typed song list.
     */
    private MusicSyncResults(Parcel source) {
        super(source, ZumoSong.CREATOR);
    }

    @Override
    protected ZumoSong createResult(Map<String, Object> item, LocalServerInfo server) {
        return new ZumoSong(item, server);
    }

    public static final Parcelable.Creator<MusicSyncResults> CREATOR = new Parcelable.Creator<MusicSyncResults>() {
        @Override
        public MusicSyncResults createFromParcel(Parcel source) {
            return new MusicSyncResults(source);
        }

        @Override
        public MusicSyncResults[] newArray(int size) {
            return new MusicSyncResults[size];
        }
    };

}
