/*
 * Holds local debug overrides. The force-transcode and force-relay-proxy flags are written to the
 * inherited prefs store and read back with a false default, while the other methods return fixed
 * values or do nothing. Every prefs access checks for null first, so setters are ignored and
 * getters answer false until prefs exists.
 */
package com.elrador.configuration;

/**
 * Class wrapper for any local overrides
 */

public class DebugSettings extends Settings
{
    /** Preference keys for forcing transcoding and the relay proxy */
  private static final String TRANSCODE_KEY = "debug.forceTranscode";
  private static final String RELAY_KEY = "debug.forceRelayProxy";

  private static final boolean WAIT_FOR_DEBUGGER = false;

  public static void setShouldForceTranscode(boolean shouldForce) {
    if (prefs != null) prefs.putBoolean(TRANSCODE_KEY, shouldForce);
  }

  /**
   * Returns false both when prefs is null and when the key was never written.
   */
  public static boolean shouldForceTranscode() {
    return prefs != null ? prefs.getBoolean(TRANSCODE_KEY, false) : false;
  }

  public static void setShouldForceRelayProxy(boolean shouldForce) {
    if ( prefs != null ) prefs.putBoolean(RELAY_KEY, shouldForce);
  }

  public static boolean shouldForceRelayProxy() {
    return prefs != null ? prefs.getBoolean(RELAY_KEY, false) : false;
  }

  /** Whether to export the database when starting the app */
    public static boolean shouldExportDatabaseOnLaunch()
    {
        return false;
    }

  public static boolean shouldStandaloneIncludeCombinedAggregateNodes() {
    return false;
  }

  public static void potentiallyWaitForDebugger() {
  }

  public static boolean enableUploads(){
    return false;
  }

  public static boolean forceDataSaverMode() {
    return false;
  }
}
