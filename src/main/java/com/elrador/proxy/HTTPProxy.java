/*
 * Relays a GET for the "url" parameter to a remote server through ServerAPI and copies the status
 * and headers back to the local client. The request headers are forwarded except Host, and an
 * open-ended Range is rewritten. A 200 response that is larger than MIN_BUFFERING_SIZE or of
 * unknown length is spooled through a temp file in the cache dir. The calling thread writes
 * upstream data to that file while a second thread streams it to the client, and the writer pauses
 * when it runs too far ahead. All other responses are copied straight through, and the cache dir
 * is emptied on init and destroy.
 */
package com.elrador.proxy;

import android.content.Context;
import android.util.Log;

import com.motorola.httpserver.handlers.HandlerException;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.handlers.HttpHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.utils.APIHelper;
import com.elrador.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class HTTPProxy extends HttpHandler {

	private static final String TAG = HTTPProxy.class.getSimpleName();

	private static final long serialVersionUID = 6773446751236443240L;
	
	private static final String STREAM_DIR = "stream";
	private static final String STREAM_FILE_PREFIX = "httpStream";
	
	/**
	 * The longest single pause of a throttled writer, and also the seconds of reading that
	 * calcPrefetchDelta budgets ahead.
	 */
	private static final int READ_AHEAD_TIMEOUT_MS = 110000;
	/**
	 * How often the reader measures its rate; the same value is sent to the client as
	 * X-SocketTimeout.
	 */
	private static final int CALC_PREFETCH_BUFFER_INTERVAL_MS = 10000;
	
	/**
	 * Maximum number of bytes buffered ahead of the reader.
	 */
	private static final int FILE_BUFFER_AHEAD_MAX = 1536 * 1024 * 8;
	
	/**
	 * 524,288 bytes: a throttled writer resumes once its lead over the reader has shrunk to this,
	 * and it is the floor of every computed limit.
	 */
	private static final int FILE_BUFFER_AHEAD_MIN = 64 * 1024 * 8;
	
	/**
	 * 200 responses of 1 MiB or less take the direct copy path.
	 */
	private static final int MIN_BUFFERING_SIZE = 1024 * 1024;
	
	private static final int DEFAULT_BUFFER_SIZE = 8 *1024;
	

	@Override
	public void init() throws HandlerException {
		cleanCacheDir();
	}
	
	@Override
	public void destroy() {
		cleanCacheDir();
	}
	
	@Override
	public void handleGet(HandlerRequest request, HandlerResponse response)
			throws HandlerException, IOException {

		final String urlRequested = request.getParameter("url");
		Log.d(TAG, "Proxying request: " + urlRequested);

		long startTime = System.currentTimeMillis();

		HttpGet httpGet = new HttpGet(urlRequested);

		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {

			String headerName = headerNames.nextElement();
			String headerValue = request.getHeader(headerName);

			// Drop an open end given as -1 from the forwarded range
			if (headerName.equalsIgnoreCase("Range") && StringUtils.endsWith(headerValue, "--1"))
			{
				// "-" + 1 concatenates to "-1", so "bytes=100--1" becomes "bytes=100-".
				headerValue = StringUtils.substringBeforeLast(headerValue, "-" + 1);
				Log.i(TAG, "Removing trailing -1, new range: " + headerValue);
			}
			
			if (!headerName.equalsIgnoreCase("Host")) {

				httpGet.setHeader(headerName, headerValue);
			}
		}

		HttpResponse httpResponse = null;
		try {
			// An IOException leaves httpResponse null, which is answered with 500 below.
			httpResponse = ServerAPI.getInstance().executeRequest(httpGet, null);
		} catch (IOException ex) {

		}
		long endTime = System.currentTimeMillis();
		long totalTimeTaken = ((endTime - startTime) / 1000);

		if (httpResponse == null) {

			Log.w(TAG, "Could not complete stream, sending error response after: " + totalTimeTaken
					+ " sec");
			response.sendError(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} else {

			File fileBuffer = null;
			InputStream inStream = null;
			try {

				StatusLine statusLine = httpResponse.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				response.setStatus(statusCode);
				Log.d(TAG, "Response status: " + statusLine + ", time taken: " + totalTimeTaken
						+ " sec");

				HeaderIterator it = httpResponse.headerIterator();
				while (it.hasNext()) {
					Header header = it.nextHeader();
					if (!"Transfer-Encoding".equalsIgnoreCase(header.getName())) {

						response.setHeader(header.getName(), header.getValue());
					}
				}
				
				response.setHeader("X-SocketTimeout", Integer.toString(CALC_PREFETCH_BUFFER_INTERVAL_MS));
				response.setHeader("Connection", "close");
	
				// Status and headers are committed before any body byte, so sendError cannot be
				// used past this point.
				response.flushBuffer();
	
				HttpEntity rspEntity = httpResponse.getEntity();
				if (rspEntity == null) {
					return;
				}
				inStream = rspEntity.getContent();
	
				long size = rspEntity.getContentLength();
				// A negative length means unknown; if the estimate header is also absent, size
				// stays negative, which still selects buffered mode.
				if (size < 0) {
					Header estimatedLength = httpResponse
							.getFirstHeader("X-ESTIMATED-CONTENT-LENGTH");
					if (estimatedLength != null) {
	
						size = Long.parseLong(estimatedLength.getValue());
					}
				}
	
				Log.i(TAG, "Status: " + statusLine.getStatusCode() + ", size: " + size);
				try {
					File cacheDir = getCacheDir();
	
					// A 200 of 5 MB buffers, a 200 of 500 KB copies directly, and a 206 of any
					// size copies directly; without a usable cache dir every response copies
					// directly.
					if (statusLine.getStatusCode() == HttpStatus.SC_OK &&
						(size > MIN_BUFFERING_SIZE || size < 0) && cacheDir != null) {
	
						Log.i(TAG, "Enabled fetch ahead mode");
	
						fileBuffer = File.createTempFile(STREAM_FILE_PREFIX, null, cacheDir);
	
						bufferAndStream(inStream, response.getOutputStream(), fileBuffer);

					} else {
	
						OutputStream outstream = response.getOutputStream();
						StreamUtils.copyStream(inStream, outstream);
						
						outstream.flush();
					}
	
				} catch (IOException ex) {
					// The upstream request is aborted and the exception is not rethrown; the
					// finally block still runs.
					httpGet.abort();
				}
			} finally {
				
				//Clean up the file buffer
				if (fileBuffer != null) {
					
					// The temp file is deleted whether or not streaming succeeded, after both
					// threads of bufferAndStream have finished with it.
					fileBuffer.delete();
				}
				
				ServerAPI.getInstance().finishResponse(httpResponse);
				
				Log.d(TAG, "Finished request: " + urlRequested);
			}
		}
	}

	/**
	 * Runs writeFileBuffer on the calling thread and readFileBuffer on a new thread, both using
	 * one StreamParams. It returns only after the reader thread ends, and throws if either side
	 * set the exception flag.
	 */
	private void bufferAndStream(final InputStream inStream, final OutputStream outstream, final File tempFile)
			throws IOException {

		final StreamParams params = new StreamParams();
		
		Runnable bufferRunnable = new Runnable() {

			@Override
			public void run() {
				
				try {

					readFileBuffer(params, tempFile, outstream);
					outstream.flush();
				} catch (IOException e) {

					params.setReadException();
				}
			}};
		
		Thread bufferThread = new  Thread(bufferRunnable);
		bufferThread.start();

		writeFileBuffer(params, tempFile, inStream);
		
		if (bufferThread.isAlive()) {

			try {
				
				// Waits until the reader has drained the file or stopped; an interruption ends the
				// wait early and is ignored.
				bufferThread.join();
			} catch (InterruptedException e) {
				
			}
		}

		// Both writer and reader errors set this one flag, so either surfaces here as "Read
		// abort!".
		if (params.getReadException()) {
			
			throw new IOException("Read abort!");
		}
	}
	
	/**
	 * Shared between writer and reader, with every accessor synchronized. The reader never reads
	 * past the write position, so the write position is never below the read position.
	 */
	private static class StreamParams {
		
		private int mReadPosition = 0;
		
		private int mWritePosition = 0;
		
		/**
		 * The limit starts at the maximum and is lowered only after the reader's first rate
		 * measurement.
		 */
		private long mPrefetchDeltaLimit = FILE_BUFFER_AHEAD_MAX; 
		
		private boolean mWriteDone = false;
		
		private boolean mReadDone = false;
		
		private boolean mReadException = false;

		synchronized void addToReadPosition(int newData) {
			
			mReadPosition += newData;
		}
		
		synchronized int getReadPosition() {
			
			return mReadPosition;
		}

		synchronized void addToWritePosition(int newData) {
			
			mWritePosition += newData;
		}
		
		synchronized int getWritePosition() {
			
			return mWritePosition;
		}
		
		synchronized void setPrefetchDeltaLimit(long prefetchDeltaLimit) {
			
			mPrefetchDeltaLimit = prefetchDeltaLimit;
		}
		
		synchronized long getPrefetchDeltaLimit() {
			
			return mPrefetchDeltaLimit;
		}
		
		synchronized void setWriteDone() {
			
			mWriteDone = true;
		}
		
		synchronized boolean getWriteDone() {
			
			return mWriteDone;
		}
		
		synchronized void setReadDone() {
			
			mReadDone = true;
		}
		
		synchronized boolean getReadDone() {
			
			return mReadDone;
		}
		
		synchronized void setReadException() {
			
			mReadException = true;
		}
		
		synchronized boolean getReadException() {
			
			return mReadException;
		}
	}

	private void readFileBuffer(StreamParams params, File tempFile, OutputStream outstream) throws IOException {
		byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
		FileInputStream fis = null;
		
		long lastCalcTimeMs = System.currentTimeMillis();
		int lastReadPositionInBytes = 0;
		
		try {

			fis = new FileInputStream(tempFile);
			// The loop runs while the writer is active, and afterwards until every written byte
			// has been read.
			while (!params.getWriteDone() ||
				   (params.getWritePosition() - params.getReadPosition() > 0 && params.getWriteDone())) {
				
				int readCount = -1;
				int writeDiff = params.getWritePosition() - params.getReadPosition();  
				
				// The read is capped at writeDiff so unflushed bytes are never read; with
				// writeDiff 0 the read returns 0 and the loop sleeps 100 ms.
				if (buf.length > writeDiff) {
					
					readCount = fis.read(buf, 0, writeDiff);
				} else {
					
					readCount = fis.read(buf, 0, buf.length);
				}
				
				if (readCount == -1) {
					
					Log.w(TAG, "End of file stream reached!!!!");
					break;
				} else if (readCount > 0) {
					
					outstream.write(buf, 0, readCount);
				} else if (readCount == 0) {
					
					Thread.sleep(100);
				}
				
				// After a zero-byte read this adds 0; end of file exits before reaching here.
				params.addToReadPosition(readCount);
				
				long curTimeMs = System.currentTimeMillis();
				// The limit is recomputed at most every ten seconds, and only while the writer is
				// still running.
				if (curTimeMs - lastCalcTimeMs > CALC_PREFETCH_BUFFER_INTERVAL_MS &&
					!params.getWriteDone()) {
					
					int newReadPositionInBytes = params.getReadPosition();
					int bytesConsumed = newReadPositionInBytes - lastReadPositionInBytes;
					
					// Reading 3,000,000 bytes over 10,500 ms gives 3,000,000 / 10 = 300,000 bytes
					// per second.
					long bytesPersSec = calcRatePerSec(bytesConsumed, lastCalcTimeMs, curTimeMs);
					long curPrefetchBufferMax = calcPrefetchDelta(bytesPersSec);  
					params.setPrefetchDeltaLimit(curPrefetchBufferMax);
					
					Log.i(TAG, "Read rate:" + bytesPersSec + ", target prefetch delta:" + params.getPrefetchDeltaLimit());
					
					lastReadPositionInBytes = newReadPositionInBytes;
					lastCalcTimeMs = curTimeMs;
				}
			}
		} catch (Exception ex){
			
			Log.e(TAG, "Exception caught while streaming: " + ex);
			// Any failure, including a client disconnect, is reported through the shared flag; the
			// writer stops once setReadDone runs in finally.
			params.setReadException();
		} finally {

			Log.i(TAG, "Final read position: " + params.getReadPosition());
			params.setReadDone();
			if (fis != null) {
				
				fis.close();
			}
		}
	}	
	
	private void writeFileBuffer(StreamParams params, File tempFile, InputStream inStream) throws IOException {
		FileOutputStream fos = new FileOutputStream(tempFile);

		try {

			int bytes = 0;
			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
			// Stops on upstream end of stream or once the reader has finished, which ends the
			// download early if the client goes away.
			while (!params.getReadDone() && (bytes = inStream.read(buf)) >= 0) {

				if (bytes == 0)
				{
					Thread.sleep(100);
					continue;
				}
				
				fos.write(buf, 0, bytes);
				fos.flush();

				params.addToWritePosition(bytes);
				
				
				int unConsumedBytes = params.getWritePosition() - params.getReadPosition();
				// With a limit of 6,024,288 bytes, a lead just above it makes the writer sleep in
				// 100 ms steps. It resumes when the lead falls to 524,288, the reader finishes, or
				// 110 s pass.
				if (unConsumedBytes > params.getPrefetchDeltaLimit()) {
					
					long lastUpdate = System.currentTimeMillis();
					
					while (!params.getReadDone() &&
						   params.getWritePosition() - params.getReadPosition() > FILE_BUFFER_AHEAD_MIN &&
						   System.currentTimeMillis() - lastUpdate < READ_AHEAD_TIMEOUT_MS) {
						
						Thread.sleep(100);
					}
				}
			}
		} catch (Exception ex){
			
			Log.e(TAG, "Exception caught while buffering: " + ex);
			params.setReadException();
		} finally {

			Log.i(TAG, "Final write position: " + params.getWritePosition());
			// Set in finally so the reader loop can end even if the writer failed.
			params.setWriteDone();

			try {
				
				Log.i(TAG, "Closing file output stream");
				fos.close();
			}
			catch (IOException ex) {

				//Do nothing.
			}
		}
	}
	
	/**
	 * The whole remote URI travels as the "url" query parameter under the "/http" prefix that
	 * HTTPServer maps to this handler.
	 */
	public static URI getProxyURI(final URI uri) throws URISyntaxException {

		Map<String,Object> params = new HashMap<String,Object>()
		{{
			put("url", uri.toString());
		}};
		
		return HTTPServer.getInstance().getRootURI()
			.resolve("/http/?" + APIHelper.formatParams(params));
	}
	
	private long calcRatePerSec(int bytesConsumed, long lastCalcTimeMs, long curTimeMs) {
		
		// Integer seconds: the caller only runs after more than 10,000 ms, so the divisor is at
		// least 10, and 19,999 ms still counts as 19 s.
		return bytesConsumed/((curTimeMs - lastCalcTimeMs) / 1000);
	}
	
	private long calcPrefetchDelta(long bytesPersSec) {
		
		// 50,000 bytes per second gives 524,288 + 5,500,000 = 6,024,288. 200,000 bytes per second
		// gives 22,524,288, which is capped at 12,582,912.
		long prefetchLimit = FILE_BUFFER_AHEAD_MIN + (bytesPersSec * READ_AHEAD_TIMEOUT_MS/1000);
		if (prefetchLimit > FILE_BUFFER_AHEAD_MAX) {
			
			prefetchLimit = FILE_BUFFER_AHEAD_MAX;
		}	
		
		return prefetchLimit;
	}
	
	private void cleanCacheDir() {
		
		File cacheDir = getCacheDir();
		if (cacheDir != null) {
			
			File[] files = cacheDir.listFiles();
			if (files != null) {
				
				for (File f : files) {
					
					f.delete();
				}
			}
		}
	}
	
	/**
	 * Returns a "stream" folder under the external cache dir. It is null when there is no
	 * application context, no external cache, or mkdir fails, and null disables buffered mode.
	 */
	private File getCacheDir() {
	
		File cacheDir = null;
		Context context = (Context)getHandlerContext().getAttribute("applicationContext");
		if (context != null) {
			

			File externalCacheDir = context.getExternalCacheDir();
			if (externalCacheDir != null) {
				
				cacheDir = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + STREAM_DIR);
				if (!cacheDir.exists()) {

					if (!cacheDir.mkdir()) {
						
						cacheDir = null;
					}
				}
			}
		}
		
		return cacheDir;
	}
}
