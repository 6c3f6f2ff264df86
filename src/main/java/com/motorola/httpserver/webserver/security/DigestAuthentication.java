package com.motorola.httpserver.webserver.security;

import com.motorola.httpserver.utility.Base64Coder;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.HttpCode;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;
import java.util.Hashtable;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Package class for HTTP digest authentication.
 * 
 */
public class DigestAuthentication implements SecurityAuthIntfc {
    private static final String TAG = "DigestAuthentication";

    /* Class to store the opaque/nonce combination */
    static class DigestEntry {
        String mOpaque;
        String mNonce;
    }

    // Authorization header pattern m[1] method, m[2] pair, m[3] name,
    // m[4] value with optional quotes, m[5] quoted value, m[6] unquoted value
    static final String AUTHORIZATION_PAT = "(Digest)? ?((\\w+)=(\\\"([.[^\\\"]]+)\\\"|([.[^,]]+)),?)";
    static final Pattern mAuthorizationPat = Pattern.compile(AUTHORIZATION_PAT);
    Matcher mAuthMatcher = mAuthorizationPat.matcher("");

    static final String __DIGEST = "Digest";
    static final String __USERNAME = "username";
    static final String __REALM = "realm";
    static final String __NONCE = "nonce";
    static final String __URI = "uri";
    static final String __RESPONSE = "response";
    static final String __QOP = "qop";
    static final String __OPAQUE = "opaque";
    static final String __NC = "nc";
    static final String __CNONCE = "cnonce";
    static final String __STALE = "stale";

    private ServerContext mContext;

    /* The realm that this instance supports */
    String mRealm = null;

    /*
     * Map containing the DigestEntries that map to the nonce values passed to the client.
     */
    private Hashtable<String, DigestEntry> mDigestTable = new Hashtable<String, DigestEntry>();

    /*
     * The valid user name. For now this implementation is limited to a single user name.
     */
    private String mLoginName = null;
    /* The valid password. */
    private String mLoginPasswd = null;

    DigestAuthentication(ServerContext ctx, String realm) {
        mContext = ctx;
        mRealm = realm;
    }

    /*
     * @see
     * com.motorola.httpserver.webserver.security.SecurityAuthIntfc#setLogin(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void setLogin(String name, String passwd) {
        mLoginName = name;
        mLoginPasswd = passwd;
    }

    /*
     * @see
     * com.motorola.httpserver.webserver.security.SecurityAuthIntfc#processRequest(com.motorola.httpserver
     * @param req Transaction to process.
     * @return Returns 0 if the request was authenticated or 2 if this instance sent the
     * error/auth challenge message to the client and no further action should be taken.
     */
    @Override
    public int processRequest(Transaction req) throws IOException {
        return handleCheckAuthorization(req);
    }

    /**
     * Handles the request for authorization and sends the challenge back for digest processing.
     * 
     * @param req The transaction.
     * @return Returns 2 if the challenge was sent back to the caller or 0 if the password
     * was verified.
     * @throws IOException Something failed.
     */
    private int handleCheckAuthorization(Transaction req) throws IOException {
        int results = 2;
        String hdrVal = null;
        DigestEntry de = null;
        String nonce;

        hdrVal = req.getHeaders().getHeaderValue("AUTHORIZATION");
        if(hdrVal == null) {
            results = handleUnauthorized(req.getResponse(), false);
        } else {
            StringBuilder sb = new StringBuilder(1024);
            Hashtable<String, String> at = parseAuthorizationString(hdrVal);

            nonce = at.get(__NONCE);
            if(nonce == null) {
                results = handleUnauthorized(req.getResponse(), false);
            } else {
                de = mDigestTable.remove(nonce);
                if(de == null) {
                    results = handleUnauthorized(req.getResponse(), true);
                } else {
                    try {
                        sb.append(mLoginName).append(":").append(mRealm).append(":")
                                .append(mLoginPasswd);
                        String HA1 = SecurityManager.MD5(sb.toString());
                        sb.setLength(0);
                        sb.append(req.getRequestType().type()).append(":");
                        if(at.get(__URI) != null) {
                            sb.append(at.get(__URI));
                        } else {
                            sb.append(req.getUri().getPath());
                        }

                        String HA2 = SecurityManager.MD5(sb.toString());

                        // Digest is MD5(HA1:nonce:nc:cnonce:qop:HA2)
                        sb.setLength(0);
                        sb.append(HA1).append(":").append(de.mNonce).append(":").append(at.get(__NC))
                                .append(":").append(at.get(__CNONCE)).append(":")
                                .append(at.get(__QOP)).append(":").append(HA2);
                        String HA3 = SecurityManager.MD5(sb.toString());
                        if(HA3.equals(at.get(__RESPONSE))) {
                            results = 0;
                        } else {
                            /* Check the form userid. */
                            String tmpHA1 = null;
                            hdrVal = at.get(__USERNAME);
                            if(hdrVal != null && hdrVal.endsWith(mLoginName)) {
                                sb.setLength(0);
                                String username = hdrVal.replaceAll("\\\\\\\\", "\\\\"); // convert
                                                                                         // \\ to
                                                                                         // \ (regex
                                                                                         // rules)
                                sb.append(username).append(":").append(mRealm).append(":")
                                        .append(mLoginPasswd);
                                tmpHA1 = SecurityManager.MD5(sb.toString());
                                // Digest is MD5(HA1:nonce:nc:cnonce:qop:HA2)
                                sb.setLength(0);
                                sb.append(tmpHA1).append(":").append(de.mNonce).append(":")
                                        .append(at.get(__NC)).append(":").append(at.get(__CNONCE))
                                        .append(":").append(at.get(__QOP)).append(":").append(HA2);
                                HA3 = SecurityManager.MD5(sb.toString());
                                if(HA3.equals(at.get(__RESPONSE))) {
                                    results = 0;
                                }
                            }
                        }
                    } catch(Exception e) {
                        Log.e(TAG, "handleCheckAuthorization: " + e.toString());
                    }
                    if(results != 0) {
                        results = handleUnauthorized(req.getResponse(), false);
                    }
                }
            }
        }

        return results;
    }

    /**
     * Sends the unauthorized header and message.
     * 
     * @param resp The Transaction for response.
     * @param stale Sent back to the client to indicate whether the request was stale.
     * @return Returns 2.
     * @throws IOException Something failed.
     */
    private int handleUnauthorized(Transaction resp, boolean stale) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        DigestEntry de = new DigestEntry();

        String opaque = UUID.randomUUID().toString();
        String nonce = UUID.randomUUID().toString();

        de.mOpaque = new String(Base64Coder.encode(opaque
                .getBytes()));
        de.mNonce = new String(Base64Coder
                .encode(nonce.getBytes()));
        mDigestTable.put(de.mNonce, de);

        sb.append(__DIGEST).append(" ").append(__REALM).append("=\"").append(mRealm)
                .append("\", ").append(__QOP).append("=\"").append("auth\", ").append(__NONCE)
                .append("=\"").append(de.mNonce).append("\", ").append(__OPAQUE).append("=\"")
                .append(de.mOpaque).append("\", ").append(__STALE).append("= ")
                .append(stale ? "\"true\"" : "\"false\"");

        resp.addHeader("WWW-AUTHENTICATE", sb.toString());
        IResponseHandler.sendError(mContext, resp, HttpCode.UNAUTHORIZED);

        return 2;
    }

    /**
     * This method parses the authorization string into a hash table.
     * 
     * @param s The input authorization string.
     * @return Returns a hash table or name value pairs.
     */
    private Hashtable<String, String> parseAuthorizationString(String s) {
        Hashtable<String, String> at = new Hashtable<String, String>();
        mAuthMatcher.reset(s);
        while(mAuthMatcher.find()) {
            // m[3] name, m[5] value m[6] value
            String tmp = mAuthMatcher.group(3);
            String tmp2 = mAuthMatcher.group(5);
            if(tmp != null && tmp.length() > 0) {
                if(tmp2 == null || tmp2.length() == 0) {
                    tmp2 = mAuthMatcher.group(6);
                    if(tmp2 != null && tmp2.length() != 0) {
                        at.put(tmp, tmp2);
                    }
                } else {
                    at.put(tmp, tmp2);
                }
            }
        }

        return at;
    }
}
