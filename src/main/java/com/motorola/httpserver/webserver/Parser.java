/*
 * Parses a raw HTTP request header block held in a Transaction. The first line gives the method,
 * URI and version, the lines up to the first empty one become headers, and COOKIE headers are
 * split into Cookie objects saved on the transaction. Each regex has a fixed pool of preset
 * Matchers that is borrowed for one match and released in finally, so the static Patterns are
 * shared rather than rebuilt per request. parseRequest is the entry point, and it turns any parse,
 * IO, URI or null failure into a single ParseException("Parse Error", 0).
 */
package com.motorola.httpserver.webserver;

import com.motorola.httpserver.utility.Cache;
import com.motorola.httpserver.utility.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parser
{
   private static final String TAG = "Parser";
   
   // Expressions for parsing 
   private static final String cRequestTypeExp = "^(\\w+) (\\S+) HTTP/(\\d)\\.(\\d)$";
   /**
    * A name made of letters, digits, '_' or '-', then a colon, optional whitespace and the value;
    * the empty alternative lets "Name:" match with an empty value.
    */
   private static final String cHeaderExp = "^([a-zA-Z_0-9\\-]+):\\s*(.+|)";
   
   /**
    * Cookie pieces are split on ';', '|' or ','.
    */
   private static final String mCookieDel = "[;|,]";
   /**
    * Optional leading whitespace, then a name of letters, '-', '_' or digits, then '=' and the
    * value.
    */
   private static final String mCookieExp = "^\\s*([a-zA-Z\\-_0-9]+)=([.[^[;|,]]]+)";
   
   // Pattern objects for above expressions
   private static final Pattern mRequestTypePattern  = Pattern.compile(cRequestTypeExp);
   private static final Pattern mHeaderPattern = Pattern.compile(cHeaderExp);
   private static final Pattern mCookieDelPattern  = Pattern.compile(mCookieDel);
   private static final Pattern mCookiePattern = Pattern.compile(mCookieExp);
   
   // Pattern matcher cache for pre-compiled matching
   private static final int MAX_MATCHER_CNT = 5;
   private static Cache<Matcher> mRequestMatcherCache = null;
   private static Cache<Matcher> mHeaderMatcherCache = null;
   private static Cache<Matcher> mCookieMatcherCache = null;
   
   /**
    * Matchers are created against an empty string and reset to the real input each time they are
    * used.
    */
   static
   {
      mRequestMatcherCache = new Cache<Matcher>();
      for(int i = 0; i < MAX_MATCHER_CNT; i++)
         mRequestMatcherCache.addCacheEntry(mRequestTypePattern.matcher(""));
   
      mHeaderMatcherCache = new Cache<Matcher>();
      for(int i = 0; i < MAX_MATCHER_CNT; i++)
         mHeaderMatcherCache.addCacheEntry(mHeaderPattern.matcher(""));
  
      mCookieMatcherCache = new Cache<Matcher>();
      for(int i = 0; i < MAX_MATCHER_CNT; i++)
         mCookieMatcherCache.addCacheEntry(mCookiePattern.matcher(""));
   }
   
   /**
    * Calling this forces class initialisation, which runs the static pool setup above.
    */
   public static void init()
   {
   }
  
   public static void parseRequest(Transaction req) throws ParseException 
   {
      // split headers
      try
      {
         String[] inputLines = new String(req.getRequestHeaderArray(), "UTF-8").split("\r\n");
         
         // parse request type 
         parseRequestType(req, inputLines[0]);
         // Headers must be stored before parseCookies and parseBody, which read them back from the
         // transaction.
         parseHeaders(req, inputLines);
         parseCookies(req);
         
         parseBody(req);
      }
      catch(ParseException pe)
      {
        // The original detail is only logged; callers always get the same message with offset 0.
        Log.e(TAG, "Parse exception:" + pe.getMessage());
        throw new ParseException("Parse Error",0);
      }
      catch(NullPointerException ne)
      {
         // Null pointers, such as from null header bytes, are reported as parse errors too.
         Log.e(TAG, "Null pointer exception:" + ne.getMessage());
         throw new ParseException("Parse Error",0);
      }
      catch(IOException ioe)
      {
         Log.e(TAG, "IO Exception:" + ioe.getMessage());
         throw new ParseException("Parse Error",0);
      }
      catch(URISyntaxException ue)
      {
         Log.e(TAG, "URI Exception:" + ue.getMessage());
         throw new ParseException("Parse Error",0);
      }
   }
 
   private static void parseRequestType(Transaction req, String line) throws ParseException, IOException, NullPointerException, URISyntaxException
   {
      // parse out the request type
      Matcher matcher = null;
      // Unknown method names become RequestType.UNKNOWN rather than failing, and the URI is stored
      // exactly as matched.
      if(req == null)
      {
         Log.e(TAG, "Invalid request(null)!");
         throw new NullPointerException("Request is null!");
      }
      matcher = mRequestMatcherCache.getEntry();
      try
      {
         // parse the initial request line
         matcher.reset(line);
         if(!matcher.find())
         {
            throw new ParseException("Parse Error", 0);
         }
         
         if(matcher.group(1) == null || matcher.group(2) == null || matcher.group(3) == null || matcher.group(4) == null)
         {
            Log.e(TAG, "Invalid request");
            throw new ParseException("Parse Error", 0);
         }
         req.setRequestType(RequestType.getType(matcher.group(1)));
         req.setUri(matcher.group(2));

         // Groups 3 and 4 match a single digit, so parseInt always receives a valid number here.
         req.setHttpMajorVer(Integer.parseInt(matcher.group(3)));
         req.setHttpMinorVer(Integer.parseInt(matcher.group(4)));
      }
      finally
      {
         mRequestMatcherCache.releaseEntry(matcher);
      }
   }
   
   private static void parseHeaders(Transaction req, String[] lines) throws ParseException, IOException, NullPointerException
   {
      // Starts at index 1 and stops at the first empty line; null entries are skipped. A single
      // line that does not match the header pattern fails the whole request.
      boolean done = false;
      if(req == null)
      {
         Log.e(TAG, "Invalid request!");
         throw new NullPointerException("Request is null!");
      }
      
      Matcher matcher = null;
      // first line is the request type
      int i = 1;
      while(i < lines.length && !done)
      {
         if(lines[i] == null)
         {
            i++;
            continue;
         }
   
         if(lines[i].length() == 0)
         {
            done = true;
            continue;
         }
         
         // get pre-compiled matcher
         matcher = mHeaderMatcherCache.getEntry();
         try
         {
            matcher.reset(lines[i]);
            if(matcher.find() == false)
            {
               Log.e(TAG, "No header match(" + lines[i] + ")");
               throw new ParseException("Parse Error", 0);
            }
            // groupCount reflects the pattern, which has two groups, so the value is group 2,
            // which is empty for "Name:".
            if(matcher.groupCount() == 2)
            {
               req.addHeader(matcher.group(1), matcher.group(2));
            }
            else if(matcher.groupCount() == 1)
            {
               req.addHeader(matcher.group(1), "");
            }
         }
         finally
         {
            // release the matcher back to the cache
            mHeaderMatcherCache.releaseEntry(matcher);
         }
         i++;
      }     
   }
 
   private static void parseCookies(Transaction req)
   {
      // Each COOKIE header is split on the delimiters, and each piece that matches name=value
      // becomes a Cookie in header order; pieces that do not match are skipped. For example, "a=1;
      // b=2" splits into "a=1" and " b=2", and the regex allows the leading space.
      String name, val;
      List<Cookie> cookies = new ArrayList<Cookie>();
      
      Matcher matcher= null;
      Cookie co = null;
      if(req != null)
      {
         String[] cookieHeaders = req.getHeaders().getHeaderValues("COOKIE");
         // Without any COOKIE header, setCookies is not called, so the transaction keeps whatever
         // cookie list it already had.
         if(cookieHeaders != null)
         {
            // Each request can have multiple COOKIE headers 
           for(int i = 0; i < cookieHeaders.length; i++)
           { 
              // When a header holds only delimiters, the split is empty and the header is
              // skipped.
              String[] cookiesStrings = mCookieDelPattern.split(cookieHeaders[i]);
              if(cookiesStrings.length == 0)
                 continue;
              
              for(int j = 0; j < cookiesStrings.length; j++)
              {
                 matcher = mCookieMatcherCache.getEntry();
                 try
                 {
                    matcher.reset(cookiesStrings[j]);                    
                    if(matcher.find() == false || ((matcher.groupCount() % 2) != 0))
                    {
                       continue;
                    }                 
            
                    name = matcher.group(1);
                    val = matcher.group(2);
                    
                    if(name == null || val == null)
                       continue;
                    
                    //if name is one of the version, path or domain strings then
                    // assign this info to current cookie
                    if(name.equalsIgnoreCase("$VERSION"))
                    {
                    }
                    else if(name.equalsIgnoreCase("$PATH"))
                    {
                       // $PATH and $DOMAIN apply to the most recently created cookie and are
                       // dropped when there is none yet.
                       if(co != null)
                          co.setPath(val);
                       continue;
                    }
                    else if(name.equalsIgnoreCase("$DOMAIN"))
                    {
                       if(co != null)
                          co.setDomain(val);
                       continue;
                    }

                    // co is not reset between headers, so the newest cookie stays the target for
                    // later $PATH or $DOMAIN pieces, including those in later COOKIE headers.
                    co = new Cookie(name, val);
                    cookies.add(co);
                 }
                 finally
                 {
                    // release the matcher
                    mCookieMatcherCache.releaseEntry(matcher);
                 }
              }              
           }
           // Save parsed cookies in Transaction object.
           req.setCookies(cookies);
         }
      }
   }

   private static void parseBody(Transaction req) throws ParseException, IOException, NullPointerException
   {
      // contentLength stays -1 when CONTENT-LENGTH is absent. The body goes to storeBody for an
      // HTTP/1.1 chunked request or for any positive length.
      int contentLength = -1;
      boolean chunked = false;
      String cl;
      if(req == null)
         throw new NullPointerException("Request is null!");
      cl = req.getHeaders().getHeaderValue("CONTENT-LENGTH");
      if(cl != null)
         contentLength = Integer.parseInt(cl);
      if(req.getHeaders().testNoCaseHeaderValue("TRANSFER-ENCODING", "chunked"))
         chunked = true;
      
      if(req.getHttpMajorVer() == 1 && req.getHttpMinorVer() == 1 && chunked){

               // Support for chunked body might come here
               storeBody(req, contentLength, chunked);
      }else
      if(contentLength > 0)
      {
         storeBody(req, contentLength, chunked);
      }
      else if (((req.getHttpMajorVer() == 1) && (req.getHttpMinorVer() == 0)) && (contentLength > 0))
      {
         storeBody(req, contentLength, chunked);
      }
   }
   
   private static void storeBody(Transaction req, int contentLength, boolean chunked) throws IOException
   {
   }

}
