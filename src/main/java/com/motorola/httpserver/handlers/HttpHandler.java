package com.motorola.httpserver.handlers;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * An abstract class to be extended by HTTP handlers. Subclasses of
 * <code>HttpHandler</code> must override at least one method, usually one
 * of these:
 * 
 * <ul>
 * <li><code>handleGet</code>, for HTTP GET requests
 * <li>
 * <code>handlePost</code>, for HTTP POST requests
 * <li>
 * <code>handlePut</code>, for HTTP PUT requests
 * <li>
 * <code>handleDelete</code>, for HTTP DELETE requests
 * <li><code>init</code> and <code>destroy</code>, to manage resources
 * that are held for the life of the handler
 * <li><code>getLastModified</code>, to provide a last modified time
 * </ul>
 * <p>
 * Normally, there's no need to override the <code>handleRequest</code>
 * method, which dispatches requests to all the <code>handle<I>Method</I></code>
 * methods listed above.
 */

public abstract class HttpHandler extends BaseHandler {
	
    /**
     * String identifier for GET method
     */
    private static final String     __GET         = "GET";

    /**
     * String identifier for POST method
     */
    private static final String     __POST        = "POST";

    /**
     * String identifier for PUT method
     */
    private static final String     __PUT         = "PUT";

    /**
     * String identifier for DELETE method
     */
    private static final String     __DELETE      = "DELETE";

    /**
     * String identifier for TRACE method
     */
    private static final String     __TRACE       = "TRACE";

    /**
     * String identifier for HEAD method
     */
    private static final String     __HEAD        = "HEAD";

    /**
     * String identifier for OPTIONS method
     */
    private static final String     __OPTIONS     = "OPTIONS";

    /**
     * Name of the If-Modified-Since header
     */
    private static final String     __IFMODSINCE     = "If-Modified-Since";

    /**
     * Name of the Last-Modified header
     */
    private static final String     __LASTMOD     = "Last-Modified";


	/**
	 * Called by <code>handleRequest</code> to allow an
	 * <code>HttpHandler</code> object to handle a DELETE request.
	 * The default implementation responds with "method not allowed".
	 * 
	 * @exception HandlerException
	 *                if the request for the DELETE could not be handled
	 * @exception IOException
	 *                if an input or output error is detected when the handler
	 *                handles the DELETE request
	 */
	protected void handleDelete(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException {

		// Every handle method defaults to 405, so a subclass answers only the methods it
		// overrides.
		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);
	}

	/**
	 * Called by <code>handleRequest</code> to allow an
	 * <code>HttpHandler</code> object to handle a GET request.
	 * <p>
	 * When a client performs a conditional get, <code>handleRequest</code>
	 * answers "not modified" if the handler has not been modified since the
	 * given date, using <code>getLastModified</code>.
	 * </p>
	 * 
	 * @exception HandlerException
	 *                if the request for the GET could not be handled
	 * @exception IOException
	 *                if an input or output error is detected when the handler
	 *                handles the GET request
	 */
	protected void handleGet(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException {

		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);
	}

	/**
	 * Receives an HTTP HEAD request from <code>handleRequest</code> and
	 * handles the request.
	 * 
	 * @see #handleGet
	 * @exception HandlerException
	 *                if the request for the HEAD could not be handled
	 * @exception IOException
	 *                if an input or output error occurs while the handler is
	 *                handling the HTTP HEAD request
	 */

	protected void handleHead(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException {

		// Does not fall back to handleGet. A subclass that overrides only handleGet still answers
		// HEAD with 405.
		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);

	}

	/**
	 * Called by <code>handleRequest</code> to allow an
	 * <code>HttpHandler</code> object to handle a OPTIONS request. The
	 * OPTIONS request is a way for the client to ask the server what HTTP
	 * methods the server supports
	 * 
	 * @param req
	 *            an <code>HandlerRequest</code> object that contains the
	 *            request the client has made of the handler
	 * @param resp
	 *            an <code>HandlerResponse</code> object that contains the
	 *            response the handler sends to the client
	 * @exception HandlerException
	 *                if the request for the OPTIONS could not be handled
	 * @exception IOException
	 *                if an input or output error is detected when the handler
	 *                handles the OPTIONS request
	 */
	protected void handleOptions(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException {

		// The default neither lists the supported methods nor sets an Allow header.
		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);

	}

	/**
	 * Called by <code>handleRequest</code> to allow a handler to
	 * handle a POST request.
	 * 
	 * @param req
	 *            an <code>HandlerRequest</code> object that contains the
	 *            request the client has made of the handler
	 * @param resp
	 *            an <code>HandlerResponse</code> object that contains the
	 *            response the handler sends to the client
	 * @exception HandlerException
	 *                if the request for the POST could not be handled
	 * @exception IOException
	 *                if an input or output error is detected when the handler
	 *                handles the POST request
	 */
	protected void handlePost(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException {

		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);

	}

	/**
	 * Called by <code>handleRequest</code> to allow an
	 * <code>HttpHandler</code> object to handle a PUT request.
	 * 
	 * @param req
	 *            an <code>HandlerRequest</code> object that contains the
	 *            request the client has made of the handler
	 * @param resp
	 *            an <code>HandlerResponse</code> object that contains the
	 *            response the handler sends to the client
	 * @exception HandlerException
	 *                if the request for the PUT could not be handled
	 * @exception IOException
	 *                if an input or output error is detected when the handler
	 *                handles the PUT request
	 */

	protected void handlePut(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException {

		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);

	}

	/**
	 * Called by <code>handleRequest</code> to allow a handler to
	 * handle a TRACE request.
	 * 
	 * @param req
	 *            an <code>HandlerRequest</code> object that contains the
	 *            request the client has made of the handler
	 * @param resp
	 *            an <code>HandlerResponse</code> object that contains the
	 *            response the handler sends to the client
	 * 
	 * @exception IOException
	 *                if an input or output error is detected when the handler
	 *                handles the TRACE request
	 * @exception HandlerException
	 *                if the request for the TRACE cannot be handled
	 */

	protected void handleTrace(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException {

		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);

	}

	/**
	 * Returns the time the <code>HttpHandler</code> object was last
	 * modified. The time is millisecs since midnight January 1, 1970 GMT. The
	 * default is -1, indicating that the last modified time is not known.
	 * 
	 * @param req
	 *            The <code>HandlerRequest</code> object passed in by the
	 *            server to the service method.
	 */

	protected long getLastModified(HandlerRequest req) {
		// Exactly -1 turns off the conditional-GET check in handleRequest. Any other negative
		// value still goes through the check but skips setting Last-Modified.
		return -1;
	}

	/**
	 * Receives standard HTTP requests and dispatches them to the
	 * <code>handle</code><I>Method</I> methods defined in this class. There's
	 * no need to override this method.
	 * 
	 * @param req
	 *            The <code>HandlerRequest</code> object passed in by the
	 *            server to the service method.
	 * @param resp
	 *            The <code>HandlerResponse</code> object passed in by the
	 *            server to the service method.
	 * @exception HandlerException
	 *                if the request could not be handled
	 * @exception IOException
	 *                if an input or output error is detected when the handler
	 *                handles the request.
	 * 
	 * @see #handleDelete
	 * @see #handleGet
	 * @see #handleOptions
	 * @see #handlePost
	 * @see #handlePut
	 * @see #handleTrace
	 * @see Handler#handleRequest
	 */

	public void handleRequest(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException {

		// Method matching below is case-sensitive: "get" does not match "GET" and falls through to
		// 501. A null method throws NullPointerException at the first comparison.
		String method = req.getMethod();

		if (method.equals(__GET)) {

			long lastModified = getLastModified(req);
			// Short-circuits before If-Modified-Since is read at all.
			if (lastModified == -1) {

				// handler doesn't support if-modified-since, no reason
				// to go through further expensive logic
				handleGet(req, resp);

			} else {
				long ifModifiedSince = req
						.getDateHeader(__IFMODSINCE);
				// getDateHeader returns -1 when the header is absent. A malformed date may throw
				// IllegalArgumentException under the HandlerRequest contract.
				if (ifModifiedSince == -1) {
					// no if-modified-since header, so handle request
					if (lastModified >= 0) {
						resp.setDateHeader(__LASTMOD, lastModified);
					}
					handleGet(req, resp);

				} else {
					// Only non-negative times are sent. For example, a subclass returning -5 gets
					// no Last-Modified header but is still compared below.
					if (lastModified >= 0) {
						resp.setDateHeader(__LASTMOD, lastModified);
					}
					long now = System.currentTimeMillis();
					// Answers 304 only when the client's date is not in the future and not older
					// than lastModified. With lastModified 1000 and now 5000: If-Modified-Since
					// 2000 gives 304, 500 gives a full GET, and 9000 also gives a full GET because
					// a future date is ignored.
					if (now >= ifModifiedSince && ifModifiedSince >= (lastModified / 1000 * 1000)) {
						// handleGet is not called in this case.
						resp.sendError(HandlerResponse.RESP_NOT_MODIFIED);
					} else {
						handleGet(req, resp);
					}
				}

			}

		} else if (method.equals(__HEAD)) {

			long lastModified = getLastModified(req);
			// Set before handleHead runs, so the header is present both for the default 405 and
			// for an overriding handler.
			if (lastModified >= 0) {
				resp.setDateHeader(__LASTMOD, lastModified);
			}
			handleHead(req, resp);

		} else if (method.equals(__POST)) {
			handlePost(req, resp);

		} else if (method.equals(__PUT)) {
			handlePut(req, resp);

		} else if (method.equals(__DELETE)) {
			handleDelete(req, resp);

		} else if (method.equals(__OPTIONS)) {
			handleOptions(req, resp);

		} else if (method.equals(__TRACE)) {
			handleTrace(req, resp);

		} else {
			// Unknown method

			String errMsg = "Method {0} is not defined or supported";
			// MessageFormat substitutes {0}. The pattern contains no single quotes, which
			// MessageFormat would treat specially. For example, method "PATCH" gives "Method PATCH
			// is not defined or supported".
			Object[] errArgs = new Object[1];
			errArgs[0] = method;
			errMsg = MessageFormat.format(errMsg, errArgs);

			// Unknown methods get 501. Known methods that a subclass does not override get 405.
			resp.sendError(HandlerResponse.RESP_NOT_IMPLEMENTED, errMsg);
		}

	}
}
