/*
 * Defines the SQL schema of a local media database and the ordered steps that upgrade it.
 * BASE_SCHEMA holds one CREATE statement per element and builds the tables and indexes.
 * SCHEMA_CHANGES holds later steps, each a SQLChanges object. getQueryArray splits a step's query
 * string on ';' into statements, and applySettings clears sync settings for the file categories
 * whose data the step emptied. CURRENT_DATABASE_VERSION is MINIMUM_DATABASE_VERSION plus the
 * number of steps, so the version number and the step list move together. SCHEMA_DROP removes
 * every table that either list creates.
 */
package com.elrador.db;

import com.elrador.configuration.SyncSettings;
import com.elrador.constants.FileCategory;

import java.util.EnumSet;
import java.util.Set;

/**
 * Holds only static constants and the nested SQLChanges type. No method here opens a database or
 * runs a statement, so running these arrays, and in what order, is left to the code that reads
 * them.
 */
public class Migration {
    /**
     * Starting point of the version count. CURRENT_DATABASE_VERSION adds one to this value for
     * each SCHEMA_CHANGES entry, so changing it shifts the derived current version by the same
     * amount.
     */
    public static final int MINIMUM_DATABASE_VERSION = 20;

    /**
     * There are no setters, so a step's statements and resync sets are fixed once it is
     * constructed. The three constructors differ only in which resync sets are left null, and the
     * array below uses all three forms.
     */
    public static class SQLChanges {
        /*
         * One schema version step: a set of ';'-separated SQL statements, plus the file categories whose
         * media data and collections data must be resynced after the step has been applied.
         */

        private String query;
        /**
         * Categories whose media data must be fetched again after the step. Null means the step
         * asks for no media resync, as in the camera-metadata and location steps, which only add
         * empty columns.
         */
        private Set<FileCategory> mediaResync;
        /**
         * Categories whose collections data must be fetched again. Null means none. The
         * metadata-id step sets Music here because it also empties playlists. The photo-album step
         * sets Photo here while its media set stays null, because it empties only photo_albums.
         */
        private Set<FileCategory> collectionsResync;

        /**
         * For steps that only change the schema and delete no rows. Both resync sets stay null, so
         * applySettings does nothing for them.
         */
        public SQLChanges(String query) {
            this(query, null, null);
        }

        /**
         * For steps that clear media rows but leave collections alone, such as the first step,
         * which empties video_nodes and names Video.
         */
        public SQLChanges(String query, Set<FileCategory> mediaResync) {
            this(query, mediaResync, null);
        }

        /**
         * Stores the given set references as they are, with no copy made here. Callers in this
         * class pass newly built EnumSet instances or null.
         */
        public SQLChanges(String query, Set<FileCategory> mediaResync, Set<FileCategory> collectionsResync) {
            // The query may hold several statements joined by ';'. It is split only when
            // getQueryArray is called, not here.
            this.query = query;
            this.mediaResync = mediaResync;
            this.collectionsResync = collectionsResync;
        }

        /**
         * Splits the stored query on every ';' without parsing SQL, so no statement in a step may
         * hold a ';' inside a string literal. For example, the camera-metadata step yields two
         * ALTER TABLE statements, one per new column. The album-art step yields eight: two CREATE
         * TABLE and six CREATE INDEX.
         */
        public String[] getQueryArray() {
            // String.split drops trailing empty strings. A final ';', as in the deleted-flag and
            // app-version steps, therefore gives one statement and no empty trailing one. Spaces
            // inside each statement are kept exactly as written.
            return query.split(";");
        }

        /*
         * Clears the sync settings of the categories that need a resync after this change.
         */
        public void applySettings() {
            // Only touch the sync settings when at least one resync set was given
            if (mediaResync != null || collectionsResync != null) {
                // One of the arguments may still be null here. The photo-album step passes a null
                // media set with a Photo collections set, so clearSyncSettings receives that mix.
                // The metadata-id step passes two non-null sets.
                SyncSettings.clearSyncSettings(this.mediaResync, this.collectionsResync);
            }
        }
    }

    /**
     * Each element is one complete statement and is not split. Every CREATE uses IF NOT EXISTS, so
     * running the array on a database that already has these tables and indexes leaves them in
     * place. Columns that SCHEMA_CHANGES adds later, such as songs.size, photos.camera_make or
     * local_servers.deleted, are absent here. Adding them to these tables as well would make the
     * matching ALTER TABLE ADD fail on a duplicate column. The unique index on the version table
     * lets each version number be stored only once.
     */
    public static final String[] BASE_SCHEMA =
            { "CREATE TABLE IF NOT EXISTS remote_files (" +
                    "id               INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "file_id          INTEGER, " +
                    "server_id        TEXT, " +
                    "parent_id        INTEGER, " +
                    "parent_file_id   INTEGER, " +
                    "file_name        TEXT, " +
                    "type             TEXT, " +
                    "size             INTEGER, " +
                    "category         INTEGER, " +
                    "digest           TEXT, " +
                    "preview_type     TEXT, " +
                    "preview_url      TEXT, " +
                    "last_modified    INTEGER, " +
                    "file_cached      INTEGER, " +
                    "preview_cached   INTEGER, " +
                    "thumbnail_cached INTEGER, " +
                    "last_fetched     INTEGER, " +
                    "user_downloaded  INTEGER)",

                    /* Schema Implications: Trying to create documents with the same file_name and parent will fail. */
                    "CREATE UNIQUE INDEX IF NOT EXISTS files_parent_and_name_index " +
                            "ON remote_files (parent_id,file_name)",
                    // Schema Implications: Trying to create documents with id values that already exist will fail.
                    "CREATE UNIQUE INDEX IF NOT EXISTS files_server_and_file_id_index " +
                            "ON remote_files (server_id,file_id)",
                    "CREATE INDEX IF NOT EXISTS files_user_downloaded " +
                            "ON remote_files (user_downloaded)",
                    "CREATE TABLE IF NOT EXISTS songs (" +
                            "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "file_id       INTEGER, " +
                            "server_id     TEXT, " +
                            "genre         TEXT, " +
                            "album_artist  TEXT, " +
                            "artist        TEXT, " +
                            "album         TEXT, " +
                            "title         TEXT, " +
                            "disk          INTEGER, " +
                            "track         INTEGER, " +
                            "length        INTEGER, " +
                            "year          INTEGER, " +
                            "has_album_art INTEGER, " +
                            "file_name     TEXT, " +
                            "last_modified INTEGER, " +
                            "drm           INTEGER, " +
                            "checksum      TEXT, " +
                            "sort_title    TEXT, " +
                            "sort_artist   TEXT, " +
                            "sort_album    TEXT, " +
                            "title_index   TEXT, " +
                            "artist_index  TEXT, " +
                            "album_index   TEXT)",

                    "CREATE INDEX IF NOT EXISTS songs_album_artist_and_album_index " +
                            "ON songs (album_artist,album)",
                    "CREATE INDEX IF NOT EXISTS songs_album_title_index " +
                            "ON songs (album)",
                    "CREATE INDEX IF NOT EXISTS songs_artist_and_album_index " +
                            "ON songs (artist,album);",
                    "CREATE INDEX IF NOT EXISTS songs_checksum " +
                            "ON songs (checksum)",
                    "CREATE INDEX IF NOT EXISTS songs_server_and_file_id_index " +
                            "ON songs (server_id, file_id)",

                    "CREATE INDEX IF NOT EXISTS songs_album_index_and_sort_album_and_album_index " +
                            "ON songs (album_index, sort_album, album)",
                    "CREATE INDEX IF NOT EXISTS songs_artist_index_and_sort_artist_and_artist_index " +
                            "ON songs (artist_index, sort_artist, artist)",

                    "CREATE TABLE IF NOT EXISTS photos (" +
                            "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "file_id       INTEGER, " +
                            "server_id     TEXT, " +
                            "file_name     TEXT, " +
                            "height        INTEGER, " +
                            "width         INTEGER, " +
                            "date_taken    INTEGER, " +
                            "orientation   INTEGER, " +
                            "mime_type     TEXT, " +
                            "album         TEXT, " +
                            "album_id      INTEGER, " +
                            "author        TEXT, " +
                            "latitude      TEXT, " +
                            "longitude     TEXT, " +
                            "altitude      TEXT, " +
                            "last_modified INTEGER)",
                    "CREATE INDEX IF NOT EXISTS photos_server_and_file_id_index " +
                            "ON photos (server_id, file_id)",
                    "CREATE INDEX IF NOT EXISTS photos_album_id " +
                            "ON photos (album_id)",

                    "CREATE TABLE IF NOT EXISTS photo_albums (" +
                            "id             INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "file_id        INTEGER, " +
                            "server_id      TEXT, " +
                            "name           TEXT, " +
                            "cover_image_id INTEGER, " +
                            "creation_time  INTEGER, " +
                            "num_photos     INTEGER)",
                    "CREATE INDEX IF NOT EXISTS photo_albums_creation_date_index " +
                            "ON photo_albums (creation_time)",
                    "CREATE INDEX IF NOT EXISTS photo_albums_server_and_file_id_index " +
                            "ON photo_albums (server_id, file_id)",
                    "CREATE TABLE IF NOT EXISTS cached_files (" +
                            "id              INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "local_file_id   INTEGER, " +
                            "type            INTEGER, " +
                            "category        INTEGER, " +
                            "digest          TEXT, " +
                            "size            INTEGER, " +
                            "is_complete     INTEGER, " +
                            "is_original     INTEGER, " +
                            "last_accessed   INTEGER, " +
                            "user_info       TEXT, " +
                            "user_downloaded INTEGER, " +
                            "path            TEXT)",
                    /* Schema Implications: Can only have one row in the cached files
                     * table for each local file's cached file type.
                     */
                    "CREATE UNIQUE INDEX IF NOT EXISTS cached_local_file_id_and_type_index " +
                            "ON cached_files (local_file_id,type)",
                    "CREATE INDEX IF NOT EXISTS cached_user_downloaded_and_last_accessed_index " +
                            "ON cached_files (user_downloaded, last_accessed)",
                    "CREATE TABLE IF NOT EXISTS playlists (" +
                            "id          INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "playlist_id INTEGER, " +
                            "server_id   TEXT, " +
                            "name        TEXT, " +
                            "tracks      TEXT, " +
                            "hidden      INTEGER, " +
                            "truncated   INTEGER)",
                    "CREATE INDEX IF NOT EXISTS playlists_playlist_id_and_server_id " +
                            "ON playlists(playlist_id, server_id)",
                    "CREATE TABLE IF NOT EXISTS video_nodes (" +
                            "id               INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "parent_id        INTEGER, " +
                            "metadata_id      INTEGER, " +
                            "file_id          INTEGER, " +
                            "server_id        TEXT, " +
                            "file_name        TEXT, " +
                            "last_modified    INTEGER, " +
                            "length           FLOAT, " +
                            "width            INTEGER, " +
                            "height           INTEGER, " +
                            "can_open         INTEGER, " +
                            "user_defined     INTEGER, " +
                            "bookmarked       INTEGER, " +
                            "relative_path    TEXT, " +
                            "audio_streams    TEXT, " +
                            "subtitle_streams TEXT, " +
                            "last_fetched     INTEGER, " +
                            "album            TEXT, " +
                            "album_id         INTEGER, " +
                            "date_taken       INTEGER, " +
                            "drm              INTEGER)",
                    "CREATE INDEX IF NOT EXISTS videos_bookmarked_index " +
                            "ON video_nodes (bookmarked)",
                    "CREATE INDEX IF NOT EXISTS videos_parent_id " +
                            "ON video_nodes (parent_id)",
                    "CREATE INDEX IF NOT EXISTS videos_server_and_file_id_index " +
                            "ON video_nodes (server_id, file_id)",
                    "CREATE INDEX IF NOT EXISTS videos_server_and_node_id_index " +
                            "ON video_nodes (server_id, metadata_id)",
                    "CREATE TABLE IF NOT EXISTS local_servers (" +
                            "id          INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "server_id   TEXT UNIQUE, " +
                            "drive_name  TEXT, " +
                            "platform    TEXT, " +
                            "lan_info    TEXT, " +
                            "wan_info    TEXT, " +
                            "relay_info  TEXT, " +
                            "visible     INTEGER, " +
                            "api_version TEXT DEFAULT '1.0')",
                    "CREATE TABLE IF NOT EXISTS version " +
                            "(version INTEGER)",
                    "CREATE UNIQUE INDEX IF NOT EXISTS version_index " +
                            "ON version (version)"
            };

    /**
     * Appending an entry raises CURRENT_DATABASE_VERSION by one. ALTER TABLE ADD has no IF NOT
     * EXISTS form, unlike the CREATE statements, so running a step twice fails at its first column
     * that already exists. Steps that delete rows before changing a table pair each DELETE with a
     * resync set, so the emptied data is fetched again. For example, the metadata-id step empties
     * photos, songs and playlists, then asks for a media resync of Music and Photo and a
     * collections resync of Music.
     */
    public static final SQLChanges[] SCHEMA_CHANGES = {
            /* Size column for songs, photos and videos; video data is cleared and resynced */
            new SQLChanges("DELETE FROM video_nodes;" +
                    "ALTER TABLE songs       ADD size INTEGER;" +
                    "ALTER TABLE photos      ADD size INTEGER;" +
                    "ALTER TABLE video_nodes ADD size INTEGER",
                    EnumSet.of(FileCategory.Video)),
            /* Camera metadata for photos */
            new SQLChanges(
                    "ALTER TABLE photos ADD camera_make  TEXT;" +
                    "ALTER TABLE photos ADD camera_model TEXT"
            ),
            /* Album art and thumbnail cache tables */
            new SQLChanges("CREATE TABLE IF NOT EXISTS album_art (" +
                           "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "width         INTEGER, " +
                           "height        INTEGER, " +
                           "last_accessed INTEGER, " +
                           "size          INTEGER, " +
                           "path          TEXT UNIQUE, " +
                           "artist        TEXT, " +
                           "album         TEXT);" +
                           "CREATE UNIQUE INDEX IF NOT EXISTS album_art_info " +
                                "ON album_art (artist, album, width, height);" +
                           "CREATE INDEX IF NOT EXISTS album_art_access " +
                                "ON album_art (last_accessed);" +
                           "CREATE INDEX IF NOT EXISTS album_art_size " +
                               "ON album_art (size);" +
                           "CREATE TABLE IF NOT EXISTS thumbnail (" +
                           "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "width         INTEGER, " +
                           "height        INTEGER, " +
                           "last_accessed INTEGER, " +
                           "size          INTEGER, " +
                           "path          TEXT UNIQUE, " +
                           "server_id     TEXT, " +
                           "file_id       INTEGER);" +
                           "CREATE UNIQUE INDEX IF NOT EXISTS thumbnail_info " +
                                "ON thumbnail (server_id, file_id, width, height);" +
                           "CREATE INDEX IF NOT EXISTS thumbnail_access " +
                                "ON thumbnail (last_accessed);" +
                           "CREATE INDEX IF NOT EXISTS thumbnail_size " +
                                "ON thumbnail (size)"),
            /* Location for photos */
            new SQLChanges(
                    "ALTER TABLE photos ADD location TEXT"
            ),
            new SQLChanges(
                    "ALTER TABLE songs ADD amg_id TEXT"
            ),
            /* Metadata ids for photos and songs; their data is cleared and resynced */
            new SQLChanges(
                    "DELETE FROM photos;" +
                    "DELETE FROM songs;" +
                    "DELETE FROM playlists;" +
                    "ALTER TABLE photos ADD metadata_id INTEGER;" +
                    "ALTER TABLE songs  ADD metadata_id INTEGER",
                    EnumSet.of(FileCategory.Music, FileCategory.Photo),
                    EnumSet.of(FileCategory.Music)
            ),
            /* Combined aggregation table */
            new SQLChanges(
                    "CREATE TABLE IF NOT EXISTS combined_aggr (" +
                    "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "metadata_id   INTEGER, " +
                    "file_id       INTEGER, " +
                    "server_id     TEXT, " +
                    "file_name     TEXT, " +
                    "size          INTEGER, " +
                    "last_modified INTEGER, " +
                    "parent_id     INTEGER, " +
                    "relative_path TEXT, " +
                    "is_leaf       INTEGER, " +
                    "category      INTEGER, " +
                    "last_fetched  INTEGER);" +
                    "CREATE INDEX IF NOT EXISTS combined_aggr_parent_id " +
                        "ON combined_aggr (parent_id);" +
                    "CREATE INDEX IF NOT EXISTS combined_aggr_server_and_file_id_index " +
                        "ON combined_aggr (server_id, file_id);" +
                    "CREATE INDEX IF NOT EXISTS combined_aggr_server_and_node_id_index " +
                        "ON combined_aggr (server_id, metadata_id)"
            ),
            /* Extended photo album columns; photo collections are cleared and resynced */
            new SQLChanges(
                    "DELETE FROM photo_albums;" +
                    "ALTER TABLE photo_albums ADD album_id       INTEGER;" +
                    "ALTER TABLE photo_albums ADD app_name       TEXT;" +
                    "ALTER TABLE photo_albums ADD album_type     TEXT;" +
                    "ALTER TABLE photo_albums ADD photos         TEXT;" +
                    "ALTER TABLE photo_albums ADD videos         TEXT;" +
                    "ALTER TABLE photo_albums ADD last_timestamp INTEGER;" +
                    "ALTER TABLE photo_albums ADD truncated      INTEGER;" +
                    "CREATE INDEX IF NOT EXISTS photo_albums_album_id_and_server_id " +
                        "ON photo_albums (server_id, album_id)",
                    null,
                    EnumSet.of(FileCategory.Photo)
            ),
            /* Deleted flag for media centers */
            new SQLChanges(
                    "ALTER TABLE local_servers ADD deleted INTEGER;"
            ),
            /* App version of media centers */
            new SQLChanges(
                    "ALTER TABLE local_servers ADD app_version TEXT DEFAULT '1.41';"
            ),
            /* Download state for songs */
            new SQLChanges(
                    "ALTER TABLE songs ADD file_cached INTEGER default 0;" +
                    "ALTER TABLE songs ADD user_downloaded INTEGER default 0;" +
                    "DROP INDEX IF EXISTS songs_song_title_index;" +
                    "DROP INDEX IF EXISTS songs_sort_album_and_album_index;" +
                    "DROP INDEX IF EXISTS songs_sort_artist_and_artist_and_sort_album_and_album_index;" +
                    "DROP INDEX IF EXISTS songs_title_index_and_sort_title_and_title_index;"
            )
    };

    /**
     * With the eleven SCHEMA_CHANGES entries shown, this is 20 + 11 = 31. It must stay declared
     * after SCHEMA_CHANGES, because static fields initialize in textual order. Reading
     * Migration.SCHEMA_CHANGES.length before that array is assigned would throw a
     * NullPointerException during class initialization.
     */
    public static final int CURRENT_DATABASE_VERSION =
            Migration.MINIMUM_DATABASE_VERSION + Migration.SCHEMA_CHANGES.length;

    /**
     * Lists the nine tables from BASE_SCHEMA, then album_art, thumbnail and combined_aggr from
     * SCHEMA_CHANGES. A table created by a new step must be added here too, or it is left behind
     * when the rest are dropped. Indexes need no entries, since dropping a table removes its
     * indexes. IF EXISTS lets the list run on a database that never reached the steps that create
     * the last three tables.
     */
    public static final String[] SCHEMA_DROP =
            { "DROP TABLE IF EXISTS remote_files",
                    "DROP TABLE IF EXISTS songs",
                    "DROP TABLE IF EXISTS photos",
                    "DROP TABLE IF EXISTS photo_albums",
                    "DROP TABLE IF EXISTS cached_files",
                    "DROP TABLE IF EXISTS playlists",
                    "DROP TABLE IF EXISTS video_nodes",
                    "DROP TABLE IF EXISTS local_servers",
                    "DROP TABLE IF EXISTS version",
                    "DROP TABLE IF EXISTS album_art",
                    "DROP TABLE IF EXISTS thumbnail",
                    "DROP TABLE IF EXISTS combined_aggr"
            };
}
