package com.motorola.httpserver.handlers;

import java.io.IOException;

/**
 * Defines the methods that all handlers must implement.
 * <p>
 * You implement this interface when you need to implement a class that does not
 * inherit from one of the base implementation classes for handlers,
 * <code>BaseHandler</code> or <code>HttpHandler</code>. The
 * <code>BaseHandler</code> class is the simplest to extend, since most of the
 * methods are provided for you. If your handler must handle HTTP requests
 * specifically, you can extend the <code>HttpHandler</code> class instead.
 * </p>
 */

public interface Handler {

	/**
	 * Called by the web container to indicate that a Handler is being placed
	 * into service.
	 * <p>
	 * The web container must not put the Handler into service until init has
	 * been called and has completed successfully.
	 * </p>
	 * 
	 * @param handlerContext
	 *            the <code>HandlerContext</code> object that the handler can
	 *            use to interact with its container
	 * @throws HandlerException
	 *             if an error occurs that requires the Handler to be taken out
	 *             of service
	 */
	void init(HandlerContext handlerContext) throws HandlerException;

	/**
	 * Indicates that a handler is being taken out of service.
	 * <p>
	 * The web container implementation must call destroy when the handler is
	 * about to be unloaded.
	 * </p>
	 */
	void destroy();

	/**
	 * Returns the context object used by the web container implementation to
	 * provide service information to the handler.
	 * 
	 * @return HandlerContext
	 */
	HandlerContext getHandlerContext();

	/**
	 * Writes the specified message to the handler log.
	 * 
	 * @param s
	 *            the message to write
	 */
	void log(String s);

	/**
	 * Called by the web container to allow the Handler to process a request.
	 * <p>
	 * If the web container receives a client request
	 * for a Handler, it calls <code>handleRequest</code> on that Handler.
	 * 
	 * @param request
	 *            the <code>HandlerRequest</code> object
	 * @param response
	 *            the <code>HandlerResponse</code> object
	 * @throws HandlerException
	 *             if an error occurs that interferes with the normal operation
	 *             of the Handler
	 * @throws IOException
	 *             if an I/O error occurs while the Handler is handling a
	 *             request
	 */
	void handleRequest(HandlerRequest request, HandlerResponse response)
			throws HandlerException, IOException;

}
