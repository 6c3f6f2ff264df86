/*
 * Holds one photo album, built either from a server response map or field by field, and written to
 * and read from a Parcel as a flat sequence of values. The map constructor fills gaps with
 * fallbacks: the album id from album_id then the folder id, the cover from first_image_id, the
 * earliest time from creation_time, and the latest time from the earliest. Photo and video ids are
 * kept as lists when the response has them and as bare counts when it does not, and the count
 * getters prefer the lists. Equality and hashing rest on the album id and the id of the server the
 * album came from.
 */
package com.elrador.api.parcelable.collections;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoPhotoAlbumBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;
import com.elrador.utils.Serializer;
import com.elrador.utils.TypeUtils;

import java.util.List;
import java.util.Map;

public class ZumoPhotoAlbum implements ZumoPhotoAlbumBase, ZumoCollection {

    /**
     * Album id, also returned as the collection id; equals and hashCode key on this, not on
     * fileId.
     */
    private long             id        = -1;
    /**
     * Folder id from folder_id, -1 when absent; the map constructor also uses it as the last
     * fallback for id.
     */
    private long             fileId;
    /**
     * Taken from the LocalServerInfo, not from the response map, and null when no server is given;
     * part of the identity equals checks.
     */
    private String           serverId;
    private String           name;
    private String           appName;
    private String           albumType;
    /**
     * Null when the response has no photos list; photoCount then carries the reported count,
     * otherwise it equals the list size at construction.
     */
    private List<Long>       photos;
    //A count of how many fileids are in the list photos
    private int				 photoCount;
    private List<Long>       videos;
    //A count of how many fileids are in the list videos
    private int				 videoCount;
    private long             coverFileId;
    private long             earliestTimestamp;
    private long             latestTimestamp;
    private boolean          deleted;
    private boolean          truncated;
    // ===============================================================================
    // Constructors
    // ===============================================================================

    public ZumoPhotoAlbum(
                          long id,
                          long fileId,
                          String serverId,
                          String name,
                          String appName,
                          String albumType,
                          boolean deleted,
                          boolean truncated,
                          List<Long> photos,
                          List<Long> videos,
                          int photosCount,
                          int videosCount,
                          long coverFileId,
                          long earliest,
                          long latest) {
        // Stores the arguments as given with no fallbacks; CREATOR passes values here in the order
        // they were parceled, and the counts are kept even when lists are present, though the
        // count getters then use the list sizes.
        this.id = id;
        this.fileId = fileId;
        this.serverId = serverId;
        this.name = name;
        this.appName = appName;
        this.albumType = albumType;
        this.deleted = deleted;
        this.truncated = truncated;
        this.photos = photos;
        this.photoCount = photosCount;
        this.videos = videos;
        this.videoCount = videosCount;
        this.coverFileId = coverFileId;
        this.earliestTimestamp = earliest;
        this.latestTimestamp = latest;
    }

    /**
     * A null server leaves serverId null, so such an album equals only albums with the same id and
     * a null serverId as well.
     */
    public ZumoPhotoAlbum(Map<String, Object> map, LocalServerInfo server) {

        this.serverId = null;
        if (server != null) {
            serverId = server.getServerId();
        }
        this.fileId = APIHelper.getLongValue(map, "folder_id", -1);

        this.id = APIHelper.getLongValue(map, "id", -1);

        // Fall back on "album_id", then on the folder id
        if (this.id == -1) {
            // An id of -1 means no id key or an explicit -1; album_id is tried next with the
            // folder id as its default, e.g. no id, no album_id and folder_id 42 give 42, while
            // album_id 7 gives 7.
            this.id = APIHelper.getLongValue(map, "album_id", this.fileId);
        }
        this.name = APIHelper.getValue(map, "name", null);
        // Without album_application the album is reported under Folder, and without album_type its
        // type is Unknown.
        this.appName = APIHelper.getValue(map, "album_application", "Folder");
        this.albumType = APIHelper.getValue(map, "album_type", "Unknown");
        this.deleted = APIHelper.getBooleanValue(map, "deleted", false);
        this.truncated = APIHelper.getBooleanValue(map, "truncated", false);

        // JSON lists seem to convert magically
        this.photos = (List<Long>) map.get("photos");
        
        this.videos = (List<Long>) map.get("videos");

        // A present list's size wins over photo_count, e.g. a three-id list with photo_count 10
        // gives 3; without a list, photo_count is used, and 0 if it is absent too.
        if(this.photos != null){
        	this.photoCount = this.photos.size();
        }else{
        	//without a list, use the count reported in photo_count
        	this.photoCount = APIHelper.getIntValue(map, "photo_count", 0);
        }

        // Same rule as photos: the video list size first, then video_count, then 0.
        if(this.videos != null){
        	this.videoCount = this.videos.size();
        }else{
        	//without a list, use the count reported in video_count
        	this.videoCount = APIHelper.getIntValue(map, "video_count", 0);
        }
        
        this.coverFileId = APIHelper.getLongValue(map, "cover_file_id", -1);

        // Fall back on "first_image_id" for the cover
        if (this.coverFileId == -1) {
            // first_image_id is read only when cover_file_id is missing or -1; -1 from both means
            // the album has no cover.
            this.coverFileId = APIHelper.getLongValue(map, "first_image_id", -1);
        }

        this.earliestTimestamp = APIHelper.getLongValue(map, "earliest_timestamp", 0);

        // Fall back on "creation_time" for the earliest timestamp
        if (this.earliestTimestamp <= 0) {
            // A zero or negative earliest_timestamp, including the default 0, falls back to
            // creation_time, e.g. earliest 0 and creation_time 1000 give 1000.
            this.earliestTimestamp = APIHelper.getLongValue(map, "creation_time", 0);
        }

        // Defaults to the earliest time after its own fallback, so an album with only
        // creation_time 1000 gets 1000 for both timestamps.
        this.latestTimestamp = APIHelper.getLongValue(map, "latest_timestamp",
                        this.earliestTimestamp);
    }

    // ===============================================================================
    // ZumoCollection methods
    // ===============================================================================

    @Override
    public long getCollectionId() {
        // Collections are identified by the album id, not by the folder id in fileId.
        return getAlbumId();
    }

    // ===============================================================================
    // ZumoPhotoAlbum methods
    // ===============================================================================

    @Override
    public long getAlbumId() {
        return id;
    }

    @Override
    public long getFileId() {
        return fileId;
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
    public String getApplicationName() {
        return appName;
    }

    @Override
    public String getAlbumType() {
        return albumType;
    }

    @Override
    public List<Long> getPhotos() {
        return photos;
    }
    
    public int getPhotoCount() {
        // getPhotos hands out the field itself, so when a list exists any change made through it
        // shows up in this count; the stored count is used only for a null list.
        return (photos != null) ? (photos.size()) : (photoCount);
    }
    
    @Override
    public List<Long> getVideos() {
        return videos;
    }
    
    public int getVideoCount() {
        return (videos != null) ? (videos.size()) : (videoCount);
    }

    @Override
    public long getCoverFileId() {
        return coverFileId;
    }

    @Override
    public long getEarliestTimestamp() {
        return earliestTimestamp;
    }

    @Override
    public long getLatestTimestamp() {
        return latestTimestamp;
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
        if (!(obj instanceof ZumoPhotoAlbum)) {
            return false;
        }
        ZumoPhotoAlbum other = (ZumoPhotoAlbum) obj;
        if (getAlbumId() != other.getAlbumId()) {
            return false;
        }
        // For a negative album id, super.equals is Object's identity check, and the same-reference
        // case has already returned true, so two distinct albums are then not equal. Otherwise
        // equal ids also need equal or both-null server ids.
        if (getAlbumId() < 0) {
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
        // createFromParcel reads these fifteen values in this same order; adding, dropping or
        // moving a write without the matching read shifts every later value.
        out.writeLong(id);
        out.writeLong(fileId);
        out.writeString(serverId);
        out.writeString(name);
        out.writeString(appName);
        out.writeString(albumType);
        // Booleans go out as 1 or 0 ints and are turned back by TypeUtils.getBooleanValue on the
        // reading side.
        out.writeInt(deleted ? 1 : 0);
        out.writeInt(truncated ? 1 : 0);
        // Each id list travels as one string from Serializer and is cast back to List<Long> after
        // Serializer.deserialize.
        out.writeString(Serializer.serialize(photos));
        out.writeString(Serializer.serialize(videos));
        // Writes the getter values, so when a list is present the count sent is its size rather
        // than the stored field.
        out.writeInt(getPhotoCount());
        out.writeInt(getVideoCount());
        out.writeLong(coverFileId);
        out.writeLong(earliestTimestamp);
        out.writeLong(latestTimestamp);
    }

    public static final Parcelable.Creator<ZumoPhotoAlbum> CREATOR = new Parcelable.Creator<ZumoPhotoAlbum>() {
                                                                       @Override
                                                                       public ZumoPhotoAlbum createFromParcel(
                                                                                       Parcel source) {
                                                                           long id = source
                                                                                           .readLong();
                                                                           long fileId = source
                                                                                           .readLong();
                                                                           String serverId = source
                                                                                           .readString();
                                                                           String name = source
                                                                                           .readString();
                                                                           String appName = source
                                                                                           .readString();
                                                                           String albumType = source
                                                                                           .readString();
                                                                           boolean deleted = TypeUtils
                                                                                           .getBooleanValue(source
                                                                                                           .readInt());
                                                                           boolean truncated = TypeUtils
                                                                                           .getBooleanValue(source
                                                                                                           .readInt());
                                                                           List<Long> photos = (List<Long>) Serializer
                                                                                           .deserialize(source
                                                                                                           .readString());
                                                                           List<Long> videos = (List<Long>) Serializer
                                                                                           .deserialize(source
                                                                                                           .readString());
                                                                           int photosCount = source.readInt();
                                                                           int videosCount = source.readInt();
                                                                           long coverFileId = source
                                                                                           .readLong();
                                                                           long earliest = source
                                                                                           .readLong();
                                                                           long latest = source
                                                                                           .readLong();
                                                                           // Passes the read values to the field-by-field
                                                                           // constructor, so none of the map fallbacks run
                                                                           // again on a restored album.
                                                                           return new ZumoPhotoAlbum(id,
                                                                                           fileId,
                                                                                           serverId,
                                                                                           name,
                                                                                           appName,
                                                                                           albumType,
                                                                                           deleted,
                                                                                           truncated,
                                                                                           photos,
                                                                                           videos,
                                                                                           photosCount,
                                                                                           videosCount,
                                                                                           coverFileId,
                                                                                           earliest,
                                                                                           latest);
                                                                       }

                                                                       @Override
                                                                       public ZumoPhotoAlbum[] newArray(
                                                                                       int size) {
                                                                           return new ZumoPhotoAlbum[size];
                                                                       }
                                                                   };

    @Override
    public String toString() {
        return getClass().getSimpleName() + " AlbumID=" + getAlbumId() + ", ServerID="
               + getServerId() + ", Name=" + getName();
    }

}
