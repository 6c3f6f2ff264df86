package com.motorola.httpserver.handlers;

import com.motorola.httpserver.webserver.ChunkedOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a response as <code>HandlerResponse.getOutputStream</code> gives it to a handler.
 * The status line and headers have already been written when it is made.
 * <p>
 * With chunked transfer encoding each write goes out as one chunk and close writes the last
 * chunk, leaving the connection open for the next request. Without it the body has no framing of
 * its own, so close ends it by closing the connection's stream (a body whose Content-Length was
 * set is complete before that).
 * </p>
 * Writes go straight to the connection, unbuffered.
 */
public class HandlerOutputStream extends OutputStream {

	private final DataOutputStream mDos;

	private final ChunkedOutputStream mChunked;

	private boolean mClosed = false;

	public HandlerOutputStream(DataOutputStream dos, boolean chunked) {
		mDos = dos;
		mChunked = chunked ? new ChunkedOutputStream(dos) : null;
	}

	@Override
	public void write(int b) throws IOException {
		checkOpen();
		if (mChunked != null) {
			mChunked.write(b);
		} else {
			mDos.write(b);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		checkOpen();
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		// A chunk of size 0 would end the body, so an empty write sends nothing.
		if (len == 0) {
			return;
		}
		if (mChunked != null) {
			mChunked.write(b, off, len);
		} else {
			mDos.write(b, off, len);
		}
	}

	@Override
	public void flush() throws IOException {
		checkOpen();
		mDos.flush();
	}

	/**
	 * Ends the body. A second close does nothing.
	 */
	@Override
	public void close() throws IOException {
		if (mClosed) {
			return;
		}
		mClosed = true;
		if (mChunked != null) {
			// Writes the zero-size chunk and flushes; the connection stays open.
			mChunked.close();
		} else {
			mDos.close();
		}
	}

	private void checkOpen() throws IOException {
		if (mClosed) {
			throw new IOException("Stream closed");
		}
	}
}
