/*
 * Holds one configured mapping from a URL pattern to a handler: the handler's name, the class name
 * HandlerManager instantiates, the live handler object and a compiled regular expression.
 * HandlerManager fills mClass and mHandler directly and calls URLMatch on each entry in list order
 * to choose the handler for a request path.
 */
package com.motorola.httpserver.handlermanager;

import com.motorola.httpserver.handlers.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HandlerEntry 
{    
    // Public members
    String mName            = null;
    String mURLPattern      = null;
    String mClass           = null;
    Handler mHandler        = null;

    // Private members
    Pattern mPattern        = null;
    Matcher mMatcher        = null;

    //************************************************************************************
    //************************************************************************************
    public HandlerEntry(String name) 
    {
        mName         = name;
    }
    
    //************************************************************************************
    //************************************************************************************
    public void setURLPattern(String pat)
    {
        mURLPattern = pat;
        // A malformed pattern throws PatternSyntaxException here, and HandlerManager.loadHandlers
        // lets it propagate. The matcher is built once and reused through reset in URLMatch.
        mPattern = Pattern.compile(mURLPattern);
        mMatcher = mPattern.matcher("");
    }
    
    //************************************************************************************
    //************************************************************************************
    public String getHandlerName()
    {
        return mName;
    }
    
    //************************************************************************************
    //************************************************************************************
    public String getHandlerClass()
    {
        return mClass;
    }
    
    //************************************************************************************
    //************************************************************************************
    public String getURLPattern()
    {
        return mURLPattern;
    }
    
    //************************************************************************************
    //************************************************************************************
    public Boolean URLMatch(String URL)
    {
        // The pattern must match from the first character but need not reach the end, so it works
        // as a prefix test. With pattern /files, the path /files/a.txt matches, but /x/files does
        // not, because find reports start 3. HandlerManager calls this while holding its lock,
        // which keeps the shared matcher on one thread.
        mMatcher.reset(URL);
        return (mMatcher.find() && mMatcher.start() == 0) ? true : false;
    }
}
