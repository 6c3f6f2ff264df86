/*
 * String constants grouped into Keys, which name content-value entries, and Values, which hold
 * fixed entry values; the file holds no state and runs no logic.
 */
package com.elrador.constants.internal;

/**
 * Internal Constants for Content Values Keys and Values
 */
public final class ZumoContentValues {

    /**
     * These are data values, not key names; since the two strings differ, an equals check tells
     * one from the other.
     */
    public static class Values {
        public static final String FILETYPE_DIRECTORY = "folder";
        public static final String FILETYPE_FILE = "file";
    }

    /**
     * Several key strings differ from their constant names (FILETYPE is "type", FILESIZE is
     * "size", FILE_CATEGORY is "category"), so search by the string when tracing where a column is
     * read or written.
     */
    public static class Keys {
        /**
         * "id" is the same literal that DBRow.insert sets to null and that DBRow.update and delete
         * match with "id=?"; those calls use their own literals, so changing the string here alone
         * leaves them unchanged.
         */
        public static final String INTERNAL_ID = "id";
        public static final String ALBUM_ID = "album_id";
        public static final String PARENT_ID = "parent_id";
        public static final String ARTIST_ALBUM_COUNT = "artist_album_count";
        public static final String ALBUM = "album";
        public static final String ALBUM_INDEX = "album_index";
        /**
         * The stored key reads "has_album_art", not the constant's name.
         */
        public static final String ALBUM_ART_PRESENT = "has_album_art";
        public static final String ARTIST = "artist";
        public static final String AMG_ID = "amg_id";
        public static final String ALBUM_ARTIST = "album_artist";
        public static final String ARTIST_INDEX = "artist_index";
        public static final String ARTIST_SONG_COUNT = "artist_song_count";
        public static final String AUTHOR = "author";
        public static final String LENGTH = "length";
        public static final String TITLE = "title";
        public static final String TITLE_INDEX = "title_index";
        public static final String SORT_ALBUM = "sort_album";
        public static final String SORT_ARTIST = "sort_artist";
        public static final String SORT_TITLE = "sort_title";
        public static final String YEAR = "year";
        public static final String GENRE = "genre";
        public static final String TRACK = "track";
        public static final String USER_DEFINED = "user_defined";
        public static final String MIME_TYPE = "mime_type";
        /**
         * The key string is "user_downloaded", with a trailing "ed" that the constant name lacks.
         */
        public static final String USER_DOWNLOAD = "user_downloaded";
        public static final String DELETED = "deleted";
        public static final String CAN_OPEN = "can_open";
        public static final String FIRST_DISCOVERY = "first_discovery";
        public static final String LAST_ACCESSED = "last_accessed";
        public static final String LAST_FETCHED = "last_fetched";
        public static final String METADATA_ID = "metadata_id";
        public static final String FILE_ID = "file_id";
        public static final String PATH = "path";
        public static final String FILETYPE = "type";
        public static final String IS_LEAF = "is_leaf";
        public static final String FILESIZE = "size";
        public static final String FILENAME = "file_name";
        public static final String CAMERA_MAKE = "camera_make";
        public static final String CAMERA_MODEL = "camera_model";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String DATE_TAKEN = "date_taken";
        public static final String ORIENTATION = "orientation";
        public static final String LONGITUDE = "longitude";
        public static final String LATITUDE = "latitude";
        public static final String ALTITUDE = "altitude";
        public static final String LOCATION = "location";
        public static final String PREVIEW_CACHED = "preview_cached";
        public static final String PREVIEW_URL = "preview_url";
        public static final String PREVIEW_TYPE = "preview_type";
        public static final String THUMBNAIL_CACHED = "thumbnail_cached";
        public static final String PARENT_FILE_ID = "parent_file_id";
        public static final String FILE_CACHED = "file_cached";
        public static final String FILE_CATEGORY = "category";
        public static final String DIGEST = "digest";
        public static final String IS_ORIGINAL = "is_original";
        public static final String RELATIVE_PATH = "relative_path";
        public static final String IS_COMPLETE = "is_complete";
        public static final String DISK = "disk";
        /**
         * Unlike LAST_ACCESSED and LAST_FETCHED, this constant's key is "last_modified" rather
         * than a form of its own name.
         */
        public static final String MODIFIED_TIME = "last_modified";
        public static final String SERVER_ID = "server_id";
        public static final String DRM = "drm";
        /**
         * The key is just "local_file_id"; the CACHED_FILE prefix appears only in the constant
         * name.
         */
        public static final String CACHED_FILE_LOCAL_FILE_ID = "local_file_id";
        public static final String CONNECTION_TYPE = "connection_type";
        public static final String SERVER_NAME = "server_name";
        /**
         * The key is the bare "platform", without the "server_" prefix that SERVER_ID and
         * SERVER_NAME carry in their strings.
         */
        public static final String SERVER_PLATFORM = "platform";
        public static final String API_VERSION = "api_version";
        public static final String CHECKSUM = "checksum";
        public static final String AUDIO_STREAMS = "audio_streams";
        public static final String SUBTITLE_STREAMS = "subtitle_streams";
    }

}
