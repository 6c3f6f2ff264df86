/*
 * Keeps the process-wide list of request handlers and routes each request to the first handler
 * whose URL pattern matches the request path. The calls must come in order. setContext builds the
 * shared HandlerContextImpl. loadHandlers parses the server's mapping strings, then creates each
 * handler by reflection and initializes it with that context. handleRequest dispatches requests.
 * destroyHandlers waits for running requests, then destroys every handler and empties the list. A
 * ReentrantLock guards the list, and a counting latch tracks the requests in progress.
 */
package com.motorola.httpserver.handlermanager;

import android.os.Handler;

import com.motorola.httpserver.handlers.HandlerContext;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.HttpCode;
import com.motorola.httpserver.webserver.ServerContext;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class HandlerManager 
{
    //************************************************************************************
    // Constants
    //************************************************************************************
    static final boolean    LOCAL_LOGV      = false;
    static final String     TAG             = "HandlerManager";
    
    /**
     * Attribute names under which setContext publishes the app's content resolver and application
     * context for handlers to fetch through getAttribute.
     */
    private static final String CONTENT_RESOLVER = "contentResolver";
    private static final String APPLICATION_CONTEXT = "applicationContext";

    //************************************************************************************
    // Member variables
    //************************************************************************************
    private static HandlerManager   sInstance       = new HandlerManager();
    private Vector<HandlerEntry>    mHandlers       = new Vector<HandlerEntry>();
    private ServerContext           mServerContext  = null;
    private HandlerContext          mContext        = null;
    /**
     * Guards mHandlers and mContext. It is held around list reads and writes and during handler
     * init, but not while a handler's handleRequest runs.
     */
    private ReentrantLock           mLock           = new ReentrantLock();
    /**
     * Counts the requests inside handleRequest so that destroyHandlers can block until the count
     * returns to zero.
     */
    private Latch                   mLatch          = new Latch();

    //************************************************************************************
    // Private constructor
    //************************************************************************************
    private HandlerManager() 
    {
    }
    
    //************************************************************************************
    // Get singleton
    //************************************************************************************
    public static HandlerManager getInstance() 
    {
        return sInstance;
    }

    //************************************************************************************
    // Set server context
    //************************************************************************************
    public void setContext(ServerContext serverContext, Handler handler)
    {
        // mServerContext is assigned outside the lock, and loadHandlers reads it without locking,
        // so setContext must finish before loadHandlers runs.
        mServerContext = serverContext;
        mLock.lock();
        try
        {
            mContext = new HandlerContextImpl(serverContext);
            
            mContext.setAttribute(CONTENT_RESOLVER, mServerContext.getAppContext().getContentResolver());
            mContext.setAttribute(APPLICATION_CONTEXT, mServerContext.getAppContext());
            mContext.setAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler", handler);
        }
        finally
        {
            mLock.unlock();
        }
    }
    
    //************************************************************************************
    //************************************************************************************
    public void loadHandlers() throws Exception
    {
        // Each mapping string has the form name,class,pattern. Because the split is on every
        // comma, a pattern that contains a comma gives more than three parts and is logged and
        // skipped. For example, files,a.b.FileHandler,/files gives three parts and is added, but
        // x,a.b.X,/a{1,2} gives four and is dropped.
        String[] handlerMappings = mServerContext.getServerUrlToHandler();
        for (int i = 0; i < handlerMappings.length; i++)
        {
            String[] item = handlerMappings[i].split(",");
            if (item.length == 3)
            {
                HandlerEntry he = new HandlerEntry(item[0]);
                he.mClass = item[1];
                he.setURLPattern(item[2]);
                // Entries keep their configuration order, and that order sets priority: lookup
                // returns the first entry whose pattern matches.
                addHandlerEntry(he);
            }
            else
            {
                Log.e(TAG, "Invalid Hanler Mapping Entry!");
            }
        }
        initHandlers();
    }
    
    //************************************************************************************
    //************************************************************************************
    private HandlerEntry getHandlerEntryByName(String handlerName)
    {
        boolean found = false;
        HandlerEntry cur = null;

        try
        {
            mLock.lock();
            Enumeration<HandlerEntry> entries = mHandlers.elements();
            while (entries.hasMoreElements() && !found)
            {
                cur = entries.nextElement();
                if (cur.mName.equals(handlerName))
                {
                    found = true;
                }
            }
        }
        finally
        {
            mLock.unlock();
        }

        return found ? cur : null;
    }
    
    //************************************************************************************
    //************************************************************************************
    public HandlerEntry getHandlerEntryByURLMatch(String urlPattern)
    {
        HandlerEntry cur;
        try
        {
            mLock.lock();
            // Holding the lock keeps the scan from overlapping addHandlerEntry or the clear in
            // destroyHandlers. It also keeps each entry's reused Matcher on one thread.
            cur = getHandlerEntryByURLMatchPrv(urlPattern);
        }
        finally
        {
            mLock.unlock();
        }
        
        return cur;
    }

    //************************************************************************************
    //************************************************************************************
    private HandlerEntry getHandlerEntryByURLMatchPrv(String urlPattern)
    {
        boolean found = false;
        HandlerEntry cur = null;
        
        // The caller must hold mLock. The scan stops at the first match and returns null when no
        // pattern matches or the list is empty.
        Enumeration<HandlerEntry> entries = mHandlers.elements();
        while (entries.hasMoreElements() && !found)
        {
            cur = entries.nextElement();
            if (cur.URLMatch(urlPattern))
            {
                found = true;
            }
        }

        return found ? cur : null;
    }
    
    //************************************************************************************
    //************************************************************************************
    private void addHandlerEntry(HandlerEntry se)
    {
        try
        {
            mLock.lock();
            mHandlers.add(se);
        }
        finally
        {
            mLock.unlock();
        }
    }
    
    //************************************************************************************
    //************************************************************************************
    private void initHandlers() throws Exception
    {
        try
        {
            HandlerEntry se = null;
            try
            {
                mLock.lock();
                Enumeration<HandlerEntry> entries = mHandlers.elements();
                while (entries.hasMoreElements())
                {
                    se = entries.nextElement();
                    // Each class needs a public no-argument constructor and must implement the
                    // handlers package's Handler type; otherwise forName, newInstance or the cast
                    // throws.
                    Class<?> srvcls = Class.forName(se.mClass);
                    se.mHandler = (com.motorola.httpserver.handlers.Handler) srvcls.newInstance();
                    // Every handler receives the same context, the one setContext built.
                    se.mHandler.init(mContext);
                }
            }
            catch (Exception e)
            {
                // The first failure ends the loop. Earlier handlers stay initialized and later
                // entries keep a null mHandler. The caller gets only a generic Exception, and the
                // cause appears only in the log.
                Log.e(TAG, "Failed to init: " + se.mClass + "with " + e.toString());
                throw new Exception("Failed to init handler(s)");
            }
        }
        finally
        {
            mLock.unlock();
        }
    }
    
    //************************************************************************************
    //************************************************************************************
    public void handleRequest(HandlerRequest request, HandlerResponse response)
    {
        try
        {
            HandlerEntry se = null;
            try
            {
                // The request is counted before the lookup and uncounted in the outer finally, so
                // every way out of this method, including an exception, leaves the latch balanced.
                mLatch.increment();
                se = getHandlerEntryByURLMatch(request.getPath());
                // When no entry matches, the response is left untouched; nothing is sent for an
                // unmatched path.
                if (se != null)
                {
                    se.mHandler.handleRequest(request, response);
                }
            } 
            catch (Exception e) 
            {
                // se is null only when the lookup itself threw. Any handler exception becomes a
                // 500 through sendError, and if sending that fails the IOException is only logged.
                if (se != null)
                {
                    Log.e(TAG, e.toString() + " for class: " + se.mClass);
                }
                try 
                {
                    response.sendError(HttpCode.INTERNAL_SERVER_ERROR.code());
                } 
                catch (IOException e1) 
                {
                    Log.e(TAG, "Unable to send error!");
                }
            }
        }
        finally
        {
            mLatch.decrement();
        }
    }

    //************************************************************************************
    //************************************************************************************
    public void destroyHandlers()
    {
        try
        {
            // The wait comes before the lock, which a counted request still needs for its URL
            // lookup. An interrupt ends the wait, and handlers are destroyed anyway.
            mLatch.awaitZero();
        }
        catch (InterruptedException e)
        {
        }
        try
        {
            mLock.lock();
            Enumeration<HandlerEntry> entries = mHandlers.elements();
            while (entries.hasMoreElements())
            {
                HandlerEntry se = entries.nextElement();
                // The null check skips entries whose handler was never created because
                // initHandlers stopped early.
                if (se != null && se.mHandler != null)
                    se.mHandler.destroy();
            }
            mHandlers.clear();
        }
        finally
        {
            mLock.unlock();
        }
    }

    //************************************************************************************
    // Latch class used to ensure we wait for outstanding request to finish
    // before continueing (during shut down).
    //************************************************************************************
    private static class Latch
    {
        /**
         * Every read and write of _count happens under this monitor, which is also the object
         * awaitZero waits on and decrement notifies.
         */
        private final Object synchObj = new Object();
        private int          _count   = 0;

        public Latch()
        {
        }

        public void awaitZero() throws InterruptedException
        {
            synchronized (synchObj)
            {
                // The loop re-checks the count after each wakeup, which covers spurious wakeups
                // and a new increment arriving before the waiter runs.
                while (_count > 0)
                {
                    synchObj.wait();
                }
            }
        }

        public void increment()
        {
            synchronized (synchObj)
            {
                _count++;
            }
        }

        public void decrement()
        {
            synchronized (synchObj)
            {
                // Waiters are woken once the count reaches zero. Example: with two requests in
                // flight the count is 2. The first finish gives 1 and notifies no one. The second
                // gives 0 and releases destroyHandlers.
                if (--_count <= 0)
                {
                    synchObj.notifyAll();
                }
            }
        }
    }
}
