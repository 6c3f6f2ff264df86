package com.motorola.httpserver.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;


import com.motorola.httpserver.handlers.HandlerException;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.handlers.HttpHandler;
import com.motorola.httpserver.handlers.utility.RespUtils;
import com.motorola.httpserver.net.LOInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server started the way the app's proxy starts it (Server, a loopback interface, a handler
 * mapped to a path) answers real HTTP requests on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	/** Answers GET with the "name" parameter and the X-Test header of the request. */
	public static class EchoHandler extends HttpHandler {
		@Override
		protected void handleGet(HandlerRequest req, HandlerResponse resp)
				throws HandlerException, IOException {
			RespUtils.createSendMessage(resp, req.getParameter("name") + "|" + req.getHeader("X-Test"),
					null, "text/plain", 0);
		}
	}

	@Test
	public void answersHttpRequestsOnLoopback() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		Server server = new Server(new ServerIntfc() {
			@Override
			public void notifyServerState(int event) {
				if (event == Server.SERVER_ADDRESS_CHANGED) {
					started.countDown();
				}
			}
		});
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		ServerContext ctx = server.getServerContext();
		ctx.setRootPath(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
		ctx.setServerUrlToHandler(new String[] {
				"Echo," + EchoHandler.class.getName() + ",/echo" });
		ctx.setPort(port);
		ctx.setAllowLocalConnections(true);

		server.init(RuntimeEnvironment.getApplication());
		server.start(new LOInterface(RuntimeEnvironment.getApplication(), null, "LO"));
		// init and start are delayed messages on the server's handler thread; move the clock on.
		for (int i = 0; i < 50 && started.getCount() > 0; i++) {
			SystemClock.sleep(100);
			started.await(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("server did not start", 0, started.getCount());

		try {
			String echo = exchange(port, "GET /echo?name=a%26b HTTP/1.1\r\nHost: localhost\r\n"
					+ "X-Test: v1\r\n\r\n");
			assertTrue(echo, echo.startsWith("HTTP/1.1 200 OK\r\n"));
			assertTrue(echo, echo.contains("\r\nCONTENT-TYPE: text/plain\r\n"));
			assertTrue(echo, echo.endsWith("\r\n\r\na&b|v1\n"));

			// No handler takes this method and path: the connection answers 400 itself.
			String none = exchange(port, "DELETE /nothing HTTP/1.1\r\nHost: localhost\r\n\r\n");
			assertTrue(none, none.startsWith("HTTP/1.1 400 Bad Request\r\n"));
		} finally {
			server.shutdown();
			SystemClock.sleep(100);
		}
	}

	/** Sends the request and reads the answer until the server closes the connection. */
	private static String exchange(int port, String request) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			OutputStream os = s.getOutputStream();
			os.write(request.getBytes(StandardCharsets.US_ASCII));
			os.flush();
			InputStream is = s.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int br;
			while ((br = is.read(buf)) != -1) {
				bos.write(buf, 0, br);
			}
			return bos.toString("UTF-8");
		}
	}
}
