/*
 * Builds and refreshes an ongoing progress notification for a transfer queue. The constructor
 * probes for Notification.Builder. When it is present, onCreateNotification creates one builder
 * kept in a field, and every later hook drives it by reflection to produce a fresh Notification.
 * Otherwise, or after a reflection failure during creation, a Notification with a RemoteViews
 * progress layout is built once and its views are changed in place by the later hooks. Subclasses
 * supply the text through getDescriptionText and getDescriptionSubText.
 */
package com.elrador.sync.transfers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.elrador.constants.TransferNotificationType;
import com.elrador.droid.services.R;
import com.elrador.sync.transfers.UserTransfer;

public class ProgressBarTransferNotification extends TransferNotification {

	/**
	 * Cleared only when the Builder class loads. onCreateNotification sets it back to true if
	 * reflection fails.
	 */
	private boolean useCustomView = true;
	
	//used if !useCustomView
	private Object builder = null;
	
	public ProgressBarTransferNotification(String queueName, TransferNotificationType type, 
			 							   Context context, PendingIntent intent, PendingIntent finishedIntent)
	{
		super(queueName, type, context, intent, finishedIntent);
		
		try {
			// Only looks the class up. A failure is caught below and leaves the custom-view path
			// in use.
			Class.forName("android.app.Notification$Builder");
			useCustomView = false;
		}
		
		// it's ok, just fall back to the custom view
		catch (Exception e) {
			Log.e("ProgressNotification","Error",e);
		}
	}
	
	@Override
	protected Notification onCreateNotification(UserTransfer transfer, int queueSize) {	
		Notification notification = null;

        if (!useCustomView) {
			try {
				Class<?> notificationBuilderClass = Class.forName("android.app.Notification$Builder");
				// The builder is held as Object and driven by reflection, so no direct reference
				// to Notification.Builder appears.
				builder = notificationBuilderClass.getConstructor(Class.forName("android.content.Context")).newInstance(getContext());
	
				builder.getClass().getMethod("setSmallIcon", Integer.TYPE).invoke(builder, getIcon());
				builder.getClass().getMethod("setTicker", CharSequence.class).invoke(builder, getStartedTicker(transfer));
				builder.getClass().getMethod("setOngoing", Boolean.TYPE).invoke(builder, true);		
				builder.getClass().getMethod("setOnlyAlertOnce", Boolean.TYPE).invoke(builder, true);
	
				builder.getClass().getMethod("setContentTitle", CharSequence.class).invoke(builder, getDescriptionText());
				builder.getClass().getMethod("setContentText", CharSequence.class).invoke(builder, getDescriptionSubText());
				builder.getClass().getMethod("setContentInfo", CharSequence.class).invoke(builder, "0%");
				// The builder starts at 0 of 100, shown as "0%".
				builder.getClass().getMethod("setProgress", Integer.TYPE, Integer.TYPE, Boolean.TYPE).invoke(builder, 100, 0, false);
				
				notification = (Notification) builder.getClass().getMethod("getNotification").invoke(builder);
			}
			catch(Exception e) {
				Log.e("ProgressNotification","Error",e);
				// Any reflective failure switches this instance to custom views. The later hooks
				// then take their custom-view branches.
				builder = null;
				useCustomView = true;
				notification = null;
			}
        }

        //we're using custom views either by design or because an error occurred
		if (useCustomView || notification == null) {
			// Reached both by design and when the builder produced no notification.
			// FLAG_ONGOING_EVENT keeps it from being cleared by the user.
			notification = new Notification(getIcon(), getStartedTicker(transfer), System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			
			RemoteViews contentView = new RemoteViews(getContext().getPackageName(), R.layout.notification_progress_bar_item);
			contentView.setImageViewResource(R.id.notification_icon, getIcon());
			
			notification.contentView = contentView;
		}
		
		return notification;
	}
	
	@Override
	protected Notification onPrepareNotification(Notification notification, UserTransfer transfer, int queueSize) {
		
        // The builder path discards the passed notification and builds a new one from the builder.
        // If reflection throws, the notification passed in is returned.
        if (!useCustomView) {
			try {
				builder.getClass().getMethod("setContentTitle", CharSequence.class).invoke(builder, getDescriptionText());
				builder.getClass().getMethod("setContentText", CharSequence.class).invoke(builder, getDescriptionSubText());
				builder.getClass().getMethod("setContentInfo", CharSequence.class).invoke(builder, "0%");
				builder.getClass().getMethod("setProgress", Integer.TYPE, Integer.TYPE, Boolean.TYPE).invoke(builder, 100, 0, false);
				
				notification = (Notification) builder.getClass().getMethod("getNotification").invoke(builder);
				notification.contentIntent = getPendingIntent();
			} 
			catch(Exception e) {
				
			}
        }
        else {
			notification.contentIntent = getPendingIntent();
			notification.contentView.setTextViewText(R.id.notification_text, getDescription());
			// The bar is reset to 0 of 10000, the same scale onUpdateNotification uses.
			notification.contentView.setProgressBar(R.id.notification_progress_bar, 10000, 0, false);
			notification.contentView.setTextViewText(R.id.notification_progress_text, "0%");			
        }	
		
		return notification;
	}

	@Override
	protected boolean shouldUpdateNotification(Notification notification, UserTransfer transfer, long cur, long total) {
		// update every time
		return true;
	}
	
	@Override
	protected Notification onUpdateNotification(Notification notification, UserTransfer transfer, long cur, long total) {
		int max = 10000;
		// Progress is on a 0–10000 scale and the percentage on 0–100, both taken from the same
		// ratio. For cur 250 and total 1000: progress 2500 and 25%.
		int progress = (int) (((double) cur / (double) total) * max);
		int percentage = (int) (((double) cur / (double) total) * 100);
		
        if (!useCustomView) {
			try {
				builder.getClass().getMethod("setContentTitle", CharSequence.class).invoke(builder, getDescriptionText());
				builder.getClass().getMethod("setContentText", CharSequence.class).invoke(builder, getDescriptionSubText());
				builder.getClass().getMethod("setContentInfo", CharSequence.class).invoke(builder, percentage + "%");
				builder.getClass().getMethod("setProgress", Integer.TYPE, Integer.TYPE, Boolean.TYPE).invoke(builder, max, progress, false);			
				
				notification = (Notification) builder.getClass().getMethod("getNotification").invoke(builder);
			} 
			catch(Exception e) {
				
			}
        }
        else {
        	// In the custom view both the label and the bar are changed in place on the existing
        	// RemoteViews.
        	notification.contentView.setTextViewText(R.id.notification_text, getDescriptionText());
			notification.contentView.setProgressBar(R.id.notification_progress_bar, max, progress, false);
			notification.contentView.setTextViewText(R.id.notification_progress_text, percentage + "%");			
        }	
        
        // Set after either branch because the builder path returns a new Notification each time.
        notification.contentIntent = getPendingIntent();
		
		return notification;
	}

	@Override
	protected Notification onUpdatedNotificationIntent(Notification notification) {		
		// Only the intent changes here; the text and progress stay as they were.
		notification.contentIntent = getPendingIntent();
		
		return notification;
	}
	
	@Override
	protected Notification onQueueChangedNotification(Notification notification, int queueSize) {
		// On the builder path only the title and text are refreshed. The builder keeps its last
		// progress values, so they carry over into the rebuilt notification.
		if (!useCustomView) {
			try {
				builder.getClass().getMethod("setContentTitle", CharSequence.class).invoke(builder, getDescriptionText());
				builder.getClass().getMethod("setContentText", CharSequence.class).invoke(builder, getDescriptionSubText());
				
				notification = (Notification) builder.getClass().getMethod("getNotification").invoke(builder);
				notification.contentIntent = getPendingIntent();
			}
			catch(Exception e) {
				
			}
		}
		else {
			notification.contentView.setTextViewText(R.id.notification_text, getDescription());
		}
		
		return notification;
	}
	
	@Override
	protected String getDescriptionText() {	
		String description;
		
		// With the builder, the title holds only the queue name and the parent's description moves
		// to the content text. The custom view has one text line, so both are joined, for example
		// "Music :: " followed by the parent text.
		if (!useCustomView) {
			//getDescriptionSubText() shows super.getDescriptionText() here
			description = String.format("%s", getQueueName());
		} 
		else {
			description = String.format("%s :: %s", getQueueName(), super.getDescriptionText());
		}
		
		return description;
	}	
	
	protected String getDescriptionSubText() {
		return super.getDescriptionText();
	}
	
	@Override
	protected int getIcon() {
		// The builder path uses the app's own download drawable. The custom view keeps the
		// parent's icon.
		return !useCustomView ? R.drawable.ic_menu_download_holo_dark : super.getIcon();
	}
	
	/**
	 * Lets subclasses tell which of the two rendering paths is active.
	 */
	protected final boolean isUsingCustomView() {
		return useCustomView;
	}
	
	@Override
	public final void reset() {
		super.reset();
		
		// Only the builder is dropped; onCreateNotification creates a new one. useCustomView keeps
		// its current value.
		builder = null;
	}
}
