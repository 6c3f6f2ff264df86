/*
 * A single process-wide embedded HTTP server that maps URL prefixes to the proxy handlers and
 * listens on a port read when the instance is built. init must run first: it builds the server and
 * the LOInterface, registers the handlers, roots the server at the app's files dir and starts it.
 * start, stop, startIfNotRunning, shutdown and getRootURI all use the fields that init sets. The
 * handlers call getRootURI to build their proxy URIs and call sendFile to send whole files.
 */
package com.elrador.proxy;

import android.content.Context;
import android.util.Log;

import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.handlers.utility.RespUtils;
import com.motorola.httpserver.net.LOInterface;
import com.motorola.httpserver.webserver.ContentTypes;
import com.motorola.httpserver.webserver.Server;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.ServerIntfc;
import com.elrador.droid.ZumoDroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public class HTTPServer implements ServerIntfc {

	private static final String TAG = HTTPServer.class.getSimpleName();
	private static final boolean LOCAL_LOGV = false;

	/**
	 * Built eagerly when the class loads, so the port below is read at that moment.
	 */
	private static HTTPServer sInstance =  new HTTPServer();

	public static HTTPServer getInstance() {
		return sInstance;
	}

	private int mPort = ZumoDroid.getInstance().getProxyPort();
	private Server mServer;
	private LOInterface mLoInterface;

	private HTTPServer() {
	}

	public void init(Context context) {
		Log.i(TAG, "init");
		try {
			mServer = new Server(this);

			ServerContext serverContext = mServer.getServerContext();
			serverContext.setRootPath(context.getFilesDir().getAbsolutePath());

			// Each entry is a handler name, a fully qualified handler class and the URL prefix
			// that it serves.
			String[] urlToHandler = new String[] {
					"FileProxy,com.elrador.proxy.FileProxy,/file",
					"HTTPProxy,com.elrador.proxy.HTTPProxy,/http",
					"VideoPlayer,com.elrador.proxy.VideoPlayer,/video", 
					"MCProxy,com.elrador.proxy.MCProxy,/mcproxy", };

			serverContext.setServerUrlToHandler(urlToHandler);
			serverContext.setPort(mPort);

			serverContext.setAllowLocalConnections(true);

			mServer.init(context);

			mLoInterface = new LOInterface(context, null, "LO");

			// Any failure in init is only logged, so mServer or mLoInterface may be null when the
			// other methods run.
			start();
		} catch (Exception e) {
			Log.e(TAG, "Failed to create server:" + e.getMessage());
		}
	}

	public void start() throws Exception {
		Log.i(TAG, "start");
		mServer.start(mLoInterface);
	}

	public void startIfNotRunning() {

		if (!mServer.isRunning()) {

			try {
				start();
			} catch (Exception e) {
				Log.e(TAG, "Could not start HTTP Server", e);
			}
		}
	}

	public void stop() {
		Log.i(TAG, "stop");
		mServer.stop();
	}

	public void shutdown() {
		Log.i(TAG, "shutdown");
		mServer.shutdown();
	}

	@Override
	public void notifyServerState(int idx) {
	}

	/**
	 * A null file writes nothing. If the file cannot be opened, the failure is logged and no error
	 * status is sent.
	 */
	public void sendFile(HandlerRequest request, HandlerResponse response, File file) {

		if (file != null) {
			FileInputStream fis;

			try {
				fis = new FileInputStream(file);
				RespUtils.createSendResp(response, fis, new Date(file.lastModified()),
						          ContentTypes.getInstance().getContentType(file.getAbsolutePath()), 0);
			} catch (IOException ioe) { 
					
				Log.e(TAG, "sendFile failed: " + ioe.toString());
			}
		}
	}

	/**
	 * Returns the root URI.
	 * 
	 * @return
	 * @throws URISyntaxException
	 */
	public URI getRootURI() throws URISyntaxException {

		String scheme = mLoInterface.getSecure() ? "https" : "http";
		return new URI(scheme, null, mLoInterface.getHostAddress(), mPort, null, null, null);
	}
}
