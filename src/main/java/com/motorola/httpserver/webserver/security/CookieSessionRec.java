/*
 * Holds a request's cookies, the one session found from its SESSION_ID cookies, and the leftover
 * cookies to expire.
 */
package com.motorola.httpserver.webserver.security;

import com.motorola.httpserver.webserver.Cookie;

import java.util.List;

public class CookieSessionRec {
    List<Cookie>  inputCookies = null;
    /**
     * Set from the first SESSION_ID cookie whose lookup succeeds; later duplicates go to the
     * invalid list.
     */
    Session validSession = null;
    List<Cookie>  invalidCookieSessions = null;

}
