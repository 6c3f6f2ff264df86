/*
 * Gives handlers one shared view of the server: a name-to-object attribute table, plus
 * passthroughs to the content-type table, the virtual path map, the server version string and
 * logging. HandlerManager builds one instance in setContext and seeds it with the content
 * resolver, the application context and an event handler. It then passes that same instance to
 * every handler's init, so an attribute set by one handler is visible to all of them.
 */
package com.motorola.httpserver.handlermanager;

import com.motorola.httpserver.handlers.HandlerContext;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.ContentTypes;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.VirtualPaths;

import java.util.Enumeration;
import java.util.Hashtable;

public class HandlerContextImpl implements HandlerContext 
{
    static final String TAG = "HandlerContextImpl";
    /**
     * Used only to read the server version string; the constructor sets it.
     */
    private ServerContext               mContext    = null;
    /**
     * Hashtable rejects null names and values with NullPointerException, so setAttribute cannot
     * store null and getAttribute(null) throws. Its methods are synchronized, so handlers running
     * on different request threads can share the table.
     */
    private Hashtable<String, Object> mAttributes = new Hashtable<String, Object>();
    
    //************************************************************************************
    //************************************************************************************
    public HandlerContextImpl(ServerContext context)
    {
        mContext = context;
    }
    
    //************************************************************************************
    // Public handler API
    //************************************************************************************

    @Override
    public Object getAttribute(String name)
    {
        return mAttributes.containsKey(name) ? mAttributes.get(name) : null;
    }

    @Override
    public Enumeration<String> getAttributeNames()
    {
        return mAttributes.keys();
    }

    @Override
    public String getMimeType(String file) 
    {
        return ContentTypes.getInstance().getContentType(file);
    }

    @Override
    public String getAbsolutePath(String path) 
    {
        return VirtualPaths.getInstance().getAbsPathFromVirPath(path);
    }

    @Override
    public String getVirtualPath(String path) 
    {
        return VirtualPaths.getInstance().getVirPathFromAbsPath(path);
    }

    @Override
    public String getServerInfo() 
    {
        return mContext.getServerVersionString();
    }

    @Override
    public void log(String msg)
    {
        Log.v(TAG, msg);
    }

    @Override
    public void log(Exception exception, String msg)
    {
        // Only the exception's toString is logged, at error level; no stack trace is written.
        Log.e(TAG, "Exception:" + exception.toString() + ", msg=" + msg);
    }

    @Override
    public void removeAttribute(String name) 
    {
        mAttributes.remove(name);
    }

    @Override
    public void setAttribute(String name, Object object) 
    {
        mAttributes.put(name, object);
    }
}
