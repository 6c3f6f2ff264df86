package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoVideo;

import java.util.List;
import java.util.Map;

/**
 * One page of changed videos of one server. Each item of "results" is a video as ZumoVideo
 * reads it; only a local server has them.
 */
public class VideoSyncResults extends SyncResults<ZumoVideo> {

    public VideoSyncResults(String serverId, long status, long lastSynced, List<ZumoVideo> results) {
        super(serverId, status, lastSynced, results);
    }

    public VideoSyncResults(Map<String, Object> map, LocalServerInfo server) {
        super(map, server);
    }

    private VideoSyncResults(Parcel source) {
        super(source, ZumoVideo.CREATOR);
    }

    @Override
    protected ZumoVideo createResult(Map<String, Object> item, LocalServerInfo server) {
        return new ZumoVideo(item, server);
    }

    public static final Parcelable.Creator<VideoSyncResults> CREATOR = new Parcelable.Creator<VideoSyncResults>() {
        @Override
        public VideoSyncResults createFromParcel(Parcel source) {
            return new VideoSyncResults(source);
        }

        @Override
        public VideoSyncResults[] newArray(int size) {
            return new VideoSyncResults[size];
        }
    };

}
