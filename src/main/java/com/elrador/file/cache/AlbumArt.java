/*
 * Stores cache metadata for album art thumbnails, keyed by cleaned artist, album and image size,
 * and decides where each image lives on disk. Artist and album strings pass through cleanString,
 * which lowercases them and replaces filesystem-reserved characters, before lookup or storage.
 * getSubtree and getBaseName feed ArbitraryThumbnail.getThumbPath, which builds a directory tree
 * from the artist's leading characters and names the file after the album.
 */
package com.elrador.file.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.Storage;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Meta data for thumbnail images in the local file cache.
 */
public class AlbumArt extends ArbitraryThumbnail {
  private static final String TABLE_NAME = "album_art";
  
  private static final String TAG = AlbumArt.class.getSimpleName();
  
  /**
   * Number of single-character directory levels taken from the start of the artist name.
   */
  private static final int MAX_ARTIST_SUBTREE = 3;

  public static final int FIXED_HIGH_RES_LENGTH = 650;

  public static final int FIXED_LOW_RES_LENGTH = 200;

  /**
   * Finds or creates the row for one artist, album and size. An empty album is looked up and
   * stored as null. The lookup and the save share a class-wide lock, so two threads in this
   * process cannot both insert a row for the same key.
   */
  public static AlbumArt getForSong(String artist, String album, int width, int height) {
    AlbumArt results;
    Database db = Database.getInstance();
    if (db == null) {
      Log.w(TAG, "Cannot invoke getForSong() for non-existent database.");
      results = null;
    } else {
      artist = cleanString(artist);
      album = cleanString(album);
      if (StringUtils.isEmpty(album)) {
        album = null;
      }
      synchronized (AlbumArt.class) {
        results = db.getRecord(AlbumArt.class, SQL.ALBUM_ART_GET_BY_ARTIST_ALBUM_AND_DIM, artist, album, width, height);
        if (results == null) {
          // The strings were already cleaned above, so forceClean is false to skip a second pass.
          results = new AlbumArt(artist, album, width, height, false);
          results.save();
        }
      }
    }
    return results;
  }

  /**
   * Unlike getForSong, an empty album is matched here as the empty string rather than null.
   */
  public static List<AlbumArt> getAllForSong(String artist, String album) {
    Database db = Database.getInstance();
    List<AlbumArt> albumArtList = null;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getAllForSong() for non-existent database.");
      albumArtList = Collections.emptyList();
    } else {
      artist = cleanString(artist);
      album = cleanString(album);
      albumArtList = db.getList(AlbumArt.class, SQL.ALBUM_ART_GET_ALL_BY_ARTIST_ALBUM_WITH_SIZE, artist, album);
    }

    return albumArtList;
  }

  /**
   * Lowercases the input and replaces each of : \ / * ? | < > with an underscore; for example,
   * "AC/DC" becomes "ac_dc". A null input throws NullPointerException.
   */
  private static String cleanString(String input) {
    String cleanedInput = input.toLowerCase();
    cleanedInput = cleanedInput.replaceAll("[:\\\\/*?|<>]", "_");
    return cleanedInput;
  }
  
  /**
   * Returns -1 when no database exists; otherwise it returns the value of the total-size query.
   */
  public static long getTotalCacheSize() {
    Database db = Database.getInstance();
    long totalCacheSize = -1;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getTotalCacheSize() for non-existent database.");
    } else {
      totalCacheSize = db.getRecord(Long.class, SQL.ALBUM_ART_GET_TOTAL_SIZE);
    }
    return totalCacheSize;
  }
  
  /**
   * number is passed as the query's only argument.
   */
  public static List<AlbumArt> getOldest(int number) {
    Database db = Database.getInstance();
    List<AlbumArt> result = null;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getOldest() for non-existent database.");
      result = Collections.emptyList();
    } else {
      result = db.getList(AlbumArt.class, SQL.ALBUM_ART_GET_ALL_ORDER_ACCESS, number);
    }
    return result;
  }

  private String artist;

  private String album;


  public AlbumArt () {
    super();
  }

  /**
   * @param forceClean
   *          Set to true to ensure that all invalid OS characters in the album
   *          and artist are replaced with underscores.
   */
  private AlbumArt(String artist, String album, int width, int height, boolean forceClean) {
    this();
    setWidth(width);
    setHeight(height);
    setArtist(artist, forceClean);
    setAlbum(album, forceClean);
  }
  
  @Override
  public String getTableName() {
    return TABLE_NAME;
  }
  
  @Override
  public ContentValues getValues() {
    ContentValues results = new ContentValues();
    results.put("id", getId());
    results.put("width", getWidth());
    results.put("height", getHeight());
    results.put("last_accessed", getLastAccessed());
    results.put("size", getSize());
    results.put("path", getPath());
    results.put("artist", getArtist());
    results.put("album", getAlbum());
    return results;
  }

  @Override
  protected int initFromCursor(Cursor c) {
    // Reads columns in the same order that getValues writes them, and stores artist and album
    // exactly as read, without cleaning them again.
    int index = 0;
    setId(c.getLong(index++));
    setWidth(c.getInt(index++));
    setHeight(c.getInt(index++));
    setLastAccessed(c.getLong(index++));
    setSize(c.getLong(index++));
    setPath(c.getString(index++));
    setArtist(c.getString(index++), false);
    setAlbum(c.getString(index++), false);
    return index;
  }

  public String getArtist() {
    return artist;
  }

  public void setArtist(String artist) {
    setArtist(artist, true);
  }

  /**
   * recompute is false for values that are already clean, such as those read back from the
   * database.
   */
  private void setArtist(String artist, boolean recompute) {
    if (recompute) {
      artist = cleanString(artist);
    }
    this.artist = artist;
  }

  public String getAlbum() {
    return album;
  }

  public void setAlbum(String album) {
    setAlbum(album, true);
  }

  private void setAlbum(String album, boolean recompute) {
    if (recompute) {
      album = cleanString(album);
    }
    this.album = album;
  }

  @Override
  protected Storage.StorageType getStorageType() {
    return Storage.StorageType.AlbumArt;
  }

  @Override
  protected String getSubtree(int depth) {
    // Depths 0 to 2 give single characters of the artist. Once the name runs out, or at depth 3,
    // the whole artist is returned. Depths past 3 return null, which ends the directory walk.
    // Examples: "abba" gives a, b, b, abba; "ab" gives a, b, ab, ab.
    if(depth >= 0 && depth < MAX_ARTIST_SUBTREE && depth < artist.length()) {
      return artist.substring(depth, depth + 1);
    } else if (depth <= MAX_ARTIST_SUBTREE && depth >= 0) {
      return artist;
    } else {
      return null;
    }
  }

  @Override
  protected String getBaseName() {
    return album;
  }

  @Override
  public int hashCode() {
    // Adds album and artist to the fields already hashed by ArbitraryThumbnail, matching the
    // fields compared in equals.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((album == null) ? 0 : album.hashCode());
    result = prime * result + ((artist == null) ? 0 : artist.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    if (!(obj instanceof AlbumArt)) {
      return false;
    }
    AlbumArt other = (AlbumArt) obj;
    if (album == null) {
      if (other.album != null) {
        return false;
      }
    } else if (!album.equals(other.album)) {
      return false;
    }
    if (artist == null) {
      if (other.artist != null) {
        return false;
      }
    } else if (!artist.equals(other.artist)) {
      return false;
    }
    return true;
  }

}
