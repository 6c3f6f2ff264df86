package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.ZumoCastAPI;
import com.elrador.api.interfaces.ZumoCombinedAggregateBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ZumoContentValues.Keys;
import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A node or leaf of the combined aggregate tree backed by a ContentValues, in the columns of the
 * combined_aggr table. Identity is the file id plus the server id, and parcelling writes that
 * ContentValues as it is.
 * <p>
 * A child of get_combined_aggregate_nodes is a map with the node's values at the top level: "id"
 * (media id, the node id), "parent_id" (the parent node's id), "relative_path", "is_leaf"; and its
 * file (a node's folder, a leaf's media file) under "file_info": "server_id",
 * "local_server_file_id", "name", "size", "local_modified" (seconds), "category" (a FileCategory
 * name). The local copy keys children by file id, so every child needs one. Without "server_id"
 * the id of the given server is used.
 */
public class ZumoCombinedAggregate implements ZumoCombinedAggregateBase, Parcelable {

    private final ContentValues info;
    private long                fileId   = -1;
    private final String        serverId;

    /**
     * This constructor is used when unparcelling. The values must hold "file_id", because
     * getAsLong returns null for a missing key and unboxing that null throws NullPointerException.
     */
    public ZumoCombinedAggregate(ContentValues cv) {
        info = cv;

        fileId = info.getAsLong(Keys.FILE_ID);
        serverId = info.getAsString(Keys.SERVER_ID);
    }

    @SuppressWarnings("unchecked")
    public ZumoCombinedAggregate(Map<String, Object> infoMap, LocalServerInfo server) {
        info = new ContentValues();

        Map<String, Object> fileInfo = (Map<String, Object>) infoMap.get("file_info");

        serverId = APIHelper.getValue(fileInfo, "server_id",
                        (server != null) ? (server.getServerId()) : (null));
        fileId = APIHelper.getLongValue(fileInfo, ZumoCastAPI.FILE_ID, -1);

        // info on the file
        info.put(Keys.FILE_ID, fileId);
        info.put(Keys.SERVER_ID, serverId);
        info.put(Keys.FILENAME, APIHelper.getValue(fileInfo, "name", null));
        info.put(Keys.FILESIZE, APIHelper.getLongValue(fileInfo, "size", 0));
        // The server reports seconds and this stores milliseconds.
        info.put(Keys.MODIFIED_TIME, APIHelper.getLongValue(fileInfo, "local_modified", 0) * 1000);
        info.put(Keys.FILE_CATEGORY, ZumoFile.readCategory(fileInfo).ordinal());

        // node values in the top level response
        info.put(Keys.METADATA_ID, APIHelper.getLongValue(infoMap, "id", -1));
        info.put(Keys.PARENT_ID, APIHelper.getLongValue(infoMap, "parent_id", -1));
        info.put(Keys.RELATIVE_PATH, APIHelper.getValue(infoMap, "relative_path", null));
        info.put(Keys.IS_LEAF, APIHelper.getBooleanValue(infoMap, "is_leaf", false));
    }

    private long getLong(String key, long defaultValue) {
        final Long value = info.getAsLong(key);
        return (value == null) ? (defaultValue) : (value.longValue());
    }

    private boolean getBoolean(String key) {
        final Boolean value = info.getAsBoolean(key);
        // A key that was never set reads as false.
        return (value == null) ? (false) : (value.booleanValue());
    }

    @Override
    public int describeContents() {
        return info.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
    public long getMediaId() {
        return getLong(Keys.METADATA_ID, -1);
    }

    @Override
    public String getFileName() {
        return info.getAsString(Keys.FILENAME);
    }

    @Override
    public long getFileSize() {
        return getLong(Keys.FILESIZE, 0);
    }

    @Override
    public FileCategory getCategory() {
        final Integer category = info.getAsInteger(Keys.FILE_CATEGORY);
        return (category == null) ? (FileCategory.Other) : (FileCategory.getFileType(category));
    }

    @Override
    public long getLastModified() {
        return getLong(Keys.MODIFIED_TIME, 0);
    }

    @Override
    public String getRelativePath() {
        return info.getAsString(Keys.RELATIVE_PATH);
    }

    @Override
    public boolean isLeaf() {
        return getBoolean(Keys.IS_LEAF);
    }

    @Override
    public boolean isNode() {
        return !isLeaf();
    }

    @Override
    public boolean isFileCached() {
        return getBoolean(Keys.FILE_CACHED);
    }

    @Override
    public boolean isUserDownload() {
        return getBoolean(Keys.USER_DOWNLOAD);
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
        if (!(obj instanceof ZumoCombinedAggregate)) {
            return false;
        }
        ZumoCombinedAggregate other = (ZumoCombinedAggregate) obj;
        if (getFileId() != other.getFileId()) {
            return false;
        }
        // A negative id falls back to Object.equals, so two distinct instances are never equal.
        if (getFileId() < 0) {
            return super.equals(other);
        }
        return StringUtils.equals(serverId, other.serverId);
    }

    public static final Parcelable.Creator<ZumoCombinedAggregate> CREATOR = new Parcelable.Creator<ZumoCombinedAggregate>() {
                                                                              @Override
                                                                              public ZumoCombinedAggregate createFromParcel(final Parcel source) {
                                                                                  return new ZumoCombinedAggregate(
                                                                                                  (ContentValues) source.readParcelable(null));
                                                                              }

                                                                              @Override
                                                                              public ZumoCombinedAggregate[] newArray(final int size) {
                                                                                  return new ZumoCombinedAggregate[size];
                                                                              }
                                                                          };

}
