/*
 * Lists this device's non-loopback IP addresses and compares address strings by their leading
 * octets to classify private networks.
 */
package com.elrador.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NetworkUtils 
{

	public static List<String> getLocalIpAddresses() 
	{

		List<String> result = new ArrayList<String>();
	    
		try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
	        {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
	            {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) 
	                	result.add(inetAddress.getHostAddress());
	            }
	        }
	    } catch (SocketException ex) {}
	    return result;
	}
	
	public static String getFirstLocalIpAddress()
	{
		List<String> ips = getLocalIpAddresses();
		if (ips.size() == 0)
			return null;
		else
			return ips.get(0);
	}
	
	public static boolean isOnSamePrivateNetwork(String address1, String address2)
	{
		boolean result = false;

		// StringUtils returns null for a null address, and returns the whole string when there is
		// no dot.
		String a1 = StringUtils.substringBefore(address1, ".");
		String a2 = StringUtils.substringBefore(address2, ".");
		
		// The first octets must match. A match on 10 or 172 then suffices, and for any other first
		// octet, either address starting with 192.168 decides.
		if (a1 == null || a2 == null || !a1.equals(a2))
			// neither is private or they are private but not on the same network
			result = false;
		else if (a1.equals("10") || a1.equals("172"))
			// class A and B
			result = true;
		else if (StringUtils.startsWith(address1, "192.168") || StringUtils.startsWith(address2, "192.168"))
			// class C
			result = true;
		
		return result;
	}

	public static boolean isPrivateAddress(String address)
	{
		// Only the 10. and 192.168 prefixes count here.
		if (StringUtils.startsWith(address, "10.") || StringUtils.startsWith(address, "192.168"))
			return true;
		
		return false;
	}
}
