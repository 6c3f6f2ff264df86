/*
 * Shows a progress-bar notification for file manager downloads that names the file currently
 * transferring. Each lifecycle hook records the transfer it receives before delegating to the
 * parent. getDescriptionText, which the parent's text building reaches, can then read that
 * transfer's friendly name. When finished, the notification shows the queue name as its title and
 * a pluralised count of completed items.
 */
package com.elrador.sync.transfers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.elrador.constants.TransferNotificationType;
import com.elrador.droid.services.R;
import com.elrador.sync.transfers.UserTransfer;

/**
 * A TransferNotification for file manager downloads
 */
public class FileManagerTransferNotification extends ProgressBarTransferNotification {
	/**
	 * The last transfer passed to any hook. While it is null the description is an empty string.
	 */
	private UserTransfer currTransfer;
	
	public FileManagerTransferNotification(String queueName, TransferNotificationType type,
										   Context context, PendingIntent intent, PendingIntent finishedIntent)
	{
		super(queueName, type, context, intent, finishedIntent);
	}
	
	@Override
	protected Notification onCreateNotification(UserTransfer transfer, int queueSize) {
		// Assigned before the super call because the parent builds its text during that call.
		currTransfer = transfer;
		
		return super.onCreateNotification(transfer, queueSize);
	}
	
	@Override
	protected Notification onPrepareNotification(Notification notification, UserTransfer transfer, int queueSize) {
		currTransfer = transfer;
		
		return super.onPrepareNotification(notification, transfer, queueSize);
	}
	
	@Override
	protected Notification onUpdateNotification(Notification notification, UserTransfer transfer, long completed, long total) {
		currTransfer = transfer;
		
		return super.onUpdateNotification(notification, transfer, completed, total);
	}
	
	@Override
	protected String getDescriptionText() {
		String retStr = "";
		
		if (currTransfer != null) {
			// The friendly name may be null when the transfer has no file.
			retStr = getContext().getResources().getString(R.string.filemanager_download_notification_text, 
			   											   currTransfer.getFriendlyName());
		}
		
		return retStr;
	}

	@Override
	protected String getFinishedTitle() {
		return getQueueName();
	}
	
	@Override
	protected String getFinishedDescription() {
		// getCompleted is passed twice: once to choose the plural form and once as the format
		// argument.
		return getContext().getResources().getQuantityString(R.plurals.filemanager_download_complete_notification_text, 
															 getCompleted(), getCompleted());
	}
	
	@Override
	protected int getIcon() {
		// Stock platform icons are used for both the in-progress and finished states.
		return android.R.drawable.stat_sys_download;
	}

	@Override
	protected int getFinishedIcon() {
		return android.R.drawable.stat_sys_download_done;
	}

}
