/*
 * Serves local files over the embedded HTTP server, but only to requests that carry a URI built by
 * getProxyURI. getProxyURI puts the absolute path, the last-modified time, the size and a
 * per-process random token into query parameters. handleGet rejects any request whose token
 * differs or whose file no longer has that exact time and size. It then either copies raw bytes
 * from a start offset or passes the whole file to HTTPServer.sendFile.
 */
package com.elrador.proxy;

import android.util.Log;

import com.motorola.httpserver.handlers.HandlerException;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.handlers.HttpHandler;
import com.elrador.utils.APIHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A HTTP Handler for efficiently serving files
 * <p/>
 * 
 */

public class FileProxy extends HttpHandler {

	private static final String TAG = FileProxy.class.getSimpleName();
	private static final boolean LOCAL_LOGV = false;

	private static final long serialVersionUID = -8093875753825458821L;

	/**
	 * Built once when the class loads, from 130 random bits written in base 32, so URIs issued
	 * before a process restart fail the token check afterwards.
	 */
	private static final String TOKEN = new BigInteger(130, new SecureRandom()).toString(32);

	@Override
	public void handleGet(HandlerRequest request, HandlerResponse response)
			throws HandlerException, IOException {

		String path = request.getParameter("path");
		// The token is checked before the file system is touched; a request without a token
		// compares null and gets 401.
		if (!TOKEN.equals(request.getParameter("token"))) {
			response.sendError(401);
			return;
		}
		long lastModified = APIHelper.getLongValueOf(request.getParameter("last_modified"), 0);
		long size = APIHelper.getLongValueOf(request.getParameter("size"), 0);
		File file = new File(path);
		if (!file.exists()) {
			response.sendError(404);
			return;
		}

		if (!file.canRead()) {
			Log.w(TAG, String.format("Requested file %s is not readable", path));
			response.sendError(401);
			return;
		}

		// Both values must equal what getProxyURI captured, so a file rewritten after its URI was
		// issued gets 401 rather than its new content.
		if (lastModified != file.lastModified() || size != file.length()) {
			Log.w(TAG, String.format("File %s size and length(%d, %d) doesn't match request(%d, %d)",
					path, file.lastModified(), file.length(), lastModified, size));
			response.sendError(401);
			return;
		}
		
		long start = APIHelper.getLongValueOf(request.getParameter("start"), 0);
		// With start=1000 on a 5000-byte file, bytes 1000 to 4999 are written in one 32 KB chunk;
		// no status or headers are set on this path.
		if (start > 0)
		{
			OutputStream outstream = response.getOutputStream();        		
			byte[] buffer = new byte[32768];
			int numRead = 0;
			
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
			    raf.seek(start);
			    while ((numRead = raf.read(buffer)) > 0) {
			    	outstream.write(buffer, 0, numRead);
			    }        
			} finally {
				raf.close();
			}
		} else {
			HTTPServer.getInstance().sendFile(request, response, file);			
		}
	}

	/**
	 * Returns the URI to proxy to the given file path. The FileProxy will
	 * validate that the file doesn't change (size and last-modified date) to
	 * make sure that the request is not forged.
	 * 
	 * @param file
	 * @return The URI to proxy to the given file.
	 * @throws URISyntaxException
	 */
	public static URI getProxyURI(final File file) throws URISyntaxException {

		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("path", file.getAbsolutePath());
				put("last_modified", file.lastModified());
				put("size", file.length());
				put("token", TOKEN);
			}
		};

		// The leading slash replaces any root path, giving the "/file" prefix that HTTPServer maps
		// to this handler.
		return HTTPServer.getInstance().getRootURI().resolve("/file/?" + APIHelper.formatParams(params));
	}
}
