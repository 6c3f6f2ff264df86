package com.motorola.httpserver.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * The body of a request as <code>HandlerRequest.getInputStream</code> gives it to a handler. It
 * reads from the connection's stream, which already holds the body bytes that arrived with the
 * headers. Reading ends after the body's length in bytes, so that the next request on the
 * connection stays unread; a negative length leaves reads unbounded.
 * <p>
 * The connection owns that stream and reads the next request from it, so closing this stream only
 * ends reading through it; the connection is not closed.
 * </p>
 */
public class HandlerInputStream extends InputStream {

	private final PushbackInputStream mIn;

	private boolean mClosed = false;

	/** Body bytes not read yet; negative when the length is not known. */
	private long mRemaining;

	public HandlerInputStream(PushbackInputStream in, long length) {
		mIn = in;
		mRemaining = length;
	}

	@Override
	public int read() throws IOException {
		checkOpen();
		if (mRemaining == 0) {
			return -1;
		}
		int b = mIn.read();
		if (b != -1 && mRemaining > 0) {
			mRemaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkOpen();
		if (mRemaining == 0 && len > 0) {
			return -1;
		}
		int br = mIn.read(b, off, mRemaining > 0 ? (int) Math.min(len, mRemaining) : len);
		if (br > 0 && mRemaining > 0) {
			mRemaining -= br;
		}
		return br;
	}

	@Override
	public long skip(long n) throws IOException {
		checkOpen();
		long skipped = mIn.skip(mRemaining >= 0 ? Math.min(n, mRemaining) : n);
		if (mRemaining > 0) {
			mRemaining -= skipped;
		}
		return skipped;
	}

	@Override
	public int available() throws IOException {
		checkOpen();
		return mRemaining >= 0 ? (int) Math.min(mIn.available(), mRemaining) : mIn.available();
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
