/*
 * Holds the app's SQL statements as enum constants, one query string each, with ? placeholders
 * that callers fill by position after calling getQuery. Many media queries LEFT JOIN remote_files
 * on both file_id and server_id to add file_cached and user_downloaded. A few constants extend an
 * earlier one's text. That works because enum constants are built in declaration order.
 */
package com.elrador.db;

import com.elrador.constants.FileCategory;

/**
 * Each constant is fixed when the class loads. Parameter order in the query text is the order
 * callers must bind values in.
 */
public enum SQL {
    // RemoteFile
    //======================== REMOTE FILES TABLE ========================
    FILE_GET_BY_FILE_ID("SELECT * FROM remote_files WHERE file_id=? AND server_id=?"),
    FILE_GET_CHILDREN("SELECT * FROM remote_files WHERE parent_id=?"),
    /**
     * Folders or entries with higher type values sort first. Within a type, names sort
     * case-insensitively through LOWER.
     */
    FILE_GET_CHILDREN_OF_TYPE("SELECT * FROM remote_files WHERE parent_id=? AND category=? ORDER BY type DESC, LOWER(file_name)"),
    /**
     * The count query returns one row even when nothing matches; the value is then 0.
     */
    FILE_GET_NUM_CHILDREN("SELECT count(*) FROM remote_files WHERE parent_id=?"),
    FILE_GET_CHILD_BY_NAME("SELECT * FROM remote_files WHERE parent_id=? AND file_name=?"),
    FILE_GET_BY_ID("SELECT * FROM remote_files WHERE id=?"),
    /**
     * The Photo ordinal is baked into the text at class load. Reordering FileCategory changes
     * which stored category value matches. A row qualifies if the full file is cached, or if it is
     * a photo whose preview is cached.
     */
    FILE_ALL_USER_DOWNLOADS("SELECT * FROM remote_files WHERE user_downloaded=1 AND (file_cached=1 OR "
            + "(category=" + FileCategory.Photo.ordinal() + " AND preview_cached=1"
            + ")) ORDER BY type DESC, LOWER(file_name)"),
    /**
     * Same download filter as above, narrowed by one bound category value, which is the only
     * parameter.
     */
    FILE_USER_DOWNLOADS_OF_TYPE("SELECT * FROM remote_files WHERE user_downloaded=1 AND (file_cached" +
            "=1 OR (category=" + FileCategory.Photo.ordinal() + " AND preview_cached=1" +
            ")) AND category=? ORDER BY type DESC, LOWER(file_name)"),

    //======================== SONGS TABLE ========================
    SONG_GET_BY_ID("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
            "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id" +
            " AND songs.server_id = f.server_id WHERE songs.id=?"),
    /**
     * The LEFT JOIN keeps songs that have no remote_files row; for those songs file_cached and
     * user_downloaded come back NULL.
     */
    SONG_GET_BY_FILE_ID("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
            "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id" +
            " AND songs.server_id = f.server_id WHERE songs.file_id=? AND songs." +
            "server_id=?"),
    /**
     * Each artist appears once. Ordering uses sort_artist, not the displayed name.
     */
    SONG_GET_ALL_ARTISTS("SELECT DISTINCT artist FROM songs ORDER BY sort_artist"),
    SONG_GET_ALL_ALBUMS("SELECT DISTINCT album FROM songs ORDER BY sort_album"),
    /**
     * Parameters are page size, then rows to skip. For example, the third page of 50 binds 50 and
     * 100. Ordering by songs.id keeps the pages stable.
     */
    SONG_GET_ALL_SONGS("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
            "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id" +
            " AND songs.server_id = f.server_id ORDER BY songs.id LIMIT ? OFFSET ?"),
    /**
     * Only album names for the bound artist, each listed once.
     */
    SONG_GET_ALBUMS_BY_ARTIST("SELECT DISTINCT album FROM songs WHERE artist=? ORDER BY sort_album"),
    /**
     * Binds artist, limit, offset in that order.
     */
    SONG_GET_SONGS_BY_ARTIST("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
            "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id" +
            " AND songs.server_id = f.server_id WHERE artist=? ORDER BY sort_title LIMIT ? OFFSET ?"),
    /**
     * Tracks keep album order. sort_title breaks ties between equal track numbers.
     */
    SONG_GET_SONGS_BY_ALBUM("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
            "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id" +
            " AND songs.server_id = f.server_id WHERE album=? ORDER BY track,sort_title LIMIT ? OFFSET ?"),
    /**
     * Four parameters: artist, album, limit, offset.
     */
    SONG_GET_SONGS_BY_ARTIST_AND_ALBUM("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
            "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id" +
            " AND songs.server_id = f.server_id" +
            " WHERE artist=? AND album=? ORDER BY track,sort_title LIMIT ? OFFSET ?"),
    /**
     * Removes every song row of the bound server.
     */
    SONG_DELETE_BY_SERVER("DELETE FROM songs WHERE server_id=?"),

    //======================== PLAYLISTS TABLE ========================
    PLAYLIST_GET_ALL("SELECT * FROM playlists ORDER BY name"),
    /**
     * Paged by id, unlike PLAYLIST_GET_ALL, which returns every playlist sorted by name.
     */
    PLAYLIST_GET_ALL_PLAYLISTS("SELECT * FROM playlists ORDER BY id LIMIT ? OFFSET ?"),
    PLAYLIST_GET_BY_ID("SELECT * FROM playlists WHERE id=?"),
    /**
     * playlist_id is scoped per server, so both values are needed.
     */
    PLAYLIST_GET_BY_SERVER_ID("SELECT * FROM playlists WHERE playlist_id=? AND server_id=?"),
    PLAYLIST_DELETE_BY_SERVER("DELETE FROM playlists WHERE server_id=?"),

    //======================== CACHED FILES TABLE ========================
    CACHE_GET_ALL_FILES("SELECT * FROM cached_files WHERE id > ? ORDER BY id LIMIT ?"),
    /**
     * LIMIT 1 yields at most one row even if several match.
     */
    CACHE_GET_BY_CLIENT_ID_AND_TYPE("SELECT * FROM cached_files WHERE local_file_id=? AND type=? LIMIT 1"),
    CACHE_GET_ALL_BY_LOCAL_FILE_ID("SELECT * FROM cached_files WHERE local_file_id=?"),
    /**
     * Least recently accessed entries come first, and user downloads are excluded. The bound value
     * caps how many rows return.
     */
    CACHE_GET_ALL_ORDER_ACCESS("SELECT * FROM cached_files WHERE user_downloaded=0 ORDER BY last_accessed LIMIT ?"),
    /**
     * In SQL, SUM over no rows yields NULL, not 0.
     */
    CACHE_GET_TOTAL_SIZE("SELECT SUM(size) FROM cached_files"),
    CACHE_GET_TOTAL_SIZE_WITHOUT_DOWNLOADS("SELECT SUM(size) FROM cached_files WHERE user_downloaded=0"),

    //======================== PHOTOS TABLE ========================
    PHOTO_GET_ALL_PHOTOS("SELECT photos.*, f.file_cached, f.user_downloaded FROM photos " +
            "LEFT JOIN remote_files AS f ON photos.file_id = f.file_id" +
            " AND photos.server_id = f.server_id ORDER BY photos.id LIMIT ? OFFSET ?"),
    /**
     * Same join pattern as the song queries, keyed on the local photo id.
     */
    PHOTO_GET_BY_ID("SELECT photos.*, f.file_cached, f.user_downloaded FROM photos " +
            "LEFT JOIN remote_files AS f ON photos.file_id = f.file_id" +
            " and photos.server_id = f.server_id WHERE photos.id=?"),
    PHOTO_GET_BY_FILE_ID("SELECT photos.*, f.file_cached, f.user_downloaded FROM photos " +
            "LEFT JOIN remote_files AS f ON photos.file_id = f.file_id" +
            " and photos.server_id = f.server_id WHERE photos.file_id=? AND photos." +
            "server_id=?"),
    PHOTO_DELETE_BY_SERVER("DELETE FROM photos WHERE photos.server_id=?"),

    //======================== PHOTO ALBUMS TABLE ========================
    PHOTO_ALBUM_GET_ALL("SELECT * FROM photo_albums ORDER BY name"),
    /**
     * Paged by id with limit and offset, in that order.
     */
    PHOTO_ALBUM_GET_ALL_ALBUMS("SELECT * FROM photo_albums ORDER BY id LIMIT ? OFFSET ?"),
    PHOTO_ALBUM_GET_BY_FILE_ID("SELECT * FROM photo_albums WHERE file_id=? AND server_id=?"),
    PHOTO_ALBUM_GET_BY_ID("SELECT * FROM photo_albums WHERE id=?"),
    PHOTO_ALBUM_GET_BY_SERVER_ID("SELECT * FROM photo_albums WHERE album_id=? AND server_id=?"),
    PHOTO_ALBUM_DELETE_BY_SERVER("DELETE FROM photo_albums WHERE server_id=?"),

    //======================== VIDEO TABLE ========================
    VIDEO_GET_ALL_VIDEOS("SELECT v.*, r.file_cached, r.user_downloaded FROM video_nodes AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.width >= 0 AND v.height >= 0 ORDER BY v.id LIMIT ? OFFSET ?"),
    VIDEO_GET_BY_ID("SELECT v.*, r.file_cached, r.user_downloaded FROM video_nodes AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.id=?"),
    /**
     * Looks up by metadata_id within one server.
     */
    VIDEO_GET_BY_NODE_ID("SELECT v.*, r.file_cached, r.user_downloaded FROM video_nodes AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.metadata_id=? AND v.server_id=?"),
    VIDEO_GET_BY_FILE_ID("SELECT v.*, r.file_cached, r.user_downloaded FROM video_nodes AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.file_id=? AND v.server_id=?"),
    VIDEO_GET_CHILD_BY_NAME("SELECT v.*, r.file_cached, r.user_downloaded FROM video_nodes AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.parent_id=? AND v.file_name=?"),
    /**
     * Counts children directly from video_nodes, without the join.
     */
    VIDEO_GET_NUM_CHILDREN("SELECT count(*) FROM video_nodes WHERE parent_id=?"),
    VIDEO_GET_CHILDREN("SELECT v.*, r.file_cached, r.user_downloaded FROM video_nodes AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.parent_id=?"),
    VIDEO_DELETE_BY_SERVER("DELETE FROM video_nodes WHERE server_id=?"),

    //====================== COMBINED AGGR ======================
    COMBINED_AGGR_GET_BY_ID("SELECT v.*, r.file_cached, r.user_downloaded FROM combined_aggr AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.id=?"),
    /**
     * combined_aggr queries mirror the video_nodes ones, including the join columns.
     */
    COMBINED_AGGR_GET_BY_NODE_ID("SELECT v.*, r.file_cached, r.user_downloaded FROM combined_aggr AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.metadata_id=? AND v.server_id=?"),
    COMBINED_AGGR_GET_BY_FILE_ID("SELECT v.*, r.file_cached, r.user_downloaded FROM combined_aggr AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.file_id=? AND v.server_id=?"),
    COMBINED_AGGR_GET_CHILD_BY_NAME("SELECT v.*, r.file_cached, r.user_downloaded FROM combined_aggr AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.parent_id=? AND v.file_name=?"),
    COMBINED_AGGR_GET_NUM_CHILDREN("SELECT count(*) FROM combined_aggr WHERE parent_id=?"),
    COMBINED_AGGR_GET_CHILDREN("SELECT v.*, r.file_cached, r.user_downloaded FROM combined_aggr AS v " +
            "LEFT JOIN remote_files AS r ON v.file_id = r.file_id AND v.server_id = r.server_id WHERE v.parent_id=?"),
    COMBINED_AGGR_DELETE_BY_SERVER("DELETE FROM combined_aggr WHERE server_id=?"),

    //======================== LOCAL_SERVER TABLE ========================
    LOCAL_SERVER_GET_ALL("SELECT * FROM local_servers"),

    //======================== THUMBNAIL TABLE ========================
    THUMBNAIL_GET_ALL_BY_FILE_ID("SELECT * FROM thumbnail WHERE " +
            "file_id = ? AND server_id = ?"),
    /**
     * Reuses the text of THUMBNAIL_GET_ALL_BY_FILE_ID, so that constant must stay declared above
     * this one. Binds file_id, then server_id.
     */
    THUMBNAIL_GET_ALL_BY_FILE_ID_WITH_SIZE(THUMBNAIL_GET_ALL_BY_FILE_ID.getQuery() + " AND size > 0"),
    /**
     * Binds file_id, server_id, width, height. LIMIT 1 returns a single matching thumbnail.
     */
    THUMBNAIL_GET_BY_FILE_ID_AND_DIM(THUMBNAIL_GET_ALL_BY_FILE_ID.getQuery() + " AND width = ? AND height = ? LIMIT 1"),
    /**
     * Oldest last_accessed first, capped by the bound limit.
     */
    THUMBNAIL_GET_ALL_ORDER_ACCESS("SELECT * FROM thumbnail ORDER BY last_accessed LIMIT ?"),
    THUMBNAIL_GET_TOTAL_SIZE("SELECT SUM(size) FROM thumbnail"),

    //======================= ALBUM ART TABLE =====================
    ALBUM_ART_GET_ALL_BY_ARTIST_ALBUM("SELECT * FROM album_art WHERE " +
            "artist = ? AND album = ?"),
    /**
     * Builds on the artist/album query above; binds artist, then album.
     */
    ALBUM_ART_GET_ALL_BY_ARTIST_ALBUM_WITH_SIZE(ALBUM_ART_GET_ALL_BY_ARTIST_ALBUM.getQuery() + " AND size > 0"),
    /**
     * Binds artist, album, width, height, and returns at most one row.
     */
    ALBUM_ART_GET_BY_ARTIST_ALBUM_AND_DIM(ALBUM_ART_GET_ALL_BY_ARTIST_ALBUM.getQuery() + " AND width = ? AND "
            + "height = ? LIMIT 1"),
    ALBUM_ART_GET_ALL_ORDER_ACCESS("SELECT * FROM album_art ORDER BY last_accessed LIMIT ?"),
    ALBUM_ART_GET_TOTAL_SIZE("SELECT SUM(size) FROM album_art");

    /**
     * Returns the statement text unchanged; the caller prepares it and binds values.
     */
    public String getQuery() {
        return query;
    }

    /**
     * Set only by the constructor.
     */
    private String query;

    /**
     * Enum constructors are implicitly private, so only the constants above supply queries.
     */
    SQL(String query) {
        this.query = query;
    }
}
