package com.motorola.httpserver.handlers;

/**
 * Defines a handler exception that the handler throws when it encounters some
 * type of problem.
 * <p>
 * Subclasses of <code>HandlerException</code> can be created to signal 
 * that various problems have occurred.
 * </p>
 */

public class HandlerException extends Exception {
	/**
	 * Fixed serialization version for this exception type.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept only in this field and not handed to the superclass, so it is read through getRootCause
	 * rather than getCause. Null when the exception is built from a message alone or with no
	 * arguments.
	 */
	private Throwable mRootCause;

	/**
	 * Constructs a handler exception with no detail message or root cause.
	 * <p>
	 * This constructor is package-private; handler subclasses outside this
	 * package must pass a message or root cause to the superclass
	 * <code>HandlerException</code>.
	 * </p>
	 * 
	 */
    HandlerException() {
    }

	/**
	 * Constructs a handler exception with an explanatory message.
	 * <p>
	 * This message can be read later by the <code>getMessage</code> method of
	 * the exception object.
	 * </p>
	 * 
	 * @param message
	 *            A <code>String</code> specifying the text of the explanatory
	 *            message
	 */
    public HandlerException(String message) {
        super(message);
    }

	/**
	 * Constructs a handler exception when the handler needs to throw an
	 * exception and needs to indicate both an explanatory message and another
	 * exception that caused this one.
	 * <p>
	 * Stores the root cause exception for later retrieval by the
	 * <code>getRootCause</code> method.
	 * </p>
	 * 
	 * @param message
	 *            A <code>String</code> specifying the explanatory message
	 * @param rootCause
	 *            A <code>Throwable</code> that caused this handler exception
	 */
    public HandlerException(String message, Throwable rootCause) {
        super(message);
        mRootCause = rootCause;
    }

	/**
	 * Constructs a handler exception when the handler needs to throw an
	 * exception and needs to indicate the other exception that caused it
	 * <p>
	 * Stores the root cause exception for later retrieval by the
	 * <code>getRootCause</code> method.
	 * </p>
	 * 
	 * @param rootCause
	 *            A <code>Throwable</code> that caused this handler exception
	 */
    public HandlerException(Throwable rootCause) {
        // No message is set here, so getMessage returns null for exceptions built this way.
        mRootCause = rootCause;
    }

	/**
	 * Returns the exception that caused this handler to throw the
	 * <code>HandlerException</code>, if any.
	 * 
	 * @return the root cause exception
	 */
    public Throwable getRootCause() {
    // May be null; see the constructors above.
    return mRootCause;
    }
}
