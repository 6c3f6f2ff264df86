/*
 * Builds localized "time ago" strings by walking calendar fields from years down and emitting a
 * pluralized part for each nonzero difference. The seconds and millis overloads turn a duration
 * into a past epoch timestamp and pass it on. Precision names the smallest field to reach, and
 * granularity caps the number of nonzero parts. Empty output becomes the "less than 1 minute"
 * string.
 */
package com.elrador.droid.utils;

import android.content.Context;
import android.content.res.Resources;

import com.elrador.droid.services.R;
import com.elrador.utils.FormatHelper;

import java.util.Calendar;

public class LocalizedFormatHelper extends FormatHelper
{
	
	/** Constructs a localized "time ago" string for a point the given
	 *  number of seconds in the past, down to minute precision.
	 *  
	 * @param seconds
	 * @return localized description of the elapsed time
	 */
	public static String timeStringSeconds(Context context, long seconds)
	{
		return timeStringSeconds(context, seconds, Calendar.MINUTE, 0);
	}
	
	public static String timeStringSeconds(Context context, long seconds, int precision, int granularity)
	{
		return timeStringMillis(context, seconds * 1000, precision, granularity);
	}

	public static String timeStringMillis(Context context, long milliseconds)
	{
		return timeStringMillis(context, milliseconds, Calendar.MINUTE, 0);
	}

	public static String timeStringMillis(Context context, long milliseconds, int precision, int granularity)
	{
		// Converts the duration into an absolute epoch time, which is what timeStringAgoMillis
		// expects despite its parameter name.
		long oldTime = Calendar.getInstance().getTimeInMillis() - milliseconds;
		return timeStringAgoMillis( context, oldTime, precision, granularity);
	}
	
	public static String timeStringAgoMillis(Context context, long millisecondsAgo, int precision, int granularity)
	{
		//Validate the precision
		boolean precisionFound = false;
		// Any other field constant, e.g. Calendar.WEEK_OF_YEAR, is replaced by MINUTE below.
		for (int validPrecision : new int[] {Calendar.YEAR, Calendar.MONTH,
				Calendar.DAY_OF_YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND,
				Calendar.MILLISECOND})
		{
			if (precision == validPrecision)
			{
				precisionFound = true;
			}
		}

		//Default to Calendar.MINUTE
		if (!precisionFound)
		{
			precision = Calendar.MINUTE;
		}
		
		
		Resources res = context.getResources();
		boolean checkGranularity = false;
		// Granularity 0 means no limit on parts. A positive value drops by one per emitted part,
		// so 1 for old 10:05 and now 12:30 yields just "2 hours".
		if ( granularity != 0 )
			checkGranularity = true;

		Calendar now = Calendar.getInstance();
		Calendar old = Calendar.getInstance();
		old.setTimeInMillis(millisecondsAgo);
		String toAgo = "";

		// A timestamp at or after now skips the loop and yields the less-than-a-minute string.
		if (old.before(now))
		{
			for (int field : new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND})
			{
				// A negative difference borrows the field's number of values (60 for minutes). A
				// diff that would overshoot now is reduced by one. Example: old 10:05, now 12:30
				// gives 2 hours, then 25 minutes.
				int diff = now.get(field) - old.get(field);
				if (diff < 0)
				{
					diff += old.getActualMaximum(field) - old.getActualMinimum(field) + 1;
				}

				// The trial add on a clone catches an overshoot without moving old. old then
				// advances by the corrected diff, so lower fields measure only the remainder.
				Calendar test = (Calendar) old.clone();
				test.add(field, diff);
				if (test.after(now))
					diff--;
				old.add(field, diff);

				if (diff > 0)
				{
					granularity--;
					if (!toAgo.equals(""))
						toAgo += ", ";

					switch (field)
					{
						case Calendar.YEAR:
							toAgo += res.getQuantityString(R.plurals.years, diff,
									diff);
							break;
						case Calendar.DAY_OF_YEAR:
							toAgo += res.getQuantityString(R.plurals.days, diff,
									diff);
							break;
						case Calendar.HOUR_OF_DAY:
							toAgo += res.getQuantityString(R.plurals.hours,
									diff, diff);
							break;
						case Calendar.MINUTE:
							toAgo += res.getQuantityString(R.plurals.minutes,
									diff, diff);
							break;
						case Calendar.MONTH:
							toAgo += res.getQuantityString(R.plurals.months,
									diff, diff);
							break;
						case Calendar.SECOND:
							toAgo += res.getQuantityString(R.plurals.seconds,
									diff, diff);
							break;
						case Calendar.MILLISECOND:
							//We never want to show milliseconds
							break;
					}
				}
				
				// Stops after the precision field even if it added nothing, so the default MINUTE
				// never reaches seconds.
				if ( field == precision || ( checkGranularity && granularity == 0 ) )
					break;
			}
		}

		
		if ( toAgo.equals(""))
		{
			toAgo = res.getString(R.string.less_than_1_minute);
		}
		
		return toAgo;
	}

}
