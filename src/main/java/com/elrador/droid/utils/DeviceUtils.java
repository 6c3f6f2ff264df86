/*
 * Answers device-capability questions for the rest of the app. Any model recognized by DeviceType
 * counts as a supported cast device. The mobile-video rule combines the model flag, the Motorola
 * data saver setting and the app's connection state. Version checks compare against SDK level 11,
 * and PackageManager lookups report the Flash player's version and whether a store app can open
 * this app's details link.
 */
package com.elrador.droid.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.elrador.droid.ZumoDroid;

public class DeviceUtils
{
	public static boolean isSupportedZumoCastDevice()
	{
		return isSupportedZumoCastDevice(DeviceType.getCurrent());
	}

	public static boolean isSupportedZumoCastDevice(DeviceType deviceType)
	{
		return deviceType != null && deviceType != DeviceType.OTHER;
	}
	
	public static boolean shouldDisallowVideoOverMobileNetwork(Context context)
	{
		// Blocks only while connecting over mobile, and then only if the model disallows mobile
		// video or data saver is on. Example: a DINARA on mobile returns true even with data saver
		// off, and every model returns false on Wi-Fi. The data saver provider is queried only
		// when the model flag allows mobile video.
		return (!DeviceType.getCurrent().supportsVideoOverMobile() || MotoUtils.isDataSaverOn(context)) && ZumoDroid.isConnectingOverMobile();
	}
	

	public static boolean canSupportsHLS()
	{
		return isHoneycombOrAbove();
	}

	public static boolean isHoneycombOrAbove()
	{
		return Build.VERSION.SDK_INT >= 11;
	}

	// Any Honeycomb or later device is treated as a tablet
	public static boolean isTablet()
	{
		return isHoneycombOrAbove();
	}

	public static int getFlashVersionCode()
	{
		// Stays 0 when the Flash package isn't installed, because the NameNotFoundException leaves
		// info null.
		int versionCode = 0;
		PackageManager manager = ZumoDroid.getInstance().getPackageManager();
		PackageInfo info = null;
		try
		{
			info = manager.getPackageInfo("com.adobe.flashplayer", 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		if (info != null)
		{
			versionCode = info.versionCode;
		}
		return versionCode;
	}
	
	public static boolean hasAndroidMarket()
	{
		final PackageManager packageManager = ZumoDroid.getInstance().getPackageManager();
		final String packagename = ZumoDroid.getInstance().getPackageName();
		
		final String url = "market://details?id=" + packagename;
		final Intent updateIntent = new Intent(Intent.ACTION_VIEW);
		updateIntent.setData(Uri.parse(url));
		// MATCH_DEFAULT_ONLY limits the search to activities accepting the default category, as
		// startActivity would; a null result means no installed app handles the market link.
		final ResolveInfo resolveInfo = packageManager.resolveActivity(updateIntent,	PackageManager.MATCH_DEFAULT_ONLY);
		
		return resolveInfo != null;
	}
}
