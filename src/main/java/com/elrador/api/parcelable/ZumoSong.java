package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ZumoContentValues.Keys;
import com.elrador.utils.APIHelper;

import java.util.Map;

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
public class ZumoSong extends ContentValuesItem implements ZumoMedia, ZumoSongBase {

    /**
     * This constructor is used when unparcelling. The values must hold "file_id", because
     * getAsLong returns null for a missing key and unboxing that null throws NullPointerException.
     */
    public ZumoSong(ContentValues cv) {
        super(cv);
    }

    /**
     * A song known only by its file, e.g. one picked in the file list. The file name stands in for
     * the missing title. A file id of -1 and no names make the "all songs" row of the album list.
     */
    public ZumoSong(long fileId, String serverId, String artist, String album, String fileName) {
        super(idValues(fileId, serverId));

        info.put(Keys.METADATA_ID, -1L);
        info.put(Keys.ARTIST, artist);
        info.put(Keys.ALBUM, album);
        info.put(Keys.TITLE, fileName);
        info.put(Keys.FILENAME, fileName);
    }

    public ZumoSong(Map<String, Object> infoMap, LocalServerInfo server) {
        super(fileValues(fileInfo(infoMap), server));

        // metadata values in the top level response
        info.put(Keys.METADATA_ID, APIHelper.getLongValue(infoMap, "id", -1));
        // A top-level "deleted" wins over the flag in "file_info".
        info.put(Keys.DELETED, APIHelper.getBooleanValue(infoMap, "deleted",
                        APIHelper.getBooleanValue(fileInfo(infoMap), "deleted", false)));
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

    @Override
    public long getMediaId() {
        return getLong(Keys.METADATA_ID, -1);
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.Music;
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
        return getInt(Keys.DISK, 0);
    }

    @Override
    public int getTrack() {
        return getInt(Keys.TRACK, 0);
    }

    @Override
    public int getLength() {
        return getInt(Keys.LENGTH, 0);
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
        return getInt(Keys.ARTIST_ALBUM_COUNT, 0);
    }

    /**
     * Only set when this song stands for an artist row; 0 otherwise.
     */
    public int getArtistSongCount() {
        return getInt(Keys.ARTIST_SONG_COUNT, 0);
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
