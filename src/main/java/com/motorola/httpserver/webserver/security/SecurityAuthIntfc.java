package com.motorola.httpserver.webserver.security;

import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;

/**
 * Interface that must be implemented by the various security modules. Each supports a single
 * authentication type.
 * 
 */
public interface SecurityAuthIntfc {
    /**
     * This method should handle the processing of each request.
     * 
     * @param t The root transaction to process.
     * @return Returns 0 if the request may proceed, or a non-zero value if this module has
     * already sent the response.
     * @throws IOException If there is an error sending the response.
     */
    int processRequest(Transaction t) throws IOException;

    /**
     * This method is called to set the login name and password.
     * 
     * @param name The name of the login.
     * @param passwd The password.
     */
    void setLogin(String name, String passwd);
}
