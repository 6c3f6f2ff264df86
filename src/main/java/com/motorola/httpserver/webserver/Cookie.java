package com.motorola.httpserver.webserver;

/**
 * A cookie sent by the client in a COOKIE request header, as Parser splits it into name and value
 * pairs.
 */
public class Cookie
{
   private String mName;
   private String mValue;
   private String mPath = null;
   private String mDomain = null;

   public Cookie(String name, String value)
   {
      mName = name;
      mValue = value;
   }

   public String getName()
   {
      return mName;
   }

   public String getValue()
   {
      return mValue;
   }

   public void setPath(String path)
   {
      mPath = path;
   }

   public void setDomain(String domain)
   {
      mDomain = domain;
   }
}
