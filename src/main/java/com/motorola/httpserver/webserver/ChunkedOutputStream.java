/*
 * Wraps an output stream and frames each write as one HTTP/1.1 chunk: the length in uppercase hex,
 * CRLF, the data, then CRLF. close ends the body with the zero-length chunk and a blank line, then
 * flushes, leaving the wrapped stream open.
 */
package com.motorola.httpserver.webserver;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends FilterOutputStream
{
  private static final String TAG = "ChunkedOutputStream";

  static final byte[] CHUNK_SEP = { '\r', '\n' };
  static final byte[] CHUNK_TERMINATOR = { '0', '\r', '\n', '\r', '\n' };
  
  public ChunkedOutputStream(OutputStream out)
  {
    super(out);
  }
  
  @Override
  public void write(int b) throws IOException
  {
    // Each single byte becomes its own chunk of size 1, adding five framing bytes around it.
    String chunk = String.format("%X", 1);
    this.out.write(chunk.getBytes());
    this.out.write(ChunkedOutputStream.CHUNK_SEP);
    this.out.write(b);
    this.out.write(ChunkedOutputStream.CHUNK_SEP);
  }
  
  @Override
  public void write(byte[] b) throws IOException
  {
    String chunk = String.format("%X", b.length);
    this.out.write(chunk.getBytes());
    this.out.write(ChunkedOutputStream.CHUNK_SEP);
    this.out.write(b);
    this.out.write(ChunkedOutputStream.CHUNK_SEP);
  }
  
  @Override
  public void write(byte[] b, int offset, int len) throws IOException
  {
    // The chunk size comes from len, not b.length; for example, len 300 gives the header 12C.
    String chunk = String.format("%X", len);
    this.out.write(chunk.getBytes());
    this.out.write(ChunkedOutputStream.CHUNK_SEP);
    this.out.write(b, offset, len);
    this.out.write(ChunkedOutputStream.CHUNK_SEP);
  }
  
  @Override
  public void close() throws IOException
  {
    this.out.write(ChunkedOutputStream.CHUNK_TERMINATOR);
    this.out.flush();
  }
  
}
