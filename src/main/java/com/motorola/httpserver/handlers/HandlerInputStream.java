package com.motorola.httpserver.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * The body of a request as <code>HandlerRequest.getInputStream</code> gives it to a handler. It
 * reads from the connection's stream, which already holds the body bytes that arrived with the
 * headers.
 * <p>
 * The connection owns that stream and reads the next request from it, so closing this stream only
 * ends reading through it; the connection is not closed.
 * </p>
 */
public class HandlerInputStream extends InputStream {

	private final PushbackInputStream mIn;

	private boolean mClosed = false;

	public HandlerInputStream(PushbackInputStream in) {
		mIn = in;
	}

	@Override
	public int read() throws IOException {
		checkOpen();
		return mIn.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkOpen();
		return mIn.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		checkOpen();
		return mIn.skip(n);
	}

	@Override
	public int available() throws IOException {
		checkOpen();
		return mIn.available();
	}

	@Override
	public void close() throws IOException {
		mClosed = true;
	}

	private void checkOpen() throws IOException {
		if (mClosed || mIn == null) {
			throw new IOException("Stream closed");
		}
	}
}
