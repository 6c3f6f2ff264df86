package com.motorola.httpserver.utility;

/**
 * Logging for the web server packages. Every call goes to android.util.Log with the caller's tag.
 */
public class Log
{
  private Log()
  {
  }

  public static int v(String tag, String msg)
  {
    return android.util.Log.v(tag, msg);
  }

  public static int w(String tag, String msg)
  {
    return android.util.Log.w(tag, msg);
  }

  public static int e(String tag, String msg)
  {
    return android.util.Log.e(tag, msg);
  }
}
