package com.elrador.sync.transfers;

import android.content.res.Resources;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.services.R;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;
import com.elrador.utils.APIHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base for a transfer the user asked for. It listens to its own main task to decide whether a
 * failed run should be restarted.
 */
public abstract class UserTransfer implements SyncTask.SyncTaskListener {


	/**
	 * Number of times the main task of this UserTransfer has finished
	 */
	private int timesRun = 0;
	private static final int MAX_TIMES_RUN = 3;
	
	private boolean shouldRestart = false;

	private List<SyncTask.SyncTaskListener> listeners;

	/**
	 * The main file this user is interested in, which 
	 * could either be a single file or a folder
	 */
	private RemoteFile file;

	private TransferSyncTask mainTask;

	private boolean useAltExternalStorage;

	/**
	 * Create from an item data Map
	 */
	public static UserTransfer createFromItemData(Map<String, Object> itemData) {
		String type = APIHelper.getValue(itemData, "type", null);
		UserTransfer ret = null;

		// Only "download" and "music_group" are recognised. An unknown type, or item data that
		// fails to load, yields null.
		if (type.equals(UserDownload.TYPE))
			ret = new UserDownload();
		else if (type.equals("music_group"))
			ret = new MusicGroupDownload();

		if (ret == null || !ret.loadItemData(itemData)) {
			ret = null;
		}

		return ret;
	}

	public UserTransfer() {
		this(null, null);
	}

	public UserTransfer(SyncTask.SyncTaskListener listener) {
		this(null, listener);
	}

	public UserTransfer(RemoteFile file, SyncTask.SyncTaskListener listener) {
		this.file = file;

		listeners = new LinkedList<SyncTask.SyncTaskListener>();

		// add listener that controls flow of this
		// transfer
		addListener(this);

		// also allow passed in listeners
		if (listener != null) {
			addListener(listener);
		}
	}

	protected abstract boolean loadItemData(Map<String, Object> itemData);

	public RemoteFile getFile() {
		return file;
	}

	public void setFile(RemoteFile file) {
		this.file = file;
	}

	public void addListener(SyncTask.SyncTaskListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public List<SyncTask.SyncTaskListener> getListeners() {
		return listeners;
	}

	public abstract List<TransferSyncTask> getTransferTasks();
	
	public boolean shouldUseAltExternalStorage() {
		return useAltExternalStorage;
	}
	
	public void setUseAltExternalStorage(boolean useAltExternalStorage) {
		this.useAltExternalStorage = useAltExternalStorage;
	}

	/**
	 * Get the main transfer task
	 * @param reloadIfNull the TransferSyncTask should be created if it's currently null
	 */
	public final TransferSyncTask getMainTask(boolean reloadIfNull) {
		if (mainTask == null && reloadIfNull) {
			// building the transfer tasks sets the main task
			getTransferTasks();
		}

		return mainTask;
	}
	
	/**
	 * Get the main transfer task
	 */
	public final TransferSyncTask getMainTask() {
		return getMainTask(false);
	}
	
	/**
	 * Set the main transfer task
	 * @param task
	 */
	public final void setMainTask(TransferSyncTask task) {
		mainTask = task;
		
		// tag the task with this transfer
		if (mainTask != null) {
			// The tag is read from getTag() at assignment time, so the file must be set before the
			// main task.
			mainTask.setTag(getTag());
		}
	}
	
	public void reset() {
		// Subclasses also drop their cached task list here, so the next getMainTask(true) rebuilds
		// everything.
		setMainTask(null);
	}
	
	/**
	 * Get (reasonable) a user friendly name for this transfer
	 */
	public String getFriendlyName() {
		return file != null ? file.getFileName() : null;
	}
	
	/**
	 * Returns a tag to represent this item.  It should be unique
	 * for repetitive downloads.
	 */
	public abstract String getTag();
	
	public abstract Map<String, Object> getItemData();
	
	public ZumoTransferItem toZumoTransferItem() {
		ZumoFile zfile = null;

		if (file != null) {
			zfile = file.asZumoFile();
		}
		
		ZumoTransferItem transferItem = new ZumoTransferItem(getTag(), zfile, false);
		transferItem.setFriendlyName(getFriendlyName());
		transferItem.setStatus(getStatus());
		
		// Uses the main task's status text. With no main task it uses the localized "queued"
		// string, or "" when resources are unavailable.
		String statusString = "";
		
		if (mainTask != null) {
			statusString = mainTask.getStatusString();
		}
		else {
			Resources res = ZumoDroid.getInstance().getResources();
			if (res != null) {
				statusString = res.getString(R.string.queued);
			}
		}
		transferItem.setStatusString(statusString);
		
		return transferItem;
	}
	
	public TaskStatus getStatus() {
		// A transfer with no main task yet counts as QUEUED.
		return mainTask != null ? mainTask.getStatus() : TaskStatus.QUEUED;
	}
	
	public synchronized boolean shouldRestart() {
		// getStatus() is FAILED only when mainTask is non-null, so the canStart() call cannot
		// reach a null task. Restarts stop after 3 finished runs.
		return timesRun < MAX_TIMES_RUN && 
			   shouldRestart && 
			   getStatus() == TaskStatus.FAILED &&
			   mainTask.canStart();
	}
	
	public boolean canStart() {
		// This builds the tasks if they do not exist yet.
		return getMainTask(true).canStart();
	}
	
	/**
	 * Events for yourself that control the transfer flow:
	 * 
	 * onTaskDidFinish - 
	 * if it failed because of a connectivity issue,
	 * the transfer should be restarted; otherwise not.
	 */
    @Override
    public synchronized void onTaskDidFinish(SyncTask task, boolean success) {
    	// Every finish counts, successful or not, and reset() does not clear the count. After the
    	// third finish shouldRestart() stays false.
    	++timesRun;
    	
    	if (!success) {
    		RemoteServerException rse = task.getFailingException();
    		
    		// Only a failure with a connectivity exception asks for a restart. Success, or any
    		// other failure, clears the request.
    		if (rse != null && rse.isConnectivityIssue()) {
    			shouldRestart = true;
    			return;
    		}
    	}
		
		shouldRestart = false;
	}
    
    /**
	 * Events for yourself that control the transfer flow:
	 * 
	 * onTaskWasCancelled - decide to not restart
	 */
    @Override
    public synchronized void onTaskWasCancelled(SyncTask task) {
		shouldRestart = false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserTransfer other = (UserTransfer) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}
}
