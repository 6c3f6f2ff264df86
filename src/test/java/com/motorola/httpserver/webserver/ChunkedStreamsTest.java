/*
 * Writes a body through HandlerOutputStream onto an in-memory wire, appends bytes standing for the
 * next request, and decodes the result with ChunkedInputStream. The test checks that the decoded
 * body equals the bytes written and that decoding stops at the body's end. A second test feeds
 * hand-framed input with a chunk extension, a hex size and a trailer, and then a body cut off
 * inside a chunk, which must raise IOException.
 */
package com.motorola.httpserver.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.motorola.httpserver.handlers.HandlerOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Chunked transfer encoding: what a chunked response body writes, ChunkedInputStream reads back.
 */
public class ChunkedStreamsTest {

	/**
	 * Reads 100 bytes at a time until read returns -1, so the 300-byte payload takes several
	 * reads.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[100];
		int br;
		while ((br = in.read(buf)) != -1) {
			bos.write(buf, 0, br);
		}
		return bos.toByteArray();
	}

	@Test
	public void chunkedBodyRoundTrip() throws IOException {
		// The byte cast wraps values above 127, so the payload covers every byte value, not just
		// ASCII.
		byte[] big = new byte[300];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) i;
		}
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		HandlerOutputStream body = new HandlerOutputStream(new DataOutputStream(wire), true);
		body.write("Hello, ".getBytes(StandardCharsets.US_ASCII));
		body.write(big, 0, 0); // an empty write must not end the body
		body.write(big, 0, big.length);
		body.write('!');
		// Closing writes the final zero-size chunk that marks the body's end.
		body.close();
		wire.write("NEXT".getBytes(StandardCharsets.US_ASCII)); // the next request on the connection

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write("Hello, ".getBytes(StandardCharsets.US_ASCII));
		expected.write(big);
		expected.write('!');

		ByteArrayInputStream in = new ByteArrayInputStream(wire.toByteArray());
		ChunkedInputStream cis = new ChunkedInputStream(in);
		assertArrayEquals(expected.toByteArray(), readAll(cis));
		// A read after the end keeps returning -1 instead of reading into the following bytes.
		assertEquals(-1, cis.read());
		// Decoding stops at the end of the body and leaves what follows unread.
		assertEquals("NEXT", new String(readAll(in), StandardCharsets.US_ASCII));
	}

	@Test
	public void chunkExtensionsTrailersAndTruncation() throws IOException {
		// The chunk "5;name=val" has size 5 and its extension is ignored, giving "hello". The hex
		// size "a" is 10, which covers the ten bytes ", world!!!". The "0" chunk ends the body,
		// and the X-Trailer line and the blank line after it are consumed.
		String framed = "5;name=val\r\nhello\r\na\r\n, world!!!\r\n0\r\nX-Trailer: t\r\n\r\n";
		ChunkedInputStream cis = new ChunkedInputStream(
				new ByteArrayInputStream(framed.getBytes(StandardCharsets.US_ASCII)));
		assertEquals("hello, world!!!", new String(readAll(cis), StandardCharsets.US_ASCII));

		try {
			// The header declares 5 bytes but only 3 follow, so the stream ends inside the chunk.
			readAll(new ChunkedInputStream(
					new ByteArrayInputStream("5\r\nhel".getBytes(StandardCharsets.US_ASCII))));
			fail("a body cut inside a chunk was read as complete");
		} catch (IOException expected) {
		}
	}
}
