/*
 * Runs raw request-header text through a Transaction and Parser.parseRequest, then checks the
 * results. The parsed fields checked are the method, decoded path, query, HTTP version, headers
 * and cookies. Heads that are malformed must raise ParseException.
 */
package com.motorola.httpserver.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Request line, header and cookie parsing of the raw request header bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	private static Transaction parse(String head) throws ParseException {
		Transaction req = new Transaction();
		byte[] bytes = head.getBytes(StandardCharsets.UTF_8);
		// The header bytes are set on the transaction before parseRequest runs, since the parser
		// works on the transaction it is given.
		req.setRequestHeaderArray(bytes, bytes.length);
		Parser.parseRequest(req);
		return req;
	}

	@Test
	public void parsesRequestLineHeadersAndCookies() throws Exception {
		Transaction req = parse("POST /a/b%20c?x=1&y=2 HTTP/1.0\r\n"
				+ "Host: h:80\r\n"
				+ "X-Empty:\r\n"
				+ "Cookie: sid=abc; theme=dark\r\n"
				+ "\r\n");

		assertEquals(RequestType.POST, req.getRequestType());
		// The expected path has %20 turned into a space.
		assertEquals("/a/b c", req.getUri().getPath());
		assertEquals("x=1&y=2", req.getUri().getQuery());
		assertEquals(1, req.getHttpMajorVer());
		assertEquals(0, req.getHttpMinorVer());
		// Header names are matched without regard to case.
		assertEquals("h:80", req.getHeaders().getHeaderValue("host"));
		// A header with nothing after its colon is expected to keep an empty value rather than be
		// dropped.
		assertEquals("", req.getHeaders().getHeaderValue("X-EMPTY"));

		List<Cookie> cookies = req.getCookies();
		// The single Cookie header is expected to split at its semicolon into two cookies, in the
		// order they were sent.
		assertEquals(2, cookies.size());
		assertEquals("sid", cookies.get(0).getName());
		assertEquals("abc", cookies.get(0).getValue());
		assertEquals("theme", cookies.get(1).getName());
		assertEquals("dark", cookies.get(1).getValue());
	}

	@Test
	public void rejectsMalformedRequestLineOrHeader() {
		String[] bad = {
				"GET /a\r\nHost: h\r\n\r\n",                  // no HTTP version
				"GET /a HTTP/1.1\r\nnot a header\r\n\r\n",    // header without a colon
		};
		// Each head must throw ParseException, so reaching fail means the parser accepted it.
		for (String head : bad) {
			try {
				parse(head);
				fail("accepted: " + head);
			} catch (ParseException expected) {
			}
		}
	}
}
