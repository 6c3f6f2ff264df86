/*
 * Keeps the API host and the push server host, port and secret key in the inherited prefs store,
 * and refreshes them from the server info call. syncFromServer fetches with the current user's
 * token and secret, writes the four values under the class lock, then records the time under
 * SYNC_LOCK. syncFromServerPeriodic calls it only when no sync has succeeded yet or the last one
 * is more than CACHE_TIME old. Getters read back the stored values, with the API host falling back
 * to the authentication domain.
 */
package com.elrador.configuration;

import android.util.Log;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.utils.APIHelper;

import java.io.IOException;
import java.util.Map;

/**
 * This class supports obtaining specific server settings and ensuring that those settings are
 * periodically re-synced with the server
 */
public class ServerSettings extends Settings {
  private static final String TAG = ServerSettings.class.getSimpleName();

  /** 2 minutes */
  private static final long CACHE_TIME = 2 * 60 * 1000;

  private static final Object SYNC_LOCK = new Object();
  /**
   * Stays -1 until the first successful sync, which makes the periodic check sync unconditionally.
   */
  private static long lastSyncTime = -1;

  public static synchronized void clearServerSettings() {
    prefs.remove("server.host");
    prefs.remove("push_server.host");
    prefs.remove("push_server.port");
    prefs.remove("push_server.secret_key");
  }

  public static synchronized String getHost() {
    return prefs == null ? null : prefs.get("server.host", Authentication.getInstance().getDomain());
  }

  private static void setHost(String host) {
    if (prefs == null || host == null) return;
    prefs.put("server.host", host);
  }

  public static synchronized String getPushServerHost() {
    return prefs != null ? prefs.get("push_server.host", null) : null;
  }

  private static void setPushServerHost(String host) {
    if (prefs == null || host == null) return;
    prefs.put("push_server.host", host);
  }

  public static synchronized int getPushServerPort() {
    return prefs != null ? prefs.getInt("push_server.port", -1) : -1;
  }

  private static void setPushServerPort(int port) {
    if (prefs == null) return;
    prefs.putInt("push_server.port", port);
  }

  public static synchronized String getPushServerSecretKey() {
    return prefs != null ? prefs.get("push_server.secret_key", null) : null;
  }

  private static void setPushServerSecretKey(String host) {
    if (prefs == null || host == null) return;
    prefs.put("push_server.secret_key", host);
  }

  public static void syncFromServer() {
    Map<String, Object> response;
    try {
      UserCredentials credentials = AuthenticationManager.getInstance().getCredentials();
      response = ServerAPI.getInstance().getServerInfo(credentials.getToken(),
          credentials.getUserAuthSecret());
      // A null response or an IOException returns before lastSyncTime is set, so the next periodic
      // call tries again.
      if (response == null) return;
    } catch (IOException ioe) {
      return;
    }

    // Ensure that we update the PushHandler in a synchronized fashion
    synchronized (ServerSettings.class) {
      setHost(APIHelper.getValue(response, "api_host", Authentication.getInstance().getDomain()));
      setPushServerHost(APIHelper.getValue(response, "host", null));
      setPushServerPort(APIHelper.getIntValue(response, "port", -1));
      setPushServerSecretKey(APIHelper.getValue(response, "secret_key", null));

      Log.i(TAG, "Setting PushHandler to " + getPushServerHost() + ":" + getPushServerPort());
    }

    // Record when the last successful sync happened
    synchronized (SYNC_LOCK) {
      lastSyncTime = System.currentTimeMillis();
    }
  }

  public static void syncFromServerPeriodic() throws RemoteServerException {
    synchronized (SYNC_LOCK) {
      // Example: with CACHE_TIME at 120,000 ms, a call 90,000 ms after the last sync does nothing,
      // and one 130,000 ms after fetches again. The network call runs while SYNC_LOCK is held, so
      // concurrent periodic callers wait for it instead of starting a second fetch; syncFromServer
      // re-entering SYNC_LOCK on the same thread does not block.
      if (lastSyncTime < 0 || System.currentTimeMillis() - lastSyncTime > CACHE_TIME) {
        syncFromServer();
      }
    }
  }

  /**
   * @return whether the build should support the ZumoDrive media library
   */
  public static boolean includeZumoDrive() {
    return false;
  }
}
