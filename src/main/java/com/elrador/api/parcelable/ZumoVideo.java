/*
 * Represents one video file from a media server as a Parcelable whose state lives almost entirely
 * in one ContentValues, with only the file id and server id also copied into fields. The map
 * constructor flattens a server metadata response: it reads identity, size and name from the
 * nested file_info map and video metadata from the top level. The ContentValues constructor
 * rebuilds an object from those same keys, which is how CREATOR restores a parceled instance.
 * Getters read back from the ContentValues, and the cache and download setters write into it so
 * their flags are parceled too.
 */
package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoVideoBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.configuration.BrandSettings;
import com.elrador.constants.FileCategory;
import com.elrador.utils.APIHelper;
import com.elrador.utils.TypeUtils;

import java.util.List;
import java.util.Map;

public class ZumoVideo implements ZumoMedia, ZumoVideoBase {

    /**
     * Holds every value the getters read; writeToParcel sends only this, so a value must be put
     * here to survive a Parcel round trip.
     */
    private final ContentValues info;
    private long                fileId   = -1;
    private final String        serverId;

    /**
     * CREATOR restores parceled instances through this constructor, so the ContentValues must
     * carry file_id and server_id; the given object is kept as the backing store, not rebuilt.
     */
    public ZumoVideo(ContentValues cv) {
        info = cv;

        fileId = info.getAsLong("file_id");
        serverId = info.getAsString("server_id");
    }

    /**
     * Throws UnsupportedOperationException when no LocalServerInfo is given; beyond that null
     * check the server argument is not read.
     */
    public ZumoVideo(Map<String, Object> infoMap, LocalServerInfo server) {

        if ( server == null)
        {
        	throw new UnsupportedOperationException(BrandSettings.getZumoCastBrandName() 
        					+ " does not support Video Metadata");
        }
        
        info = new ContentValues();
        
        Map<String, Object> fileInfo = (Map<String, Object>) infoMap.get("file_info");

        serverId = APIHelper.getValue(fileInfo, "server_id", null);
        fileId   = APIHelper.getLongValue(fileInfo, "local_server_file_id", -1);
        
        // local_modified is multiplied by 1000 before it is stored as last_modified, e.g. 1500
        // becomes 1500000; a missing value gives 0.
        final long lastModified = APIHelper.getLongValue(fileInfo, "local_modified", 0) * 1000;

        // info on this object
        info.put("file_id", fileId);
        // These go under the keys the ContentValues constructor reads back, which is how fileId
        // and serverId are restored after parceling.
        info.put("server_id", serverId);
        info.put("last_modified", lastModified);
        info.put("size", APIHelper.getLongValue(fileInfo, "size", 0));

        // metadata values in "file_info"
        info.put("file_name", APIHelper.getValue(fileInfo, "name", null));

        // metadata values in the top level response
        info.put("metadata_id", APIHelper.getLongValue(infoMap, "id", -1));
        // The top-level deleted flag wins; when it is absent the one in file_info is used, and
        // when both are absent the video counts as not deleted.
        info.put("deleted",
                        APIHelper.getBooleanValue(infoMap,
                                        "deleted",
                                        APIHelper.getBooleanValue(fileInfo, "deleted", false)));
        info.put("parent_id", APIHelper.getLongValue(infoMap, "parent_id", -1));
        info.put("relative_path", APIHelper.getValue(infoMap, "relative_path", null));

        // unix timestamp
        long timeTaken = APIHelper.getLongValue(infoMap, "date_taken", -1);

        // if timeTaken is not provided, fall back on the modified time
        if (timeTaken > 0) {
            // A positive date_taken is scaled by 1000 like local_modified; zero, negative or
            // missing (default -1) takes the already scaled lastModified, e.g. no date_taken and
            // local_modified 1500 give 1500000.
            timeTaken *= 1000;
        } else {
            timeTaken = lastModified;
        }

        // Missing height and width default to -1, which isNode reads as the mark of a node rather
        // than a video.
        info.put("height", APIHelper.getIntValue(infoMap, "height", -1));
        info.put("width", APIHelper.getIntValue(infoMap, "width", -1));
        info.put("date_taken", timeTaken);
        info.put("length", APIHelper.getDoubleValue(infoMap, "length", 0.0));
        info.put("drm", APIHelper.getBooleanValue(infoMap, "drm", false));
        info.put("can_open", APIHelper.getBooleanValue(infoMap, "can_open", false));
        info.put("album", APIHelper.getValue(infoMap, "album", null));
        info.put("album_id", APIHelper.getLongValue(infoMap, "album_id", -1));
    }

    @Override
    public int describeContents() {
        return info.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ContentValues is written; CREATOR reads it back and passes it to the
        // ContentValues constructor.
        dest.writeParcelable(info, 0);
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
    public String getFileName() {
        return info.getAsString("file_name");
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.Video;
    }

    @Override
    public long getMediaId() {
        return info.getAsLong("metadata_id");
    }

    @Override
    public long getLastModified() {
        return info.getAsLong("last_modified");
    }

    @Override
    public boolean isNode() {
        // A node needs both dimensions negative, e.g. -1 by -1 from a response without them; width
        // 1920 with height -1 is already a leaf.
        return (getWidth() < 0 && getHeight() < 0);
    }

    @Override
    public boolean isLeaf() {
        return !isNode();
    }

    @Override
    public boolean isVideo() {
        // Any leaf counts as a video, so this rests on the same width and height test.
        return isLeaf();
    }

    @Override
    public double getLength() {
        return info.getAsDouble("length");
    }

    @Override
    public int getHeight() {
        return info.getAsInteger("height");
    }

    @Override
    public int getWidth() {
        return info.getAsInteger("width");
    }

    @Override
    public long getDateTaken() {
        return info.getAsLong("date_taken");
    }

    @Override
    public String getRelativePath() {
        return info.getAsString("relative_path");
    }

    @Override
    public List<String> getAudioStreams() {
        return TypeUtils.toStringList(info.getAsString("audio_streams"));
    }

    @Override
    public List<String> getSubtitleStreams() {
        return TypeUtils.toStringList(info.getAsString("subtitle_streams"));
    }

    @Override
    @Deprecated
    public String getAlbum() {
        return info.getAsString("album");
    }

    @Override
    @Deprecated
    public long getAlbumId() {
        return info.getAsLong("album_id");
    }

    public boolean getCanOpen() {
        return info.getAsBoolean("can_open");
    }

    public boolean isDrmProtected() {
        return info.getAsBoolean("drm");
    }

    @Override
    public void setFileCached(boolean cached) {
        // Kept in the ContentValues so the flag is parceled with the rest; isFileCached reports
        // false until this is called.
        info.put("file_cached", cached);
    }

    @Override
    public boolean isFileCached() {
        Boolean retValue = info.getAsBoolean("file_cached");
        return (retValue == null) ? (false) : (retValue.booleanValue());
    }

    @Override
    public void setUserDownload(boolean download) {
        info.put("user_downloaded", download);
    }

    @Override
    public boolean isUserDownload() {
        Boolean retValue = info.getAsBoolean("user_downloaded");
        return (retValue == null) ? (false) : (retValue.booleanValue());
    }

    @Override
    public boolean isDeleted() {
        // A ContentValues without a deleted key makes the video count as not deleted.
        Boolean retValue = info.getAsBoolean("deleted");
        return (retValue == null) ? (false) : (retValue.booleanValue());
    }

    @Override
    public long getFileSize() {
        return info.getAsLong("size");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " FileID=" + getFileId() + ", ServerID="
               + getServerId() + ", FileName=" + getFileName();
    }

    // ===============================================================================
    // HASHCODE / EQUALS
    // ===============================================================================

    @Override
    public int hashCode() {
        // Hashes the two values equals compares: fileId folded to int by XOR of its high and low
        // halves, then the serverId hash, or 0 for null.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (fileId ^ (fileId >>> 32));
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
        if (!(obj instanceof ZumoVideo)) {
            return false;
        }
        ZumoVideo other = (ZumoVideo) obj;
        if (getFileId() != other.getFileId()) {
            return false;
        }
        // For a negative file id, super.equals is Object's identity check, and the same-reference
        // case has already returned, so two distinct instances are then not equal. Otherwise equal
        // ids also need equal or both-null server ids.
        if (getFileId() < 0) {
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

    public ZumoFile toBasicZumoFile() {
        // Puts the Video category ordinal into this instance's own ContentValues before handing it
        // to ZumoFile, so the key stays on this object afterwards.
        info.put("category", FileCategory.Video.ordinal());
        return new ZumoFile(info);
    }

    public static final Parcelable.Creator<ZumoVideo> CREATOR = new Parcelable.Creator<ZumoVideo>() {
                                                                  @Override
                                                                  public ZumoVideo createFromParcel(final Parcel source) {
                                                                      return new ZumoVideo(
                                                                                      (ContentValues) source.readParcelable(null));
                                                                  }

                                                                  @Override
                                                                  public ZumoVideo[] newArray(final int size) {
                                                                      return new ZumoVideo[size];
                                                                  }
                                                              };

}
