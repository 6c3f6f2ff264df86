/*
 * Copies data between streams using a shared pool of ten 8192-byte buffers that the static
 * initializer builds once. Each copy method borrows a buffer from the Cache, loops over read and
 * write, and returns the buffer in a finally block. At most ten copies can run at once, and an
 * eleventh caller blocks in getEntry until one finishes.
 */
package com.motorola.httpserver.utility;

import com.motorola.httpserver.webserver.ChunkedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams
{
  private static final String TAG                 = "Streams";
  private static final int    DEFAULT_BUFFER_SIZE = 8192;
  private static final int    MAX_BUFFER_CNT      = 10;

  private static Cache<byte[]> mBufferCache = null;
  
  static
  {
    int i;

    mBufferCache = new Cache<byte[]>();
    
    for (i = 0; i < MAX_BUFFER_CNT; i++)
      mBufferCache.addCacheEntry(new byte[DEFAULT_BUFFER_SIZE]);
}
    
  /**
   * Copies until end of stream, then flushes and closes os but leaves is open. Returns the number
   * of bytes copied.
   */
  public static long copy(InputStream is, OutputStream os) throws IOException
  {
    int bytesRead;
    long total = 0;
    byte[] buffer = null;
    
    try
    {
      buffer = mBufferCache.getEntry();
      while (true)
      {
        bytesRead = is.read(buffer);
        if (bytesRead < 0)
          break;
        os.write(buffer, 0, bytesRead);
        total += (long) bytesRead;
      }
      
      os.flush();
      os.close();
    }
    finally
    {
      // If getEntry threw, buffer is still null and matches no pooled array, so releaseEntry
      // changes nothing.
      mBufferCache.releaseEntry(buffer);
    }
    
    return total;
  }

  /**
   * Copies exactly len bytes, requesting at most one buffer per read. For example, len 20000
   * requests up to 8192, 8192, then 3616 bytes. Reaching end of stream first throws IOException,
   * and neither stream is closed.
   */
  public static long copy(InputStream in, OutputStream out, long len) throws IOException
  {
    long tot = 0;
    long maxread = (len > DEFAULT_BUFFER_SIZE) ? DEFAULT_BUFFER_SIZE : len;
    int br;
    byte[] buffer = null;
    
    try
    {
      buffer = mBufferCache.getEntry();
      
      while (tot < len)
      {
        br = in.read(buffer, 0, (int) maxread);
        if (br == -1)
        {
          Log.w(TAG, "copyStream: End of stream reached before done copying!");
          throw new IOException("End of stream reached before done copying");
        }
        tot += br;
        out.write(buffer,  0,  br);
        // The request size is recomputed after each read because a read may return fewer bytes
        // than asked for.
        maxread = ((len - tot) > DEFAULT_BUFFER_SIZE) ? DEFAULT_BUFFER_SIZE : len - tot;
      }
    }
    catch(IOException ioe)
    {
      Log.e(TAG, "copyStream exception: " + ioe.toString());
      throw ioe;
    }
    finally
    {
      mBufferCache.releaseEntry(buffer);
    } 

    return tot;
  }
  
  /**
   * Decodes a chunked body through ChunkedInputStream and writes the decoded bytes to out until
   * the decoder reports end of data. out is neither flushed nor closed.
   */
  public static void copyStreamChunked(InputStream in, OutputStream out) throws IOException
  {
    int br = 0;
    int tot = 0;
    byte[] buffer = null;
    ChunkedInputStream cis = new ChunkedInputStream(in);
    
    try
    {
      buffer = mBufferCache.getEntry();
      while (br != -1)
      {
        br = cis.read(buffer);
        if (br != -1)
        {
          tot += br;
          out.write(buffer, 0, br);
        }
      }
    }
    catch (IOException ioe)
    {
      Log.e(TAG, "copyStream exception: " + ioe.toString());
      throw ioe;
    }
    finally
    {
      mBufferCache.releaseEntry(buffer)
      ;
    }
  }
  
}
