package com.motorola.httpserver.utility;

/**
 * Base64 encoding (RFC 4648, standard alphabet, padded, no line breaks), as used for the digest
 * authentication nonce and opaque values.
 */
public class Base64Coder
{
  private static final char[] ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  private Base64Coder()
  {
  }

  /**
   * Encodes the bytes. Every 3 input bytes give 4 characters, and a last group of 1 or 2 bytes is
   * padded with '=': "Man" gives "TWFu", "Ma" gives "TWE=".
   */
  public static char[] encode(byte[] in)
  {
    char[] out = new char[((in.length + 2) / 3) * 4];
    int o = 0;

    for (int i = 0; i < in.length; i += 3)
    {
      int b0 = in[i] & 0xFF;
      int b1 = (i + 1 < in.length) ? in[i + 1] & 0xFF : 0;
      int b2 = (i + 2 < in.length) ? in[i + 2] & 0xFF : 0;

      out[o++] = ALPHABET[b0 >>> 2];
      out[o++] = ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)];
      out[o++] = (i + 1 < in.length) ? ALPHABET[((b1 & 0x0F) << 2) | (b2 >>> 6)] : '=';
      out[o++] = (i + 2 < in.length) ? ALPHABET[b2 & 0x3F] : '=';
    }
    return out;
  }
}
