/*
 * Adapts one server Transaction to the HandlerRequest interface that handlers read.
 * ResponseHandler keeps a pool of these objects and calls init with each new transaction. init
 * resets the per-request state and wraps the body in a length-bounded HandlerInputStream. It then
 * builds a name-to-values parameter table from the query string and, for urlencoded POSTs, from
 * the body. Header, path and URI accessors read straight from the transaction, and the session
 * wrapper is created lazily on first use.
 */
package com.motorola.httpserver.handlermanager;

import android.net.Uri;

import com.motorola.httpserver.handlers.HandlerInputStream;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerSession;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.utility.Streams;
import com.motorola.httpserver.webserver.Cookie;
import com.motorola.httpserver.webserver.RequestType;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;
import com.motorola.httpserver.webserver.VirtualPaths;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class HandlerRequestImpl implements HandlerRequest 
{
    //************************************************************************************
    // Private constants
    //************************************************************************************
    private static final String mFORM_URLENCODED= "application/x-www-form-urlencoded";
    private static final String TAG             = "HttpRequest";
  
    //************************************************************************************
    // Private member variables
    //************************************************************************************
    private Transaction                 mTransaction    = null;
    private ServerContext               mServerContext  = null;
    /**
     * Maps each parameter name to its values in arrival order. A name given without = holds a null
     * value in its array.
     */
    private Hashtable<String, String[]> mParameters     = new Hashtable<String, String[]>();
    private HandlerInputStream          mBis            = null;
    /**
     * Created on the first getSession or getRequestedSessionId call and cleared by init, so a
     * pooled instance never returns the previous transaction's session.
     */
    private HandlerSessionImpl          mSession        = null;
  
    //************************************************************************************
    //************************************************************************************
    public HandlerRequestImpl(ServerContext context)
    {
        super();
        mServerContext = context;
    }
  
    //************************************************************************************
    //************************************************************************************
    @Override
    public void init(Transaction trns)
    {
        // mTransaction must be set first, because getContentLength and parseParameters read its
        // headers.
        mTransaction = trns;
        mSession = null;
        // A urlencoded POST body is consumed by parsePostData during init. A handler reading
        // getInputStream afterwards starts past that body.
        // A chunked body gives no length, so its reads are not bounded.
        mBis = new HandlerInputStream(mTransaction.getInputStream(),
            mTransaction.getHeaders().testNoCaseHeaderValue("TRANSFER-ENCODING", "chunked") ? -1 : getContentLength());
        // The table is cleared because the pooled instance still holds the previous request's
        // parameters.
        mParameters.clear();
        parseParameters();
    }

    //************************************************************************************
    //************************************************************************************
    private void parseParameters()
    {
        Log.v(TAG, "parseParameters");
        
        if (mTransaction != null)
        {
            // We have two possibly methods of parameters
            // 1. Query string
            // 2. URL encoded values in Post parameter list
            
            Log.v(TAG, "Parse query string");
            if (getQueryString() != null)
            {   
                // The still-encoded query is split on & and = before decoding, so escaped
                // separators stay inside values: a=1&b=x%26y yields a=[1] and b=[x&y].
                // getQueryString serves only to test whether any query exists.
                parseQueryString(mTransaction.getUri().getEncodedQuery());
            }
            
            Log.v(TAG, "Parse post data string");
            String ct = getHeader("CONTENT-TYPE");
            // The body is parsed only for a POST whose Content-Type begins with
            // application/x-www-form-urlencoded. A suffix such as ;charset=utf-8 still passes the
            // startsWith test. Body values are appended after any query values with the same name.
            if (mTransaction.getRequestType() == RequestType.POST && ct != null && ct.startsWith(mFORM_URLENCODED))
            {
                parsePostData( getContentLength(), mBis);
            }
        }
    }
  
    //************************************************************************************
    //************************************************************************************
    private void parseQueryString(String queryString)
    {
        if (queryString != null && queryString.length() != 0)
        {
            String[] params =  queryString.split("\\&");
            for (int i = 0 ; i < params.length; i++)
            {            
                // String.split drops trailing empty strings, which gives these cases: a= yields
                // one part and stores a null value; =v yields an empty name with value v; the
                // empty segment in a=1&&b=2 adds an empty name with a null value; a=b=c yields
                // three parts and is rejected.
                String[] item = params[i].split("=");
                if (item.length == 2 && item[0] != null && item[1] != null)
                {
                    addParameter(Uri.decode(item[0]), Uri.decode(item[1]));
                }
                else if (item.length == 1 && item[0] != null)
                {
                    addParameter(Uri.decode(item[0]), null);
                }
                else
                {
                    Log.e(TAG, "Invalid query parameter!");
                }
            }
        }
    }
    
    //************************************************************************************
    //************************************************************************************
    private void parsePostData(int contentLength, HandlerInputStream is)
    {
        // getContentLength returns 0 when the header is absent or not a number, so such bodies are
        // never parsed. That includes chunked bodies sent without a Content-Length.
        if (contentLength <= 0)
        {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long l = (long)contentLength;
        String body;
        try
        {
            Streams.copy(is, baos, l);
            // Plus signs become spaces before parseQueryString percent-decodes, so an encoded plus
            // survives: q=a+b%2Bc gives q=[a b+c]. An IOException while reading is logged and
            // leaves no body parameters.
            body = baos.toString("utf-8").replaceAll("\\+", " ");
            // FIXME It generates string from the bytes assuming utf-8,
            // it should use the charset value from the http headers.
            parseQueryString(body);
        } catch (IOException ioe) {
            Log.e(TAG, "parsePostData: " +  ioe.toString());
        }
    }
    
    //************************************************************************************
    //************************************************************************************
    private void addParameter(String key, String value)
    {
        // Each repeat grows the array by one and keeps the earlier values: a=1 followed by a=2
        // gives [1, 2], and getParameter returns 1.
        String[] vals = mParameters.get(key);
        String[] newvals;
        if (vals != null)
        {
            newvals = new String[vals.length + 1];
            System.arraycopy(vals, 0, newvals, 0, vals.length);
            newvals[vals.length] = value;
            mParameters.remove(key);
        }
        else
        {
            newvals = new String[1];
            newvals[0] = value;
        }
        mParameters.put(key, newvals);
    }

    //************************************************************************************
    // Public handler API
    //************************************************************************************
    
    @Override
    public Cookie[] getCookies()
    {
        return mTransaction.getCookies().toArray(new Cookie[mTransaction.getCookies().size()]);
    }
  
    //************************************************************************************
    //************************************************************************************
    @Override
    public long getDateHeader(String name)
    {
        // -1 signals either a missing header or a value that mServerContext.getDate cannot turn
        // into a Date. Parse failures are logged, not thrown.
        long ret = -1;
        String val = getHeader(name);
        if (val != null)
        {
            try
            {
                Date rlm = mServerContext.getDate(val);
                ret = rlm.getTime();   
            }
            catch (Exception e)
            {
                Log.e(TAG, e.toString());
            }
        }
        return ret;
    }
  
    //************************************************************************************
    //************************************************************************************
    @Override
    public String getHeader(String name)
    {
        // Lookup uses the name as given; this class itself passes upper-case names such as
        // CONTENT-TYPE.
        return mTransaction.getHeaders().getHeaderValue(name);
    }
  
    //************************************************************************************
    //************************************************************************************
    @Override
    public Enumeration<String> getHeaderNames()
    {
        return mTransaction.getHeaders().getHeaderNames();
    }
  
    //************************************************************************************
    //************************************************************************************
    @Override
    public int getIntHeader(String name)
    {
        // Returns 0 when the header is absent or not an integer. Integer.parseInt throws
        // NumberFormatException for both null and text such as abc, and that exception is
        // swallowed. A header whose real value is 0 cannot be told apart from these cases.
        int cl = 0;
        try
        {
            String val = mTransaction.getHeaders().getHeaderValue(name);
            cl = Integer.parseInt(val);
        }
        catch (NumberFormatException e)
        {
        }
        
        return cl;
    }
  
    //************************************************************************************
    //************************************************************************************
    @Override
    public String getMethod()
    {
        return mTransaction.getRequestType().type();
    }
  
    //************************************************************************************
    //************************************************************************************
    @Override
    public String getPath()
    {
        return mTransaction.getUri().getPath();
    }
  
    //************************************************************************************
    //************************************************************************************
    @Override
    public String getAbsolutePath()
    {
        // Maps the request's virtual path through the shared VirtualPaths table.
        return VirtualPaths.getInstance().getAbsPathFromVirPath(mTransaction.getUri().getPath());
    }

    //************************************************************************************
    //************************************************************************************
    @Override
    public String getQueryString()
    {
        // Returns the decoded query, while parseParameters parses the encoded form.
        return mTransaction.getUri().getQuery();
    }
  
    //************************************************************************************
    //************************************************************************************
    @Override
    public String getRequestURI()
    {
        return mTransaction.getUri().toString();
    }

    //************************************************************************************
    //************************************************************************************
    @Override
    public String getBaseURI()
    {
        return mTransaction.getBaseUri().toString();
    }

    //************************************************************************************
    //************************************************************************************
    @Override
    public String getRequestedSessionId()
    {
        // Shares the lazy wrapper with getSession. The id is null when the transaction has no
        // session, because HandlerSessionImpl accepts a null Session.
        if (mSession == null)
        {
            mSession = new HandlerSessionImpl(mTransaction.getSession());
        }
        return mSession.getId();
    }
  
    //************************************************************************************
    //************************************************************************************
    @Override
    public HandlerSession getSession()
    {
        if (mSession == null)
        {
            mSession = new HandlerSessionImpl(mTransaction.getSession());
        }
        return mSession;
    }

    //************************************************************************************
    //************************************************************************************
    @Override
    public int getContentLength()
    {
        return getIntHeader("CONTENT-LENGTH");
    }
    
    //************************************************************************************
    //************************************************************************************
    @Override
    public String getContentType()
    {
        return getHeader("CONTENT-TYPE");
    }
    
    //************************************************************************************
    //************************************************************************************
    @Override
    public HandlerInputStream getInputStream() throws IOException
    {
        return mBis;
    }

    //************************************************************************************
    // Returns the value of a request parameter as a String, or null if the parameter does not exist.
    //************************************************************************************
    @Override
    public String getParameter(String name)
    {
        String[] params = mParameters.get(name);
        // Only the first value is returned, and that value is null for a name given without =.
        return (params != null ? params[0] : null);
    }

    //************************************************************************************
    // Returns an Enumeration of String objects containing the names of the parameters contained in this request.
    //************************************************************************************
    @Override
    public Enumeration<String> getParameterNames()
    {
        return mParameters.keys();
    }

    //************************************************************************************
    // Returns an array of String objects containing all of the values the given request parameter has, or null if the parameter does not exist.
    //************************************************************************************
    @Override
    public String[] getParameterValues(String name)
    {
        // The stored array itself is returned, so changes a caller makes to it show up in later
        // getParameter calls for this request.
        return (mParameters.containsKey(name) ? mParameters.get(name) : null);
    }
  
}
