/*
 * Stores per-category sync progress, a last-synced time and an offset, as long values in the
 * inherited prefs store. Media items (music, photos, videos) and collections (playlists and photo
 * albums) are kept apart. Private key builders turn a FileCategory and parent id into a prefix
 * plus the parent id, or a fixed per-group key when the parent id is null or empty, and the public
 * getters and setters wrap them. clearSyncSettings removes stored keys by prefix for the chosen
 * categories.
 */
package com.elrador.configuration;

import com.elrador.constants.FileCategory;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class wraps all settings related to syncing
 *
 * TODO: There HAS to be an easier way to do this.... Save off the fields with new types and have the implementation be nicer
 */
public class SyncSettings extends Settings {
  /**
   * Every prefix ends in a dot and none is the start of another, so prefix matching in
   * clearSyncSettings never reaches a neighbouring group; for example sync.photoLastSynced. does
   * not match sync.photoAlbumLastSynced.x.
   */
  private static final String MUSIC_LAST_SYNCED_PREFIX =
      "sync.musicLastSynced.";
  private static final String MUSIC_OFFSET_PREFIX =
      "sync.musicOffset.";
  private static final String MUSIC_LAST_SYNCED_ZUMODRIVE =
      MUSIC_LAST_SYNCED_PREFIX + "ZumoDrive";

  private static final String MUSIC_OFFSET_ZUMODRIVE =
      MUSIC_OFFSET_PREFIX + "ZumoDrive";

  private static final String PLAYLIST_LAST_SYNCED_PREFIX =
      "sync.playlistLastSynced.";
  private static final String PLAYLIST_OFFSET_PREFIX =
      "sync.playlistOffset.";

  private static final String PLAYLIST_LAST_SYNCED_ZUMODRIVE =
      PLAYLIST_LAST_SYNCED_PREFIX + "ZumoDrive";

  private static final String PLAYLIST_OFFSET_ZUMODRIVE =
      PLAYLIST_OFFSET_PREFIX + "ZumoDrive";

  private static final String PHOTO_LAST_SYNCED_PREFIX =
      "sync.photoLastSynced.";
  private static final String PHOTO_OFFSET_PREFIX =
      "sync.photoOffset.";

  private static final String PHOTO_LAST_SYNCED_ZUMODRIVE =
      PHOTO_LAST_SYNCED_PREFIX + "ZumoDrive";

  private static final String PHOTO_OFFSET_ZUMODRIVE =
      PHOTO_OFFSET_PREFIX + "ZumoDrive";

  private static final String PHOTO_ALBUM_LAST_SYNCED_PREFIX =
      "sync.photoAlbumLastSynced.";
  private static final String PHOTO_ALBUM_OFFSET_PREFIX =
      "sync.photoAlbumOffset.";

  private static final String PHOTO_ALBUM_LAST_SYNCED_ZUMODRIVE =
      PHOTO_ALBUM_LAST_SYNCED_PREFIX + "ZumoDrive";
  private static final String PHOTO_ALBUM_OFFSET_ZUMODRIVE =
      PHOTO_ALBUM_OFFSET_PREFIX + "ZumoDrive";

  private static final String VIDEO_LAST_SYNCED_PREFIX =
      "sync.videoLastSynced.";
  private static final String VIDEO_OFFSET_PREFIX =
      "sync.videoOffset.";

  private static final String VIDEO_LAST_SYNCED_ZUMODRIVE =
      VIDEO_LAST_SYNCED_PREFIX + "ZumoDrive";
  private static final String VIDEO_OFFSET_ZUMODRIVE =
      VIDEO_OFFSET_PREFIX + "ZumoDrive";

  /** Clear all sync settings. {@link #clearSyncSettings(java.util.Set, java.util.Set)} */
  public static void clearSyncSettings() {
    // Passing every FileCategory for both sets clears all media and collection keys; categories
    // the loops do not test are simply ignored.
    clearSyncSettings(EnumSet.allOf(FileCategory.class), EnumSet.allOf(FileCategory.class));
  }

  /** Clear the selected sync settings. to clear everything, {@link #clearSyncSettings()} */
  public static void clearSyncSettings(Set<FileCategory> mediaToClear,
      Set<FileCategory> collectionsToClear) {
    // Each stored key is tested against every selected group. A null set skips its whole group,
    // and Video in collectionsToClear has no effect because only Music and Photo collections have
    // keys.
    for (String key : prefs.keys()) {
      if (mediaToClear != null) {

        if (mediaToClear.contains(FileCategory.Music)) {
          // Both the per-parent keys and the fixed key for an empty parent id start with this
          // prefix, so both are removed.
          if (StringUtils.startsWith(key, MUSIC_LAST_SYNCED_PREFIX)) {
            prefs.remove(key);
          } else if (StringUtils.startsWith(key, MUSIC_OFFSET_PREFIX)) {
            prefs.remove(key);
          }
        }

        if (mediaToClear.contains(FileCategory.Photo)) {
          if (StringUtils.startsWith(key, PHOTO_LAST_SYNCED_PREFIX)) {
            prefs.remove(key);
          } else if (StringUtils.startsWith(key, PHOTO_OFFSET_PREFIX)) {
            prefs.remove(key);
          }
        }

        if (mediaToClear.contains(FileCategory.Video)) {
          if (StringUtils.startsWith(key, VIDEO_LAST_SYNCED_PREFIX)) {
            prefs.remove(key);
          } else if (StringUtils.startsWith(key, VIDEO_OFFSET_PREFIX)) {
            prefs.remove(key);
          }
        }

      }

      if (collectionsToClear != null) {

        // Music collections are playlists, so clearing Music here removes the playlist time and
        // offset keys, not the music media keys.
        if (collectionsToClear.contains(FileCategory.Music)) {
          if (StringUtils.startsWith(key, PLAYLIST_LAST_SYNCED_PREFIX)) {
            prefs.remove(key);
          } else if (StringUtils.startsWith(key, PLAYLIST_OFFSET_PREFIX)) {
            prefs.remove(key);
          }
        }

        if (collectionsToClear.contains(FileCategory.Photo)) {
          if (StringUtils.startsWith(key, PHOTO_ALBUM_LAST_SYNCED_PREFIX)) {
            prefs.remove(key);
          } else if (StringUtils.startsWith(key, PHOTO_ALBUM_OFFSET_PREFIX)) {
            prefs.remove(key);
          }
        }
      }
    }
  }

  private static String mediaSyncTimeKey(FileCategory type, String parentId) {
    // StringUtils.isEmpty is true for both null and "", so either selects the fixed key. Example:
    // Music with parentId "42" gives sync.musicLastSynced.42, while null gives
    // MUSIC_LAST_SYNCED_ZUMODRIVE.
    boolean requestZumoDrive = StringUtils.isEmpty(parentId);
    switch (type) {
      case Music:
        return requestZumoDrive ? MUSIC_LAST_SYNCED_ZUMODRIVE : MUSIC_LAST_SYNCED_PREFIX + parentId;
      case Photo:
        return requestZumoDrive ? PHOTO_LAST_SYNCED_ZUMODRIVE : PHOTO_LAST_SYNCED_PREFIX + parentId;
      case Video:
        return requestZumoDrive ? VIDEO_LAST_SYNCED_ZUMODRIVE : VIDEO_LAST_SYNCED_PREFIX + parentId;
      // Any category other than Music, Photo or Video throws, so callers must pass only those
      // three.
      default:
        throw new UnsupportedOperationException("Syncing Media of FileCategory " + type +
            " is not supported");
    }
  }

  private static String mediaSyncOffsetKey(FileCategory type, String parentId) {
    boolean requestZumoDrive = StringUtils.isEmpty(parentId);
    switch (type) {
      case Music:
        return requestZumoDrive ? MUSIC_OFFSET_ZUMODRIVE : MUSIC_OFFSET_PREFIX + parentId;
      case Photo:
        return requestZumoDrive ? PHOTO_OFFSET_ZUMODRIVE : PHOTO_OFFSET_PREFIX + parentId;
      case Video:
        return requestZumoDrive ? VIDEO_OFFSET_ZUMODRIVE : VIDEO_OFFSET_PREFIX + parentId;
      default:
        throw new UnsupportedOperationException("Syncing Media of FileCategory " + type +
            " is not supported");
    }
  }

  private static String collectionSyncTimeKey(FileCategory type, String parentId) {
    boolean reqeustZumoDrive = StringUtils.isEmpty(parentId);
    // Collections have keys only for Music (playlists) and Photo (albums); Video and any other
    // category throw.
    switch (type) {
      case Music:
        return reqeustZumoDrive ? PLAYLIST_LAST_SYNCED_ZUMODRIVE : PLAYLIST_LAST_SYNCED_PREFIX
            + parentId;
      case Photo:
        return reqeustZumoDrive ? PHOTO_ALBUM_LAST_SYNCED_ZUMODRIVE :
            PHOTO_ALBUM_LAST_SYNCED_PREFIX + parentId;
      default:
        throw new UnsupportedOperationException("Syncing Collections of FileCategory " + type +
            " is not supported");
    }
  }

  private static String collectionSyncOffsetKey(FileCategory type, String parentId) {
    boolean requestZumoDrive = StringUtils.isEmpty(parentId);
    switch (type) {
      case Music:
        return requestZumoDrive ? PLAYLIST_OFFSET_ZUMODRIVE : PLAYLIST_OFFSET_PREFIX + parentId;
      case Photo:
        return requestZumoDrive ? PHOTO_ALBUM_OFFSET_ZUMODRIVE : PHOTO_ALBUM_OFFSET_PREFIX
            + parentId;
      default:
        throw new UnsupportedOperationException("Syncing Collections of FileCategory " + type +
            " is not supported");
    }
  }

  public static void setMediaSyncTime(FileCategory type, String parentId, long time) {
    // The null check comes before the key is built, so with no prefs even an unsupported category
    // returns quietly instead of throwing.
    if (prefs == null) return;
    prefs.putLong(mediaSyncTimeKey(type, parentId), time);
  }

  public static long getMediaSyncTime(FileCategory type, String parentId) {
    // -1 means prefs is not available, while 0 means nothing has been stored for this key yet, so
    // callers can tell the two apart.
    return prefs == null ? -1 : prefs.getLong(mediaSyncTimeKey(type, parentId), 0L);
  }

  public static void setMediaSyncOffset(FileCategory type, String parentId, long offset) {
    if (prefs == null) return;
    prefs.putLong(mediaSyncOffsetKey(type, parentId), offset);
  }

  public static long getMediaSyncOffset(FileCategory type, String parentId) {
    // Same convention as the time getter: -1 without prefs, 0 for an offset never saved.
    return prefs == null ? -1 : prefs.getLong(mediaSyncOffsetKey(type, parentId), 0L);
  }

  /**
   * Photo collection keys use the album prefixes; for example Photo with parentId "7" stores under
   * sync.photoAlbumLastSynced.7.
   */
  public static void setCollectionSyncTime(FileCategory type, String parentId, long time) {
    if (prefs == null) return;
    prefs.putLong(collectionSyncTimeKey(type, parentId), time);
  }

  public static long getCollectionSyncTime(FileCategory type, String parentId) {
    return prefs == null ? -1 : prefs.getLong(collectionSyncTimeKey(type, parentId), 0L);
  }

  public static void setCollectionSyncOffset(FileCategory type, String parentId, long offset) {
    if (prefs == null) return;
    prefs.putLong(collectionSyncOffsetKey(type, parentId), offset);
  }

  public static long getCollectionSyncOffset(FileCategory type, String parentId) {
    return prefs == null ? -1 : prefs.getLong(collectionSyncOffsetKey(type, parentId), 0L);
  }
}
