package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoPhotoBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ZumoContentValues.Keys;
import com.elrador.utils.APIHelper;

import java.util.Map;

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
public class ZumoPhoto extends ContentValuesItem implements ZumoMedia, ZumoPhotoBase {

    /**
     * This constructor is used when unparcelling. The values must hold "file_id", because
     * getAsLong returns null for a missing key and unboxing that null throws NullPointerException.
     */
    public ZumoPhoto(ContentValues cv) {
        super(cv);
    }

    public ZumoPhoto(Map<String, Object> infoMap, LocalServerInfo server) {
        super(fileValues(fileInfo(infoMap), server));

        // metadata values in the top level response
        info.put(Keys.METADATA_ID, APIHelper.getLongValue(infoMap, "id", -1));
        // A top-level "deleted" wins over the flag in "file_info".
        info.put(Keys.DELETED, APIHelper.getBooleanValue(infoMap, "deleted",
                        APIHelper.getBooleanValue(fileInfo(infoMap), "deleted", false)));

        // Same rule as for videos: a date taken in seconds, else the modification time.
        long timeTaken = APIHelper.getLongValue(infoMap, "date_taken", -1);
        timeTaken = (timeTaken > 0) ? (timeTaken * 1000) : (getLastModified());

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

    public long getMediaId() {
        return getLong(Keys.METADATA_ID, -1);
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.Photo;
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
    public void setUserDownload(boolean download) {
        info.put(Keys.USER_DOWNLOAD, download);
    }

    @Override
    public boolean isDeleted() {
        return getBoolean(Keys.DELETED);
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
