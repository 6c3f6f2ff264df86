/*
 * Stores the signed-in user's credentials and per-user preferences, such as cache limits, audio
 * quality and notification behaviour, under keys scoped to the current domain. getUserKey prefixes
 * each subkey with user and the current domain from BrandSettings, so values saved under one
 * domain are not seen under another. The update-dialog timestamp is stored without that prefix.
 */
package com.elrador.configuration;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.droid.utils.DeviceUtils;

import org.apache.commons.lang.StringUtils;

public class UserSettings extends Settings {
  /**
   * 200 * 1024 * 1024 is 209,715,200 bytes, computed in int arithmetic well below
   * Integer.MAX_VALUE, then widened to long.
   */
  private static final long DEFAULT_CACHE_LIMIT = 200 * 1024 * 1024; // 200MB by default

  public static UserCredentials getCredentials()
  {
    UserCredentials usercreds = null;

    if (prefs != null) {
      String token = getUserSetting("token");
      String secret = getUserSetting("secret");
      String email = getUserSetting("email");
      String name = getUserSetting("name");
      // A missing key reads back as "", so credentials are built only when both token and secret
      // are present; otherwise all four entries are removed and null is returned. When prefs is
      // null, nothing is cleared and null is returned.
      if (!StringUtils.isEmpty(token) && !StringUtils.isEmpty(secret)) {
        usercreds = new UserCredentials(token, secret, email, name);
      } else {
        clearCredentials();
      }
    }

    return usercreds;
  }

  public static void setCredentials(UserCredentials usercreds)
  {
    setUserSetting("token", usercreds.getToken());
    setUserSetting("secret", usercreds.getUserAuthSecret());
    setUserSetting("email", usercreds.getEmail());
    setUserSetting("name", usercreds.getUsername());
    savePrefs();
  }

  public static void clearCredentials()
  {
    setUserSetting("token", null);
    setUserSetting("secret", null);
    setUserSetting("email", null);
    setUserSetting("name", null);
    savePrefs();
  }

  private static String getUserKey(String subkey) {
    // Example: subkey token under domain d becomes user.d.token.
    return "user." + BrandSettings.getCurrentDomain() + "." + subkey;
  }

  private static void setUserSetting(String key, String value)
  {
    if (prefs != null) {
      // Storing null removes the key, which is how clearCredentials erases the four entries.
      if (value == null) {
        prefs.remove(getUserKey(key));
      } else {
        prefs.put(getUserKey(key), value);
      }
    }
  }

  private static String getUserSetting(String key)
  {
    return prefs == null ? null : prefs.get(getUserKey(key), "");
  }

  // TODO: is this really a use setting? give folder a thought
  public static void setFileCacheLimit(long size) {
    prefs.putLong(getUserKey("file_cache_limit"), size);
  }

  public static long getFileCacheLimit() {
    return prefs.getLong(getUserKey("file_cache_limit"), DEFAULT_CACHE_LIMIT);
  }

  public static void setThumbnailCacheLimit(long size) {
    prefs.putLong(getUserKey("thumbnail_cache_limit"), size);
  }

  public static long getThumbnailCacheLimit() {
    return prefs.getLong(getUserKey("thumbnail_cache_limit"), DEFAULT_CACHE_LIMIT);
  }

  public static void setAlbumArtCacheLimit(long size) {
    prefs.putLong(getUserKey("album_art_cache_limit"), size);
  }

  public static long getAlbumArtCacheLimit() {
    return prefs.getLong(getUserKey("album_art_cache_limit"), DEFAULT_CACHE_LIMIT);
  }

  public static void setHighQualityAudio(boolean highQuality) {
    prefs.putBoolean(getUserKey("highQualityAudio"), highQuality);
  }

  public static boolean highQualityAudio() {
    return prefs.getBoolean(getUserKey("highQualityAudio"), false);
  }


  public static void setMusicShouldClearNotificationOnPause(boolean shouldClear) {
    prefs.putBoolean(getUserKey("pause_clears_notifications"), shouldClear);
  }

  public static boolean musicShouldClearNotificationOnPause() {
    // Until the user stores a choice, phones clear the notification on pause and tablets keep it.
    boolean clearByDefault = !DeviceUtils.isTablet();
    return prefs.getBoolean(getUserKey("pause_clears_notifications"), clearByDefault);
  }


  public static void setLastUpdateDialogPopUp(long when) {
    if (prefs == null) return;
    prefs.putLong("last_update_dialog_popup", when);
  }

  public static long getLastUpdateDialogPopUp() {
    return prefs != null ? prefs.getLong("last_update_dialog_popup", 0) : 0;
  }

}
