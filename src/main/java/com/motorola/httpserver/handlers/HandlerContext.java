package com.motorola.httpserver.handlers;

import java.util.Enumeration;

/**
 * Defines a set of methods that a handler uses to communicate with its handler
 * container. For example, using the method <code>getAbsolutePath</code>, a
 * handler can get the pathname to reach a resource file relative to the
 * handler's context.
 */

public interface HandlerContext {

	/**
	 * Returns information about the web server.
	 * 
	 * @return the server information
	 */
	String getServerInfo();

	/**
	 * Returns a <code>String</code> containing the virtual path for a given
	 * absolute path.
	 * <p>
	 * For example, the absolute path "/usr/local/webserver/index.html" might
	 * return the virtual path "/index.html". This method returns null if the
	 * web container cannot translate the absolute path to a virtual path.
	 * </p>
	 * 
	 * @param path
	 *            a <code>String</code> specifying an absolute path
	 * @return a <code>String</code> specifying the virtual path, or null if
	 *         the translation cannot be performed
	 */
	String getVirtualPath(String path);

	/**
	 * Returns a <code>String</code> containing the real path for a given
	 * virtual path.
	 * <p>
	 * For example, the virtual path "/index.html" might return the absolute
	 * path "/usr/local/webserver/index.html". This method returns null if the
	 * web container cannot translate the virtual path to a real path.
	 * </p>
	 * 
	 * @param path
	 *            a <code>String</code> specifying a virtual path
	 * @return a <code>String</code> specifying the real path, or null if the
	 *         translation cannot be performed
	 */
	String getAbsolutePath(String path);

	/**
	 * Logs an explanatory message to the handler log.
	 * 
	 * @param s
	 *            the message to write
	 */
	void log(String s);

	/**
	 * Writes the specified message and the exception to the handler log.
	 * 
	 * @param exception
	 *            the exception to log
	 * @param s
	 *            the message to write
	 */
	void log(Exception exception, String s);

	/**
	 * Returns the MIME type corresponding to the supplied file name.
	 * 
	 * @param s
	 *            file name
	 * @return the MIME type
	 */
	String getMimeType(String s);

	/**
	 * Returns a reference to the value of a handler attribute.
	 * <p>
	 * Handler containers can store attributes associated with a handler. These
	 * attributes can be retrieved (using this method) by handlers during
	 * request processing.
	 * </p>
	 * 
	 * @param attribute
	 *            name of the attribute to be retrieved
	 * @return the attribute value, or null if the attribute does not exist
	 */
	Object getAttribute(String attribute);

	/**
	 * Returns an <code>Enumeration</code> of the attribute names available
	 * for this handler context.
	 * <p>
	 * A handler needs to use <code>setAttribute</code> method to set
	 * attributes in the context.
	 * </p>
	 * 
	 * @return an <code>Enumeration</code> of the attribute names available.
	 */
	Enumeration<String> getAttributeNames();

	/**
	 * Sets the handler attribute.
	 * <p>
	 * Allows handlers and handler-containers to share information.
	 * </p>
	 * 
	 * @param attribute
	 *            name of the attribute to be set
	 * @param value
	 *            the value to store
	 */
	public void setAttribute(String attribute, Object value);

	/**
	 * Removes the handler attribute.
	 * <p>
	 * Allows handlers and handler-containers to share information.
	 * </p>
	 * 
	 * @param attribute
	 *            name of the attribute to be removed
	 */
	public void removeAttribute(String attribute);
}
