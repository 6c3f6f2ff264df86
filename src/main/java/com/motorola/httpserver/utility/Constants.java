/*
 * Shared configuration values: preference key names, default ports, buffer sizes and timeouts,
 * page names, broadcast action strings, and defaults for SSL and certificate validity. Every field
 * is a compile-time constant, so a change takes effect only in classes that are recompiled.
 */
package com.motorola.httpserver.utility;

/**
 * class to contain constants used.
 *
 */
public class Constants
{

  // Constants for access the Share Preferences
  public static final String WIFI_ENABLED_KEY     = "WIFI_ENABLED_KEY";
  public static final String USB_ENABLED_KEY      = "USB_ENABLED_KEY";

  public static final String SECURE_WIFI_CONNECTION_KEY = "SECURE_WIFI_CONNECTION_KEY";
  public static final String SECURE_USB_CONNECTION_KEY  = "SECURE_USB_CONNECTION_KEY";

  public static final String APP_NAME             = "com.motorola.httpserver";

  public static final int    DEFAULT_SERVING_PORT = 8080;
  public static final int    DEFAULT_SECURE_SERVING_PORT = 8085;
  public static final int    DEFAULT_MAX_CONNECTIONS = 20;
  /**
   * Streams declares its own 8192-byte buffer size instead of reading this field, so changing this
   * value leaves the Streams pool unchanged.
   */
  public static final int    DEFAULT_BUFFER_SIZE     = 8192;
  public static final int    DEFAULT_SERVERSOCKET_INACTIVE_TIMEOUT_MS = 3000;
  public static final int    DEFAULT_CONNECTION_TIMEOUT_MS = 10000;
  public static final String DEFAULT_PAGE            = "index.html";
  public static final int    DEFAULT_BACKLOG         = 5;

  public static final String LOGIN_PAGE              = "login.html";
  public static final String LOGIN_ERROR_PAGE        = "loginError.html";

  public static final String USBLANUP_INTENT         = "com.motorola.intent.action.USBLANUP";
  public static final String USBLANDOWN_INTENT       = "com.motorola.intent.action.USBLANDOWN";
  public static final String ADB_ENABLED_KEY         = "ADB_ENABLED_KEY";
  public static final String LOGIN_ENABLED_KEY       = "LOGIN_ENABLED_KEY";
  public static final String LOGIN_NAME_KEY          = "LOGIN_NAME_KEY";
  public static final String LOGIN_PASSWORD_KEY      = "LOGIN_PASSWORD_KEY";
  public static final int    DEFAULT_CONTENT_EXPIRES_DELTA = 30;
  /**
   * A comma-separated record. Its first field is a pipe-separated list of HTTP methods, and its
   * second is the pattern ^/$, which matches only the root path.
   */
  public static final String DEFAULT_SERVER_REALM_TO_AUTH_METHOD = "GET|POST|HEAD|OPTIONS|PROPFIND,^/$,0,0";
  /**
   * The string starts with an empty field before the first comma, so splitting it on commas gives
   * six values, the first one empty.
   */
  public static final String DEFAULT_CACHE_CONTROLS = ",-1,false,false,true,30";

  public static final String APP_VERSION             = "0.99.1";
  public static final String VERSION_KEY             = "VERSION_KEY";

  public static final String DEFAULT_SSL_KEYSTORE_FILE_PASSWORD = "123456";
  public static final String DEFAULT_SSL_CERTIFICATE_PASSWORD = "android";
  /**
   * Validity spans in days, counted backward and forward, with separate values for the server and
   * root certificates.
   */
  public static final int    DEFAULT_SERVER_CA_GOOD_FOR_DAYS_PAST = 18250;
  public static final int    DEFAULT_SERVER_CA_GOOD_FOR_DAYS_FUTURE = 18250;
  public static final int    DEFAULT_ROOT_CA_GOOD_FOR_DAYS_PAST = 18250;
  public static final int    DEFAULT_ROOT_CA_GOOD_FOR_DAYS_FUTURE = 18250;
  public static final boolean DEFAULT_ALLOW_LOCAL_CONNECTIONS = false;

  public static final String WAR_TIME_STAMP = "WAR_TIME_STAMP";

  // By default Flash security policy is disabled.
  public static final boolean DEFAULT_ENABLE_FLASH_POLICY = false;

  public static final int DEFAULT_SESSION_TIMEOUT    = 10;

}
