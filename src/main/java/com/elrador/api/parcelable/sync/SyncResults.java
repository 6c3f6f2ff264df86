package com.elrador.api.parcelable.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of changed items of one server, as a get_changed_songs, get_changed_photos,
 * get_changed_videos, get_changed_playlists or get_changed_photo_albums request returns it:
 * <ul>
 * <li>"status" - 200 when the page holds changes, 205 when the receiver must drop everything it
 * holds for the server and sync again from scratch; missing means 200</li>
 * <li>"results" - the changed items, each in the form its item class reads; a deleted item has
 * "deleted" true</li>
 * <li>"more_available" - true when more items follow; the next page is requested with the same
 * mtime and "last_item_id" as its start_id</li>
 * <li>"last_item_id" - the id of the last item of this page</li>
 * <li>"last_synced" - the server's time of this sync, sent back as the mtime of the next sync
 * once the last page is in</li>
 * </ul>
 * The server id is always that of the server the results came from, never read from the reply.
 *
 * @param <T> the item type
 */
public abstract class SyncResults<T extends Parcelable> implements Parcelable {

    private String  serverId;
    private long    status;
    private long    lastSynced;
    private boolean moreAvailable;
    private long    lastItemId;
    private List<T> results;

    // ===============================================================================
    // Constructors
    // ===============================================================================

    /**
     * Results made on this side, e.g. a reset (205) or a single changed item. No page follows.
     */
    public SyncResults(String serverId, long status, long lastSynced, List<T> results) {
        this.serverId = serverId;
        this.status = status;
        this.lastSynced = lastSynced;
        this.results = results;
        this.moreAvailable = false;
        this.lastItemId = 0;
    }

    /**
     * @param server the server that answered, or null for the drive
     */
    @SuppressWarnings("unchecked")
    protected SyncResults(Map<String, Object> map, LocalServerInfo server) {
        this.serverId = null;
        if (server != null) {
            serverId = server.getServerId();
        }

        // The status may be an Integer (the local reset reply) or a Long (a parsed reply).
        final Object statusValue = map.get("status");
        this.status = (statusValue instanceof Number) ? (((Number) statusValue).longValue()) : (200L);
        this.lastSynced = APIHelper.getLongValue(map, "last_synced", 0);
        this.moreAvailable = APIHelper.getBooleanValue(map, "more_available", false);
        this.lastItemId = APIHelper.getLongValue(map, "last_item_id", 0);

        final List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("results");
        if (items != null) {
            this.results = new ArrayList<T>(items.size());
            for (Map<String, Object> item : items) {
                this.results.add(createResult(item, server));
            }
        }
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected SyncResults(Parcel source, Parcelable.Creator<T> itemCreator) {
        this.serverId = source.readString();
        this.status = source.readLong();
        this.lastSynced = source.readLong();
        this.moreAvailable = TypeUtils.getBooleanValue(source.readInt());
        this.lastItemId = source.readLong();
        this.results = source.createTypedArrayList(itemCreator);
    }

    /**
     * Builds one item of "results".
     */
    protected abstract T createResult(Map<String, Object> item, LocalServerInfo server);

    // ===============================================================================
    // SyncResults methods
    // ===============================================================================

    public String getServerId() {
        return serverId;
    }

    public long getStatus() {
        return status;
    }

    public long getLastSynced() {
        return lastSynced;
    }

    public boolean isMoreAvailable() {
        return moreAvailable;
    }

    public long getLastItemId() {
        return lastItemId;
    }

    /**
     * The changed items, or null when the reply had none (e.g. a reset).
     */
    public List<T> getResults() {
        return results;
    }

    // ===============================================================================
    // Parcelable methods
    // ===============================================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parcel constructor reads in this order. Any change must be made in both places.
        out.writeString(serverId);
        out.writeLong(status);
        out.writeLong(lastSynced);
        out.writeInt(moreAvailable ? 1 : 0);
        out.writeLong(lastItemId);
        out.writeTypedList(results);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " ServerID=" + getServerId() + ", Status=" + getStatus()
               + ", Results=" + ((results != null) ? (results.size()) : (0))
               + ", MoreAvailable=" + isMoreAvailable();
    }

}
