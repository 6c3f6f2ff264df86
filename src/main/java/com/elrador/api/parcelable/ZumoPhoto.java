package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.ZumoCastAPI;
import com.elrador.api.interfaces.ZumoPhotoBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ZumoContentValues.Keys;
import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A photo backed by a ContentValues, in the columns of the photos table. Identity is the file id
 * plus the server id, and parcelling writes that ContentValues as it is.
 * <p>
 * A photo of the server (an item of get_changed_photos) is a map with the photo's metadata at the
 * top level: "id" (media id), "deleted", "width", "height", "orientation", "date_taken" (seconds;
 * missing or not positive falls back on the file's modification time), "mime_type", "album",
 * "album_id", "author", "latitude", "longitude", "altitude", "location", "camera_make",
 * "camera_model"; and its file under "file_info": "server_id", "local_server_file_id", "name",
 * "size", "local_modified" (seconds), "deleted".
 */
public class ZumoPhoto implements ZumoMedia, ZumoPhotoBase {

    private final ContentValues info;
    private long                fileId   = -1;
    private final String        serverId;

    /**
     * This constructor is used when unparcelling. The values must hold "file_id", because
     * getAsLong returns null for a missing key and unboxing that null throws NullPointerException.
     */
    public ZumoPhoto(ContentValues cv) {
        info = cv;

        fileId = info.getAsLong(Keys.FILE_ID);
        serverId = info.getAsString(Keys.SERVER_ID);
    }

    @SuppressWarnings("unchecked")
    public ZumoPhoto(Map<String, Object> infoMap, LocalServerInfo server) {
        info = new ContentValues();

        Map<String, Object> fileInfo = (Map<String, Object>) infoMap.get("file_info");

        serverId = APIHelper.getValue(fileInfo, "server_id",
                        (server != null) ? (server.getServerId()) : (null));
        fileId = APIHelper.getLongValue(fileInfo, ZumoCastAPI.FILE_ID, -1);

        // The server reports seconds and this stores milliseconds.
        final long lastModified = APIHelper.getLongValue(fileInfo, "local_modified", 0) * 1000;

        // info on the file
        info.put(Keys.FILE_ID, fileId);
        info.put(Keys.SERVER_ID, serverId);
        info.put(Keys.FILENAME, APIHelper.getValue(fileInfo, "name", null));
        info.put(Keys.FILESIZE, APIHelper.getLongValue(fileInfo, "size", 0));
        info.put(Keys.MODIFIED_TIME, lastModified);

        // metadata values in the top level response
        info.put(Keys.METADATA_ID, APIHelper.getLongValue(infoMap, "id", -1));
        // A top-level "deleted" wins over the flag in "file_info".
        info.put(Keys.DELETED,
                        APIHelper.getBooleanValue(infoMap,
                                        "deleted",
                                        APIHelper.getBooleanValue(fileInfo, "deleted", false)));

        // Same rule as for videos: a date taken in seconds, else the modification time.
        long timeTaken = APIHelper.getLongValue(infoMap, "date_taken", -1);
        timeTaken = (timeTaken > 0) ? (timeTaken * 1000) : (lastModified);

        info.put(Keys.WIDTH, APIHelper.getIntValue(infoMap, "width", -1));
        info.put(Keys.HEIGHT, APIHelper.getIntValue(infoMap, "height", -1));
        info.put(Keys.ORIENTATION, APIHelper.getIntValue(infoMap, "orientation", 0));
        info.put(Keys.DATE_TAKEN, timeTaken);
        info.put(Keys.MIME_TYPE, APIHelper.getValue(infoMap, "mime_type", null));
        info.put(Keys.ALBUM, APIHelper.getValue(infoMap, "album", null));
        info.put(Keys.ALBUM_ID, APIHelper.getLongValue(infoMap, "album_id", -1));
        info.put(Keys.AUTHOR, APIHelper.getValue(infoMap, "author", null));
        info.put(Keys.LATITUDE, APIHelper.getValue(infoMap, "latitude", null));
        info.put(Keys.LONGITUDE, APIHelper.getValue(infoMap, "longitude", null));
        info.put(Keys.ALTITUDE, APIHelper.getValue(infoMap, "altitude", null));
        info.put(Keys.LOCATION, APIHelper.getValue(infoMap, "location", null));
        info.put(Keys.CAMERA_MAKE, APIHelper.getValue(infoMap, "camera_make", null));
        info.put(Keys.CAMERA_MODEL, APIHelper.getValue(infoMap, "camera_model", null));
    }

    private long getLong(String key, long defaultValue) {
        final Long value = info.getAsLong(key);
        return (value == null) ? (defaultValue) : (value.longValue());
    }

    private int getInt(String key, int defaultValue) {
        final Integer value = info.getAsInteger(key);
        return (value == null) ? (defaultValue) : (value.intValue());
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
        return FileCategory.Photo;
    }

    @Override
    public long getLastModified() {
        return getLong(Keys.MODIFIED_TIME, 0);
    }

    public int getWidth() {
        return getInt(Keys.WIDTH, -1);
    }

    public int getHeight() {
        return getInt(Keys.HEIGHT, -1);
    }

    public int getOrientation() {
        return getInt(Keys.ORIENTATION, 0);
    }

    /**
     * In milliseconds.
     */
    public long getDateTaken() {
        return getLong(Keys.DATE_TAKEN, 0);
    }

    public String getMimeType() {
        return info.getAsString(Keys.MIME_TYPE);
    }

    public String getAlbum() {
        return info.getAsString(Keys.ALBUM);
    }

    public long getAlbumId() {
        return getLong(Keys.ALBUM_ID, -1);
    }

    public String getAuthor() {
        return info.getAsString(Keys.AUTHOR);
    }

    public String getLatitude() {
        return info.getAsString(Keys.LATITUDE);
    }

    public String getLongitude() {
        return info.getAsString(Keys.LONGITUDE);
    }

    public String getAltitude() {
        return info.getAsString(Keys.ALTITUDE);
    }

    public String getLocation() {
        return info.getAsString(Keys.LOCATION);
    }

    public String getCameraMake() {
        return info.getAsString(Keys.CAMERA_MAKE);
    }

    public String getCameraModel() {
        return info.getAsString(Keys.CAMERA_MODEL);
    }

    @Override
    public void setFileCached(boolean cached) {
        info.put(Keys.FILE_CACHED, cached);
    }

    @Override
    public boolean isFileCached() {
        return getBoolean(Keys.FILE_CACHED);
    }

    @Override
    public void setUserDownload(boolean download) {
        info.put(Keys.USER_DOWNLOAD, download);
    }

    @Override
    public boolean isUserDownload() {
        return getBoolean(Keys.USER_DOWNLOAD);
    }

    @Override
    public boolean isDeleted() {
        return getBoolean(Keys.DELETED);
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
        if (!(obj instanceof ZumoPhoto)) {
            return false;
        }
        ZumoPhoto other = (ZumoPhoto) obj;
        if (getFileId() != other.getFileId()) {
            return false;
        }
        // A negative id falls back to Object.equals, so two distinct instances are never equal.
        if (getFileId() < 0) {
            return super.equals(other);
        }
        return StringUtils.equals(serverId, other.serverId);
    }

    public static final Parcelable.Creator<ZumoPhoto> CREATOR = new Parcelable.Creator<ZumoPhoto>() {
                                                                  @Override
                                                                  public ZumoPhoto createFromParcel(final Parcel source) {
                                                                      return new ZumoPhoto(
                                                                                      (ContentValues) source.readParcelable(null));
                                                                  }

                                                                  @Override
                                                                  public ZumoPhoto[] newArray(final int size) {
                                                                      return new ZumoPhoto[size];
                                                                  }
                                                              };

}
