/*
 * Logs elapsed wall-clock milliseconds under one tag. start sets both the overall and lap
 * reference points. logLap reports the time since the previous lap and resets the lap point.
 * finish reports the time since start without resetting anything. Calling logLap or finish before
 * start measures from epoch 0.
 */
package com.elrador.droid.utils;

import android.util.Log;

public class PerfTimer
{
	private static final String DEFAULT_TAG = PerfTimer.class.getSimpleName();
	
	private long startTime;
	private long lapTime;
	private String tag;	
	
	public PerfTimer()
	{
		this(DEFAULT_TAG);
	}
	
	public PerfTimer(String tag)
	{
		this.tag = tag;
	}
	
	public void start(String msg)
	{
		startTime = lapTime = System.currentTimeMillis();
		
		if (msg != null)
		{
			Log.i(tag, msg);
		}
	}
	
	public void startLap()
	{
		// With a null message logLap logs nothing and only moves the lap reference to now.
		logLap(null);
	}
	
	public void logLap(String msg)
	{
		long lap = System.currentTimeMillis() - lapTime;
		if (msg != null) Log.i(tag, String.format("Duration: %d, %s", lap, msg));
		lapTime = System.currentTimeMillis();
	}
	
	public void finish(String msg)
	{
		long total = System.currentTimeMillis() - startTime;
		Log.i(tag, String.format("Total duration: %d, %s", total, msg));
	}
}
