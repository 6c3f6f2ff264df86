package com.motorola.httpserver.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;


import com.motorola.httpserver.handlermanager.HandlerManager;
import com.motorola.httpserver.handlermanager.HandlerRequestImpl;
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

	/** Answers POST with the request body, read to its end. */
	public static class BodyHandler extends HttpHandler {
		@Override
		protected void handlePost(HandlerRequest req, HandlerResponse resp)
				throws HandlerException, IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int b;
			while ((b = req.getInputStream().read()) != -1) {
				body.write(b);
			}
			RespUtils.createSendMessage(resp, body.toString("UTF-8"), null, "text/plain", 0);
		}
	}

	/** Stays in the handler until the test lets it go. */
	public static class HoldingHandler extends HttpHandler {
		static final CountDownLatch entered = new CountDownLatch(1);
		static final CountDownLatch release = new CountDownLatch(1);

		@Override
		protected void handleGet(HandlerRequest req, HandlerResponse resp) {
			entered.countDown();
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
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
				"Echo," + EchoHandler.class.getName() + ",/echo",
				"Body," + BodyHandler.class.getName() + ",/body" });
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

			// The body ends at its Content-Length, before the request sent after it.
			String body = exchange(port, "POST /body HTTP/1.1\r\nHost: localhost\r\nContent-Length: 5\r\n\r\nhello"
					+ "GET /echo?name=b HTTP/1.1\r\nHost: localhost\r\n\r\n");
			assertTrue(body, body.endsWith("\r\n\r\nhello\n"));
		} finally {
			server.shutdown();
			SystemClock.sleep(100);
		}
	}

	@Test
	public void shutdownWaitsForARequestThatArrivesWhileAnotherIsInItsHandler() throws Exception {
		ServerContext ctx = new ServerContext();
		ctx.setAppContext(RuntimeEnvironment.getApplication());
		ctx.setServerUrlToHandler(new String[] { "Hold," + HoldingHandler.class.getName() + ",/hold" });
		HandlerManager handlers = HandlerManager.getInstance();
		handlers.setContext(ctx, new Handler(Looper.getMainLooper()));
		handlers.loadHandlers();

		handle(ctx, "/hold");
		assertTrue(HoldingHandler.entered.await(5, TimeUnit.SECONDS));
		Thread shutdown = new Thread(handlers::destroyHandlers);
		shutdown.setDaemon(true);
		shutdown.start();
		for (int i = 0; i < 50 && shutdown.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(100);
		}
		handle(ctx, "/other");
		Thread.sleep(500);
		HoldingHandler.release.countDown();
		shutdown.join(5000);
		assertFalse("shutdown hangs", shutdown.isAlive());
	}

	/** Hands the request to the handlers on a thread of its own, as a connection does. */
	private static void handle(ServerContext ctx, String path) throws Exception {
		Transaction req = new Transaction();
		byte[] head = ("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		req.setRequestHeaderArray(head, head.length);
		Parser.parseRequest(req);
		HandlerRequestImpl request = new HandlerRequestImpl(ctx);
		request.init(req);
		Thread t = new Thread(() -> HandlerManager.getInstance().handleRequest(request, null));
		t.setDaemon(true);
		t.start();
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
