/*
 * Maps rows of the playlists table to objects and back, and serves lookups, server sync and bulk
 * loading through the shared Database instance. Static finders and updateFromServer read or write
 * rows. Each instance keeps a track id list plus two lazily filled caches, downloadedTracks and
 * downloadedSongCount, which are used when a playlist's server is offline so that only locally
 * downloaded songs are offered. getValues and initFromCursor define the column mapping, and
 * performBulkInsert binds the same columns by position. The finders log a warning and return a
 * fallback value when no Database instance exists.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.interfaces.ZumoPlaylistBase;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.local.server.LocalServer;
import com.elrador.utils.Serializer;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playlist object stored in the local database.
 */
public class Playlist extends DBRow implements ZumoPlaylistBase {

  private static final String TABLE_NAME = "playlists";
  private static final String TAG = Playlist.class.getSimpleName();

  /**
   * Returns one page of rows. With no database the result is Collections.emptyList(), which is
   * immutable, so callers must not add to it.
   */
  @SuppressWarnings("unchecked")
  public static List<Playlist> getAllPlaylists(int limit, int offset) {
    Database db = Database.getInstance();
    List<Playlist> results;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getAllPlaylists() for non-existent database.");
      results = Collections.emptyList();
    }
    else {
      results = db.getList(Playlist.class, SQL.PLAYLIST_GET_ALL_PLAYLISTS, limit, offset);
    }
    return results;
  }

  /**
   * Unlike getAllPlaylists, the fallback here is a mutable empty ArrayList. When
   * availableServersOnly is set, a playlist is kept if its server is online or if it has at least
   * one downloaded, cached song.
   */
  public static List<Playlist> getPlaylists(boolean availableServersOnly) {
    Database db = Database.getInstance();
    List<Playlist> results;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getPlaylists() for non-existent database.");
      results = new ArrayList<Playlist>();
    }
    else {
      results = db.getList(Playlist.class, SQL.PLAYLIST_GET_ALL);
      if (availableServersOnly) {
        // Iterates over a copy so that removing from results does not disturb the loop. remove
        // matches by database id through equals.
        for (Playlist playlist : new ArrayList<Playlist>(results)) {
          if (!LocalServer.isServerOnline(playlist.getServerId()) &&
              !playlist.containsDownloadedSongs()) {
            results.remove(playlist);
          }
        }
      }
    }
    return results;
  }

  /**
   * With no database this returns a blank, unsaved Playlist rather than null.
   */
  public static Playlist getById(long id) {
    Database db = Database.getInstance();
    Playlist results;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getById() for non-existent database.");
      results = new Playlist();
    }
    else {
      results = db.getRecord(Playlist.class, SQL.PLAYLIST_GET_BY_ID, id);
    }
    return results;
  }

  public static Playlist getByServerId(String serverId, long playlistId) {
    Database db = Database.getInstance();
    Playlist results;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getByServerId() for non-existent database.");
      results = new Playlist();
    }
    else {
      // Query arguments go in this order: playlist id first, then server id.
      results = db.getRecord(Playlist.class, SQL.PLAYLIST_GET_BY_SERVER_ID, playlistId, serverId);
    }
    return results;
  }

  /**
   * Mirrors one server playlist into the local table. A deleted or track-less server playlist
   * removes the matching local row and returns null. Otherwise the local row is created or
   * updated. A brand-new row is saved only when shouldCreate is true, so with shouldCreate false
   * an unsaved Playlist can be returned.
   */
  public static Playlist updateFromServer(ZumoPlaylist serverPlaylist, boolean shouldCreate) {
    long playlistId = serverPlaylist.getPlaylistId();
    String serverId = serverPlaylist.getServerId();
    // A null server id is looked up and stored as the empty string, so it matches rows saved the
    // same way.
    if (serverId == null) {
      serverId = "";
    }

    Playlist playlist = Playlist.getByServerId(serverId, playlistId);
    if (serverPlaylist.isDeleted() || serverPlaylist.getTracks().size() == 0) {
      if (playlist != null) {
        playlist.delete();
      }
      playlist = null;
    }
    else {
      if (playlist == null) {
        playlist = new Playlist();
      }
      playlist.setPlaylistId(playlistId);
      playlist.setServerId(serverId);
      playlist.setName(serverPlaylist.getName());
      playlist.setTracks(serverPlaylist.getTracks());
      if (!playlist.isNewRecord() || shouldCreate) {
        playlist.save();
      }
    }
    return playlist;
  }
  
  private long playlistId;
  private String serverId;
  private String name;
  /**
   * Track file ids in playlist order, stored serialized in the tracks column.
   */
  private List<Long> tracks;
  /**
   * Tracks filtered down to downloaded files. Filled on demand while the server is offline and
   * cleared by setTracks.
   */
  private List<Long> downloadedTracks;
  private boolean hidden = false;
  private boolean truncated = false;
  /**
   * Cached result of downloadedSongCount(); -1 means it has not been computed yet.
   */
  private long downloadedSongCount = -1;

  public long getPlaylistId() {
    return this.playlistId;
  }

  public void setPlaylistId(long playlistId) {
    this.playlistId = playlistId;
  }

  public String getServerId() {
    return this.serverId;
  }

  public void setServerId(String serverId) {
    this.serverId = serverId;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Long> getTracks() {
    return getTracks(false);
  }

  /**
   * When no filtering is asked for, or the server is online, returns the tracks list object itself
   * rather than a copy. Otherwise it returns the downloaded subset, computing it once. If tracks
   * is null, the result is null.
   */
  public List<Long> getTracks(boolean availableServersOnly) {
    List<Long> results;
    if (!availableServersOnly || LocalServer.isServerOnline(serverId)) {
      results = this.tracks;
    }
    else {
      if (this.tracks != null && this.downloadedTracks == null) {
        this.downloadedTracks = RemoteFile.filterDownloadedFiles(serverId, this.tracks);
      }
      results = this.downloadedTracks;
    }
    return results;
  }

  /**
   * Synchronized so that the new list and the cleared downloadedTracks cache change together
   * relative to getSongs, which reads under the same lock.
   */
  public synchronized void setTracks(List<Long> tracks) {
    this.tracks = tracks;
    this.downloadedTracks = null;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public boolean isTruncated() {
    return truncated;
  }

  public void setTruncated(boolean truncated) {
    this.truncated = truncated;
  }

  public List<SongInfo> getSongs(boolean availableServersOnly) {
    return SongInfo.getSongsByFileIds(serverId, getTracks(availableServersOnly));
  }

  public List<SongInfo> getSongs(int limit, int offset) {
    return getSongs(limit, offset, false);
  }

  /**
   * Returns songs for positions offset to offset+limit-1 of the possibly filtered track list.
   * Example: with 10 tracks, limit 4 and offset 8, positions 8 and 9 go into slots 0 and 1, while
   * slots 2 and 3 keep the default value 0. A negative limit throws NegativeArraySizeException.
   */
  public List<SongInfo> getSongs(int limit, int offset, boolean availableServersOnly) {
    long[] trackSlice = new long[limit];
    List<Long> playlistTracks;
    // Only the list lookup is locked; the copy loop below reads the list without the lock.
    synchronized (this) {
      playlistTracks = getTracks(availableServersOnly);
    }
    for (int i = 0; i < limit && (i + offset) < playlistTracks.size(); i++) {
      trackSlice[i] = playlistTracks.get(i + offset);
    }
    return SongInfo.getSongsByFileIds(serverId, trackSlice);
  }

  /**
   * Counts with a single SQL query that inlines the track ids. The result is cached on the
   * instance, but a missing database returns 0 without caching, so a later call tries again.
   */
  public long downloadedSongCount() {
    if (downloadedSongCount == -1) {
      Database db = Database.getInstance();
      if (db == null) {
        Log.w(TAG, "Cannot invoke hasDownloadedSongs() for non-existent database.");
        return 0;
      }
      else {
  
        // Count this playlist's tracks on its server that were
        // downloaded by the user and are cached
        downloadedSongCount = db.getRecord(Long.class,
            "SELECT COUNT(*) FROM remote_files WHERE server_id=? AND file_id IN ("
            + TypeUtils.joinStrings(getTracks()) + ") AND user_downloaded=1 AND file_cached=1",
            getServerId());
      }
    }
    return downloadedSongCount;
  }

  public boolean containsDownloadedSongs() {
    return (downloadedSongCount() > 0);
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  /**
   * Keys must match the playlists table's columns. tracks is written through Serializer and read
   * back the same way in initFromCursor.
   */
  @Override
  public ContentValues getValues() {
    ContentValues values = new ContentValues();
    values.put("id", getId());
    values.put("playlist_id", getPlaylistId());
    values.put("server_id", getServerId());
    values.put("name", getName());
    values.put("tracks", Serializer.serialize(getTracks()));
    values.put("hidden", isHidden());
    values.put("truncated", isTruncated());
    return values;
  }

  public ZumoPlaylist asZumoPlaylist() {
    return asZumoPlaylist(true, false);
  }

  /**
   * When includeTracks is false, or the track list is null, the list sent is null and only the
   * count is filled in. That count is the downloaded-song count when filtering applies to an
   * offline server, otherwise the full list size, or 0 when there is no list.
   */
  public ZumoPlaylist asZumoPlaylist(boolean includeTracks, boolean availableServersOnly) {
    List<Long> tracks = null;
    int trackCount = 0;
    if (includeTracks) {
      tracks = getTracks(availableServersOnly);
    }
    if (tracks != null) {
      trackCount = tracks.size();
    }
    else if (availableServersOnly && !LocalServer.isServerOnline(serverId)) {
      trackCount = (int)downloadedSongCount();
    }
    else {
      if (this.tracks != null) {
        trackCount = this.tracks.size();
      }
    }
    return new ZumoPlaylist(getPlaylistId(), getServerId(), getName(), false, isTruncated(), tracks, trackCount);
  }
  
  /**
   * Returns null with no database; performBulkInsert then falls back to saving each playlist one
   * by one.
   */
  public static DatabaseUtils.InsertHelper getInsertHelper() {
    Database db = Database.getInstance();
    DatabaseUtils.InsertHelper results;
    if (db == null) {
      Log.w(TAG, "Cannot create insert helper for non-existent database.");
      results = null;
    }
    else {
      results = new DatabaseUtils.InsertHelper(db.getSQLite(), TABLE_NAME);
    }
    return results;
  }

  /**
   * With a helper, each playlist becomes one raw insert and receives the new row id. Without one,
   * each playlist calls save() individually.
   */
  public static void performBulkInsert(DatabaseUtils.InsertHelper insertHelper, List<Playlist> playlists) {
    if (insertHelper == null) {
      for (Playlist playlist : playlists) {
        playlist.save();
      }
    }
    else {
      for (Playlist playlist : playlists) {
  
        // Bind all column/value pairs to the insert helper.
        insertHelper.prepareForInsert();
        // InsertHelper column indices start at 1, so starting at 2 leaves the first column
        // unbound. The following binds must follow the table's column order from playlist_id to
        // truncated.
        int index = 2;
        insertHelper.bind(index++, playlist.getPlaylistId());
        insertHelper.bind(index++, playlist.getServerId());
        insertHelper.bind(index++, playlist.getName());
        insertHelper.bind(index++, Serializer.serialize(playlist.getTracks()));
        insertHelper.bind(index++, playlist.isHidden());
        insertHelper.bind(index++, playlist.isTruncated());
  
        // Insert the row and keep its new id.
        long id = insertHelper.execute();
        playlist.setIdDuringInsert(id);
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  protected int initFromCursor(Cursor c) {
    // Reads columns by position, so the query must select id, playlist_id, server_id, name,
    // tracks, hidden and truncated in that order. Returns 7, the number of columns consumed.
    int index = 0;
    setId(c.getLong(index++));
    setPlaylistId(c.getLong(index++));
    setServerId(c.getString(index++));
    setName(c.getString(index++));
    setTracks((List<Long>)Serializer.deserialize(c.getString(index++)));
    setHidden(TypeUtils.getBooleanValue(c.getInt(index++)));
    setTruncated(TypeUtils.getBooleanValue(c.getInt(index++)));
    return index;
  }

  @Override
  public boolean equals(Object object) {
    // Two playlists are equal when their database ids match, whatever their other fields hold;
    // hashCode uses the same id.
    boolean result = true;
    if (this == object) {
      // Do nothing.
    }
    else if (!(object instanceof Playlist)) {
      result = false;
    } else if (this.getId() != ((Playlist) object).getId()) {
      result = false;
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Folds the long id into an int. Example: id 2147483648 gives 2147483648 % 2147483647 = 1.
    return (int) (this.getId() % Integer.MAX_VALUE);
  }

}
