package com.motorola.httpserver.handlers;

import com.motorola.httpserver.webserver.Cookie;
import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Defines a handler request object that the Web Server Container passes to the
 * handler as a parameter to the <code>handleRequest</code> method.
 * <p>
 * The web container constructs a handler request object from the raw bytes of
 * the client's request.
 * </p>
 */

public interface HandlerRequest {

	/**
	 * Returns a <code>String</code> containing the value of the specified
	 * request parameter, or null if the parameter does not exist. A request
	 * parameter is extra information sent with the request.
	 * <p>
	 * You should only use this method when you are sure the parameter has only
	 * one value.
	 * </p>
	 * <p>
	 * If the parameter has more than one value, use
	 * <code>getParameterValues</code>.
	 * </p>
	 * 
	 * @param name
	 *            a <code>String</code> specifying the name of the parameter
	 * @return a <code>String</code> representing the single value of the
	 *         parameter
	 */
	String getParameter(String name);

	/**
	 * Returns an <code>Enumeration</code> of <code>String</code> objects
	 * containing the names of the parameters contained in this request. If the
	 * request has no parameters, the method returns an empty
	 * <code>Enumeration</code>.
	 * 
	 * @return an <code>Enumeration</code> of <code>String</code> objects,
	 *         each <code>String</code> containing the name of a request
	 *         parameter; or an empty <code>Enumeration</code> if the request
	 *         has no parameters
	 */
	Enumeration<String> getParameterNames();

	/**
	 * Returns an array of <code>String</code> objects containing all of the
	 * values the given request parameter has, or <code>null</code> if the
	 * parameter does not exist.
	 * <p>
	 * If the parameter has a single value, the array has a length of 1.
	 * </p>
	 * 
	 * @param name
	 *            a <code>String</code> containing the name of the parameter
	 *            whose value is requested
	 * @return an array of <code>String</code> objects containing the
	 *         parameter's values
	 */
	String[] getParameterValues(String name);

	/**
	 * Returns a <code>String</code> containing the name of the HTTP method
	 * with which this request was made, for example, GET, POST, or PUT. Same as
	 * the value of the CGI variable REQUEST_METHOD.
	 * 
	 * @return a <code>String</code> specifying the name of the method with
	 *         which this request was made
	 */
	String getMethod();

	/**
	 * Returns a <code>String</code> containing the query string that is
	 * contained in the request URL after the path. This method returns null if
	 * the URL does not have a query string. Same as the value of the CGI
	 * variable QUERY_STRING.
	 * 
	 * @return a <code>String</code> containing the query string or null if
	 *         the URL contains no query string. The value is not decoded by the
	 *         container.
	 */
	String getQueryString();

	/**
	 * Returns a <code>String</code> containing the session ID specified with
	 * the request. This may differ from the actual session ID. For example, if
	 * the request specified an ID for an invalid session, then this will get a
	 * new session ID. If the handler did not specify a session ID, this method
	 * returns null.
	 * 
	 * @return a <code>String</code> specifying the session ID, or null if the
	 *         request did not specify a session ID.
	 */
	String getRequestedSessionId();

	/**
	 * Returns any extra path information contained in the URL, immediately
	 * after the path used to reach the handler, but before the query string in
	 * the request. Same as the value of the CGI variable PATH_INFO.
	 * <p>
	 * This method returns null if there's no extra path information.
	 * </p>
	 * 
	 * @return a <code>String</code> containing extra path information or null
	 *         if none is present. The value is not decoded by the container.
	 */
	String getPath();

	/**
	 * Returns the value of the corresponding CGI variable PATH_TRANSLATED,
	 * which is the real path corresponding to the path obtained via
	 * <code>getPath</code>. If <code>getPath</code> returns null, this
	 * method returns null as well.
	 * 
	 * 
	 * @return a <code>String</code> specifying the real path, or null if
	 *         <code>getPath</code> returns null
	 */
	String getAbsolutePath();

	/**
	 * Returns a <code>Cookie</code> object array containing the cookies
	 * included in the request. If no cookies exist, it returns null.
	 * 
	 * @return an array of all the <code>Cookie</code> objects the request
	 *         included, or null if no cookies exist
	 */
	Cookie[] getCookies();

	/**
	 * Returns the value of the specified request header as a <code>long</code>
	 * value that represents a Date object. This method, which is most often
	 * used with "If-Modified-Since", can be used to get the date a handler was
	 * generated.
	 * <p>
	 * If the specified header does not exist, this method returns -1.
	 * </p>
	 * 
	 * @param name
	 *            a <code>String</code> specifying the name of the header
	 * @return a <code>long</code> value representing the date specified in the
	 *         header expressed as the number of milliseconds since January 1,
	 *         1970 GMT, or -1L the named header was not included with the
	 *         request
	 * @exception IllegalArgumentException
	 *                If the header value can't be converted to a date
	 */
	long getDateHeader(String name);

	/**
	 * Returns the value of the specified request header as a <code>String</code>.
	 * The header is case insensitive. You can use this method with any
	 * request header.
	 * 
	 * @param name
	 *            a <code>String</code> specifying the header name
	 * @return a <code>String</code> containing the value of the requested
	 *         header, or null if the request does not have a header of that
	 *         name
	 */
	String getHeader(String name);

	/**
	 * Returns an enumeration of <code>String</code> objects containing the
	 * names of the headers of this request. The enumeration may be empty if the
	 * request has no headers.
	 * 
	 * @return an enumeration of <code>String</code> objects containing the
	 *         names of the headers sent with this request
	 */
	Enumeration<String> getHeaderNames();

	/**
	 * Returns the value of the specified request header as an int. If the
	 * request does not have a header of the specified name, this method returns
	 * -1. If the header cannot be converted to an integer, this method throws a
	 * <code>NumberFormatException</code>.
	 * <p>
	 * The header name is case insensitive. You can use this method with any
	 * request header.
	 * </p>
	 * 
	 * @param name
	 *            a <code>String</code> specifying the name of a request header
	 * @return an integer expressing the value of the request header or -1 if the
	 * request doesn't have a header of this name
	 * 
	 */
	int getIntHeader(String name);

	/**
	 * Returns the body of the request as an input stream. Use this method for
	 * reading the content of an HTTP POST request, which cannot be read using a
	 * <code>parameter</code> method.
	 * 
	 * @return an input stream for reading the body of the request
	 * @exception IOException
	 *                if an input or output exception occurs
	 * 
	 * 
	 */
	HandlerInputStream getInputStream() throws IOException;

	/**
	 * Returns the MIME type of the body of the request, or null if the type is
	 * not known. This is the value of the CGI variable CONTENT_TYPE.
	 * 
	 * @return a <code>String</code> containing the name of the MIME type of
	 *         the request, or null if the type is not known
	 */
	String getContentType();

	/**
	 * Returns the length, in bytes, of the request body and made available by
	 * the input stream, or -1 if the length is not known. For HTTP requests,
	 * the same as the value of the CGI variable CONTENT_LENGTH.
	 * 
	 * @return an integer containing the length of the request body or -1 if the
	 *         length is not known
	 */
	int getContentLength();

	/**
	 * Should not be used..Use the <code>getPath</code> method instead.
	 * <p>
	 * This method is provided to maintain CGI 1.1 compatibility.
	 * 
	 * @return a <code>String</code> containing part of this request's URL
	 */

	String getBaseURI();

	/**
	 * Returns the URI of this request.
	 * <p>
	 * This method is provided to maintain CGI 1.1 compatibility.
	 * </p>
	 * 
	 * @return a <code>String</code> containing the entire URL
	 */
	String getRequestURI();

	/**
	 * Unlike the other methods, this one takes a type from the webserver package rather than the
	 * handlers package, so implementing this interface depends on that package.
	 */
	void init(Transaction trans);

	/**
	 * Returns the HandlerSession for this request. Its getId identifies the user across requests,
	 * and invalidate ends the session.
	 */
	HandlerSession getSession();

}
