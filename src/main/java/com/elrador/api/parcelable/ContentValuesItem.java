package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.ZumoCastAPI;
import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ZumoContentValues.Keys;
import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * What files, songs, photos and combined aggregates share: a file on one server backed by a
 * ContentValues. Identity is the file id plus the server id, and parcelling writes that
 * ContentValues as it is.
 */
abstract class ContentValuesItem implements ZumoFileBase, Parcelable {

    protected final ContentValues info;
    private final long            fileId;
    private final String          serverId;

    /**
     * The values must hold "file_id", because getAsLong returns null for a missing key and
     * unboxing that null throws NullPointerException.
     */
    ContentValuesItem(ContentValues cv) {
        info = cv;

        fileId = info.getAsLong(Keys.FILE_ID);
        serverId = info.getAsString(Keys.SERVER_ID);
    }

    /**
     * New values holding only the file id and the server id.
     */
    static ContentValues idValues(long fileId, String serverId) {
        final ContentValues values = new ContentValues();
        values.put(Keys.FILE_ID, fileId);
        values.put(Keys.SERVER_ID, serverId);
        return values;
    }

    /**
     * The values of a file entry of the server: its ids, name, size and modification time. Without
     * "server_id" the id of the given server, if any, is used.
     */
    static ContentValues fileValues(Map<String, Object> fileInfo, LocalServerInfo server) {
        final ContentValues values = idValues(
                        APIHelper.getLongValue(fileInfo, ZumoCastAPI.FILE_ID, -1),
                        APIHelper.getValue(fileInfo, "server_id",
                                        (server != null) ? (server.getServerId()) : (null)));
        values.put(Keys.FILENAME, APIHelper.getValue(fileInfo, "name", null));
        values.put(Keys.FILESIZE, APIHelper.getLongValue(fileInfo, "size", 0));
        // The server reports seconds and this stores milliseconds.
        values.put(Keys.MODIFIED_TIME, APIHelper.getLongValue(fileInfo, "local_modified", 0) * 1000);
        return values;
    }

    /**
     * The file entry under "file_info" of a metadata item of the server.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> fileInfo(Map<String, Object> infoMap) {
        return (Map<String, Object>) infoMap.get("file_info");
    }

    /**
     * Reads the FileCategory name under "category" of a server map. A missing or unknown name
     * gives Other.
     */
    static FileCategory readCategory(Map<String, Object> map) {
        final String name = APIHelper.getValue(map, "category", null);
        if (name != null) {
            for (FileCategory category : FileCategory.values()) {
                if (category.name().equals(name)) {
                    return category;
                }
            }
        }
        return FileCategory.Other;
    }

    protected long getLong(String key, long defaultValue) {
        final Long value = info.getAsLong(key);
        return (value == null) ? (defaultValue) : (value.longValue());
    }

    protected int getInt(String key, int defaultValue) {
        final Integer value = info.getAsInteger(key);
        return (value == null) ? (defaultValue) : (value.intValue());
    }

    protected boolean getBoolean(String key) {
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
    public String getFileName() {
        return info.getAsString(Keys.FILENAME);
    }

    @Override
    public long getFileSize() {
        return getLong(Keys.FILESIZE, 0);
    }

    /**
     * The stored FileCategory, or Other when none is stored.
     */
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
        // Only items of one class compare, so a song is never equal to a photo of the same file.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ContentValuesItem other = (ContentValuesItem) obj;
        if (getFileId() != other.getFileId()) {
            return false;
        }
        // A negative id falls back to Object.equals, so two distinct instances are never equal.
        if (getFileId() < 0) {
            return super.equals(other);
        }
        return StringUtils.equals(serverId, other.serverId);
    }

}
