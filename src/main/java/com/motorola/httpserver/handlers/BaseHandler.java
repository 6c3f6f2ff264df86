package com.motorola.httpserver.handlers;

import java.io.IOException;

/**
 * A base class handler that partially implements the interface
 * <code>Handler</code>. Use this class if, for some reason, you need to
 * implement a class and extend from the base class of your choice.
 * <p>
 * However, if your handler must handle HTTP requests, consider having it extend
 * the class <code>HttpHandler</code> instead.
 * </p>
 */

public abstract class BaseHandler implements Handler {

	/**
	 * Null until init(HandlerContext) runs. Before that, getHandlerContext returns null and log
	 * throws NullPointerException.
	 */
	private HandlerContext mHandlerContext;

	/**
	 * Called by the web container to indicate that a Handler is being placed
	 * into service. This implementation stores the <code>HandlerContext</code>
	 * object for later retrieval using the <code>getHandlerContext</code>
	 * method and calls the overridden <code>init</code> method to allow the
	 * handler to perform any custom initialization. For example, a handler can
	 * use this initialization to check if some resources are available.
	 * <p>
	 * The web container must not put the Handler into service until init has
	 * been called and has completed successfully.
	 * </p>
	 * 
	 * @param handlerContext
	 *            the <code>HandlerContext</code> object that the handler can
	 *            use to interact with its container
	 * @throws HandlerException
	 *             if an error occurs in the overridden <code>init</code>
	 *             method
	 */
	public void init(HandlerContext handlerContext) throws HandlerException {
		// Stored before init() is called, so an overriding init() can already use
		// getHandlerContext and log.
		mHandlerContext = handlerContext;
		// An exception from the overridden init() propagates to the caller, and the context stays
		// stored.
		init();
	}

	/**
	 * Performs any custom initialization required by the handler. This method
	 * is called by the base class <code>BaseHandler</code>, overriding the
	 * base class is optional. It defaults to no initialization.
	 * 
	 * @throws HandlerException
	 *             if an error occurs during initialization
	 */
	public void init() throws HandlerException {
	}

	/**
	 * Indicates that a handler is being taken out of service. This default
	 * implementation does nothing.
	 * <p>
	 * The web container implementation must call destroy when the handler is
	 * about to be unloaded.
	 * </p>
	 */
	public void destroy() {
	}

	/**
	 * Returns the context object used by the web container implementation to
	 * provide service information to the handler.
	 * 
	 * @return HandlerContext
	 */
	public HandlerContext getHandlerContext() {
		return mHandlerContext;
	}

	/**
	 * Writes the specified message to the handler context log. The class name
	 * of the handler is automatically prepended to the message.
	 * 
	 * @param s
	 *            the message to write
	 */
	public void log(String s) {
		// Prefixes the runtime class name, so each subclass logs under its own fully qualified
		// name, for example "pkg.MyHandler: started".
		mHandlerContext.log(getClass().getName() + ": " + s);
	}

	/**
	 * Carries out a single request from the client.
	 * <p>
	 * When a client calls a handler, the web container allocates a request
	 * object and a response object and passes them as arguments to the
	 * <code>handleRequest</code> method of the handler. In a handler, you
	 * use the request object to find parameter values from the client,
	 * information about the client environment, and information about the
	 * server environment. You also use the response object to generate the
	 * output for the client.
	 * </p>
	 * 
	 * @param req
	 *            a <code>HandlerRequest</code> object that contains the
	 *            client's request
	 * @param resp
	 *            a <code>HandlerResponse</code> object that contains the
	 *            handler's response
	 * @throws HandlerException
	 *             if the request could not be handled
	 * @throws IOException
	 *             if an input or output error is detected when the handler
	 *             handles the request
	 */
	public abstract void handleRequest(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException;

}
