package com.elrador.api;

/**
 * Options for a stream, media-info or thumbnail request to a home server. Every field left at
 * zero (or null, or false) is "unset" and is not sent, so the server applies its own default.
 */
public class StreamParams
{
  /** Comma-separated container formats the client accepts, best first, e.g. "m4v,3gp". */
  public String formats;
  /** Target bitrate in kbit/s. */
  public int bitrate;
  /** Highest bitrate in kbit/s the server may pick. */
  public int maxBitrate;
  public int width;
  public int height;
  public int maxWidth;
  public int maxHeight;
  /** Position to start the stream at. */
  public int seek;
  /** Delay in ms the server puts before the video, for players that need it. */
  public int videoDelay;
  /** Transcode even when the original could be sent as is. */
  public boolean forceTranscode;

  public StreamParams()
  {
  }
}
