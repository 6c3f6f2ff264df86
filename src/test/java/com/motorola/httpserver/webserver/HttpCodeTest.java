/*
 * Reflects over the public RESP_ constants of HandlerResponse and checks that each maps to an
 * HttpCode with the same code and a non-empty reason phrase. A second test writes a status line
 * and one header through IResponseHandler.sendHeadersStatic and compares the exact bytes.
 */
package com.motorola.httpserver.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.motorola.httpserver.handlers.HandlerResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Status lines: every status a handler can set has a code and a reason phrase to write.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCodeTest {

	@Test
	public void everyHandlerStatusHasAReasonPhrase() throws Exception {
		for (Field f : HandlerResponse.class.getFields()) {
			if (f.getName().startsWith("RESP_")) {
				// getInt(null) reads a static field. Each RESP_ field must be a static int, or
				// this throws.
				int code = f.getInt(null);
				HttpCode hc = HttpCode.code(code);
				assertNotNull(f.getName(), hc);
				assertEquals(code, hc.code());
				assertTrue(f.getName(), hc.message().length() > 0);
			}
		}
		// Passed on from upstream servers by the proxy, though no RESP_ constant names it.
		assertEquals("Temporary Redirect", HttpCode.code(307).message());
		// code returns null for a status it does not know.
		assertNull(HttpCode.code(299));
	}

	@Test
	public void statusLineCarriesCodeAndReasonPhrase() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		Transaction resp = new Transaction();
		resp.setDataOutputStream(new DataOutputStream(wire));
		resp.setHttpStatusCode(HttpCode.code(HandlerResponse.RESP_PARTIAL_CONTENT));
		resp.addHeader("Content-Range", "bytes 0-2/10");

		// Writes the status line, then each header, then an empty line, each ending in CRLF.
		IResponseHandler.sendHeadersStatic(resp);

		// The header name comes out upper-cased, "Content-Range" becoming CONTENT-RANGE, while the
		// value is kept as given.
		assertEquals("HTTP/1.1 206 Partial Content\r\nCONTENT-RANGE: bytes 0-2/10\r\n\r\n",
				wire.toString("US-ASCII"));
	}
}
