package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.ZumoCastAPI;
import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ZumoContentValues.Keys;
import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A song backed by a ContentValues, in the columns of the songs table (plus "artist_album_count"
 * and "artist_song_count" when it stands for an artist row). Identity is the file id plus the
 * server id, and parcelling writes that ContentValues as it is.
 * <p>
 * A song of the server (an item of get_changed_songs) is a map with the song's tags at the top
 * level: "id" (media id), "deleted", "genre", "album_artist", "artist", "album", "title", "disk",
 * "track", "length" (whole seconds), "year", "drm", "checksum", "amg_id"; and its file under
 * "file_info": "server_id", "local_server_file_id", "name", "size", "local_modified" (seconds),
 * "deleted".
 */
public class ZumoSong implements ZumoMedia, ZumoSongBase {

    private final ContentValues info;
    private long                fileId   = -1;
    private final String        serverId;

    /**
     * This constructor is used when unparcelling. The values must hold "file_id", because
     * getAsLong returns null for a missing key and unboxing that null throws NullPointerException.
     */
    public ZumoSong(ContentValues cv) {
        info = cv;

        fileId = info.getAsLong(Keys.FILE_ID);
        serverId = info.getAsString(Keys.SERVER_ID);
    }

    /**
     * A song known only by its file, e.g. one picked in the file list. The file name stands in for
     * the missing title. A file id of -1 and no names make the "all songs" row of the album list.
     */
    public ZumoSong(long fileId, String serverId, String artist, String album, String fileName) {
        info = new ContentValues();

        this.fileId = fileId;
        this.serverId = serverId;

        info.put(Keys.FILE_ID, fileId);
        info.put(Keys.SERVER_ID, serverId);
        info.put(Keys.METADATA_ID, -1L);
        info.put(Keys.ARTIST, artist);
        info.put(Keys.ALBUM, album);
        info.put(Keys.TITLE, fileName);
        info.put(Keys.FILENAME, fileName);
    }

    @SuppressWarnings("unchecked")
    public ZumoSong(Map<String, Object> infoMap, LocalServerInfo server) {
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

        // metadata values in the top level response
        info.put(Keys.METADATA_ID, APIHelper.getLongValue(infoMap, "id", -1));
        // A top-level "deleted" wins over the flag in "file_info".
        info.put(Keys.DELETED,
                        APIHelper.getBooleanValue(infoMap,
                                        "deleted",
                                        APIHelper.getBooleanValue(fileInfo, "deleted", false)));
        info.put(Keys.GENRE, APIHelper.getValue(infoMap, "genre", null));
        info.put(Keys.ALBUM_ARTIST, APIHelper.getValue(infoMap, "album_artist", null));
        info.put(Keys.ARTIST, APIHelper.getValue(infoMap, "artist", null));
        info.put(Keys.ALBUM, APIHelper.getValue(infoMap, "album", null));
        info.put(Keys.TITLE, APIHelper.getValue(infoMap, "title", null));
        info.put(Keys.DISK, APIHelper.getIntValue(infoMap, "disk", 0));
        info.put(Keys.TRACK, APIHelper.getIntValue(infoMap, "track", 0));
        info.put(Keys.LENGTH, APIHelper.getIntValue(infoMap, "length", 0));
        info.put(Keys.YEAR, APIHelper.getIntValue(infoMap, "year", 0));
        info.put(Keys.DRM, APIHelper.getBooleanValue(infoMap, "drm", false));
        info.put(Keys.CHECKSUM, APIHelper.getValue(infoMap, "checksum", null));
        info.put(Keys.AMG_ID, APIHelper.getValue(infoMap, "amg_id", null));
    }

    private long getLong(String key, long defaultValue) {
        final Long value = info.getAsLong(key);
        return (value == null) ? (defaultValue) : (value.longValue());
    }

    private int getInt(String key) {
        final Integer value = info.getAsInteger(key);
        return (value == null) ? (0) : (value.intValue());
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
        return FileCategory.Music;
    }

    @Override
    public long getLastModified() {
        return getLong(Keys.MODIFIED_TIME, 0);
    }

    @Override
    public boolean isDrmProtected() {
        return getBoolean(Keys.DRM);
    }

    @Override
    public String getGenre() {
        return info.getAsString(Keys.GENRE);
    }

    @Override
    public String getAlbumArtist() {
        return info.getAsString(Keys.ALBUM_ARTIST);
    }

    @Override
    public String getArtist() {
        return info.getAsString(Keys.ARTIST);
    }

    @Override
    public String getAlbum() {
        return info.getAsString(Keys.ALBUM);
    }

    @Override
    public String getTitle() {
        return info.getAsString(Keys.TITLE);
    }

    @Override
    public int getDisk() {
        return getInt(Keys.DISK);
    }

    @Override
    public int getTrack() {
        return getInt(Keys.TRACK);
    }

    @Override
    public int getLength() {
        return getInt(Keys.LENGTH);
    }

    @Override
    public String getChecksum() {
        return info.getAsString(Keys.CHECKSUM);
    }

    @Override
    public String getAmgId() {
        return info.getAsString(Keys.AMG_ID);
    }

    /**
     * Only set when this song stands for an artist row; 0 otherwise.
     */
    public int getArtistAlbumCount() {
        return getInt(Keys.ARTIST_ALBUM_COUNT);
    }

    /**
     * Only set when this song stands for an artist row; 0 otherwise.
     */
    public int getArtistSongCount() {
        return getInt(Keys.ARTIST_SONG_COUNT);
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
        if (!(obj instanceof ZumoSong)) {
            return false;
        }
        ZumoSong other = (ZumoSong) obj;
        if (getFileId() != other.getFileId()) {
            return false;
        }
        // A negative id falls back to Object.equals, so two distinct instances are never equal.
        if (getFileId() < 0) {
            return super.equals(other);
        }
        return StringUtils.equals(serverId, other.serverId);
    }

    public static final Parcelable.Creator<ZumoSong> CREATOR = new Parcelable.Creator<ZumoSong>() {
                                                                 @Override
                                                                 public ZumoSong createFromParcel(final Parcel source) {
                                                                     return new ZumoSong(
                                                                                     (ContentValues) source.readParcelable(null));
                                                                 }

                                                                 @Override
                                                                 public ZumoSong[] newArray(final int size) {
                                                                     return new ZumoSong[size];
                                                                 }
                                                             };

}
