/*
 * Starts the video player for a file or video, or shows a Wi-Fi-required dialog instead when the
 * item isn't cached and DeviceUtils says mobile-network video is disallowed. The two launchVideo
 * overloads differ only in the extra key that carries the parcelable. Both hand the intent to
 * startVideoIntent, which adds launch flags and the skin extra before starting the activity. The
 * dialog can be shown publicly with the caller's OK listener, or privately with a listener that
 * only dismisses it.
 */
package com.elrador.droid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.droid.activities.videos.VideoPlayerActivity;
import com.elrador.droid.services.R;

public class ActivityHelper
{
	public static void launchVideo(Activity context, ZumoFile zumoFile)
	{
		// Because of the short-circuit &&, the network check runs only for items that aren't
		// cached, so cached items play on any network.
		if ( !zumoFile.isFileCached() && DeviceUtils.shouldDisallowVideoOverMobileNetwork(context))
		{
			displayRequireWifiError(context);
		}
		else
		{
			Intent intent = new Intent(context, VideoPlayerActivity.class);
			intent.putExtra("com.elrador.droid.activities.video.zumo_file", zumoFile);
			startVideoIntent(context, intent);
		}
	}
	
	public static void launchVideo(Activity context, ZumoVideo video)
	{
		if ( !video.isFileCached() && DeviceUtils.shouldDisallowVideoOverMobileNetwork(context))
		{
			displayRequireWifiError(context);
		}
		else
		{
			Intent intent = new Intent(context, VideoPlayerActivity.class);
			intent.putExtra("com.elrador.droid.activities.video.zumo_video", video);
			startVideoIntent(context, intent);
		}
	}
	
	private static void startVideoIntent(Activity context, Intent intent)
	{
		// REORDER_TO_FRONT brings a VideoPlayerActivity already in the task forward instead of
		// creating a second one. SINGLE_TOP hands the intent to an instance already on top as a
		// new intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		intent.putExtra("com.elrador.droid.activities.video.skin", true);

		context.startActivity(intent);
	}
	
	private static void displayRequireWifiError(Activity context)
	{
		// The default listener only closes the dialog, so nothing else happens after the user
		// acknowledges it.
		displayRequireWifiError(context, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
	}
	
	public static void displayRequireWifiError(Activity context, DialogInterface.OnClickListener okButton)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.video_play_wifi_required_title);
		builder.setMessage(R.string.video_play_wifi_required_message);
		builder.setNeutralButton(R.string.dialog_ok, okButton);
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(context);
		dialog.show();
	}
}
