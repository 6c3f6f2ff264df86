/*
 * Keeps a process-wide list of sessions identified by random UUIDs, guarded by one ReentrantLock.
 * createSession registers a new session and arms its inactivity timer through updateSession. When
 * the timer fires, SessionTimeoutTask calls removeSession. getSessionByID looks up a session by
 * its UUID string, and clearSessions empties the list when login settings change.
 */
package com.motorola.httpserver.webserver.security;

import android.net.Uri;

import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.ServerContext;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class Session {
    static final String TAG = "Session";
    boolean mIsAuthenticated = false;
    UUID mSessionID = null;
    Uri mStoredURI = null;
    Date mExpires = null;
    String mPath = null;
    ServerContext   mContext = null;
    int mMaxInactiveInterval = 0;
    SessionTimeoutTask mSessionTimeoutTask = null;

    /**
     * Shared by all sessions; every access goes through mThreadLock.
     */
    private static final Vector<Session> mSessions = new Vector<Session>();
    private static final ReentrantLock mThreadLock = new ReentrantLock();
    public Session() {}

    /**
     * expires must be non-null; only the Date is copied, so the other references are shared with
     * the caller.
     */
    public Session(boolean isAuthenticated, UUID id, Uri storedURI, Date expires, String path, int maxInactiveInterval, ServerContext context) {
        mIsAuthenticated = isAuthenticated;
        mSessionID = id;
        mStoredURI = storedURI;
        mExpires = new Date(expires.getTime());
        mPath = path;
        mMaxInactiveInterval = maxInactiveInterval;
        mContext = context;
    }
    /**
     * The timeout task is not copied, so the copy has no timer of its own.
     */
    public Session(Session ses) {
        this(ses.mIsAuthenticated, ses.mSessionID, ses.mStoredURI, ses.mExpires, ses.mPath, ses.mMaxInactiveInterval, ses.mContext);
    }
    
    /**
     * The new session starts unauthenticated with no expiry date and path "/". Its timer is armed
     * before it is added to the list.
     */
    static Session createSession(String storedUri, ServerContext context) throws URISyntaxException {
        Session ses = new Session();
        ses.mStoredURI = Uri.parse(storedUri);    
        ses.mSessionID = UUID.randomUUID();
        ses.mPath = "/";
        ses.mMaxInactiveInterval = context.getSessionTimeout();
        ses.mContext = context;
        updateSession(ses);
        mThreadLock.lock();
        try {
            mSessions.add(ses);
        } finally {
            mThreadLock.unlock();
        }
        return ses;
    }
    
    /**
     * Restarts the inactivity timer, with the interval in minutes: 30 gives 1,800,000 ms. With an
     * interval of zero or less, no timer is set and any existing task is left running.
     */
    static void updateSession(Session ses) {
        /* check to see if we have a timeout value, if so set Timer to 
         * remove the session when it times out. */
        if(ses.mMaxInactiveInterval > 0) {
            if(null != ses.mSessionTimeoutTask) {
                ses.mSessionTimeoutTask.cancel();
            }
            ses.mSessionTimeoutTask = ses.new SessionTimeoutTask();
            ses.mContext.getSystemTimer().schedule(ses.mSessionTimeoutTask, ses.mMaxInactiveInterval * 60 * 1000L);
        }        
    }
    /**
     * The timer is cancelled outside the lock. Removing a session that is not in the list leaves
     * the list unchanged.
     */
    static public void removeSession(Session ses) {
        mThreadLock.lock();
        try {
            mSessions.remove(ses);
        } finally {
            mThreadLock.unlock();
        }
        if(null != ses.mSessionTimeoutTask) {
            ses.mSessionTimeoutTask.cancel();
            ses.mSessionTimeoutTask = null;
        }
    }
    
    /**
     * A malformed id makes UUID.fromString throw IllegalArgumentException. A well-formed id with
     * no matching session raises the generic Exception below.
     */
    static Session getSessionByID(String id) throws Exception {
        int i = 0;
        UUID uuidIn = UUID.fromString(id);
        Session ret = null;
        mThreadLock.lock();
        try {
            while(i < mSessions.size() && null == ret) {
                
                if(mSessions.elementAt(i).mSessionID.equals(uuidIn)) {
                    ret = mSessions.elementAt(i);                    
                } else {
                    ++i;
                }
            }
        } finally {
            mThreadLock.unlock();
        }
        if(null == ret) {
            Log.e(TAG, "Unable to locate Session by id");
            throw new Exception("Unable to locate Session by id");
        }
        return ret;
    }    
    public String getID() {
        return mSessionID.toString();
    }
    public int getMaxInactiveInterval() {
        return mMaxInactiveInterval;
    }
    /**
     * Timeout tasks are not cancelled here; when they fire later, their removeSession finds
     * nothing to remove.
     */
    public static void clearSessions() {
        mThreadLock.lock();
        try {
            mSessions.clear();
        } finally {
            mThreadLock.unlock();
        }
    }

    /**
     * An inner class, so each task is bound to the session that created it.
     */
    class SessionTimeoutTask extends TimerTask {

        @Override
        public void run() {
            Log.w(TAG, "Session Timeout:" + mSessionID.toString());
            removeSession(Session.this);
        }        
    } 
}
