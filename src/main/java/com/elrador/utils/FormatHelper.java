package com.elrador.utils;

import android.text.format.DateUtils;

import java.util.Locale;

/**
 * Context-free formatting of sizes and times for display and logs. LocalizedFormatHelper adds the
 * formats that need resources.
 */
public class FormatHelper
{
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	/**
	 * Formats a byte count in the largest binary unit that keeps the value at 1 or more, with one
	 * decimal above bytes, e.g. 512 gives "512 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
	 * A negative count is formatted as its bytes.
	 */
	public static String formatSizeInBytes(long bytes)
	{
		if (bytes < 1024)
		{
			return bytes + " " + SIZE_UNITS[0];
		}
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < SIZE_UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
	}

	/**
	 * Formats a duration in seconds as "MM:SS", or "H:MM:SS" from one hour on, e.g. 75 gives
	 * "01:15".
	 */
	public static String formatTimeSimple(int seconds)
	{
		return DateUtils.formatElapsedTime(Math.max(0, seconds));
	}
}
