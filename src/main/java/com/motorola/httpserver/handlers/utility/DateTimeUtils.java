/*
 * Formats and parses header timestamps with two shared SimpleDateFormat objects on the same
 * pattern: one in the JVM default zone and locale, and one in GMT with English day and month
 * names, whose output the GMT methods follow with a literal " GMT". SimpleDateFormat holds mutable
 * state, so each use is locked; the static synchronized methods lock DateTimeUtils.class, which is
 * also sLock, so both kinds of locking exclude each other.
 */
package com.motorola.httpserver.handlers.utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateTimeUtils {
	private static final SimpleDateFormat cFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss");
	private static final SimpleDateFormat cGmtFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss", 
			Locale.ENGLISH);

	private static final Object sLock = DateTimeUtils.class; // used for synchronization

	static {
		cFormatter.setTimeZone(TimeZone.getDefault());
		cGmtFormatter.setTimeZone(new SimpleTimeZone(0, "GMT+00"));
	}

	public static synchronized String getFormatedTime(final Date date) {
		return cFormatter.format(date);
	}

	public static synchronized String getGMTFormatedTime(final Date date) {
		return cGmtFormatter.format(date) + " GMT";
	}
	
	public static synchronized String getFormatedTime(final long ms) {
		return cFormatter.format(new Date(ms));
	}

	public static synchronized String getGMTFormatedTime(final long ms) {
		return cGmtFormatter.format(new Date(ms)) + " GMT";
	}

	public static long getCurrentTimeMs() {
		return Calendar.getInstance().getTimeInMillis();
	}

	public static Date getCurrentTimeDate() {
		return new Date(Calendar.getInstance().getTimeInMillis());
	}

	public static String getCurrentTimeString() {
		synchronized (sLock) {
			return cFormatter.format(Calendar.getInstance().getTime());
		}
	}
	
	public static String getGMTCurrentTimeString() {
		synchronized (sLock) {
			return cGmtFormatter.format(Calendar.getInstance().getTime()) + " GMT";
		}
	}

	/**
	 * The trailing " GMT" that getGMTFormatedTime adds is left unparsed, so its output parses back
	 * here, with whole seconds only.
	 */
	public static synchronized Date getDate(final String gmtFomattedTime) throws ParseException {
		return cGmtFormatter.parse(gmtFomattedTime);
	}
	
	public static String getFormatedDate(final String msString) {
		return getFormatedDate(Long.parseLong(msString));
	}

	public static String getFormatedDate(final long ms) {
        // Builds a new medium date instance on every call, so it needs no lock, and it drops the
        // time of day.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(ms));
    }
}
