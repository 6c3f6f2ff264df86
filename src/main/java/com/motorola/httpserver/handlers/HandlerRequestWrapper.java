/*
 * Forwards every HandlerRequest call unchanged to the request passed to the constructor, returning
 * its result and letting its exceptions through. The wrapper holds no state besides that one
 * reference, so a subclass that changes one answer, such as getPath, still shares the parameters,
 * headers, session and body with the wrapped request.
 */
package com.motorola.httpserver.handlers;

import com.motorola.httpserver.webserver.Cookie;
import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A <code>HandlerRequest</code> that passes every call to the request it wraps. Subclass it and
 * override only the methods whose answers should differ, for example to hand a request on to
 * another handler under a different path.
 */
public class HandlerRequestWrapper implements HandlerRequest {

	/**
	 * The wrapped request.
	 */
	protected HandlerRequest mRequest;

	/**
	 * Rejecting null here lets every forwarding method use mRequest without a check; since the
	 * field is protected and not final, a subclass that reassigns it must keep it non-null.
	 */
	public HandlerRequestWrapper(HandlerRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("Request cannot be null");
		}
		mRequest = request;
	}

	public String getParameter(String name) {
		return mRequest.getParameter(name);
	}

	public Enumeration<String> getParameterNames() {
		return mRequest.getParameterNames();
	}

	public String[] getParameterValues(String name) {
		return mRequest.getParameterValues(name);
	}

	public String getMethod() {
		return mRequest.getMethod();
	}

	public String getQueryString() {
		return mRequest.getQueryString();
	}

	public String getRequestedSessionId() {
		return mRequest.getRequestedSessionId();
	}

	public String getPath() {
		return mRequest.getPath();
	}

	public String getAbsolutePath() {
		return mRequest.getAbsolutePath();
	}

	public Cookie[] getCookies() {
		return mRequest.getCookies();
	}

	public long getDateHeader(String name) {
		return mRequest.getDateHeader(name);
	}

	public String getHeader(String name) {
		return mRequest.getHeader(name);
	}

	public Enumeration<String> getHeaderNames() {
		return mRequest.getHeaderNames();
	}

	public int getIntHeader(String name) {
		return mRequest.getIntHeader(name);
	}

	/**
	 * Returns the wrapped request's own stream object, so bytes read or a close made through the
	 * wrapper consume the same body.
	 */
	public HandlerInputStream getInputStream() throws IOException {
		return mRequest.getInputStream();
	}

	public String getContentType() {
		return mRequest.getContentType();
	}

	public int getContentLength() {
		return mRequest.getContentLength();
	}

	public String getBaseURI() {
		return mRequest.getBaseURI();
	}

	public String getRequestURI() {
		return mRequest.getRequestURI();
	}

	/**
	 * Any state that init sets up lives in the wrapped request, not in this wrapper.
	 */
	public void init(Transaction trans) {
		mRequest.init(trans);
	}

	public HandlerSession getSession() {
		return mRequest.getSession();
	}
}
