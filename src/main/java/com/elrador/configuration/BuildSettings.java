package com.elrador.configuration;

/**
 * Settings that can be tweaked for different build types
 */
public class BuildSettings extends Settings {

  /**
   * @return true if the App should block devices that are not supported
   */
  public static boolean shouldBlockUnsupportedDevices(){
    // Build flags are constants; changing a build type means editing these return values, not
    // preferences.
    return false;
  }

  /**
   * @return true if we should disable blur credential authentication.
   */
  public static boolean disableBlurCredentials() {
    return false;
  }


  /**
   * @return true if this is a standalone build
   */
  public static boolean isStandaloneBuild() {
    return true;
  }

  public static boolean shouldEnableUpdateNotification() {
    return true;
  }
}
