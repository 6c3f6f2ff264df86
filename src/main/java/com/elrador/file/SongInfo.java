/*
 * Maps rows of the songs table to song objects and runs the music-library queries that browse,
 * count and page songs, artists and albums. Most static queries start from a QueryHolder, append
 * optional artist, album, genre, server and availability conditions with their bound parameters in
 * step, and then hand the SQL to the shared Database instance. When that instance is missing, each
 * query logs a warning and returns an empty list, a blank object, null, zero or -1. Rows are read
 * back column by column in initFromCursor and written through getValues or performBulkInsert,
 * which also derive the sort and index columns. The same song on several servers shares a
 * checksum, which counts and song lists use to collapse copies.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.ConnectionType;
import com.elrador.constants.FileCategory;
import com.elrador.constants.MusicSort;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.file.cache.Thumbnail;
import com.elrador.local.server.LocalServer;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * One song record, identified by its file id together with its server id. The sort and index
 * columns are never held in fields; they are rebuilt from artist, album and title each time the
 * record is written.
 */
public class SongInfo
      extends DBRow
      implements
         ZumoSongBase {
   

   /**
    * Read-only row for artist browsing: a representative song row followed by two aggregate
    * counts. It exists only as a query result, so every write operation throws.
    */
   public static class ArtistInfo extends
         SongInfo {

      /**
       * Number of distinct albums, read from the first column after the song columns.
       */
      private int              albumCount;
      /**
       * Number of distinct checksums, so a song stored on several servers counts once.
       */
      private int              songCount;

      public int getAlbumCount() {
         return albumCount;
      }

      public int getSongCount() {
         return songCount;
      }

      @Override
      public void update() {
         throw new UnsupportedOperationException("ArtistInfos can't be saved!");
      }

      @Override
      public void insert() {
         throw new UnsupportedOperationException("ArtistInfos can't be saved");
      }

      @Override
      public void delete() {
         throw new UnsupportedOperationException("ArtistInfos can't be saved");
      }

      /**
       * Adds the two counts under artist_* keys so a converted value set still carries them.
       */
      @Override
      public ContentValues getValues(boolean emptyToNull) {
         ContentValues values = super.getValues(emptyToNull);
         values.put("artist_album_count", Integer.valueOf(albumCount));
         values.put("artist_song_count", Integer.valueOf(songCount));
         return values;
      }

      @Override
      protected int initFromCursor(Cursor cursor) {
         int index = super.initFromCursor(cursor);

         albumCount = cursor.getInt(index++);
         songCount = cursor.getInt(index++);

         return index;
      }
   }

   /**
    * Log tag used for the missing-database warnings.
    */
   private static final String TAG        = SongInfo.class.getSimpleName();

   private static final String TABLE_NAME = "songs";
   /**
    * Base select for queries that build SongInfo rows straight from the table's columns.
    */
   private static final String SELECT_START = "SELECT songs.* " +
         "FROM songs";
   /**
    * An always-true condition, so every filter can be appended as " AND ..." without checking
    * whether it is the first.
    */
   private static final String DEFAULT_COND = " WHERE 1=1 ";

   /**
    * Together with serverId, this identifies the song's file. equals and hashCode use these two
    * fields on top of the base row identity.
    */
   private long                fileId;
   private String              serverId;
   private boolean             hasAlbumArt;
   private long                lastModified;
   private boolean             drmProtected;
   private long                mediaId;
   private String              albumArtist;
   private String              artist;
   private String              album;
   private String              title;
   /**
    * Shared by every copy of the same song across servers. Counts, paging and deduplication all
    * key on this value.
    */
   private String              checksum;
   private String              genre;
   private String              amgId;
   private String              fileName;
   private int                 disk;
   private int                 track;
   private int                 length;
   private int                 year;
   private long                fileSize;
   /**
    * True when the file is stored locally. The availability filter and server selection in
    * getSongs both check it.
    */
   private boolean             fileCached;
   /**
    * Marks a file the user chose to download; the downloaded-state queries test it together with
    * fileCached.
    */
   private boolean             userDownload;

   /**
    * Pages through every song with a predefined query; limit and offset are passed through as its
    * parameters.
    */
   public static List<SongInfo> getAllSongs(int limit, int offset) {
      List<SongInfo> infos;
      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getAllSongs() for non-existent database.");
         infos = Collections.emptyList();
      } else {
         infos = db.getList(
               SongInfo.class,
               SQL.SONG_GET_ALL_SONGS,
               limit,
               offset);

      }

      return infos;
   }

   /**
    * When no database exists, this returns a new empty SongInfo instead of null, so callers get an
    * object with zero ids.
    */
   public static SongInfo getById(long id) {
      SongInfo info;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getById() for non-existent database.");
         info = new SongInfo();
      } else {
         info = db.getRecord(
               SongInfo.class,
               SQL.SONG_GET_BY_ID,
               id);
      }
      return info;
   }

   public static SongInfo getByFile(ZumoIdentifiable file) {
      return file == null
            ? null
            : getByFileId(file.getFileId(), file.getServerId());
   }

   /**
    * A null server id is stored as "", so the lookup turns null into "" to match those rows.
    */
   public static SongInfo getByFileId(long fileId, String serverId) {
      SongInfo info;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getByFileId() for non-existent database.");
         info = new SongInfo();
      } else {
         if (serverId == null) {
            serverId = "";
         }
         info = db.getRecord(
               SongInfo.class,
               SQL.SONG_GET_BY_FILE_ID,
               fileId,
               serverId);
      }

      return info;
   }

   /**
    * The database returns matches in its own order. The nested loop rebuilds the list in the order
    * of fileIdList: ids with no row are dropped, and a repeated id adds its row again. For
    * example, ids [7, 3, 7] with rows for 3 and 7 give [row7, row3, row7]. A null list gives an
    * empty list.
    */
   public static List<SongInfo> getSongsByFileIds(String serverId, List<Long> fileIdList) {
      List<SongInfo> infos;
      if (fileIdList == null) {
         infos = Collections.emptyList();
      } else {
         List<SongInfo> queryInfos = getSongsByFileIds(serverId, TypeUtils.joinStrings(fileIdList));
         infos = new ArrayList<SongInfo>(queryInfos.size());

         for (long fileId : fileIdList) {
            for (SongInfo info : queryInfos) {
               if (info.getFileId() == fileId) {
                  infos.add(info);
                  break;
               }
            }
         }
      }
      return infos;
   }
   
   /**
    * Same reordering as the list overload, but for a primitive array.
    */
   public static List<SongInfo> getSongsByFileIds(String serverId, long[] fileIdArray) {
      List<SongInfo> queryInfos = getSongsByFileIds(serverId, TypeUtils.joinStrings(fileIdArray));
      List<SongInfo> infos = new ArrayList<SongInfo>(queryInfos.size());
      
      for (long fileId : fileIdArray) {
         for (SongInfo info : queryInfos) {
            if (info.getFileId() == fileId) {
               infos.add(info);
               break;
            }
         }
      }
      return infos;
   }
   
   /**
    * The ids are joined into the IN list as text, while the server id is bound as a parameter. A
    * null server id becomes "" to match how it is stored.
    */
   private static List<SongInfo> getSongsByFileIds(String serverId, String fileIdString) {
      List<SongInfo> infos;
      if (serverId == null) {
         serverId = "";
      }

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getSongs() for non-existent database.");
         infos = Collections.emptyList();
      } else {
         String query = SELECT_START + " WHERE " +
               "songs.server_id=? AND " +
               "songs.file_id IN (" + fileIdString + ")";

         infos = db.getList(SongInfo.class, query, serverId);
      }

      return infos;
   }

   /**
    * Defaults to creating a placeholder when no row exists.
    */
   public static SongInfo getByFile(RemoteFile file) {
      return getByFile(file, true);
   }

   public static SongInfo getByFile(
      RemoteFile file,
      boolean createIfMissing) {
      // When the database is missing, getByFileId returns a blank object rather than null, so no
      // placeholder is built in that case.
      SongInfo info = getByFileId(file.getFileId(), file.getServerId());
      if (createIfMissing &&
            info == null) {
         // The placeholder uses the file name as its title and empty artist and album. It is
         // returned without being saved.
         info = new SongInfo();
         info.setFileName(file.getFileName());
         info.setFileSize(file.getFileSize());

         info.setTitle(file.getFileName());
         info.setArtist("");
         info.setAlbum("");

         info.setFileId(file.getFileId());
         info.setServerId(file.getServerId());
      }
      return info;
   }

   /**
    * Counts distinct artist values, optionally only among songs that are cached or on an online
    * server.
    */
   public static long getTotalArtists(boolean onlyAvailable) {
      long artistCount;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getTotalArtists() for non-existent database.");
         artistCount = 0;
      } else {
         String query = "SELECT COUNT(DISTINCT artist) FROM songs";

         QueryHolder holder = new QueryHolder();
         SongInfo.appendAvailabilityFilter(onlyAvailable, holder);
         query += holder.cond;

         // Availability ids are joined into the SQL text, so the parameter array is empty here. It
         // is still passed so the call matches the other queries.
         artistCount = db.getRecord(Long.class, query, holder.paramsAsArray()).longValue();
      }

      return artistCount;
   }

   public static List<String> getArtists() {
      return getArtists(false);
   }

   /**
    * Without the availability filter, a predefined query is used. With it, the query is built here
    * and ordered by the derived sort_artist column.
    */
   public static List<String> getArtists(boolean onlyAvailable) {
      List<String> retArtists;
      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getArtists() for non-existent database.");

         retArtists = new ArrayList<String>();
      } else {
         if (!onlyAvailable) {
            retArtists = db.getList(String.class, SQL.SONG_GET_ALL_ARTISTS);
         } else {
            String query = "SELECT DISTINCT artist FROM songs";
            QueryHolder holder = new QueryHolder();
            SongInfo.appendAvailabilityFilter(onlyAvailable, holder);

            query += holder.cond;
            query += " ORDER BY songs.sort_artist";

            retArtists = db.getList(String.class, query, holder.paramsAsArray());
         }
      }

      return retArtists;
   }

   /**
    * Groups rows by artist, so each result is one song row for that artist plus the counts of its
    * distinct albums and distinct checksums. The paging parameters are added after the filter
    * because LIMIT and OFFSET follow the condition text in the final SQL.
    */
   public static List<ArtistInfo> getArtistInfos(boolean onlyAvailable, int limit, int offset) {
      List<ArtistInfo> infos;
      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getArtists() for non-existent database.");

         infos = new ArrayList<ArtistInfo>();
      } else {
         QueryHolder holder = new QueryHolder();
         
         String query = "SELECT songs.*, " +
               "COUNT(DISTINCT songs.album), " +
               "COUNT(DISTINCT songs.checksum) " +
               "FROM songs ";
         String limitQuery = " GROUP BY artist " +
               "ORDER BY sort_artist " +
               "LIMIT ? OFFSET ?";

         appendAvailabilityFilter(onlyAvailable, holder);
         
         holder.params.add(limit);
         holder.params.add(offset);

         query += holder.cond + limitQuery;
         infos = db.getList(ArtistInfo.class, query, holder.paramsAsArray());
      }

      return infos;
   }

   /**
    * Returns 27 counts of distinct artists per first letter, A to Z plus one bucket for everything
    * else, taken from the stored artist_index column.
    */
   public static long[] getArtistCountsByTitleIndex(boolean onlyAvailable) {
      long[] indexCounts = null;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getArtistCountsByTitleIndex() for non-existent database.");
      } else {
         String queryStart = "SELECT artist_index, COUNT(DISTINCT artist) " +
               "FROM songs ";
         String queryEnd = " GROUP BY artist_index";

         QueryHolder qh = new QueryHolder();
         appendAvailabilityFilter(onlyAvailable, qh);

         String query = queryStart + qh.cond + queryEnd;
         indexCounts = getIndexCounts(db, query, qh.paramsAsArray());
      }

      return indexCounts;
   }

   /**
    * The artist condition is appended after the availability filter. That order is safe only
    * because the filter binds no parameters, so artist stays the first and only placeholder.
    */
   public static long getTotalAlbums(String artist, boolean onlyAvailable) {
      long albumCount;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getTotalAlbums() for non-existent database.");
         albumCount = 0;
      } else {
         String query = "SELECT COUNT(DISTINCT album) FROM songs";
         QueryHolder holder = new QueryHolder();
         appendAvailabilityFilter(onlyAvailable, holder);
         if (artist != null) {
            holder.cond += " AND artist=? ";
            holder.params.add(artist);
         }

         query += holder.cond;
         albumCount = db.getRecord(
               Long.class,
               query,
               holder.paramsAsArray()).longValue();
      }

      return albumCount;
   }

   public static List<String> getAlbums(String artist) {
      return getAlbums(artist, false);
   }

   /**
    * Orders by sort_album first and the raw album second, so albums with equal sort keys still
    * come back in a stable order.
    */
   public static List<String> getAlbums(String artist, boolean onlyAvailable) {
      List<String> retAlbums;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getAlbums() for non-existent database.");
         retAlbums = new ArrayList<String>();
      } else {
         String query = "SELECT DISTINCT album FROM songs";
         QueryHolder holder = new QueryHolder();

         String orderQuery = " ORDER BY sort_album, album";

         appendAvailabilityFilter(onlyAvailable, holder);

         if (artist != null) {
            holder.cond += " AND artist=? ";
            holder.params.add(artist);
         }

         query += holder.cond + orderQuery;
         retAlbums = db.getList(String.class, query, holder.paramsAsArray());
      }

      return retAlbums;
   }

   /**
    * Groups by album name alone and returns one representative song row per album. This gives
    * callers artist and album-art fields for each entry. The condition parameters are bound first,
    * then limit and offset.
    */
   public static List<SongInfo> getAlbumInfos(String artist, boolean onlyAvailable, int limit, int offset) {
      List<SongInfo> infos;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getAlbums() for non-existent database.");
         infos = new ArrayList<SongInfo>();
      } else {
         String query = SELECT_START;
         QueryHolder holder = new QueryHolder();
         String limitQuery = " GROUP BY album " +
               "ORDER BY sort_album, album " +
               "LIMIT ? OFFSET ?";
         appendAvailabilityFilter(onlyAvailable, holder);

         if (artist != null) {
            holder.cond += " AND artist=? ";
            holder.params.add(artist);
         }

         holder.params.add(limit);
         holder.params.add(offset);

         query += holder.cond + limitQuery;
         infos = db.getList(SongInfo.class, query, holder.paramsAsArray());
      }

      return infos;
   }

   /**
    * Works like the artist index counts, but counts distinct albums per album_index letter,
    * optionally for one artist.
    */
   public static long[] getAlbumCountsByTitleIndex(String artist, boolean onlyAvailable) {
      long[] indexCounts = null;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getAlbumCountsByTitleIndex() for non-existent database.");
      } else {
         String queryStart = "SELECT album_index, COUNT(DISTINCT album) "
               +
               "FROM songs ";
         String queryEnd = " GROUP BY album_index";
         QueryHolder qh = new QueryHolder();
         appendAvailabilityFilter(onlyAvailable, qh);

         if (artist != null) {
            qh.cond += " AND artist=? ";
            qh.params.add(artist);
         }

         String query = queryStart + qh.cond + queryEnd;

         indexCounts = getIndexCounts(db, query, qh.paramsAsArray());
      }

      return indexCounts;
   }

   /**
    * Defaults to all servers, no genre filter, no availability filter and natural order.
    */
   public static List<SongInfo> getSongs(String artist, String album, int limit, int offset) {
      return getSongs(artist, album, null, false, limit, offset, MusicSort.NATURAL);
   }

   public static List<SongInfo> getSongs(String artist, String album, boolean onlyAvailable, int limit, int offset) {
      return getSongs(artist, album, null, onlyAvailable, limit, offset, MusicSort.NATURAL);
   }

   public static List<SongInfo> getSongs(
      String artist,
      String album,
      String genre,
      boolean onlyAvailable,
      int limit,
      int offset,
      MusicSort sorting) {
      return getSongs(
            artist,
            album,
            genre,
            null,
            onlyAvailable,
            limit,
            offset,
            sorting);
   }

   /**
    * Pages through distinct songs and returns one row per checksum, choosing the copy from the
    * most preferred server. Paging is applied to distinct checksums in a subquery, so limit 20
    * yields up to 20 songs even when each exists on three servers. The outer query then fetches
    * every copy of those checksums.
    */
   public static List<SongInfo> getSongs(
      String artist,
      String album,
      String genre,
      List<String> serverIds,
      boolean onlyAvailable,
      int limit,
      int offset,
      MusicSort sorting) {
      List<SongInfo> retInfos;
      List<SongInfo> infos;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getSongs() for non-existent database.");
         retInfos = new ArrayList<SongInfo>();
      } else {
         QueryHolder holder = new QueryHolder();
         // Each condition is appended together with its parameter. That keeps the placeholders and
         // the params list in the same order.
         if (artist != null) {
            holder.cond += " AND artist=? ";
            holder.params.add(artist);
         }
         if (album != null) {
            holder.cond += " AND album=? ";
            holder.params.add(album);
         }
         if (genre != null) {
            holder.cond += " AND genre=? ";
            holder.params.add(genre);
         }
         // Server ids are inlined into the SQL text, so they add no bound parameters.
         if (serverIds != null) {
            holder.cond += " AND server_id IN (";
            holder.cond += TypeUtils.joinStrings(serverIds, true);
            holder.cond += ") ";
         }
         appendAvailabilityFilter(onlyAvailable, holder);
         // LIMIT and OFFSET are the last placeholders in the subquery, so their values must be
         // added after all condition parameters.
         String limitQuery = " LIMIT ? OFFSET ? ";
         holder.params.add(limit);
         holder.params.add(offset);

         if (sorting == null) {
            sorting = MusicSort.NATURAL;
         }
         // Natural order is upgraded to album order whenever an artist or album is given, so the
         // songs of an album come out by disk and track.
         MusicSort effectiveSort = sorting == MusicSort.NATURAL &&
               (artist != null || album != null) ? MusicSort.ALBUM
                     : sorting;

         String orderQuery = " ORDER BY ";
         // ARTIST falls through into ALBUM. It yields "sort_artist, sort_album, disk, track,
         // sort_title, title, checksum", while NATURAL yields only the title and checksum columns.
         switch (effectiveSort) {
            case ARTIST:
               orderQuery += "sort_artist, ";
               // Fall through!
            case ALBUM:
               orderQuery += "sort_album, disk, track, ";
               break;
            case NATURAL:
            default:
               break;
         }
         orderQuery += "sort_title, title, checksum ";

         // The condition and paging appear only in the subquery. The outer query adds no
         // placeholders, so the one params array binds correctly.
         String subQuery = "SELECT DISTINCT(checksum) FROM songs " +
               holder.cond + orderQuery + limitQuery;

         String query = "SELECT songs.* FROM songs WHERE " +
               "checksum IN (" + subQuery + ")" +
               orderQuery;

         // The same ORDER BY ends in checksum. When the earlier sort columns are equal, copies of
         // a song therefore come back next to each other, which the merge loop below depends on.
         infos = db.getList(SongInfo.class, query, holder.paramsAsArray());
         // Maps each server id to a preference index, where a lower value means a more preferred
         // server.
         Map<String, Integer> prefs = ZumoManager.getInstance().getServerPreferences();

         retInfos = new ArrayList<SongInfo>(infos.size());

         SongInfo prev = null;
         // Starts at the worst connection rank so that any real rank compares as better.
         int prefIndex = ConnectionType.WORST.ordinal();

         int tmpPrefIndex;
         for (SongInfo info : infos) {
            // A new checksum starts a new group: the previous group's winner is emitted, and this
            // row becomes the candidate with its server's rank.
            if (prev == null || !StringUtils.equals(prev.getChecksum(), info.getChecksum())) {
               tmpPrefIndex = prefs.get(info.getServerId()).intValue();
               // A locally cached copy gets a rank one below BEST. It therefore beats a copy on
               // any server ranked at or below BEST.
               if (info.isFileCached()) {
                  tmpPrefIndex = ConnectionType.BEST.ordinal() - 1;
               }
               if (prev != null) {
                  retInfos.add(prev);
               }
               prefIndex = tmpPrefIndex;
               prev = info;
            } else {
               // We have duplicates. Compare them based on our server list preference
               if (!StringUtils.equals(prev.getServerId(), info.getServerId())) {
                  tmpPrefIndex = prefs.get(info.getServerId()).intValue();
                  if (info.isFileCached()) {
                     tmpPrefIndex = ConnectionType.BEST.ordinal() - 1;
                  }
                  if (tmpPrefIndex < prefIndex) {
                     // We have lowest to highest ordering, so lower means higher priority.
                     prev = info;
                     prefIndex = tmpPrefIndex;
                  }
               }
            }
         }
         // The final group is never followed by a new checksum, so its winner is added here.
         if (prev != null) {
            retInfos.add(prev);
         }
      }
      return retInfos;
   }
   
   /**
    * Every music child yields an entry, because getByFile(RemoteFile) builds an unsaved
    * placeholder when no row exists. The result therefore has one entry per child.
    */
   public static List<SongInfo> getSongsForFolder(RemoteFile folder) {
      List<RemoteFile> childFiles = folder.getChildrenOfType(FileCategory.Music);
      List<SongInfo> songs = new ArrayList<SongInfo>(childFiles.size());
      for (RemoteFile child : childFiles) {
         songs.add(SongInfo.getByFile(child));
      }
      
      return songs;
   }

   /**
    * Counts distinct checksums per title_index letter. The artist and album conditions are
    * appended before the availability filter, which keeps their placeholders in order.
    */
   public static long[] getSongCountsByTitleIndex(
         String artist,
         String album,
         boolean onlyAvailable) {
      long[] indexCounts = null;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getSongCountsByTitleIndex() for non-existent database.");
      } else {
         String queryStart = "SELECT title_index, COUNT(DISTINCT checksum) "
               +
               "FROM songs ";
         String queryEnd = " GROUP BY title_index";
         QueryHolder qh = new QueryHolder();
         if (artist != null) {
            qh.cond += " AND artist=? ";
            qh.params.add(artist);
         }
         if (album != null) {
            qh.cond += " AND album=? ";
            qh.params.add(album);
         }
         appendAvailabilityFilter(onlyAvailable, qh);

         String query = queryStart + qh.cond + queryEnd;

         indexCounts = getIndexCounts(db, query, qh.paramsAsArray());
      }

      return indexCounts;
   }

   /**
    * Counts songs that are both user-downloaded and cached, with optional artist and album
    * conditions. Any count above zero means at least one is offline.
    */
   public static boolean hasAnySongsDownloaded(String artist, String album) {
      boolean hasOfflineSong;
      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke isSongsDownloaded for non-existent database.");
         hasOfflineSong = false;
      } else {
         String queryStart = "SELECT COUNT(*) FROM songs ";
         String queryEnd = " WHERE user_downloaded = 1 AND file_cached = 1 ";
         if (artist != null) {
            queryEnd += " AND artist=? ";
         }
         if (album != null) {
            queryEnd += " AND album=? ";
         }

         // Artist and album are always passed as arguments, including when their conditions were
         // not appended.
         long totalOfflineSongs = db.getRecord(Long.class, queryStart + queryEnd, artist, album).longValue();
         hasOfflineSong = totalOfflineSongs > 0;
      }
      return hasOfflineSong;
   }

   /**
    * Counts songs with neither flag set. Zero such rows is taken to mean every matching song is
    * downloaded.
    */
   public static boolean hasAllSongsDownloaded(String artist, String album) {
      boolean allSongsDownloaded;
      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke isSongsDownloaded for non-existent database.");
         allSongsDownloaded = false;
      } else {
         String queryStart = "SELECT COUNT(*) FROM songs ";
         String queryEnd = " WHERE user_downloaded = 0 AND file_cached = 0 ";

         if (artist != null) {
            queryEnd += " AND artist=? ";
         }
         if (album != null) {
            queryEnd += " AND album=? ";
         }

         long undownloadedSongCount = db.getRecord(Long.class, queryStart + queryEnd, artist, album).longValue();
         allSongsDownloaded = undownloadedSongCount == 0;
      }
      return allSongsDownloaded;
   }

   /**
    * Folds rows of (index string, count) into 27 buckets. Letter L goes to bucket L - 'A', and
    * anything else, including an empty string or the '#' written by indexChar, goes to bucket 26,
    * because '[' is the character right after 'Z'. For example, a row ("b", 4) is title-cased to
    * 'B' and adds 4 to bucket 1.
    */
   private static long[] getIndexCounts(Database db, String query, Object... params) {
      Cursor cursor = db.query(query, params);
      long[] retCounts = new long[27];

      while (cursor.moveToNext()) {

         String indexValue = cursor.getString(0);
         long count = cursor.getLong(1);
         char index;

         // An empty index string has no first character, so it goes straight to the overflow
         // bucket.
         if (indexValue.length() == 0) {
            index = '[';
         } else {
            index = indexValue.charAt(0);
            index = Character.toTitleCase(index);
         }

         // Anything outside A-Z is counted in the last bucket.
         if (index < 'A' ||
               index > 'Z') {
            index = '[';
         }

         // The char subtraction produces the array slot directly: 'A' gives 0, and '[' gives 26.
         index -= 'A';
         retCounts[index] += count;
      }

      // The cursor is closed only after the loop completes. An exception while reading would skip
      // the close.
      cursor.close();
      return retCounts;
   }

   public static long getTotalSongs() {
      return getTotalSongs(false);
   }

   public static long getTotalSongs(boolean onlyAvailable) {
      return getTotalSongs(null, null, null, onlyAvailable);
   }

   public static long getTotalSongs(String artist, String album, boolean onlyAvailable) {
      return getTotalSongs(artist, album, null, onlyAvailable);
   }

   public static long getTotalSongs(String artist, String album, String genre, boolean onlyAvailable) {
      return getTotalSongs(artist, album, genre, null, onlyAvailable);
   }

   /**
    * Counts distinct checksums, so a song present on several servers counts once. Returns -1, not
    * 0, when there is no database.
    */
   public static long getTotalSongs(String artist, String album, String genre, List<String> serverIds, boolean onlyAvailable) {
      long songCount;

      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getTotalSongs() for non-existent database.");
         songCount = -1;
      } else {
         String query = "SELECT COUNT(DISTINCT checksum) FROM songs ";
         QueryHolder qh = new QueryHolder();
         appendAvailabilityFilter(onlyAvailable, qh);
         if (artist != null) {
            qh.cond += " AND artist=? ";
            qh.params.add(artist);
         }
         if (album != null) {
            qh.cond += " AND album=? ";
            qh.params.add(album);
         }
         if (genre != null) {
            qh.cond += " AND genre=? ";
            qh.params.add(genre);
         }
         if (serverIds != null) {
            qh.cond += " AND server_id IN (";
            qh.cond += TypeUtils.joinStrings(serverIds, true);
            qh.cond += ") ";
         }

         songCount = db.getRecord(
               Long.class,
               query + qh.cond,
               qh.paramsAsArray()).longValue();
      }

      return songCount;
   }

   public static long getTotalDuration(boolean onlyAvailable) {
      long lengthSeconds;
      final Database db = Database.getInstance();

      if (db == null) {
         Log.w(TAG, "Cannot invoke getTotalDuration() for non-existent database.");
         lengthSeconds = -1;
      } else {
         // Sums the length over distinct (checksum, length) pairs, so copies of one song on
         // several servers add their length only once.
         String query = "SELECT SUM(length) " +
               "FROM (SELECT DISTINCT checksum, length FROM songs ";

         QueryHolder qh = new QueryHolder();
         appendAvailabilityFilter(onlyAvailable, qh);

         query += qh.cond;
         query += ")";

         lengthSeconds = db.getRecord(Long.class, query, qh.paramsAsArray()).longValue();
      }

      return lengthSeconds;
   }

   /**
    * Brings a local row in line with a song record from a server. A deleted record removes any
    * local row and returns null. Otherwise the row is found or created, has every field
    * overwritten, and is saved when it already existed or when create is true. A new row with
    * create false is returned unsaved.
    */
   public static SongInfo updateFromServer(ZumoSong data, boolean create) {
      final long fileId = data.getFileId();
      // A null server id becomes "", the same key form used by getByFileId.
      String serverId = data.getServerId();
      if (serverId == null) {
         serverId = "";
      }

      SongInfo info = getByFileId(fileId, serverId);
      if (data.isDeleted()) {
         if (info != null) {
            info.delete();
         }
         info = null;
      } else {
         if (info == null) {
            info = new SongInfo();
         } else {
            // A change in modification time or size means the file content changed. Cached
            // thumbnails derived from it are discarded before the new metadata is stored.
            if (data.getLastModified() != info.getLastModified() ||
                  data.getFileSize() != info.getFileSize()) {
               // We may have album art for this file, so clear our stored thumbnails.

               // If we have a RemoteFile for this SongInfo, then we need to invalidate
               //  the thumbnails differently than if we don't.
               RemoteFile rFile = RemoteFile.getByFileId(fileId, serverId);
               // With a matching RemoteFile, its own cache invalidation is used. Otherwise the
               // thumbnails attached to this song are deleted one by one.
               if (rFile != null) {
                  rFile.invalidateAllCachedContent(false);
               } else {
                  final List<Thumbnail> songThumbs = Thumbnail.getAllForFile(info);
                  for (Thumbnail thumb : songThumbs) {
                     thumb.delete();
                  }
               }
            }
         }

         info.setFileId(fileId);
         info.setServerId(serverId);
         info.setMediaId(data.getMediaId());
         info.setAlbumArtist(data.getAlbumArtist());
         info.setArtist(data.getArtist());
         info.setAlbum(data.getAlbum());
         info.setTitle(data.getTitle());
         info.setFileName(data.getFileName());
         info.setGenre(data.getGenre());
         info.setDisk(data.getDisk());
         info.setTrack(data.getTrack());
         info.setLength(data.getLength());
         info.setDrmProtected(data.isDrmProtected());
         info.setAmgId(data.getAmgId());
         info.setLastModified(data.getLastModified());
         info.setChecksum(data.getChecksum());
         info.setFileSize(data.getFileSize());
         // Album art is flagged as present for every record coming from a server, whatever the
         // data says.
         info.setHasAlbumArt(true);

         // Saving is skipped only for a new record when create is false.
         if (!info.isNewRecord() ||
               create) {
            info.save();
         }
      }

      return info;
   }

   @Override
   public long getFileId() {
      return fileId;
   }

   public void setFileId(long fileId) {
      this.fileId = fileId;
   }

   @Override
   public String getServerId() {
      return serverId;
   }

   public void setServerId(String serverId) {
      this.serverId = serverId;
   }

   public boolean hasAlbumArt() {
      return hasAlbumArt;
   }

   public void setHasAlbumArt(boolean hasAlbumArt) {
      this.hasAlbumArt = hasAlbumArt;
   }

   @Override
   public long getLastModified() {
      return lastModified;
   }

   public void setLastModified(long lastModified) {
      this.lastModified = lastModified;
   }

   @Override
   public boolean isDrmProtected() {
      return drmProtected;
   }

   public void setDrmProtected(boolean drmProtected) {
      this.drmProtected = drmProtected;
   }

   @Override
   public String getGenre() {
      return genre;
   }

   public void setGenre(String genre) {
      this.genre = genre;
   }

   @Override
   public String getAlbumArtist() {
      return albumArtist;
   }

   public void setAlbumArtist(String albumArtist) {
      this.albumArtist = albumArtist;
   }

   @Override
   public String getArtist() {
      return artist;
   }

   public void setArtist(String artist) {
      this.artist = artist;
   }

   /**
    * True only for a non-null, non-empty artist.
    */
   public boolean hasArtist() {
      return this.artist != null && this.artist.length() > 0;
   }

   @Override
   public String getAlbum() {
      return album;
   }

   /**
    * Same test as hasArtist, applied to the album.
    */
   public boolean hasAlbum() {
      return album != null && album.length() > 0;
   }

   public void setAlbum(String album) {
      this.album = album;
   }

   @Override
   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   @Override
   public int getDisk() {
      return disk;
   }

   public void setDisk(int disk) {
      this.disk = disk;
   }

   @Override
   public int getTrack() {
      return track;
   }

   public void setTrack(int track) {
      this.track = track;
   }

   @Override
   public int getLength() {
      return length;
   }

   public void setLength(int length) {
      this.length = length;
   }

   public int getYear() {
      return year;
   }

   public void setYear(int year) {
      this.year = year;
   }

   @Override
   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   @Override
   public String getChecksum() {
      return checksum;
   }

   public void setChecksum(String checksum) {
      this.checksum = checksum;
   }

   @Override
   public long getFileSize() {
      return fileSize;
   }

   /**
    * Holds the size compared in updateFromServer to detect changed files.
    */
   public void setFileSize(long size) {
      fileSize = size;
   }

   @Override
   public String getAmgId() {
      return amgId;
   }

   public void setAmgId(String amgId) {
      this.amgId = amgId;
   }

   @Override
   public long getMediaId() {
      return mediaId;
   }

   public void setMediaId(long mediaId) {
      this.mediaId = mediaId;
   }

   @Override
   public boolean isFileCached() {
      return fileCached;
   }

   @Override
   public void setFileCached(boolean fileCached) {
      this.fileCached = fileCached;
   }

   @Override
   public boolean isUserDownload() {
      return userDownload;
   }

   @Override
   public FileCategory getCategory() {
      return FileCategory.Music;
   }

   @Override
   public void setUserDownload(boolean userDownload) {
      this.userDownload = userDownload;
   }

   @Override
   public String getTableName() {
      return TABLE_NAME;
   }

   /**
    * Defaults to turning empty strings into null before they are stored.
    */
   @Override
   public ContentValues getValues() {
      return getValues(true);
   }

   /**
    * Returns the title-cased first character when it falls in A to Z, and '#' otherwise. A null
    * string gives '#'. An empty string also gives '#', because the default survives toTitleCase.
    * For example, "~2PAC" gives '#' and "BEATLES" gives 'B'.
    */
   private static char indexChar(String str) {
      char indexChar = '#';
      if (str != null) {
         if (str.length() > 0) {
            indexChar = str.charAt(0);
         }
         indexChar = Character.toTitleCase(indexChar);

         if (indexChar < 'A' ||
               indexChar > 'Z') {
            indexChar = '#';
         }
      }

      return indexChar;
   }

   /**
    * Builds a sort key: the string is upper-cased in the US locale, one leading "A " or "THE " is
    * removed, and '~' is prefixed when the result is empty or does not start with an upper-case
    * letter. For example, "The Beatles" becomes "BEATLES" and "2Pac" becomes "~2PAC". A null input
    * gives null.
    */
   private static String stringForSortColumn(String str) {
      String retStr;
      if (str == null) {
         retStr = null;
      } else {
         StringBuffer sortStr = new StringBuffer(str.toUpperCase(Locale.US));
         sortStr.trimToSize();

         // The length checks require text after the article. "THE " on its own is kept, and then
         // gets the '~' prefix because it starts with a letter but stays unchanged only when long
         // enough to match.
         if (sortStr.length() > 2 &&
               sortStr.substring(0, 2).equalsIgnoreCase("A ")) {
            sortStr.delete(0, 2);
         } else if (sortStr.length() > 4 &&
               sortStr.substring(0, 4).equalsIgnoreCase("THE ")) {
            sortStr.delete(0, 4);
         }
         sortStr.trimToSize();
         if (sortStr.length() == 0 ||
               Character.getType(sortStr.charAt(0)) != Character.UPPERCASE_LETTER) {
            // If the first character in the string isn't an uppercase letter, insert
            // a '~' there to make sure it will sort after any letters.
            sortStr.insert(0, '~');
         }
         retStr = sortStr.toString();
      }
      return retStr;
   }

   /**
    * Limits results to songs that are cached locally or that live on a server currently reported
    * online. The ids are inlined, so no parameters are added.
    */
   private static void appendAvailabilityFilter(boolean onlyAvailable, QueryHolder holder) {
      if (onlyAvailable) {
         holder.cond += " AND (file_cached = 1 OR songs.server_id IN (";
         holder.cond += TypeUtils.joinStrings(LocalServer.getOnlineServerIds(), true);
         holder.cond += "))";
      }
   }

   /**
    * Builds the column map for save. Artist, album artist and album always turn empty strings into
    * null, whatever emptyToNull says. The sort columns are derived from the raw values, and each
    * index column comes from its sort key, so a leading article does not decide the letter: "The
    * Who" is indexed under W.
    */
   public ContentValues getValues(boolean emptyToNull) {
      ContentValues values = new ContentValues();

      values.put("id", getId());
      values.put("file_id", getFileId());
      values.put("metadata_id", getMediaId());
      values.put("server_id", valueForString(getServerId(), emptyToNull));
      values.put("genre", valueForString(getGenre(), emptyToNull));

      values.put("album_artist", valueForString(getAlbumArtist(), true));
      values.put("artist", valueForString(getArtist(), true));
      values.put("album", valueForString(getAlbum(), true));
      values.put("title", valueForString(getTitle(), emptyToNull));
      values.put("disk", getDisk());
      values.put("track", getTrack());
      values.put("length", getLength());
      values.put("year", getYear());
      values.put("has_album_art", hasAlbumArt());
      values.put("file_name", valueForString(getFileName(), emptyToNull));
      values.put("last_modified", getLastModified());
      values.put("drm", isDrmProtected());
      values.put("checksum", valueForString(getChecksum(), emptyToNull));

      final String sortAlbum = stringForSortColumn(valueForString(getAlbum(), emptyToNull));
      final String sortTitle = stringForSortColumn(valueForString(getTitle(), emptyToNull));
      final String sortArtist = stringForSortColumn(valueForString(getArtist(), emptyToNull));

      values.put("sort_album", sortAlbum);
      values.put("sort_title", sortTitle);
      values.put("sort_artist", sortArtist);

      values.put("title_index", Character.toString(indexChar(valueForString(sortTitle, false))));
      values.put("album_index", Character.toString(indexChar(valueForString(sortAlbum, false))));
      values.put("artist_index", Character.toString(indexChar(valueForString(sortArtist, false))));

      values.put("size", getFileSize());

      values.put("amg_id", valueForString(getAmgId(), emptyToNull));

      values.put("file_cached", isFileCached());
      values.put("user_downloaded", isUserDownload());

      return values;
   }

   /**
    * Passes false so empty strings are kept in the values handed to ZumoSong.
    */
   public ZumoSong asZumoSong() {
      ContentValues values = getValues(false);
      return new ZumoSong(values);
   }

   /**
    * Reads columns by position in songs.* order. Changing the table's column order, or adding a
    * column before the end, shifts every later read. The returned index points just past the last
    * column read, which ArtistInfo continues from.
    */
   @Override
   protected int initFromCursor(Cursor cursor) {
      int index = 0;

      setId(cursor.getLong(index++));
      setFileId(cursor.getLong(index++));
      setServerId(cursor.getString(index++));
      setGenre(cursor.getString(index++));
      setAlbumArtist(cursor.getString(index++));
      setArtist(cursor.getString(index++));
      setAlbum(cursor.getString(index++));
      setTitle(cursor.getString(index++));
      setDisk(cursor.getInt(index++));
      setTrack(cursor.getInt(index++));
      setLength(cursor.getInt(index++));
      setYear(cursor.getInt(index++));
      setHasAlbumArt(TypeUtils.getBooleanValue(cursor.getInt(index++)));
      setFileName(cursor.getString(index++));
      setLastModified(cursor.getLong(index++));
      setDrmProtected(TypeUtils.getBooleanValue(cursor.getInt(index++)));
      setChecksum(cursor.getString(index++));
      // We'll skip the sort and index columns.
      index += 6;
      setFileSize(cursor.getLong(index++));
      setAmgId(cursor.getString(index++));
      setMediaId(cursor.getLong(index++));
      setFileCached(TypeUtils.getBooleanValue(cursor.getInt(index++)));
      setUserDownload(TypeUtils.getBooleanValue(cursor.getInt(index++)));

      return index;
   }

   /**
    * Returns null when no database exists. performBulkInsert treats a null helper as a request to
    * save the songs one at a time.
    */
   public static DatabaseUtils.InsertHelper getInsertHelper() {
      DatabaseUtils.InsertHelper ih;
      final Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot create insert helper for non-existent database.");
         ih = null;
      } else {
         ih = new DatabaseUtils.InsertHelper(db.getSQLite(), TABLE_NAME);
      }

      return ih;
   }

   /**
    * Inserts many songs through one prepared statement, binding values by column position. Binding
    * starts at 2 to leave column 1 unbound. The bind order here must follow the table's column
    * order exactly, including sort_title, sort_artist, sort_album and then the three index
    * columns.
    */
   public static void performBulkInsert(DatabaseUtils.InsertHelper ih, List<SongInfo> infos) {
      if (ih == null) {
         for (SongInfo info : infos) {
            info.save();
         }
      } else {
         String sortAlbum;
         String sortArtist;
         String sortTitle;

         // Every string here is null-converted, unlike getValues, which lets the caller choose for
         // some columns.
         final boolean emptyToNull = true;
         for (SongInfo info : infos) {
            ih.prepareForInsert();
            int index = 2;
            ih.bind(index++, info.getFileId());
            ih.bind(index++, valueForString(info.getServerId(), emptyToNull));
            ih.bind(index++, valueForString(info.getGenre(), emptyToNull));
            ih.bind(index++, valueForString(info.getAlbumArtist(), emptyToNull));
            ih.bind(index++, valueForString(info.getArtist(), emptyToNull));
            ih.bind(index++, valueForString(info.getAlbum(), emptyToNull));
            ih.bind(index++, valueForString(info.getTitle(), emptyToNull));
            ih.bind(index++, info.getDisk());
            ih.bind(index++, info.getTrack());
            ih.bind(index++, info.getLength());
            ih.bind(index++, info.getYear());
            ih.bind(index++, info.hasAlbumArt());
            ih.bind(index++, valueForString(info.getFileName(), emptyToNull));
            ih.bind(index++, info.getLastModified());
            ih.bind(index++, info.isDrmProtected());
            ih.bind(index++, valueForString(info.getChecksum(), emptyToNull));

            sortAlbum = stringForSortColumn(valueForString(info.getAlbum(), emptyToNull));
            sortTitle = stringForSortColumn(valueForString(info.getTitle(), emptyToNull));
            sortArtist = stringForSortColumn(valueForString(info.getArtist(), emptyToNull));

            ih.bind(index++, sortTitle);
            ih.bind(index++, sortArtist);
            ih.bind(index++, sortAlbum);
            ih.bind(index++, Character.toString(indexChar(valueForString(sortTitle, false))));
            ih.bind(index++, Character.toString(indexChar(valueForString(sortArtist, false))));
            ih.bind(index++, Character.toString(indexChar(valueForString(sortAlbum, false))));
            ih.bind(index++, info.getFileSize());
            ih.bind(index++, valueForString(info.getAmgId(), emptyToNull));
            ih.bind(index++, info.getMediaId());
            ih.bind(index++, info.isFileCached());
            ih.bind(index++, info.isUserDownload());

            // The new row id is stored on the object so it no longer counts as a new record.
            long id = ih.execute();
            info.setIdDuringInsert(id);
         }
      }
   }

   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append(super.toString())
            .append(" File=(").append(getServerId()).append(", ").append(getFileId())
      .append("), Artist=").append(getArtist())
      .append(", Album=").append(getAlbum())
      .append(", Title=").append(getTitle())
      .append(", Checksum=").append(getChecksum());
      return buf.toString();
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      // Folds the 64-bit file id into 32 bits by XOR-ing its high and low halves, following the
      // usual pattern for long fields.
      result = prime * result + (int) (fileId ^ (fileId >>> 32));
      result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
      return result;
   }

   /**
    * Two songs are equal only when the base row check passes and both file id and server id match.
    * Two null server ids count as equal.
    */
   @Override
   public boolean equals(Object obj) {
      boolean isEqual = true;
      if (this != obj) {
         if (!super.equals(obj)) {
            isEqual = false;
         } else if (!(obj instanceof SongInfo)) {
            isEqual = false;
         } else {
            SongInfo other = (SongInfo) obj;
            if (fileId != other.fileId) {
               isEqual = false;
            } else if (serverId == null) {
               if (other.serverId != null) {
                  isEqual = false;
               }
            } else if (!serverId.equals(other.serverId)) {
               isEqual = false;
            }
         }
      }
      return isEqual;
   }

   /**
    * Accumulates the WHERE clause text and its positional parameters. Callers must add each
    * parameter in the same order as its placeholder appears in cond.
    */
   private static class QueryHolder {
      String       cond   = DEFAULT_COND;
      List<Object> params = new ArrayList<Object>();

      public Object[] paramsAsArray() {
         return params.toArray();
      }
   }
}
