/*
 * Base for HTTP response handlers. A subclass fills in a Transaction in processResponse, and
 * handleRequest then writes the status line, headers and body unless the subclass has already
 * marked the response sent. Static helpers build canned replies (a header-only status, an error
 * with a text body, a redirect) by setting the status, CONTENT-LENGTH and default headers, then
 * writing straight to the transaction's DataOutputStream. Pools of header StringBuilders and byte
 * buffers are shared by every instance and are created on the first construction.
 */
package com.motorola.httpserver.webserver;

import android.content.Context;
import android.net.Uri;

import com.motorola.httpserver.utility.Cache;
import com.motorola.httpserver.utility.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

public abstract class IResponseHandler
{
   private static final String TAG = "IResponseHandler";
   /**
    * CRLF bytes that, in chunked transfer encoding, end each chunk-size line and each chunk's
    * data.
    */
   public static final byte[] CHUNK_SEP = { (byte)'\r', (byte)'\n' };
   /**
    * Last-chunk marker: a zero size line followed by the empty line that ends a chunked body with
    * no trailers.
    */
   public static final byte[] CHUNK_TERMINATOR = { (byte)'0', (byte)'\r', (byte)'\n', (byte)'\r', (byte)'\n' };
   protected static final int MAX_HEADER_BUILDER_SIZE = 1024;  // StringBuilder size for header builder
   protected static final int MAX_BUFFER_CNT = 10;  // Number of entries per cache
   /**
    * Shared pools stay null until the first handler is constructed, and addCacheControl and copy
    * borrow from them, so at least one handler must exist before those helpers run.
    */
   static Cache<byte[]> mBufferCache = null;
   static Cache<StringBuilder> mHeaderBuilderCache = null; 
   protected ServerContext mServerContext = null;
   private static Context mContext = null;
   
   /**
    * Days added to today for the EXPIRES header; zero turns EXPIRES off. Because it is static,
    * each new handler overwrites it with its own context's value, and all handlers then use the
    * latest value.
    */
   private static int mContentExpiresDelta = 0;
   /**
    * Synchronized so that concurrent first constructions build each pool only once. Later calls
    * find non-null pools and do nothing, so the bufSize from the first call fixes the buffer size
    * for good.
    */
   private static synchronized void initCache(int bufSize)
   {
      // HeaderBuilder cache
      if(mHeaderBuilderCache == null)
      {
         mHeaderBuilderCache = new Cache<StringBuilder>();
         for(int i = 0; i < MAX_BUFFER_CNT; i++)
            mHeaderBuilderCache.addCacheEntry(new StringBuilder(MAX_HEADER_BUILDER_SIZE));
      }
      
      // Buffer cache
      if (mBufferCache == null)
      {
         mBufferCache = new Cache<byte[]>();
         for(int i = 0; i < MAX_BUFFER_CNT; i++)
            mBufferCache.addCacheEntry(new byte[bufSize]);
      }  
   }
   
   /**
    * Every construction makes sure the shared pools exist and refreshes the shared expires delta
    * from serverContext.
    */
   public IResponseHandler(ServerContext serverContext)
   {
      mServerContext = serverContext;
      initCache(mServerContext.getDefaultBufferSize());
      mContentExpiresDelta = mServerContext.getContentExpiresDelta();
   }
   
   public abstract void init();
   public abstract void destroy();
   public abstract boolean canHandleRequest(Transaction req);
   
   /* Subclasses should override processResponse rather than this call */
   public void handleRequest(Transaction req)
   {
      // processResponse may write its own reply and mark it sent; only when it has not does
      // sendResponse run, and subclasses can tailor that step through sendBody.
      Transaction resp = req.getResponse();
      try
      {
         processResponse(req);
         
         if(!resp.getResponseSent())
         {
            // actually write out the response
            sendResponse(resp);
         }
      }
      catch(IOException ex)
      {
         // The exception is not rethrown, so the caller sees the failure only through the cleared
         // keep-alive flag.
         Log.e(TAG, ex.toString());
         // error sending the headers/body back to the client.  close the connection
         resp.setKeepAlive(false);
      }
   }

   /**
    * Subclass hook: build the response on req.getResponse(), or send it directly with the static
    * helpers, which mark it sent.
    */
   public abstract void processResponse(Transaction req) throws UnsupportedOperationException, IOException;

   /**
    * Header-only reply: CONTENT-LENGTH 0 with TRANSFER-ENCODING removed tells the client that no
    * body follows. Default headers are added without CACHE-CONTROL or EXPIRES.
    */
   public static void sendMessage(ServerContext context, Transaction response,
         HttpCode code) throws IOException
   {
      response.setHttpStatusCode(code);
      response.addHeader("CONTENT-LENGTH", "0");
      response.removeHeader("TRANSFER-ENCODING");
      addDefaultResponseHeaders(context, response, false, false);
      response.setFileFlag(false);  // we are overriding content here
      sendResponseStatic(response);
   }
   
   /**
    * Same steps as sendMessage, used for error statuses.
    */
   public static void sendError(ServerContext context, Transaction response,
         HttpCode err) throws IOException
   {
      response.setHttpStatusCode(err);
      response.addHeader("CONTENT-LENGTH", "0");
      response.removeHeader("TRANSFER-ENCODING");
      addDefaultResponseHeaders(context, response, false, false);
      response.setFileFlag(false);  // we are overriding content here
      sendResponseStatic(response);
   }
   
   /**
    * Headers go out first, then msg through the body PrintWriter, which is closed even if writing
    * fails. When getBodyPrintWriter returns null, only the headers are sent. CONTENT-LENGTH is
    * msg.length(), a count of chars.
    */
   public static void sendError(ServerContext context, Transaction response, HttpCode err, String msg) throws IOException
   {
      response.setHttpStatusCode(err);
      response.addHeader("CONTENT-LENGTH", String.valueOf(msg.length()));
      response.removeHeader("TRANSFER-ENCODING");
      addDefaultResponseHeaders(context, response, false, false);
      response.setFileFlag(false);  // we are overriding content here
      sendHeadersStatic(response);
      
      // Send body
      PrintWriter bpw = response.getBodyPrintWriter();
      if(bpw != null)
      {
         try
         {
            bpw.write(msg);
            bpw.flush();
         }
         finally
         {
            bpw.close();
         }   
      }
   }
   
   public static void sendRedirect(ServerContext context, Transaction response, String relativeUri, HttpCode redirectCode) throws IOException
   {
      Transaction req = response.getRequest();
      
      String host = req.getHeaders().getHeaderValue("HOST");
      Uri location;
      
      // Build an absolute location from the HOST header if present,
      // otherwise use the relative URI as is
      if(host != null)
      {
         Uri.Builder ub = new Uri.Builder();
         ub.path(relativeUri);
         
         if(response.getRequest().getSSLSession()!= null)
         {
            ub.scheme("https");
         }
         else
         {
            ub.scheme("http");
         }
         ub.encodedAuthority(host);
         location = ub.build();
      }
      else
      {
         location = Uri.parse(relativeUri);
      }
      
      sendRedirect(context, response, location, redirectCode);
   }
   /**
    * Puts newLoc in LOCATION, then sends a header-only reply with redirectCode.
    */
   public static void sendRedirect(ServerContext context, Transaction response, Uri newLoc, HttpCode redirectCode) throws IOException
   {
      response.addHeader("LOCATION", newLoc.toString());
      response.setHttpStatusCode(redirectCode);
      response.addHeader("CONTENT-LENGTH", "0");
      response.removeHeader("TRANSFER-ENCODING");
      addDefaultResponseHeaders(context, response, false, false);
      response.setFileFlag(false);  // we are overriding content here
      sendResponseStatic(response);
   }
   
   public static void addDefaultResponseHeaders(ServerContext context, Transaction response, boolean addCacheControl, boolean addExpires)
   {
     // The default-header flag makes this run once per response, so a later call from sendError or
     // sendRedirect does not add DATE, SERVER or CONNECTION a second time.
     if(!response.defaultHeaderFlag())
     {
        response.addHeader("DATE", context.getTimeString(new Date()));
        response.addHeader("SERVER", context.getServerVersionString());
        processConnectionHeader(response.getRequest());
        // For example, 200 passes, 301 and 404 skip the cache headers, and 304 also passes.
        if(response.getHttpStatusCode().code() < 300 || response.getHttpStatusCode() == HttpCode.NOT_MODIFIED)
        {
           // Only paths ending in .html get CACHE-CONTROL; with maxAge -1 the value is "no-cache,
           // public".
           if(addCacheControl && (response.getAbsoluteFilePath() != null) && response.getAbsoluteFilePath().endsWith(".html")){
              addCacheControl(response, -1, true , false, true);
           }
           // A zero delta disables EXPIRES even when addExpires is true.
           if(mContentExpiresDelta != 0 && addExpires)
              addExpires(context, response, mContentExpiresDelta);
        }
        response.setDefaultHeaderFlag(true);
     }
   }
   
   /**
    * Joins the enabled directives with ", " in a fixed order, and a negative maxAge leaves out
    * max-age. For example, (60, false, true, false) gives "max-age=60, no-store". The builder is
    * borrowed from the shared pool and handed back in finally.
    */
   public static void addCacheControl(Transaction response, int maxAge, boolean noCache, boolean noStore, boolean publicCache){
      StringBuilder sb = mHeaderBuilderCache.getEntry();
      try{
         if(maxAge >=0)
            sb.append("max-age=").append(maxAge);
         if(noCache)
         {
            if(sb.length() >0)
               sb.append(", ");
            sb.append("no-cache");
         }
         if(noStore)
         {
            if(sb.length() >0)
               sb.append(", ");
            sb.append("no-store"); 
         }
         if(publicCache)
         {
            if(sb.length() >0)
               sb.append(", ");
            sb.append("public");  
         }
         response.addHeader("CACHE-CONTROL", sb.toString());
      }finally{
         // Emptying the builder before releasing it means the next borrower starts from nothing
         // instead of appending to this header's text.
         sb.setLength(0);
         sb.ensureCapacity(MAX_HEADER_BUILDER_SIZE);
         mHeaderBuilderCache.releaseEntry(sb);
      }
   }
   
   /**
    * A negative delta adds no header; zero stamps the current time, and a positive delta adds that
    * many days, so 7 gives a date one week ahead.
    */
   public static void addExpires(ServerContext context, Transaction response, int delta){
      if(delta >= 0){
         Calendar cal = java.util.Calendar.getInstance();
         if(delta > 0)
            cal.add(Calendar.DAY_OF_MONTH, delta);
         response.addHeader("EXPIRES", context.getTimeString(cal.getTime()));
      }
   }
   
   /**
    * The static body step only flushes and writes no content of its own, so this suits header-only
    * replies.
    */
   public static void sendResponseStatic(Transaction response) throws IOException
   {
      try
      {
         sendHeadersStatic(response);
         sendBodyStatic(response);
      }
      catch(IOException ioe)
      {
         Log.e(TAG, "SendBody excpetion:" + ioe.getMessage());
         throw ioe;
      }
   }
   public static void sendHeadersStatic(Transaction response) throws IOException
   {
      // write the response line
      DataOutputStream dos = response.getDataOutputStream();
      try
      {
         // Marked sent before any byte is written, so even a failed write counts as sent and
         // handleRequest will not try to send again.
         response.setResponseSent(true);
         
         // The status line is built from the response's version and status, e.g. "HTTP/1.1 200 "
         // followed by the code's message and CRLF.
         dos.writeBytes("HTTP/");
         dos.writeBytes(String.valueOf(response.getHttpMajorVer()));
         dos.writeByte('.');
         dos.writeBytes(String.valueOf(response.getHttpMinorVer()));
         dos.writeByte(' ');
         
         dos.writeBytes(String.valueOf(response.getHttpStatusCode().code()));
         dos.writeByte(' ');
         
         dos.writeBytes(response.getHttpStatusCode().message());
         dos.writeBytes("\r\n");
         
         // write out the headers
         response.getHeaders().writeHeaders(dos);

         // write out the empty line to mark the end of the headers
         dos.writeBytes("\r\n");
         dos.flush();
      }
      catch(IOException e)
      {
         Log.e(TAG, "Error sending headers: " + e.toString());
         throw e;
      }
   }
   public static void sendBodyStatic(Transaction response) throws IOException
   {
      // Only flushes; any body content must already have been written to the stream.
      response.getDataOutputStream().flush();
   }
 
   /**
    * Instance version used by handleRequest; unlike sendResponseStatic, it sends the body through
    * the overridable sendBody.
    */
   public void sendResponse(Transaction response) throws IOException
   {
      try
      {
         sendHeadersStatic(response);
         sendBody(response);
      }
      catch(IOException ioe)
      {
         Log.e(TAG, "SendBody excpetion:" + ioe.getMessage());
         throw ioe;
      }
   }
   
   public void sendBody(Transaction response) throws IOException
   {
      // By default this only flushes; overriding sendBody lets a subclass stream content after the
      // headers.
      sendBodyStatic(response);
   }

   /**
    * Copies is to os through a pooled buffer until read returns -1, then flushes; neither stream
    * is closed. The buffer goes back to the pool in finally, even after an IO error.
    */
   public static void copy(InputStream is, OutputStream os) throws IOException
   {  
      byte[] buffer= null;
      try
      {
         buffer = mBufferCache.getEntry();
         int bytesRead;
         int total = 0;
         while((bytesRead = is.read(buffer)) >= 0)
         {
            os.write(buffer, 0, bytesRead);
            total+= bytesRead;
         }
         os.flush();
      }
      finally
      {
         mBufferCache.releaseEntry(buffer);
      }
  }

   public static void processConnectionHeader(Transaction req)
   {
      // This can only turn keep-alive off, so the starting value comes from the response's
      // existing state.
      Transaction resp = req.getResponse();
      // See if the request/response specified we should close the
      // connection
      // Header "CONNECTION" has "close" value
      // or if version is HTTP 1.0 keep alive is turned off, test for this later
      if(req.getHeaders().testNoCaseHeaderValue("CONNECTION", "close")) 
      {
         resp.setKeepAlive( false );
      }
      if(resp.getHeaders().testNoCaseHeaderValue("CONNECTION", "close")) 
      {
         resp.setKeepAlive( false );
      }
      // Session is keep-alive but http request version is 1.0, turn off
      if(req.getHttpMajorVer() == 1 && req.getHttpMinorVer() == 0)
      {
         resp.setKeepAlive( false );
      }
      // set the response "CONNECTION" header to reflect the connection status
      if(resp.getKeepAlive())
      {
         resp.addHeader("CONNECTION", "keep-alive");
      }
      else
      {
         resp.addHeader("CONNECTION", "close");
      }
   }
   
   public static String getAbsolutePath(String virPath)
   {
      return VirtualPaths.getInstance().getAbsPathFromVirPath(virPath);
   }
   
   // Return MIME type for the given path
   public static String getContentType(String path)
   {
      return ContentTypes.getInstance().getContentType(path);
   }
   
   public static void setContext(Context ctx)
   {
      // Shared by all handlers; getContext returns null until this has been called.
      mContext = ctx;
   }

   protected static Context getContext()
   {
      return mContext;
   }
}
