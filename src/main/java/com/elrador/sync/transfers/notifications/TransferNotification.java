/*
 * Shows Android status-bar notifications for one transfer queue of one notification type, driven
 * by transfer events. A caller builds an instance through createTransferNotification, then reports
 * onTransferStarted, onTransferUpdated, onTransferQueueChanged and onTransferFinished. These share
 * the cached ongoing Notification and the remaining, completed and error counters. The ongoing
 * entry is posted under a tag and id, both derived from the queue name and type. When the queue
 * drains, an untagged, auto-cancelling summary replaces the ongoing entry and reset clears all
 * state. Subclasses change the content through the protected on* hooks and the title, text and
 * icon getters.
 */
package com.elrador.sync.transfers.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.elrador.constants.TransferNotificationType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.services.R;
import com.elrador.droid.utils.MotoUtils;
import com.elrador.sync.transfers.UserTransfer;

public class TransferNotification 
{
	private Context context;
	private String queueName;
	private TransferNotificationType type;

	private PendingIntent pendingIntent, finishedPendingIntent;
	private Notification notification;
	
	private int numRemaining;
	private int numCompleted;
	private int numErrors;
	
	public static TransferNotification createTransferNotification(
			String queueName,
			TransferNotificationType type, 
			Context context, 
			PendingIntent pendingIntent,
			PendingIntent finishedPendingIntent)
	{
		TransferNotification notification = null;
		
		// A null type falls back to DEFAULT. Any type without its own case, including DEFAULT,
		// gets this base class.
		if (type == null)
			type = TransferNotificationType.DEFAULT;
		
		switch (type)
		{
		case PROGRESSBAR:
			notification = new ProgressBarTransferNotification(queueName, type, context, pendingIntent, finishedPendingIntent);
			break;
		case MUSIC:
			notification = new MusicTransferNotification(queueName, type, context, pendingIntent, finishedPendingIntent);
			break;
		case PHOTOGALLERY:
			notification = new PhotoGalleryTransferNotification(queueName, type, context, pendingIntent, finishedPendingIntent);
			break;
		case FILEMANAGER:
			notification = new FileManagerTransferNotification(queueName, type, context, pendingIntent, finishedPendingIntent);
			break;
		default:
			notification = new TransferNotification(queueName, type, context, pendingIntent, finishedPendingIntent);
			break;
		}
		
		return notification;
	}
	
	public TransferNotification(
			String queueName,
			TransferNotificationType type, 
			Context context, 
			PendingIntent pendingIntent,
			PendingIntent finishedPendingIntent)
	{
		this.queueName = queueName;
		this.type = type;
		setContext(context);
		setPendingIntent(pendingIntent);
		setFinishedPendingIntent(finishedPendingIntent);
	}
	
	/**
	 * Adopts the context and both intents from another instance, normally an equal one for the
	 * same queue. It reposts only when an ongoing notification is showing and the hook returns
	 * non-null.
	 */
	public void updateNotification (TransferNotification notification) 
	{
		setContext(notification.getContext());
		setPendingIntent(notification.getPendingIntent());
		setFinishedPendingIntent(notification.getFinishedPendingIntent());
		if (this.notification != null) {
			if ((this.notification = onUpdatedNotificationIntent(this.notification)) != null) {
				getNotificationManager().notify(getTag(), getId(), this.notification);
			}
		}	
	}
		
	public final void onTransferCantStart(String cantStartReason) 
	{
		Notification notification = new Notification(getCantStartIcon(), cantStartReason, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.setLatestEventInfo(context, getCantStartTitle(), cantStartReason, pendingIntent);
		getNotificationManager().notify(getTag(), getId(), notification);
		notification.tickerText = null;
	}
	
	public final void onTransferStarted(UserTransfer transfer, int remaining, int completed)
	{
		numRemaining = remaining;
		numCompleted = completed;
		
		// Reuses the cached notification so that repeated starts refresh one entry instead of
		// building a new one. onPrepareNotification then refreshes its text for the new remaining
		// count.
		if (notification == null) 
		    notification = onCreateNotification(transfer, numRemaining);
	    notification = onPrepareNotification(notification, transfer, numRemaining);
	    
	    getNotificationManager().notify(getTag(), getId(), notification);
	    // Clearing the ticker after posting keeps later reposts of this same object from replaying
	    // the ticker.
	    notification.tickerText = null;
	}
	
	public final void onTransferUpdated(UserTransfer transfer, long completed, long total)
	{
		// The base shouldUpdateNotification always returns false, so only subclasses that override
		// it post per-byte progress. Each update rebuilds the notification from
		// onCreateNotification.
		if (shouldUpdateNotification(notification, transfer, completed, total))
		{
			notification = onCreateNotification(transfer, getRemaining());
		    notification = onUpdateNotification(notification, transfer, completed, total);
		    notification.tickerText = null;
		    getNotificationManager().notify(getTag(), getId(), notification);
		}
	}
	
	public final void onTransferFinished(UserTransfer transfer, boolean success, int remaining, int completed)
	{
		numRemaining = remaining;
		numCompleted = completed;
		
		// A failed transfer switches getFinishedTicker to the with-errors plural.
		if (!success)
			numErrors++;

		// The summary is posted without a tag, so reset's tagged cancel removes only the ongoing
		// entry and leaves the summary. The summary is built before reset because its strings read
		// the counters that reset zeroes.
		if (numRemaining == 0)
		{
			Notification n = new Notification(getFinishedIcon(), getFinishedTicker(), System.currentTimeMillis());
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(context, getFinishedTitle(), getFinishedDescription(), finishedPendingIntent);
			getNotificationManager().notify(getId(), n);
			
			reset();
		}		
	}
	
	public final void onTransferQueueChanged(int remaining, int completed)
	{
		numRemaining = remaining;
		numCompleted = completed;
		
		// A subclass hook may return null to skip the repost. Once the count reaches zero, the
		// entry is cancelled through reset instead of being updated.
		if (notification != null && numRemaining > 0) 
		{
			Notification n = onQueueChangedNotification(notification, remaining);
			if (n != null)
			{
				notification = n;
				notification.tickerText = null;
				getNotificationManager().notify(getTag(), getId(), notification);
			}
		}
		
		if (numRemaining == 0) 
		    reset();
	}
	
	public void reset()
	{
		numErrors = 0;
		numCompleted = 0;
		numRemaining = 0;
		
		getNotificationManager().cancel(getTag(), getId());
		// Dropping the cached notification makes the next onTransferStarted create a fresh one.
		notification = null;
	}
	
	/**
	 * Uses the untagged id, so it removes the finished summary and not the ongoing entry.
	 */
	public final void clearOneTimeNotification()
	{
		getNotificationManager().cancel(getId());
	}
	
	
	// --------------
	// PROTECTED APIs
	// --------------
	
	protected Notification onCreateNotification (UserTransfer transfer, int numTransfersLeft)
	{
		Notification n = new Notification(getIcon(), getStartedTicker(transfer), System.currentTimeMillis());
		n.flags |= Notification.FLAG_ONGOING_EVENT;		
		n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		
		return n;
	}

	protected Notification onPrepareNotification (Notification notification, UserTransfer transfer, int numTransfersLeft)
	{
		notification.setLatestEventInfo(context, getTitle(), getDescription(), pendingIntent);
		return notification;
	}
	
	protected boolean shouldUpdateNotification (Notification notification, UserTransfer transfer, long completed, long total)
	{
		return false;
	}

	protected Notification onUpdateNotification (Notification notification, UserTransfer transfer, long completed, long total)
	{
		return notification;
	}
	
	/**
	 * Returns Notification if it should be updated, otherwise null
	 * @param notification
	 * @return the notification to show, or null
	 */
	protected Notification onUpdatedNotificationIntent(Notification notification)
	{		
		notification.setLatestEventInfo(context, getTitle(), getDescription(), pendingIntent);		
		return notification;
	}
	
	protected Notification onQueueChangedNotification (Notification notification, int numTransfersLeft)
	{
		notification.setLatestEventInfo(context, getTitle(), getDescription(), pendingIntent);
		return notification;
	}
	
	public final PendingIntent getPendingIntent()
	{
		return pendingIntent;
	}
	
	private final void setPendingIntent(PendingIntent pendingIntent)
	{
		this.pendingIntent = pendingIntent;
	}
	
	public final PendingIntent getFinishedPendingIntent()
	{
		return finishedPendingIntent;
	}
	
	private final void setFinishedPendingIntent(PendingIntent eventPendingIntent)
	{
		this.finishedPendingIntent = eventPendingIntent;
	}

	protected final NotificationManager getNotificationManager()
	{
		return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	protected final int getRemaining()
	{
		return numRemaining;
	}
	
	protected final int getCompleted()
	{
		return numCompleted;
	}
	
	public final int getErrors()
	{
		return numErrors;
	}

	/**
	 * Remaining plus completed, for example 3 + 2 = 5 transfers in this run.
	 */
	protected final int getTotal()
	{
		return numRemaining + numCompleted;
	}
	
	/**
	 * The class literal makes every subclass share the prefix, so the tag differs only by the
	 * type's string form, for example TransferNotification_ followed by MUSIC.
	 */
	protected final String getTag()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(TransferNotification.class.getSimpleName()).append("_").append(getType());
		
		return sb.toString();
	}
	
	/**
	 * Instances with an equal queue name and type get the same id and therefore address the same
	 * status-bar entry.
	 */
	protected final int getId()
	{
		return hashCode();
	}

	protected int getCantStartIcon()
	{
		return android.R.drawable.stat_sys_warning;
	}
	
	protected int getIcon()
	{
		return R.drawable.status_download_icon;
	}
	
	protected int getFinishedIcon()
	{
		return getIcon();
	}
	
	private final void setContext(Context context)
	{
		this.context = context;
	}
	
	protected final Context getContext()
	{
		return context;
	}
	
	public final TransferNotificationType getType()
	{
		return type;
	}
	
	public final String getQueueName() {
		return queueName;
	}
	
	protected String getCantStartTitle()
	{
		return String.format("%s :: %s", getQueueName(), getContext().getResources().getString(R.string.downloading));
	}

	protected String getTitle()
	{
		return String.format("%s :: %s", getQueueName(), getContext().getResources().getString(R.string.downloading));
	}
	
	/**
	 * Final, so subclasses change the text through getDescriptionText. The waiting-for-Wi-Fi text
	 * takes precedence while data saver is on and the connection is mobile.
	 */
	protected final String getDescription()
	{
		//  check if Data Saver is ON and we also connected via mobile
		if (MotoUtils.isDataSaverOn(context) && ZumoDroid.isConnectingOverMobile()) {
			return getContext().getResources().getString(com.elrador.droid.services.R.string.download_waiting_for_wifi);
		} else {
			return getDescriptionText();
		}
	}

	protected String getDescriptionText()
	{
		// The remaining count both selects the plural form and fills the format.
		return getContext().getResources().getQuantityString(R.plurals.downloading_status_format, getRemaining(), getRemaining());
	}
	
	protected final String getStartedTicker(UserTransfer transfer)
	{
		return getContext().getResources().getString(R.string.download_starting, transfer.getFriendlyName());
	}
	
	protected String getFinishedTitle()
	{
		return String.format("%s :: %s", getQueueName(), getContext().getResources().getQuantityString(R.plurals.download_completed, getCompleted()));
	}
	
	protected String getFinishedDescription()
	{
		return getContext().getResources().getQuantityString(R.plurals.download_completed_status_format, getCompleted(), getCompleted());
	}
	
	protected final String getFinishedTicker()
	{
		if (getErrors() == 0)
			return getContext().getResources().getQuantityString(R.plurals.download_completed, getCompleted());
		else
			return getContext().getResources().getQuantityString(R.plurals.download_completed_with_errors, getCompleted());
	}
	
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((queueName == null) ? 0 : queueName.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof lets a subclass instance equal a base instance with the same queue name and
		// type, consistent with hashCode.
		if (!(obj instanceof TransferNotification))
			return false;
		TransferNotification other = (TransferNotification) obj;
		if (queueName == null) {
			if (other.queueName != null)
				return false;
		} else if (!queueName.equals(other.queueName))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}
