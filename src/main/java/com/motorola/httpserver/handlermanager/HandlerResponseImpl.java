/*
 * Adapts a response Transaction to the HandlerResponse interface that handlers write to. Like the
 * request adapter, one instance is pooled by ResponseHandler, and init resets it for each
 * transaction. Headers are edited on the transaction until the first call to flushBuffer,
 * getOutputStream or getWriter. That first call runs the status-and-headers send step once and
 * marks the response committed. For getOutputStream and getWriter it also wraps the transaction's
 * data stream, switching to chunked transfer when the transaction asks for it.
 */
package com.motorola.httpserver.handlermanager;

import com.motorola.httpserver.handlers.HandlerOutputStream;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.Cookie;
import com.motorola.httpserver.webserver.HttpCode;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class HandlerResponseImpl implements HandlerResponse 
{
    //************************************************************************************
    // Private constants
    //************************************************************************************
    static final String TAG  = "HttpResponse";

    //************************************************************************************
    // Private member variables
    //************************************************************************************
    private Transaction             mResponse       = null;
    private ServerContext           mServerContext  = null;
    private HandlerOutputStream     mBos            = null;
    private PrintWriter             mPW             = null;
    /**
     * Set after the first send step so that later flushes and stream requests skip that step; init
     * resets it for the next transaction.
     */
    boolean                         mIsCommitted    = false;

    //************************************************************************************
    //************************************************************************************
    public HandlerResponseImpl(ServerContext context)
    {
        super();
        mServerContext = context;
    }

    //************************************************************************************
    //************************************************************************************
    @Override
    public void init(Transaction trns)
    {
        // All stream state is dropped, because the pooled instance may still hold the previous
        // transaction's writer and stream.
        mResponse = trns;
        mBos = null;
        mPW = null;
        mIsCommitted = false;
    }

    //************************************************************************************
    //************************************************************************************
    @Override
    public boolean isCommitted()
    {
        return mIsCommitted;
    }

    //************************************************************************************
    // Public handler API
    //************************************************************************************
    
    @Override
    public void addCookie(Cookie cookie) 
    {
        // TODO IMPLEMENT ME
    }

    @Override
    public void addDateHeader(String name, long value) 
    {
        Date d = new Date(value);
        mResponse.addHeader(name, d.toGMTString());
    }

    @Override
    public void addHeader(String name, String value) 
    {
        mResponse.addHeader(name, value);
    }

    @Override
    public void addIntHeader(String name, int value) 
    {
        String cl = String.valueOf(value);
        mResponse.addHeader(name, cl);
    }

    @Override
    public boolean containsHeader(String name) 
    {
        return mResponse.getHeaders().hasHeader(name);
    }
  
    @Override
    public void sendError(int statusCode) throws IOException 
    {
        // HttpCode.code yields null for a status it does not know; in that case nothing is sent
        // and no exception is raised.
        HttpCode httpCode = HttpCode.code(statusCode);
        if (httpCode != null)
        {
            IResponseHandler.sendError(mServerContext, mResponse, httpCode);
        }
    }
  
    @Override
    public void sendError(int statusCode, String message) throws IOException 
    {
        HttpCode httpCode = HttpCode.code(statusCode);
        if (httpCode != null)
        {
            IResponseHandler.sendError(mServerContext, mResponse, httpCode, message);
        }
    }
  
    @Override
    public void sendRedirect(String location) throws IOException 
    {
        // Always answers with TEMPORARY_REDIRECT.
        IResponseHandler.sendRedirect(mServerContext, mResponse, location, HttpCode.TEMPORARY_REDIRECT); 
    }
  
    @Override
    public void setDateHeader(String name, long value) 
    {
        Date d = new Date(value);
        // Removing the header first makes this replace any existing value, while addDateHeader
        // appends. The time text comes from the server's formatter, not from Date.toGMTString.
        if (mResponse.getHeaders().hasHeader(name))
        {
            mResponse.getHeaders().removeHeader(name);
        }
        mResponse.addHeader(name, mServerContext.getTimeString(d));
    }

    @Override
    public void setHeader(String name, String value) 
    {
        if (mResponse.getHeaders().hasHeader(name))
        {
            mResponse.getHeaders().removeHeader(name);
        }
        mResponse.addHeader(name, value);
    }

    @Override
    public void setIntHeader(String name, int value) 
    {
        String cl = String.valueOf(value);
        if (mResponse.getHeaders().hasHeader(name))
        {
            mResponse.getHeaders().removeHeader(name);
        }
        mResponse.addHeader(name, cl);
    }

    @Override
    public void setStatus(int statusCode) 
    {
        // A code unknown to HttpCode is passed on as null.
        mResponse.setHttpStatusCode(HttpCode.code(statusCode));
    }

    @Override
    public void flushBuffer() throws IOException 
    {
        Log.v(TAG, "flushBuffer");
        // The writer is flushed first so that any text it buffers reaches the stream.
        if (mPW != null)
        {
            mPW.flush();
        }
        if (!mIsCommitted) 
        {
            // With transfer encoding, the chunked header is put in the header table before the
            // send step runs, and chunk termination is turned off on the transaction.
            if (mResponse.transferEncoding())
            {
                setHeader("TRANSFER-ENCODING", "chunked");
                mResponse.setChunkTerminate(false);
            }
            // flushBuffer uses sendResponseStatic, while the stream methods use sendHeadersStatic.
            // Flushing before asking for a stream therefore commits through a different send path.
            IResponseHandler.sendResponseStatic(mResponse);                           
            mIsCommitted = true;
        }
    }

    @Override
    public HandlerOutputStream getOutputStream() throws IOException 
    {
        // A stream and a writer cannot both be used. Because getWriter creates mBos too, asking
        // for a stream after a writer, or for a writer after a stream, raises IOException.
        // Repeated calls to the same method return the same object.
        if (mPW != null)
            throw new IOException("Writer all ready in use");
        
        if (mBos == null)
        {
            if (!mIsCommitted) 
            {
                if (mResponse.transferEncoding())
                {
                    setHeader("TRANSFER-ENCODING", "chunked");
                    mResponse.setChunkTerminate(false);
                }
                IResponseHandler.sendHeadersStatic(mResponse);  
                mIsCommitted = true;
            }
            // The stream is told whether the transaction uses transfer encoding, matching the
            // header decision above.
            mBos = new HandlerOutputStream(mResponse.getDataOutputStream(), mResponse.transferEncoding());
        }
        return mBos;
    }

    @Override
    public PrintWriter getWriter() throws IOException 
    {
        if (mPW == null)
        {
            if (mBos != null)
                throw new IOException("Output stream all ready in use");
            
            if (!mIsCommitted) 
            {
                if (mResponse.transferEncoding())
                {
                    setHeader("TRANSFER-ENCODING", "chunked");
                    mResponse.setChunkTerminate(false);
                }
                IResponseHandler.sendHeadersStatic(mResponse);  
                mIsCommitted = true;
            }
            mBos = new HandlerOutputStream(mResponse.getDataOutputStream(), mResponse.transferEncoding());
            // PrintWriter over an OutputStream buffers its text, so nothing written through it
            // reaches the transaction until it is flushed, either directly or through flushBuffer.
            mPW = new PrintWriter(mBos);
        }
        return mPW;
    }

    @Override
    public void setContentLength(long length) 
    {
        String cl = String.valueOf(length);
        if (mResponse.getHeaders().hasHeader("CONTENT-LENGTH"))
        {
            mResponse.getHeaders().removeHeader("CONTENT-LENGTH");
        }
        mResponse.addHeader("CONTENT-LENGTH", cl);      
    }

    @Override
    public void setContentType(String contentType) 
    {
        if (mResponse.getHeaders().hasHeader("CONTENT-TYPE"))
        {
            mResponse.getHeaders().removeHeader("CONTENT-TYPE");
        }
        mResponse.addHeader("CONTENT-TYPE", contentType);
    }
}
