/*
 * Static helpers for the server API. They read a response stream into text and a JSON map and keep
 * the server-to-local clock offset taken from each response's server_time. They also encode
 * parameter maps as query strings, form entities or URIs, and read typed values out of decoded
 * maps with defaults. constructURI chooses between the remote API address and a direct address for
 * a local server.
 */
package com.elrador.utils;

import android.util.Log;

import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Contains helper functions to deal with messages in the server API.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class APIHelper 
{
	private static final String TAG = APIHelper.class.getSimpleName();

	public static String LINE_END = "\r\n";
	public static String TWO_HYPHENS = "--";
	public static String BOUNDARY = "*****";

	// Server clock minus local clock, in milliseconds, shared by every caller. While it is 0, the
	// two translate methods return their input unchanged.
	protected static long timeDifference = 0L;

	public static String getResponseText(InputStream stream)
	{
		StringBuffer buffer = new StringBuffer(); 
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8192);
			String temp;
			boolean firstString = true;
			// readLine strips line terminators, so lines are rejoined with a single "\n" and no
			// trailing newline. If reading throws IOException, whatever text was read so far is
			// returned.
			while ((temp = reader.readLine()) != null) 
			{
				if (firstString)
					firstString = false;
				else
					buffer.append("\n"); 
				buffer.append(temp); 
			}
		} catch (IOException e) {}
		String response = buffer.toString();
		return response;
	}

	public static Map<String, Object> getResponseMap(String response)
	{
		JSONReader jr = new JSONReader();
		Map<String, Object> data = (Map<String, Object>) jr.read(response);
		
		if (data != null && data.containsKey("server_time"))
		{
			// remember the offset to the server clock
			saveServerTime(data);
			// Removed after recording the offset, so callers never see the clock field in the
			// data.
			data.remove("server_time");
		}
		
		return data;
	}
	
	public static Map<String, Object> getResponseMap(InputStream stream)
	{
		String response = getResponseText(stream);
		return getResponseMap(response);
	}
	
	public static long getServerTime(Map data)
	{
		if (data.containsKey("server_time"))
		{
			// The value is in seconds and must be a Long, and it is scaled to milliseconds.
			// Without the field, the local time is used, which yields an offset of about zero.
			return ((Long)data.get("server_time")) * 1000;
		} else
		{
			return new Date().getTime();
		}
	}
	
	public static void saveServerTime(Map data)
	{
		long serverTime = getServerTime(data);
		long currentTime = new Date().getTime();
		long newTimeDifference = serverTime - currentTime;
		// only update when the offset changed by more than a second
		if (Math.abs(newTimeDifference - timeDifference) > 1000)
			timeDifference = newTimeDifference;
	}
	
	// Converts a server timestamp in milliseconds to local time. translateLocalTime is its
	// inverse.
	public static long translateServerTime(long serverTime)
	{
		return serverTime - timeDifference;
	}
	
	public static String formatParams(Map<String, Object> params)
	{
		String paramsStr = "";
		if (params == null)
			return paramsStr;
		String sep = "";
		for (String key : params.keySet())
		{
			Object value = params.get(key);
			try
			{
				// A list value becomes one pair per element under the key with "[]" appended. For
				// example, ids=[1,2] gives ids%5B%5D=1&ids%5B%5D=2, because URLEncoder also
				// encodes the brackets.
				if (value instanceof List)
				{
					key += "[]";
					key = URLEncoder.encode(key, "UTF-8");
					List lst = (List) value;
					for (Object val : lst)
					{
						paramsStr += sep + key + "=" + URLEncoder.encode(val.toString(), "UTF-8");
						sep = "&";
					}
				} else {
				    paramsStr += sep + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value.toString(), "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {}
			sep = "&";
		}
		return paramsStr;
	}
	
	public static HttpEntity convertParamsToEntity(Map<String, Object> params)
	{
		if (params != null)
		{
			List <NameValuePair> formparams = new ArrayList <NameValuePair> ();
		    for (String key : params.keySet())
			{
				Object value = params.get(key);
				if (value instanceof List)
				{
					// Same list expansion as formatParams, but the raw strings are passed in,
					// because UrlEncodedFormEntity does the encoding. The result is null when
					// params is null or the UTF-8 encoding fails.
					key += "[]";
					List<Object> lst = (List<Object>) value;
					for (Object val : lst)
					{
						formparams.add(new BasicNameValuePair(key, val.toString()));
					}
				} else {
		            formparams.add(new BasicNameValuePair(key, value.toString()));
				}		
			}
		    UrlEncodedFormEntity entity = null;
			try 
			{
				entity = new UrlEncodedFormEntity(formparams, "UTF-8");
			}
			catch (UnsupportedEncodingException e) 
			{
				Log.e(TAG, "Could not encode entity.", e);
			}
			return entity;        
		}
		else 
		{
			return null;
		}
	}
	
	public static URI createURI(URI baseURI, Map<String, Object> params)
	{
		URI uri = null;
		try
		{
			String base = baseURI.toString();
			// The query is appended only for a non-empty map. A syntax error is logged and returns
			// null instead of throwing.
			if (params != null && !params.isEmpty())
			{
				base += "?" + formatParams(params);
			}

			uri = new URI(base);
		} catch (URISyntaxException ex) 
		{
			Log.e(TAG, "Cannot create URI.", ex);
		}
		return uri;
	}
	
	public static Map<String, Object> getMap(Map<String, Object> attrs, String key, Map<String, Object> value)
	{
		// The stored value is cast without a check, so a non-map value under the key throws
		// ClassCastException.
		if (attrs != null && attrs.containsKey(key))
			return (Map<String, Object>) attrs.get(key);
		else
			return value;
	}

	public static String getValue(Map attrs, String key, String value)
	{
		if (attrs != null && attrs.containsKey(key))
		{
			Object retObj = attrs.get(key);
			// A key mapped to null keeps the supplied default.
			if (retObj != null)
				value = retObj.toString();
		}
		return value;
	}
	
	public static float getFloatValue(Map attrs, String key, float defaultValue)
	{
		if (attrs != null)
		{
			Object o = attrs.get(key);
			return APIHelper.getFloatValueOf(o, defaultValue);

		} else
		{
			return defaultValue;
		}
	}
	
	public static float getFloatValueOf(Object o, float defaultValue)
	{
		float value = defaultValue;
		// Only Float, Double and String are converted. Other types, such as Integer, yield the
		// default, and an unparsable string throws NumberFormatException.
		if (o != null)
		{
			if (o instanceof Float)
			{
				value = (Float)o;
			} 
			else if (o instanceof Double)
			{
				value = (float)(double)(Double)o;
			} 
			else if (o instanceof String)
			{
				value = Float.valueOf((String)o);
			}
		}
		return value;
	}
	
	public static double getDoubleValue(Map attrs, String key, double defaultValue)
	{
		if (attrs != null)
		{
			Object o = attrs.get(key);
			return APIHelper.getDoubleValueOf(o, defaultValue);

		} else
		{
			return defaultValue;
		}
	}
	
	public static double getDoubleValueOf(Object o, double defaultValue)
	{
		double value = defaultValue;
		if (o != null)
		{
			if (o instanceof Float)
			{
				value = (Float)o;
			} 
			else if (o instanceof Double)
			{
				value = (Double)o;
			} 
			else if (o instanceof String)
			{
				value = Double.valueOf((String)o);
			}
		}
		return value;
	}

	
	public static long getLongValue(Map attrs, String key, long defaultValue)
	{
		if (attrs != null)
		{
			Object o = attrs.get(key);
			return APIHelper.getLongValueOf(o, defaultValue);
		} else
		{
			return defaultValue;
		}
	}
	
	public static long getLongValueOf(Object obj, long defaultVal)
	{
		long val = defaultVal;
		if (obj != null)
		{
			// Only Integer, Long and String are converted. A Double yields the default.
			if (obj instanceof Integer)
			{
				val = (Integer)obj; 
			} else if (obj instanceof Long)
			{
				val = (Long) obj;
			} else if (obj instanceof String)
			{
				val = Long.valueOf((String)obj); 
			}

		}

		return val;
	}
	
	public static int getIntValue(Map attrs, String key, int defaultValue)
	{
		if (attrs != null && attrs.get(key) != null)
		{
			Object val = attrs.get(key);
			if (val != null)
			{
				if (val instanceof Integer)
				{
					defaultValue = (Integer)val;
				} else if (val instanceof Long)
				{
					// Narrowing a Long keeps its low 32 bits, so values outside the int range
					// wrap.
					defaultValue = ((Long)val).intValue();
				}else if (val instanceof String)
				{
					defaultValue = Integer.valueOf((String)val);
				}
			}

		}
		return defaultValue;
	}
	
	public static boolean getBooleanValue(Map attrs, String key, boolean defaultValue)
	{
		// The value must be a Boolean. A string such as "true" throws ClassCastException.
		if (attrs != null && attrs.get(key) != null)
			return (Boolean)attrs.get(key);
		else
			return defaultValue;
	}
	
	public static long translateLocalTime(long localTime)
	{
		return timeDifference + localTime;
	}

	public static void copySignature(Map<String, Object> from, Map<String, Object> to) 
	{
		if (from.containsKey("api_key")) 
			to.put("api_key", from.get("api_key"));
		if(from.containsKey("token")) 
			to.put("token", from.get("token"));
		if(from.containsKey("api_sig")) 
			to.put("api_sig", from.get("api_sig"));			
	}
	
	public static URI constructURI(LocalServerInfo srv, String action, boolean useSSL) throws RemoteServerException 
	{
	    URI apiuri;
	    
	    if (srv == null) {
		
	        // Without a local server, the remote API address comes from Authentication.
	        apiuri = Authentication.getInstance().getAPIURI(srv, action, useSSL);
	    } else {
		
		if (!srv.isOnline()) {
		    throw new ServerOfflineException(
               "local server: " + srv.getServerId() + " is offline");
		}
		
		// get optimal connection for target server
		ConnectionInfo conn = srv.getOptimalConnection();
		if (conn == null) {
		    throw new ServerOfflineException(
			    "No optimalConnection found to: " + srv);
		}
		String url = "";
		// no SSL for old app versions using the httpz scheme
		if (conn.getSSLScheme().equals("httpz") && 
			    VersionUtils.versionCompare(srv.getAppVersion(), "1.45") < 0) {
			useSSL = false;
		}

		// check SSL support
		boolean optimalUseSSL = false;
		// HTTPS is used only when the caller asks for it, the connection supports it and ServerAPI
		// accepts the scheme. The same flag selects the port, giving
		// <scheme>://<host:port>/api/<action>.
		if (useSSL && conn.supportsSSL() 
			&& ServerAPI.getInstance().supportsSSLScheme(conn.getSSLScheme())) {
			url += conn.getSSLScheme() + "://";
			optimalUseSSL = true;
		} else {
			url += "http://";
		}
		
		url += conn.getHostWithPort(optimalUseSSL)+ "/api/" + action;
		
		try {
			apiuri = new URI(url);
		} catch (URISyntaxException e) {
		    throw RemoteServerException.wrapExceptions("URISyntaxException", e);
		}
	    }
	    return apiuri;
	}
}
