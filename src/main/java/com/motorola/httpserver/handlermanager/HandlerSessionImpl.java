/*
 * Wraps a server Session, which may be null, for handlers: getId reads its id, and invalidate
 * passes it to Session.removeSession.
 */
package com.motorola.httpserver.handlermanager;

import com.motorola.httpserver.handlers.HandlerSession;
import com.motorola.httpserver.webserver.security.Session;

public class HandlerSessionImpl implements HandlerSession 
{
    Session mSession        = null;
    //************************************************************************************
    //************************************************************************************
    public HandlerSessionImpl(Session session)
    {
        mSession = session;
    }
    //************************************************************************************
    // Public handler API
    //************************************************************************************
    
    @Override
    public String getId() 
    {
        return mSession != null ? mSession.getID() : null;
    }

    @Override
    public void invalidate() 
    {
        if (mSession != null)
        {
            Session.removeSession(mSession);
        }
        // Clearing the reference makes a later getId return null and a second invalidate do
        // nothing.
        mSession = null;
    }

}
