/*
 * Represents a user-requested download of one remote file and turns it into download tasks for
 * cached copies of that file. loadItemData rebuilds the transfer from the map that getItemData
 * writes (type, fileId, serverId). getTransferTasks builds the task list once and caches it. It
 * picks which cached resources to fetch from the file's category, marks each cache entry as a user
 * download, and registers the last task as the main task, which progress and status are read from.
 * reset drops the list so that the next call rebuilds it.
 */
package com.elrador.sync.transfers;

import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.internal.ResourceType;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.files.DownloadSyncTask;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A user requested download of a single file.
 */
public class UserDownload extends UserTransfer {

	public static final String TYPE = "download";

	/**
	 * Null until getTransferTasks builds it and again after reset.
	 */
	private List<TransferSyncTask> transferTasks;

	/**
	 * Used by UserTransfer.createFromItemData, which then calls loadItemData to supply the file.
	 */
	public UserDownload() {
	}

	public UserDownload(RemoteFile file) {
		this(file, null);
	}

	public UserDownload(RemoteFile file, SyncTask.SyncTaskListener listener) {
		super(file, listener);
	}

	@Override
	protected boolean loadItemData(Map<String, Object> itemData) {
		// A missing fileId falls back to 0 and a missing serverId to null. Without a serverId the
		// load fails and createFromItemData discards the transfer.
		long fileId = APIHelper.getLongValue(itemData, "fileId", 0L);
		String serverId = APIHelper.getValue(itemData, "serverId", null);

		if (serverId != null) {
			// Also fails when no RemoteFile matches the id pair, leaving the file unset.
			RemoteFile file = RemoteFile.getByFileId(fileId, serverId);
			if (file != null) {
				setFile(file);
				return true;
			}
		}

		return false;
	}

	@Override
	public List<TransferSyncTask> getTransferTasks() {
		// Repeated calls, including those made through getMainTask(true), return the same list
		// instead of building and saving a second set of tasks.
		if (transferTasks != null) {
			return transferTasks;
		}

		transferTasks = new ArrayList<TransferSyncTask>();

		// Categories outside the switch fetch only the DOWNLOAD resource, with no thumbnail or
		// preview.
		ResourceType fileType = ResourceType.DOWNLOAD;
		boolean thumb = false;
		boolean preview = false;

		switch (getFile().getCategory()) {
		case Music:
			// music "download" gets the stream resource
			fileType = ResourceType.STREAM;
			break;

		case Photo:
			// photo "download" gets thumb and preview
			thumb = true;
			preview = true;
			break;

		case Video:
			// video "download" gets thumb and the stream resource
			fileType = ResourceType.STREAM;
			thumb = true;
			preview = false;
			break;

		default:
			break;
		}

		// A Video yields two tasks, thumbnail then stream. A Photo yields three: thumbnail,
		// preview, then download. Music yields only the stream.
		if (thumb) {
			CachedFile thumbnail = CachedFile.getForFileAndType(getFile(),
					ResourceType.THUMBNAIL);
			thumbnail.setUserDownload(true);
			thumbnail.save();

			transferTasks.add(new DownloadSyncTask(thumbnail));
		}

		if (preview) {
			CachedFile previewCache = CachedFile.getForFileAndType(getFile(),
					ResourceType.PREVIEW);
			previewCache.setUserDownload(true);
			previewCache.save();

			transferTasks.add(new DownloadSyncTask(previewCache));
		}

		CachedFile cache = CachedFile.getForFileAndType(getFile(), fileType);
		cache.setUserDownload(true);
		// Only the main resource takes the transfer's alternate-storage choice; thumbnail and
		// preview entries leave it unset.
		cache.setUseAltExternalStorage(shouldUseAltExternalStorage());
		cache.save();

		TransferSyncTask task = new DownloadSyncTask(cache);
		// The main task is always added last and is the only one flagged as user requested.
		// setMainTask also tags it with getTag().
		task.setUserRequested(true);
		setMainTask(task);
		transferTasks.add(task);

		return transferTasks;
	}

	@Override
	public void reset() {
		super.reset();

		// The main task was already cleared by super.reset, so the next getTransferTasks or
		// getMainTask(true) builds and saves the entries again.
		transferTasks = null;
	}

	@Override
	public String getTag() {
		// A null or empty serverId prints as empty. For example, serverId "s1" with fileId 42
		// gives "Type=download, File=(s1, 42)".
		return String.format("Type=%s, File=(%s, %s)", TYPE, StringUtils
				.isEmpty(getFile().getServerId()) ? "" : getFile()
				.getServerId(), getFile().getFileId());
	}

	@Override
	public Map<String, Object> getItemData() {
		Map<String, Object> itemData = new HashMap<String, Object>();

		itemData.put("type", TYPE);
		// These keys match the ones loadItemData reads and the "type" check in createFromItemData.
		itemData.put("fileId", getFile().getFileId());
		itemData.put("serverId", getFile().getServerId());

		return itemData;
	}

	@Override
	public ZumoTransferItem toZumoTransferItem() {
		ZumoTransferItem transferItem = super.toZumoTransferItem();

		transferItem.setDownload(true);
		// Before the tasks are built the main task is null, so completed and total are left unset.
		if (getMainTask() instanceof DownloadSyncTask) {
			DownloadSyncTask task = (DownloadSyncTask) getMainTask();

			transferItem.setCompleted(task.getCompleted());
			transferItem.setTotal(task.getTotal());
		}

		return transferItem;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hash rest on the file alone through the superclass. The getClass check
		// keeps a UserDownload from equalling another transfer type for the same file.
		result = prime * result + super.hashCode();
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
		UserDownload other = (UserDownload) obj;
		return super.equals(other);
	}
}
