package com.motorola.httpserver.webserver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a body sent with chunked transfer encoding, the framing ChunkedOutputStream writes:
 * each chunk is its size in hex, CRLF, the data, then CRLF; a chunk of size 0, optional trailer
 * lines and an empty line end the body. Reads return only the data and give -1 after the last
 * chunk. Bytes past the end of the body are left unread in the wrapped stream.
 */
public class ChunkedInputStream extends InputStream
{
  /** Longest size or trailer line accepted, to stop a runaway line from a broken client */
  private static final int MAX_LINE = 4096;

  private final InputStream mIn;

  /** Data bytes left in the current chunk */
  private long mChunkLeft = 0;

  private boolean mEof = false;

  private boolean mClosed = false;

  public ChunkedInputStream(InputStream in)
  {
    mIn = in;
  }

  @Override
  public int read() throws IOException
  {
    byte[] one = new byte[1];
    int br = read(one, 0, 1);
    return (br == -1) ? -1 : (one[0] & 0xFF);
  }

  @Override
  public int read(byte[] b, int offset, int len) throws IOException
  {
    if (mClosed)
      throw new IOException("Stream closed");
    if (offset < 0 || len < 0 || len > b.length - offset)
      throw new IndexOutOfBoundsException();
    if (len == 0)
      return 0;

    if (mChunkLeft == 0 && !mEof)
      nextChunk();
    if (mEof)
      return -1;

    int br = mIn.read(b, offset, (int) Math.min(len, mChunkLeft));
    if (br == -1)
      throw new IOException("End of stream inside a chunk");
    mChunkLeft -= br;

    // The CRLF after the data belongs to this chunk, so it is consumed as soon as the data is.
    if (mChunkLeft == 0)
      readChunkEnd();
    return br;
  }

  @Override
  public int available() throws IOException
  {
    if (mClosed || mEof)
      return 0;
    return (int) Math.min(mChunkLeft, mIn.available());
  }

  /**
   * Stops reading. The wrapped stream is not closed.
   */
  @Override
  public void close() throws IOException
  {
    mClosed = true;
  }

  /**
   * Reads the size line of the next chunk. Chunk extensions after ';' are ignored. A size of 0 is
   * the last chunk, after which the trailer lines are skipped up to the empty line.
   */
  private void nextChunk() throws IOException
  {
    String line = readLine();
    int semi = line.indexOf(';');
    if (semi >= 0)
      line = line.substring(0, semi);
    line = line.trim();

    try
    {
      mChunkLeft = Long.parseLong(line, 16);
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Bad chunk size: " + line);
    }
    if (mChunkLeft < 0)
      throw new IOException("Bad chunk size: " + line);

    if (mChunkLeft == 0)
    {
      while (readLine().length() > 0)
      {
        // trailer header, not used
      }
      mEof = true;
    }
  }

  private void readChunkEnd() throws IOException
  {
    if (readLine().length() != 0)
      throw new IOException("Missing CRLF after chunk data");
  }

  /**
   * Reads one line ending in CRLF (a bare LF is accepted) and returns it without the line end.
   */
  private String readLine() throws IOException
  {
    StringBuilder sb = new StringBuilder(16);
    int c;
    while ((c = mIn.read()) != '\n')
    {
      if (c == -1)
        throw new IOException("End of stream inside chunk framing");
      if (sb.length() >= MAX_LINE)
        throw new IOException("Chunk framing line too long");
      sb.append((char) c);
    }
    int last = sb.length() - 1;
    if (last >= 0 && sb.charAt(last) == '\r')
      sb.setLength(last);
    return sb.toString();
  }
}
