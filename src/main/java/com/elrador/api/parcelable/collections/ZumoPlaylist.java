/*
 * Holds one playlist of track ids, built from a server response map or field by field, and
 * parceled as a flat sequence of values. Its serverId comes from the LocalServerInfo rather than
 * the response, while its playlist id falls back from the id key to the server_id key. Track ids
 * are kept as a list when the response has one, and the count getter prefers that list's size.
 * Equality and hashing rest on the playlist id together with the serverId field.
 */
package com.elrador.api.parcelable.collections;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoPlaylistBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;
import com.elrador.utils.Serializer;
import com.elrador.utils.TypeUtils;

import java.util.List;
import java.util.Map;

public class ZumoPlaylist implements ZumoPlaylistBase, ZumoCollection {

    /**
     * Playlist id, also used as the collection id; -1 when neither id nor server_id is in the
     * response, and equals and hashCode key on it.
     */
    private long                   id        = -1;
    private String                 serverId;
    private String                 name;
    private List<Long>             tracks;
    //a Count of how many file Ids are in the list tracks
    private int					   trackCount;
    private boolean                deleted;
    private boolean                truncated;
    // ===============================================================================
    // Constructors
    // ===============================================================================

    public ZumoPlaylist(
                        long id,
                        String serverId,
                        String name,
                        boolean deleted,
                        boolean truncated,
                        List<Long> tracks,
                        int tracksCount) {
        // Stores the arguments as given; CREATOR rebuilds through here, so no map fallbacks run on
        // a restored playlist.
        this.id = id;
        this.serverId = serverId;
        this.name = name;
        this.deleted = deleted;
        this.truncated = truncated;
        this.tracks = tracks;
        this.trackCount = tracksCount;
    }

    /**
     * A null server leaves serverId null; only its getServerId is read.
     */
    public ZumoPlaylist(Map<String, Object> map, LocalServerInfo server) {

        this.serverId = null;
        if (server != null) {
            serverId = server.getServerId();
        }

        this.id = APIHelper.getLongValue(map, "id", -1);
        
        // Fall back on "server_id" for the playlist id
        if (this.id == -1) {
            // The map's server_id is read as a number for the playlist id only when id is missing
            // or -1; it is separate from the serverId field.
            this.id = APIHelper.getLongValue(map, "server_id", -1);
        }
        
        this.name = APIHelper.getValue(map, "name", null);
        this.deleted = APIHelper.getBooleanValue(map, "deleted", false);
        this.truncated = APIHelper.getBooleanValue(map, "truncated", false);

        // JSON lists seem to convert magically
        this.tracks = (List<Long>) map.get("tracks");
        
        // Without a tracks list the count is 0, since no count key is read from the response; with
        // one, the count is its size, e.g. five ids give 5.
        if(this.tracks != null){
        	this.trackCount = this.tracks.size();
        }else{
        	this.trackCount = 0;
        }
    }

    // ===============================================================================
    // ZumoCollection methods
    // ===============================================================================

    @Override
    public long getCollectionId() {
        // Collections are identified by the playlist id.
        return getPlaylistId();
    }

    // ===============================================================================
    // ZumoPlaylist methods
    // ===============================================================================

    @Override
    public long getPlaylistId() {
        return id;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Long> getTracks() {
        return tracks;
    }
    
    public int getTrackCount() {
        // getTracks hands out the field itself, so changes made through it show up here;
        // trackCount is used only when tracks is null.
        return (tracks != null) ? (tracks.size()) : (trackCount);
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public boolean isTruncated() {
        return truncated;
    }

    // ===============================================================================
    // HASHCODE / EQUALS
    // ===============================================================================

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id to int by XOR of its halves and mixes in the server id hash, the
        // same two values equals compares.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ZumoPlaylist)) {
            return false;
        }
        ZumoPlaylist other = (ZumoPlaylist) obj;
        if (getPlaylistId() != other.getPlaylistId()) {
            return false;
        }
        // For a negative id, super.equals is Object's identity check, and the same-reference case
        // has already returned true, so two distinct playlists are then not equal. Otherwise equal
        // ids also need equal or both-null server ids.
        if (getPlaylistId() < 0) {
            // Compare the contents
            return super.equals(other);
        } else {
            // Compare the serverIDs
            if (serverId == null) {
                if (other.serverId != null) {
                    return false;
                }
            } else if (!serverId.equals(other.serverId)) {
                return false;
            }
        }
        return true;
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
        // createFromParcel reads in this same order: id, server id, name, deleted, truncated,
        // tracks, count; changing one side alone shifts every later value.
        out.writeLong(id);
        out.writeString(serverId);
        out.writeString(name);
        // Booleans go out as 1 or 0 ints and are turned back by TypeUtils.getBooleanValue.
        out.writeInt(deleted ? 1 : 0);
        out.writeInt(truncated ? 1 : 0);
        // The track list travels as one Serializer string and is cast back to List<Long> when
        // read.
        out.writeString(Serializer.serialize(tracks));
        // Writes the getter value, so a present list sends its own size rather than the stored
        // field.
        out.writeInt(getTrackCount());
    }

    public static final Parcelable.Creator<ZumoPlaylist> CREATOR = new Parcelable.Creator<ZumoPlaylist>() {
                                                                     @Override
                                                                     public ZumoPlaylist createFromParcel(
                                                                                     Parcel source) {
                                                                         long id = source
                                                                                         .readLong();
                                                                         String serverId = source
                                                                                         .readString();
                                                                         String name = source
                                                                                         .readString();
                                                                         boolean deleted = TypeUtils
                                                                                         .getBooleanValue(source
                                                                                                         .readInt());
                                                                         boolean truncated = TypeUtils
                                                                                         .getBooleanValue(source
                                                                                                         .readInt());
                                                                         List<Long> tracks = (List<Long>) Serializer
                                                                                         .deserialize(source
                                                                                                         .readString());
                                                                         int trackCount = source.readInt();
                                                                         // Rebuilds through the field-by-field constructor,
                                                                         // so the id and count come back as sent with no
                                                                         // fallbacks.
                                                                         return new ZumoPlaylist(
                                                                                         id,
                                                                                         serverId,
                                                                                         name,
                                                                                         deleted,
                                                                                         truncated,
                                                                                         tracks,
                                                                                         trackCount);
                                                                     }

                                                                     @Override
                                                                     public ZumoPlaylist[] newArray(
                                                                                     int size) {
                                                                         return new ZumoPlaylist[size];
                                                                     }
                                                                 };

    @Override
    public String toString() {
        return getClass().getSimpleName() + " PlaylistID=" + getPlaylistId() + ", ServerID="
               + getServerId() + ", Name=" + getName();
    }

}
