/*
 * Decides, for each HTTP transaction, whether it may proceed, must be redirected to the other
 * scheme, or must pass through form or digest authentication. The singleton must first get
 * setContext, which builds a SecurityMgrDataSync and fills it with realm rules parsed from the
 * server context. processRequest then asks that shared object for the transport rule of the first
 * matching entry, redirecting if the scheme is wrong. Otherwise, when login is enabled or the path
 * is /logout, it asks for the auth type and hands the transaction to the matching authenticator.
 * All mutable state sits in SecurityMgrDataSync, whose methods are synchronized on one instance.
 */
package com.motorola.httpserver.webserver.security;

import android.content.Context;
import android.net.Uri;

import com.motorola.httpserver.webserver.HttpCode;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityManager {
    private static final String TAG = "SecurityManager";
    static final boolean LOCAL_LOGV = false;

    /**
     * Auth codes double as indexes into mAuthTable and are the values read from the third field of
     * each realm rule.
     */
    static final int NO_AUTH = 0;
    static final int FORM_AUTH = 1;
    static final int DIGEST_AUTH = 2;

    /**
     * Transport codes are the values read from the fourth field of each realm rule.
     */
    static final int ANY_TRANS = 0;
    static final int UNSECURE_TRANS = 1;
    static final int SECURE_TRANS = 2;

    /**
     * processRequest returns these, or whatever the form or digest authenticator returns.
     */
    public static final int AUTHORIZED = 0; /* basically an authorized request */
    public static final int AUTHORIZED_REDIRECT = 1; 	/* The ServerConnection has redirected the transaction, no notify needed */
    public static final int UNAUTHORIZED = 2; /* Not authorized, but an error has been generated */
    /**
     * One realm rule: a request-type regex and a path regex. Each Matcher is reused via reset on
     * every lookup, so lookups must stay inside the synchronized methods of SecurityMgrDataSync.
     */
    static class RealmAuthEntry {
        int              mAuthType;
        Pattern          mRealmPattern;
        Matcher          mRealmMatcher;
        Pattern          mRequestTypePattern;
        Matcher          mRequestTypeMatcher;
        int              mTransportType;
    }
    // private constructor method (singleton)
    private SecurityManager() {}
    private static SecurityManager sInstance = new SecurityManager();
    public static  SecurityManager getInstance() {
        return sInstance;
    }
    /**
     * Every method is synchronized, so matcher reuse, the login flag and credential changes are
     * serialized across connection threads.
     */
    static final class SecurityMgrDataSync {
        private boolean                mLoginEnabled;
        private SecurityAuthIntfc[]    mAuthTable;
        private Vector<RealmAuthEntry> mRealmAuthVec;

        SecurityMgrDataSync(ServerContext context) {
            mLoginEnabled = false; 
            // Slot NO_AUTH stays null because processRequest turns NO_AUTH into AUTHORIZED before
            // delegating.
            mAuthTable = new SecurityAuthIntfc[3];
            mAuthTable[NO_AUTH] = null;
            mAuthTable[FORM_AUTH] = new FormAuthentication(context);
            mAuthTable[DIGEST_AUTH] = new DigestAuthentication(context, "com.motorola.httpserver");
            mRealmAuthVec = new Vector<RealmAuthEntry>();
        }
        synchronized boolean isLoginEnabled() {
            return mLoginEnabled;
        }
        synchronized void setLoginEnabled(boolean mode) {
            mLoginEnabled = mode;
            Session.clearSessions(); /* clear sessions when switching modes */
        }
        synchronized void setLoginCredentials(String loginName, String loginPassword) {
            mAuthTable[FORM_AUTH].setLogin(loginName, loginPassword);
            mAuthTable[DIGEST_AUTH].setLogin(loginName, loginPassword);
            Session.clearSessions(); /* clear sessions when username/password changed */;
        }
       
        synchronized void addRealmAuthEntry(RealmAuthEntry rae) {
            mRealmAuthVec.add(rae);
        }
        
        /**
         * Entries are tried in table order, and the first whose request-type pattern and path
         * pattern both match the whole string wins. With the rule "GET,/admin/.*,1,0", a GET for
         * /admin/x returns FORM_AUTH (1), while a POST to the same path falls through to NO_AUTH.
         * A missing URI or path is matched as "".
         */
        synchronized int requestAuthType(Transaction req) {
            String  path;
            Uri uri = req.getUri();
            if(null != uri) {
                path = uri.getPath();
            } else {
                path = "";
            }
            if(null == path) {
                path = "";
            }
            boolean found = false;
            int ret = NO_AUTH;	/* assume no authentication */
            int i;
            for(i = 0; i < mRealmAuthVec.size() && !found; i++) {
                /* first check to see if the request type matches any of the entries */
                mRealmAuthVec.elementAt(i).mRequestTypeMatcher.reset(req.getRequestType().type());
                if(mRealmAuthVec.elementAt(i).mRequestTypeMatcher.matches()) {
                    /* if it does, reset the vector entry for the one being processed and see if the realm matches any of 
                     * the entries */
                    mRealmAuthVec.elementAt(i).mRealmMatcher.reset(path);
                    if(mRealmAuthVec.elementAt(i).mRealmMatcher.matches()) {
                        /* we have a match, save the authType and we are done */
                        found = true;
                        ret = mRealmAuthVec.elementAt(i).mAuthType;				
                    }
                }
            }
            return ret;
        }
	
        /**
         * Uses the same first-match scan as requestAuthType, so one rule decides both the auth
         * type and the transport type.
         */
        synchronized int requestTransportType(Transaction req) {
            String  path;
            Uri uri = req.getUri();
            if(null != uri) {
                path    = uri.getPath();                
            } else {
                path = "";
            }
            if(null == path) {
                path = "";
            }            
            boolean found = false;
            int ret = ANY_TRANS;	/* assume any transport */
            int i;
            for(i = 0 ; i < mRealmAuthVec.size() && !found; i++) {
                /* first check to see if the request type matches any of the entries */
                mRealmAuthVec.elementAt(i).mRequestTypeMatcher.reset(req.getRequestType().type());
                if(mRealmAuthVec.elementAt(i).mRequestTypeMatcher.matches()) {
                    /* if it does, reset the vector entry for the one being processed and see if the realm matches any of the entries */
                    mRealmAuthVec.elementAt(i).mRealmMatcher.reset(path);
                    if(mRealmAuthVec.elementAt(i).mRealmMatcher.matches()) {
                        /* we have a match, save the transport type and we are done */
                        found = true;
                        ret = mRealmAuthVec.elementAt(i).mTransportType;				
                    }
                }
            }
            return ret;
        }	
        /**
         * requestType indexes mAuthTable; callers pass only FORM_AUTH or DIGEST_AUTH, never the
         * null NO_AUTH slot.
         */
        synchronized int processRequest(int requestType, Transaction req) throws IOException {
            return mAuthTable[requestType].processRequest(req);
        }
        
        synchronized void clearFormCookies(Transaction req) {
            if(null != mAuthTable[FORM_AUTH]) {
                ((FormAuthentication) mAuthTable[FORM_AUTH]).clearReceivedCookies(req);
            }
        }

    };
    /**
     * Null until setContext runs; every instance method except redirect dereferences it.
     */
    private SecurityMgrDataSync mData;

    private Context         mContext = null;
    private ServerContext   mServerContext;

    /**
     * Must run before any other instance method. Each call builds fresh data, so a previously set
     * login flag and credentials are lost and the rules are read again.
     */
    public void setContext(Context context, ServerContext serverContext) {
        mContext = context;
        mData = new SecurityMgrDataSync(serverContext);
        mServerContext = serverContext;
        readRealmAuthTable();
    }
    
    public void setLoginCredentials(String loginName, String loginPassword) {
        mData.setLoginCredentials(loginName, loginPassword);
    }
    public void setLoginEnabled(boolean mode) {
        mData.setLoginEnabled(mode);
    }
    
    /**
     * Each rule string is "requestTypeRegex,pathRegex,authType,transportType". Splitting on commas
     * means neither regex can contain a comma, and a non-numeric third or fourth field throws
     * NumberFormatException.
     */
    private void readRealmAuthTable() {
        /* get the table from the server context and store into a vector */
        String realmAuth[] = mServerContext.getServerRealmToAuth();
        for(int i = 0; i < realmAuth.length; i++) {
            String item[] = realmAuth[i].split(",");
            RealmAuthEntry rae = new RealmAuthEntry();
            rae.mRequestTypePattern = Pattern.compile(item[0]);
            // The matcher starts on an empty input and is reset to the real request type or path
            // on every lookup.
            rae.mRequestTypeMatcher = rae.mRequestTypePattern.matcher("");
            rae.mAuthType = Integer.valueOf(item[2]);
            rae.mRealmPattern = Pattern.compile(item[1]);
            rae.mRealmMatcher = rae.mRealmPattern.matcher("");
            rae.mTransportType = Integer.valueOf(item[3]);
            mData.addRealmAuthEntry(rae);
        }
    }

    public int processRequest(Transaction req) throws IOException {
        // request metadata
        Uri uri = req.getUri();
        String path = "";
        if (uri != null) {
            path = uri.getPath();
        }
        
        if (path == null) {
            path = "";
        }
        // redirect server communication?
        int ret = -1;
        int rt = mData.requestTransportType(req);
        // Transport rules are enforced only on a secure-capable interface; on a plain interface
        // they are ignored.
        boolean secureServer = req.getNetworkInterface().getSecure();
        if(ANY_TRANS == rt) {
        }
        else if(UNSECURE_TRANS == rt) {
            if(!req.getBaseUri().getScheme().equals("http") && secureServer) {
                redirect(req, false);
                ret = AUTHORIZED_REDIRECT;
            }
        }
        else if(SECURE_TRANS == rt) {
            if(!req.getBaseUri().getScheme().equals("https") && secureServer) {
                redirect(req, true);
                ret = AUTHORIZED_REDIRECT;
            }
        }
        // /logout goes through the realm lookup even when login is disabled.
        if(-1 == ret && (mData.isLoginEnabled() ||                 
                path.equalsIgnoreCase("/logout"))) {
            ret = mData.requestAuthType(req);
            if(NO_AUTH == ret) {
                ret = AUTHORIZED;
            }
            else {
                ret = mData.processRequest(ret, req);
            }
        }
        else if(-1 == ret) {
            // Login is disabled, so form cookies the request carried are cleared and the request
            // passes.
            mData.clearFormCookies(req);
            ret = AUTHORIZED;
        }
        return ret;
    }
    /**
     * Rebuilds the URL with the host from the authority (text before the first colon), the target
     * scheme and its configured port, and the original encoded path and query. It then answers
     * with a temporary redirect.
     */
    private void redirect(Transaction req, boolean secureServer) throws IOException {
        String [] aut = req.getBaseUri().getAuthority().split(":");
        StringBuilder sb = new StringBuilder(128);
        sb.append(secureServer ? "https" : "http").append("://").append(aut[0]).append(":");
        if(secureServer) {
            sb.append(mServerContext.getSecurePort());
        } else {
            sb.append(mServerContext.getPort());
        }
        sb.append(req.getUri().getEncodedPath());
        String query = req.getUri().getEncodedQuery();
        if(null != query) {
            sb.append('?').append(query);
        }
        Uri path = Uri.parse(sb.toString());
        IResponseHandler.sendRedirect(mServerContext, req.getResponse(), path, HttpCode.TEMPORARY_REDIRECT);        		
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first; the do-while body runs exactly
     * twice. For example, byte 0xAF becomes "af". Masking with 0x0F after the unsigned shift keeps
     * negative bytes correct.
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Hashes the ISO-8859-1 bytes of text and returns the 16-byte digest as 32 lowercase hex
     * characters.
     */
    public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        md.update(text.getBytes("iso-8859-1"));
        byte[] md5hash = md.digest();
        return convertToHex(md5hash);
    }

    
}
