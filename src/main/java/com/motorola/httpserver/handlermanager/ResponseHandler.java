/*
 * Connects the handler system to the server's response pipeline. canHandleRequest accepts a
 * transaction whenever HandlerManager finds a handler whose pattern matches its path.
 * processResponse then borrows a pooled request/response adapter pair, points it at the
 * transaction and its response, and dispatches through HandlerManager. init fills the pool once
 * with ten pairs, and destroy drops the pool.
 */
package com.motorola.httpserver.handlermanager;

import com.motorola.httpserver.utility.Cache;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

public class ResponseHandler extends IResponseHandler
{
    //************************************************************************************
    // Private constants
    //************************************************************************************
    static final String TAG  = "ResponseHandler";
    /**
     * The number of adapter pairs that init creates; what getEntry does when all of them are
     * borrowed is up to Cache.
     */
    static final int MAX_CACHE_ENTRIES = 10;
    
    //************************************************************************************
    // Member variables
    //************************************************************************************
    private Cache<CacheEntry> mCache;
    
    //************************************************************************************
    //************************************************************************************
    public ResponseHandler(ServerContext context)
    {
        super(context);
        mCache            = null;
    }

    //************************************************************************************
    // Public ResponseHandler API 
    //************************************************************************************

    @Override
    public void init()
    {
        // The null check makes repeated init calls keep the existing pool. After destroy sets it
        // to null, init builds a fresh one.
        if (mCache == null)
        {
            mCache = new Cache<CacheEntry>();
            for (int i = 0; i < MAX_CACHE_ENTRIES; i++)
            {
                ResponseHandler.CacheEntry ce = new ResponseHandler.CacheEntry();
                ce.request = new HandlerRequestImpl(mServerContext);
                ce.response = new HandlerResponseImpl(mServerContext);
                mCache.addCacheEntry(ce);
            }
        }
    }

    //************************************************************************************
    //************************************************************************************
    @Override
    public void destroy()
    {
        mCache = null;
    }

    //************************************************************************************
    // Checks to see if the path of the request points to a valid handler
    //************************************************************************************
    @Override
    public boolean canHandleRequest(Transaction req)
    {
        Log.v(TAG, "canHandleRequest");
        boolean ret = false;
        String path = req.getUri().getPath();
        if(path == null)
        {
            // A URI with no path is tested as /.
            path = "/";
        }
        try
        {               
            // Is the path handled by a handler?
            HandlerEntry se = HandlerManager.getInstance().getHandlerEntryByURLMatch(path);
            if (se != null)
            {
                ret = true;
            }
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, e.toString() );
        }
        
        return ret;
    }

    //************************************************************************************
    //************************************************************************************
    @Override
    public void processResponse(Transaction req) throws UnsupportedOperationException
    {
        Log.v(TAG, "processResponse");
        Transaction resp = req.getResponse();
       
        // The pair is released in the finally block, so it returns to the pool even when init or
        // dispatch throws.
        CacheEntry ce = mCache.getEntry();
        try
        {
            ce.request.init(req);
            ce.response.init(resp);
            // handleRequest turns handler exceptions into a 500 itself, so the catch below sees
            // only an IllegalStateException from the init calls.
            HandlerManager.getInstance().handleRequest(ce.request, ce.response);
        }
        catch  (IllegalStateException e)
        {
            Log.e(TAG, e.toString() );
        }
        finally
        {
            mCache.releaseEntry(ce);
        }
    }
    
    //************************************************************************************
    // Cache entry container
    //************************************************************************************
    static class CacheEntry
    {
        /**
         * Pairs one request adapter with one response adapter so the two are borrowed and returned
         * together.
         */
        HandlerRequestImpl  request;
        HandlerResponseImpl response;
    }
}
