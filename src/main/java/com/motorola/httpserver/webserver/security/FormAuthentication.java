package com.motorola.httpserver.webserver.security;

import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.Cookie;
import com.motorola.httpserver.webserver.HttpCode;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.RequestType;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Authentication for securitytype=form.
 * 
 */
public class FormAuthentication implements SecurityAuthIntfc {
    private static final String TAG = "FormAuthentication";

    final static String J_SECURITY_CHECK = "/j_security_check";
    final static String LOGOUT = "/logout";
    final static String J_USERNAME = "j_username";
    final static String J_PASSWORD = "j_password";
    final static String EMPTY_STRING = "";

    private ServerContext mContext;

    /* The valid user name. */
    private String mLoginName = null;
    /* The valid password. */
    private String mLoginPasswd = null;

    /**
     * Constructor.
     * 
     * @param context. The server context.
     */
    public FormAuthentication(ServerContext context) {
        mContext = context;
        /*
         * Default to an empty login name and password.
         */
        String logname;
        String logpasswd;
        logname = "";
        logpasswd = "";

        setLogin(logname, logpasswd);

    }

    /*
     * @see
     * com.motorola.httpserver.webserver.security.SecurityAuthIntfc#setLogin(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void setLogin(String name, String passwd) {
        try {
            mLoginName = name == null ? EMPTY_STRING : name;
            mLoginPasswd = passwd != null ? SecurityManager.MD5(passwd) : SecurityManager
                    .MD5(EMPTY_STRING);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /*
     * @see
     * com.motorola.httpserver.webserver.security.SecurityAuthIntfc#processRequest(com.motorola.httpserver
     * .webserver.Transaction)
     */
    @Override
    public int processRequest(Transaction req) throws IOException {
        String path = null;
        int results = 0;

        path = req.getUri().getPath();

        if(path.equalsIgnoreCase(LOGOUT) && req.getRequestType() == RequestType.POST) {
            results = processLogoutAttempt(req);
        } else if(path.endsWith(J_SECURITY_CHECK) && req.getRequestType() == RequestType.POST) {
            results = processFormLoginRequest(req);
        } else if(checkForValidSession(req) != 0
                && !path.equals("/" + mContext.getLoginPage())
                && !path.equals("/" + mContext.getLoginErrorPage())) {
            results = processUnauthorizedRequest(req);
        }

        return results;
    }

    /**
     * This method processes the request for form login authentication.
     * 
     * @param req The input Transaction.
     * @return Returns 1 as the response has been sent.
     * @throws IOException Something failed.
     */
    private int processFormLoginRequest(Transaction req) throws IOException {
        Transaction resp = req.getResponse();
        CookieSessionRec csr;
        String loginName;
        String loginPassword;
        List<Cookie> reqCookies = req.getCookies();

        Hashtable<String, String> qs = processPostData(req);

        if(qs == null) {
            Log.e(TAG, "Login failed");
            IResponseHandler.sendRedirect(mContext, resp, "/" + mContext.getLoginErrorPage(),
                    HttpCode.SEE_OTHER);
        } else {
            loginName = qs.get(J_USERNAME);
            loginPassword = qs.get(J_PASSWORD);
            if(mLoginName.equals(loginName) && mLoginPasswd.equals(loginPassword)) {
                Session ses;
                csr = new CookieSessionRec();
                csr.inputCookies = reqCookies;
                processSessionsCookies(csr);
                if(csr.validSession != null) {
                    try {
                        ses = Session.createSession(csr.validSession.mStoredURI.getPath(), mContext);
                    } catch(URISyntaxException e) {
                        Log.e(TAG, "Unable to create session!");
                        throw new IOException("Failed to redirect");
                    }
                    Session.removeSession(csr.validSession);
                    ses.mIsAuthenticated = true;
                    addInvalidSessionHeaders(req, csr);
                    addSetCookieHeader(req, ses);
                    try {
                        IResponseHandler.sendRedirect(mContext, resp, csr.validSession.mStoredURI
                                .getPath(), HttpCode.SEE_OTHER);
                    } catch(IOException ioe) {
                        throw ioe;
                    }
                } else {
                    // Take the session to be the defaultpage
                    try {
                        ses = Session.createSession(mContext.getDefaultPage(), mContext);
                        ses.mIsAuthenticated = true;
                        addInvalidSessionHeaders(req, csr);
                        addSetCookieHeader(req, ses);
                        IResponseHandler.sendRedirect(mContext, resp, mContext.getDefaultPage(),
                                HttpCode.SEE_OTHER);
                    } catch(URISyntaxException e) {
                        Log.e(TAG, "Unable to redirect to default page!");
                        throw new IOException("Failed to redirect");
                    }
                }
            } else {
                Log.e(TAG, "Login failed");
                IResponseHandler.sendRedirect(mContext, resp, "/" + mContext.getLoginErrorPage(),
                        HttpCode.SEE_OTHER);
            }
        }

        return 1;
    }

    /**
     * This method processes the attempt by the user to log-out.
     * 
     * @param req The input Transaction.
     * @return Returns 1 as the response has been sent.
     * @throws IOException Something failed.
     */
    private int processLogoutAttempt(Transaction req) throws IOException {
        Transaction resp = req.getResponse();

        CookieSessionRec csr;
        List<Cookie> reqCookies = req.getCookies();

        csr = new CookieSessionRec();
        csr.inputCookies = reqCookies;
        processSessionsCookies(csr);
        if(csr.validSession != null) {
            Session.removeSession(csr.validSession);
            Date exp = new Date(1);
            resp.addHeader("SET-COOKIE", "SESSION_ID=" + csr.validSession.getID()
                    + ";" + " expires=" + mContext.getTimeString(exp));
        }
        IResponseHandler.sendMessage(mContext, resp, HttpCode.OK);

        return 1;
    }

    /**
     * This method parses the body of the post request.
     * 
     * @param req The input Transaction containing post body.
     * @return Returns a Hashtable containing the post fields.
     */
    private Hashtable<String, String> processPostData(Transaction req) {
        String cl;
        byte[] buf;
        Hashtable<String, String> hashtable = null;

        cl = req.getHeaders().getHeaderValue("CONTENT-LENGTH");
        if(cl != null) {
            try {
                int len = Integer.valueOf(cl);
                if(len < 0) {
                    throw new NumberFormatException("Negative content length: " + cl);
                }
                buf = new byte[8192];
                ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(len, buf.length));
                int br = 0;
                int offset = 0;
                PushbackInputStream pis = req.getInputStream();
                while((len - offset) > 0 && br != -1) {
                    br = pis.read(buf, 0, Math.min(buf.length, len - offset));
                    if(br != -1) {
                        body.write(buf, 0, br);
                        offset += br;
                    }
                }
                String values = new String(body.toByteArray(), "UTF-8");
                hashtable = parseQueryString(values);
            } catch(IOException ioe) {
                Log.e(TAG, "Exception reading post body: " + ioe.toString());
            } catch(NumberFormatException nfe) {
                Log.e(TAG, "Exception parsing content length: " + nfe.toString());
            }
        }
        return hashtable;
    }

    /**
     * This method processes any requests that have not yet been authenticated.
     * 
     * @param req The input Transaction.
     * @return Returns 1 if redirected to login or 2 if an unauthorized error was sent.
     * @throws IOException Something failed.
     */
    private int processUnauthorizedRequest(Transaction req) throws IOException {
        String path;
        Transaction resp;

        path = req.getUri().getPath();
        resp = req.getResponse();

        int results = 2;

        /* Send access requests for root to the login page. */
        if(path.equals("/") || path.endsWith(".html")) {
            try {
                Session ses;
                ses = Session.createSession(req.getUri().getPath(), mContext);
                addSetCookieHeader(req, ses);
                IResponseHandler.sendRedirect(mContext, resp, "/" + mContext.getLoginPage(),
                        HttpCode.TEMPORARY_REDIRECT);
                results = 1;
            } catch(URISyntaxException e) {
                Log.e(TAG, "Unable to remap access to login.html");
                throw new IOException();
            }
        } else {
            IResponseHandler.sendError(mContext, resp, HttpCode.UNAUTHORIZED);
        }

        return results;
    }

    /**
     * This method parses the query string into a hash table.
     * 
     * @param s The input query string.
     * @return Returns a hash table or name value pairs or null if the input was invalid.
     */
    private Hashtable<String, String> parseQueryString(String s) {
        Hashtable<String, String> hashtable;

        if(s == null || s.length() == 0) {
            hashtable = null;
        } else {
            hashtable = new Hashtable<String, String>();
            String[] p = s.split("\\&");
            int i = 0;
            while(i < p.length) {
                String itemName = null;
                String item[] = p[i].split("=");
                if(item.length == 2) {
                    itemName = item[0];
                    hashtable.put(URLDecoder.decode(itemName), URLDecoder.decode(item[1]));
                } else if(item.length == 1) {
                    itemName = item[0];
                    hashtable.put(URLDecoder.decode(itemName), EMPTY_STRING);
                } else {
                    Log.e(TAG, "Invalid query parameter!");
                }
                ++i;
            }
        }
        return hashtable;
    }

    /**
     * This method does checks to see if the request sent a secure cookie and if it is
     * authenticated.
     * 
     * @param req The input Transaction,
     * @return Returns 0 if the request is a valid login session or returns 2
     */
    private int checkForValidSession(Transaction req) {
        List<Cookie> reqCookies = req.getCookies();
        try {
            if(reqCookies != null) {
                CookieSessionRec csr = new CookieSessionRec();
                csr.inputCookies = reqCookies;
                processSessionsCookies(csr);
                if(csr.validSession != null) {
                    addSetCookieHeader(req, csr.validSession);
                    addInvalidSessionHeaders(req, csr);
                    if(csr.validSession.mIsAuthenticated) {
                        return 0;
                    }
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "Invalid Session ID");
        }
        return 2;
    }

    /**
     * This method adds the log-in session ID cookie to the response.
     * 
     */
    private void addSetCookieHeader(Transaction req, Session ses) {
        req.setSession(ses);
        Transaction resp = req.getResponse();
        if(ses.mExpires != null) {
            resp.addHeader("SET-COOKIE", "SESSION_ID=" + ses.mSessionID.toString() + ';'
                    + " expires=" + mContext.getTimeString(ses.mExpires) + ';' + " path=" + ses.mPath);
        } else {
            resp.addHeader("SET-COOKIE", "SESSION_ID=" + ses.mSessionID.toString() + ';'
                    + " path=" + ses.mPath);
        }
    }

    /**
     * This method removes the redundant session ID cookies from the response.
     * 
     */
    private void addInvalidSessionHeaders(Transaction req, CookieSessionRec csr) {
        Transaction resp = req.getResponse();
        Date exp = new Date(1);
        if(csr.invalidCookieSessions != null) {
            for(int i = 0; i < csr.invalidCookieSessions.size(); i++) {
                resp.addHeader("SET-COOKIE", "SESSION_ID="
                        + csr.invalidCookieSessions.get(i).getValue() + ';' + " expires="
                        + mContext.getTimeString(exp));
            }
        }
    }

    /**
     * This method splits the session cookies into the one valid cookie session and invalid cookie
     * sessions that can be deleted.
     * 
     */
    private void processSessionsCookies(CookieSessionRec csr) {
        List<Cookie> cookies = new ArrayList<Cookie>();
        if(csr.inputCookies != null) {
            csr.validSession = null;
            for(int i = 0; i < csr.inputCookies.size(); i++) {
                if(csr.inputCookies.get(i).getName().equalsIgnoreCase("SESSION_ID")) {
                    if(csr.validSession == null) {
                        try {
                            Session ses = Session.getSessionByID(csr.inputCookies.get(i).getValue());
                            csr.validSession = ses;
                            if(csr.validSession.mMaxInactiveInterval > 0) {
                                Session.updateSession(ses);
                            }
                        } catch(Exception e) {
                            // add session id cookies to an invalid list for deletion
                            cookies.add(csr.inputCookies.get(i));
                        }

                    } else {
                        cookies.add(csr.inputCookies.get(i));
                    }
                }
            }
            csr.invalidCookieSessions = cookies;
        }
    }

    /**
     * This method removes the session on the client.
     */
    void clearReceivedCookies(Transaction req) {
        List<Cookie> reqCookies = req.getCookies();
        if(reqCookies != null) {
            CookieSessionRec csr = new CookieSessionRec();
            csr.inputCookies = reqCookies;
            processSessionsCookies(csr);
            addInvalidSessionHeaders(req, csr);
        }
    }
}
