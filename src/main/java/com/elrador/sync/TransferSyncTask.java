package com.elrador.sync;

import android.content.Context;
import android.util.Log;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.services.R;
import com.elrador.droid.utils.MotoUtils;

import java.util.Set;

/**
 * Adds request flags, a free-form tag and transfer callbacks for TransferListener listeners.
 */
public abstract class TransferSyncTask extends SyncTask {
    
    private static final String TAG = TransferSyncTask.class.getSimpleName();
    
    private boolean uiRequested = false;
    private boolean userRequested = false;
    /**
     * Not part of equals or hashCode.
     */
    private String tag;
    
    public interface TransferListener extends SyncTaskListener {
        public void onTransferWillBegin(TransferSyncTask sender);
        public void onTransferUpdated(TransferSyncTask sender, long complete, long total);
    }

    /**
     * Creates a transfer sync task with no default listener.
     */
    public TransferSyncTask() {
        super();
    }
    
    /**
     * Creates a transfer sync task with the given default listener.
     * @param defaultListener the default listener of this task
     */
    public TransferSyncTask(SyncTaskListener defaultListener) {
        super(defaultListener);
    }
    
    public boolean isUserRequested() {
        return userRequested;
    }
    
    public void setUserRequested(boolean isUser) {
        userRequested = isUser;
    }

    public boolean isUiRequested() {
        return uiRequested;
    }

    public void setUiRequest(boolean isUI) {
        uiRequested = isUI;
    }

    public boolean canStart() {
        // False only when data saver is on and the connection is over mobile data.
        return !( (MotoUtils.isDataSaverOn(ZumoDroid.getInstance()) && ZumoDroid.isConnectingOverMobile() ) ); // data saver will not allow up/download of file 
    }
    
    public String getTag() {
        return tag;
    }
    
    public void setTag(String tag) {
        this.tag = tag;
    }
    
    /**
     * RUNNING has no case, so it yields "" unless data saver applies. The data saver check
     * overrides only statuses that are not final; SUCCEEDED, FAILED and CANCELLED are kept.
     */
    public String getStatusString() {
        int statusResId = 0;
        
        switch (this.getStatus()) {
            case QUEUED:
                statusResId = R.string.queued;
                break;
            case SUCCEEDED:
                statusResId = R.string.success;
                break;
            case FAILED:
                statusResId = R.string.failed;
                break;
            case CANCELLED:
                statusResId = R.string.cancelled;
                break;
        }

        Context context = ZumoDroid.getInstance();

        // With DataSaver on over mobile data, the transfer waits for Wi-Fi
        if ((statusResId == 0 || statusResId == R.string.queued)
                && MotoUtils.isDataSaverOn(context) && ZumoDroid.isConnectingOverMobile()) {
            statusResId = R.string.download_waiting_for_wifi;
        }

        // 0 means no resource was chosen; valid Android resource ids are nonzero.
        return statusResId > 0 ? context.getResources().getString(statusResId) : "";
    }
    
    protected void notifyWillBegin() {
        // Only TransferListener listeners are called. The live set from getListeners is iterated,
        // not a copy, and each listener's exception is logged and skipped.
        Set<SyncTaskListener> listeners = this.getListeners();
        for (SyncTaskListener listener : listeners) {
            if (listener instanceof TransferListener) {
                try {
                    ((TransferListener)listener).onTransferWillBegin(this);
                } catch (Exception e) {
                    // If we have an exception here, let's log it but continue good-naturedly with the next listener
                    Log.e(TAG, "Exception calling callback: " + e);
                }
            }
        }
    }

    protected void notifyProgress(long complete, long total) {
        Set<SyncTaskListener> listeners = this.getListeners();        
        // complete and total are passed through unchanged, with the same listener filtering and
        // exception handling as notifyWillBegin.
        for (SyncTaskListener listener : listeners) {
            if (listener instanceof TransferListener) {
                try {
                	((TransferListener)listener).onTransferUpdated(this, complete, total);
                } catch (Exception e) {
                    // If we have an exception here, let's log it but continue good-naturedly with the next listener
                    Log.e(TAG, "Exception calling callback: " + e);
                }
            }
        }
    }    
    
	@Override
	public int hashCode() {
		final int prime = 31;
		// Builds on the parent's class hash; tag is left out.
		int result = super.hashCode();
		result = prime * result
				+ (uiRequested ? 1231 : 1237);
		result = prime * result
				+ (userRequested ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals rejects null, so getClass below is safe to call. Equality also needs the
		// same runtime class and both request flags; tag is ignored.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		TransferSyncTask other = (TransferSyncTask) obj;
		if (uiRequested != other.uiRequested)
			return false;
		if (userRequested != other.userRequested)
			return false;
		return true;
	}

}
