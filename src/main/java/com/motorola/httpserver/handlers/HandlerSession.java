package com.motorola.httpserver.handlers;

/**
 * Provides a way to identify a user across multiple requests.
 */

public interface HandlerSession{
	
	/**
	 * Returns String containing the identifier assigned to this session.
	 * An HTTP session's identifier is assigned by a container. It exists for
	 * the duration of the session.
	 * @return String specifying an identifier for this session
	 */
	String getId();

	/**
	 * Invalidates the session.
	 */
	void invalidate();

}
