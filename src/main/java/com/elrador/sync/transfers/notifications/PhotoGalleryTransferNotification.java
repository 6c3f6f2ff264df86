/*
 * Shows a progress-bar notification for photo gallery downloads. The in-progress description and
 * the finished title both show the completed and total counts through one format string. The
 * finished description chooses a plural form from the total.
 */
package com.elrador.sync.transfers.notifications;

import android.app.PendingIntent;
import android.content.Context;

import com.elrador.constants.TransferNotificationType;
import com.elrador.droid.services.R;

public class PhotoGalleryTransferNotification extends ProgressBarTransferNotification {

	public PhotoGalleryTransferNotification(String queueName, TransferNotificationType type, 
			 						 		Context context, PendingIntent intent, PendingIntent finishedIntent)
	{
		super(queueName, type, context, intent, finishedIntent);
	}

	@Override
	protected String getDescriptionText() {
		return getContext().getResources().getString(R.string.photo_gallery_download_progress_notification_format,
													 getCompleted(), getTotal());
	}

	@Override
	protected String getFinishedTitle() {
		// The same format as the progress text, so the finished title shows the final completed
		// and total counts.
		return getContext().getResources().getString(R.string.photo_gallery_download_progress_notification_format,
				getCompleted(), getTotal());
	}
	
	@Override
	protected String getFinishedDescription() {		
        // The total only picks the plural form. With no format arguments, the selected string is
        // returned as written.
        return getContext().getResources().getQuantityString(R.plurals.download_completed, getTotal());
	}
		
	@Override
	protected int getIcon() {
		return android.R.drawable.stat_sys_download;
	}

	@Override
	protected int getFinishedIcon() {
		return android.R.drawable.stat_sys_download_done;
	}
}
