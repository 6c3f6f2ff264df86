/*
 * Declares what a handler can do with its response: numeric HTTP status codes grouped by class,
 * header and cookie setters, status and error sending, and body access as either a byte stream or
 * a character writer. HttpHandler's dispatcher uses setDateHeader and sendError on it, and
 * RespUtils builds its responses from setStatus, setHeader, setContentType, getWriter,
 * getOutputStream and flushBuffer. Like HandlerRequest, it has an init method that takes the
 * webserver Transaction.
 */
package com.motorola.httpserver.handlers;

import com.motorola.httpserver.webserver.Cookie;
import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Defines a handler response object that the Handler Container passes to the
 * handler as a parameter to <code>handleRequest</code> method.
 * <p>
 * To write a binary data in a response, get an output stream using
 * <code>getOutputStream</code>. To write a character data, use the
 * <code>PrintWriter</code> object returned by <code>getWriter</code>.
 * </p>
 */

public interface HandlerResponse {

	// Status codes

	public static final int RESP_SWITCHING_PROTOCOLS = 101;
	public static final int RESP_CONTINUE = 100;

	// 200 Series

	public static final int RESP_ACCEPTED = 202;
	/**
	 * Inside each series the constants are ordered by name, not by code, so look a code up by its
	 * value; only the 100 series departs from this order.
	 */
	public static final int RESP_CREATED = 201;
	public static final int RESP_NON_AUTHORITATIVE_INFORMATION = 203;
	public static final int RESP_NO_CONTENT = 204;
	public static final int RESP_OK = 200;
	public static final int RESP_PARTIAL_CONTENT = 206;
	public static final int RESP_RESET_CONTENT = 205;

	// 300 Series
	public static final int RESP_MOVED_PERMANENTLY = 301;
	public static final int RESP_MOVED_TEMPORARILY = 302;
	public static final int RESP_MULTIPLE_CHOICES = 300;
	/**
	 * HttpHandler.handleRequest and RespUtils.sendNoChangeResp send this code through sendError,
	 * so sendError is also used for codes that are not errors.
	 */
	public static final int RESP_NOT_MODIFIED = 304;
	public static final int RESP_SEE_OTHER = 303;
	public static final int RESP_USE_PROXY = 305;

	// 400 Series
	public static final int RESP_BAD_REQUEST = 400;
	public static final int RESP_CONFLICT = 409;
	public static final int RESP_EXPECTATION_FAILED = 417;
	public static final int RESP_FORBIDDEN = 403;
	public static final int RESP_GONE = 410;
	public static final int RESP_LENGTH_REQUIRED = 411;
	/**
	 * Every default handleX method in HttpHandler answers with this code, so a subclass gets it
	 * for any HTTP method it does not override.
	 */
	public static final int RESP_METHOD_NOT_ALLOWED = 405;
	public static final int RESP_NOT_ACCEPTABLE = 406;
	public static final int RESP_NOT_FOUND = 404;
	public static final int RESP_PAYMENT_REQUIRED = 402;
	public static final int RESP_PRECONDITION_FAILED = 412;
	public static final int RESP_PROXY_AUTHENTICATION_REQUIRED = 407;
	public static final int RESP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
	public static final int RESP_REQUEST_ENTITY_TOO_LARGE = 413;
	public static final int RESP_REQUEST_TIMEOUT = 408;
	public static final int RESP_REQUEST_URI_TOO_LONG = 414;
	public static final int RESP_UNAUTHORIZED = 401;
	public static final int RESP_UNSUPPORTED_MEDIA_TYPE = 415;

	// 500 Series
	public static final int RESP_BAD_GATEWAY = 502;
	public static final int RESP_GATEWAY_TIMEOUT = 504;
	public static final int RESP_HTTP_VERSION_NOT_SUPPORTED = 505;
	public static final int RESP_INTERNAL_SERVER_ERROR = 500;
	/**
	 * HttpHandler sends this, with a message naming the method, for any method outside the seven
	 * it dispatches.
	 */
	public static final int RESP_NOT_IMPLEMENTED = 501;
	public static final int RESP_SERVICE_UNAVAILABLE = 503;

	// Buffer
	public void flushBuffer() throws IOException;

	// Date
	void setDateHeader(String name, long date);

	// Header
	void setHeader(String name, String value);

	void setIntHeader(String name, int value);

	void addDateHeader(String name, long date);

	void addHeader(String name, String value);

	void addIntHeader(String name, int value);

	boolean containsHeader(String name);

	// Cookie

	void addCookie(Cookie cookie);

	// Status
	void setStatus(int code);

	void sendError(int code) throws IOException;

	void sendError(int code, String message) throws IOException;

	// Content
	void setContentLength(long length);

	void setContentType(String string);

	// Output
	HandlerOutputStream getOutputStream() throws IOException;

	/**
	 * RespUtils.createSendMessage and createSendError close this writer right after a single
	 * println, so each of their bodies goes out in one write.
	 */
	PrintWriter getWriter() throws IOException;

	// Redirect
	void sendRedirect(String redirectPath) throws IOException;

	boolean isCommitted();

	void init(Transaction trans);

}
