/*
 * Request method names (HTTP, WebDAV and others), each with a fixed numeric code and a name
 * string. getType maps a parsed method string to its constant.
 */
package com.motorola.httpserver.webserver;

public enum RequestType
{
   GET(1,"GET"),
   HEAD(2,"HEAD"),
   POST(3,"POST"),
   
   MPOST(4,"MPOST"),
   SUBSCRIBE(5,"SUBSCRIBE"), 
   UNSUBSCRIBE(6,"UNSUBSCRIBE"),
   NOTIFY(7,"NOTIFY"), 
   MSEARCH(8,"MSEARCH"),
   UNKNOWN(9,"UNKNOWN"),
   
   PUT(10,"PUT"),
   OPTIONS(11,"OPTIONS"),
   PROPFIND(12,"PROPFIND"),
   PROPPATCH(13,"PROPPATCH"),
   MKCOL(14,"MKCOL"),
   DELETE(15,"DELETE"),
   COPY(16,"COPY"),
   MOVE(17,"MOVE"),
   LOCK(18,"LOCK"),
   UNLOCK(19,"UNLOCK");
   
   private int mCode;
   private String mType;
   
   RequestType(int code, String type)
   {
      mCode = code;
      mType = type;
   }
   
   public int code()
   {
      return mCode;
   }
   
   public String type()
   {
      return mType;
   }
    
   public boolean isType(String type) {
      // Case-insensitive comparison against this constant's name.
      if (mType.compareToIgnoreCase(type) == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Case-insensitive linear search over all constants, so "get" gives GET and "FOO" gives
    * UNKNOWN; a null type throws NullPointerException.
    */
   public static RequestType getType(String type) {
      for (RequestType rt : values()) {
         if (rt.type().compareToIgnoreCase(type) == 0) return rt; 
      }
      return RequestType.UNKNOWN;
   }
}
