/*
 * Brings the local record of one remote file up to date from its server: its own attributes, its
 * directory listing, or both, as chosen by Type. For a file not yet stored locally, getInfo
 * fetches its info together with its ancestors and walks down from the server's root record,
 * creating or updating each ancestor before placing the file under the last one. Every update of
 * an existing record goes through updateExistingFile under a file lock. Equality uses file id,
 * server id and type, so repeated requests for the same file and type compare equal.
 */
package com.elrador.sync.files;

import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

/**
 * Gets the metadata for a file and potentially its children.
 * 
 */
public class FileMetadataSyncTask extends SyncTask {

	private static final String TAG = FileMetadataSyncTask.class.getSimpleName();
	
	/**
	 * SELF refreshes the file's own record, CHILDREN refreshes its directory listing, and BOTH
	 * does SELF first and then CHILDREN.
	 */
	public static enum Type { SELF, CHILDREN, BOTH };

	private ZumoIdentifiable file;
	private Type type;

	public FileMetadataSyncTask(ZumoIdentifiable file) {
		this(file, Type.BOTH);
	}
	
	public FileMetadataSyncTask(ZumoIdentifiable file, SyncTaskListener listener) {
		this(file, Type.BOTH, listener);
	}
	
	public FileMetadataSyncTask(ZumoIdentifiable file, Type type) {
		this(file, type, null);
	}
	
	public FileMetadataSyncTask(ZumoIdentifiable file, Type type, SyncTaskListener listener) {
		super(listener);
		this.file = file;
		this.type = type;
	}

	/*
	 * (non-Javadoc)
	 * @see com.elrador.sync.SyncTask#getPriority()
	 */
	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	@Override
	public boolean execute() throws RemoteServerException {
	    boolean success = false;
	    switch (type) {
	        case SELF:
	            success = getInfo();
	            break;
	            
	        case CHILDREN:
	            success = getChildren();
	            break;
	            
	        case BOTH:
	            success = getInfo();
	            // A failed info step skips the listing, and the task reports failure.
	            if (success) {
	                success = getChildren();
	            }
	            break;
	    }
	    
		return success;
	}

	private boolean getInfo() throws RemoteServerException {
		boolean success = false;
		
		RemoteFile rFile = RemoteFile.getByFile(file);
		if (rFile != null) {
		    ZumoFile fileInfo = ZumoManager.getInstance().info(rFile);
		    
		    // Passing a null parent keeps the record's current parent, so only its attributes are
		    // refreshed.
		    success = updateExistingFile(rFile, fileInfo, null);
		} else {
		    // we don't have file metadata in the database so we need to fetch it
		    // plus all the ancestors if we don't already have them in our database
		    
		    // we'll first need to find the root file for this server
		    RemoteFile ancestor = RemoteFile.getRootWithServerId(file.getServerId());
		    // Without a root record for the file's server there is nothing to attach ancestors to,
		    // so the step fails.
		    if (ancestor == null) {
		        return false;
		    }
		    
		    // get all the info and ancestors for this file
		    ZumoFile fileInfo = ZumoManager.getInstance().info(file, true);

            // step through all the ancestors, creating them as they don't exist 
		    for (ZumoFile parentInfo : fileInfo.getAncestors()) {
		        // Each ancestor is matched by id, then by name, under the one resolved before it,
		        // starting from the root, so the ancestor list is used in top-down order.
		        RemoteFile existingRemoteFile = RemoteFile.getByFile(parentInfo);
		        if (existingRemoteFile == null) {
		            // fall back to looking the file up by name under the current ancestor
		            existingRemoteFile = ancestor.getChildByName(parentInfo.getFileName());
		        }
		        
		        // A record found by id or by name is updated and re-parented to the current
		        // ancestor; otherwise a new record is created beneath it.
		        if (existingRemoteFile == null) {
		            existingRemoteFile = RemoteFile.createRemoteFileFromZumoFile(parentInfo, ancestor);
		        } else if (!updateExistingFile(existingRemoteFile, parentInfo, ancestor)) {
		            return false;
		        }
		        
                // move on to the next ancestor
		        ancestor = existingRemoteFile.reload();
                // The reloaded record becomes the parent for the next level; if it cannot be
                // reloaded, the walk stops with failure.
                if (ancestor == null) {
                    return false;
                }
		    }

			// try looking up by id which might have changed
			rFile = RemoteFile.getByFile(file);
			
			if (rFile == null) {
			    // try looking up by name, which is dicey
			    rFile = ancestor.getChildByName(fileInfo.getFileName());
			}
            // When no record matches, the file is created under the deepest ancestor and the
            // method returns true.
            if (rFile == null) {
                // finally create the remote file
                RemoteFile.createRemoteFileFromZumoFile(fileInfo, ancestor);
			} else if (!updateExistingFile(rFile, fileInfo, ancestor)) {
			    return false;
			}
            
            return true;
		}
        return success;
	}

    private boolean updateExistingFile(RemoteFile rFile, ZumoFile fileInfo, RemoteFile parent) {
        boolean success = false;
        // A null info result leaves the record untouched, takes no lock and returns false.
        if (fileInfo != null) {
            Log.i(TAG, "Refreshing file info: " + rFile);

            // The lock is held across the reload and the save, so the update starts from the
            // latest stored copy; the finally block releases it even if saving throws.
            FileLock lock = new FileLock(rFile);
            lock.acquire();
            try {
                rFile = rFile.reload();
                // If the reload yields null, nothing is saved and the update counts as failed.
                if (rFile != null) {
                    if (parent != null) {
                        rFile.setParentId(parent.getId());
                    }
                    rFile.updateAttributesAndSave(fileInfo);
                    success = true;
                } else {
                    Log.e(TAG, "Could not update file info; file became null.");
                }
            } finally {
                lock.release();
            }
        }
        return success;
    }

    private boolean getChildren() throws RemoteServerException {
	    // is this a directory
	    RemoteFile rFile = RemoteFile.getByFile(file);
	    // Only a locally known directory is listed; an unknown file or a plain file gives false.
	    if (rFile != null && rFile.getIsDir()) {
	        List<ZumoFile> list = ZumoManager.getInstance().list(rFile);
	        // A null listing skips updating the children and the fetch time, but the broadcast
	        // still goes out and the method still returns true.
	        if (list != null && list.size() >= 0) {
	            rFile.processChildren(list);
	            rFile.setLastFetched(System.currentTimeMillis());
	            rFile.save();
	        }

	        rFile.postSyncBroadcast();

	        return true;

	    } 
	    
        return false;
    }

    /*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		if (file != null) {
			// Folds the 64-bit id into an int by XORing its high and low halves; for id 5 that
			// gives 5 ^ 0 = 5.
			result = prime * result + ((int) (file.getFileId() ^ (file.getFileId() >>> 32)));
			result = prime * result + ((file.getServerId() == null) ? 0 : file.getServerId().hashCode());
		}
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FileMetadataSyncTask))
			return false;
		FileMetadataSyncTask other = (FileMetadataSyncTask) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else {
			if (file.getFileId() != other.file.getFileId())
				return false;
			// Negative ids, which the code treats as offline files, also require the very same
			// file object, so equal ids alone are not enough.
			if (file.getFileId() < 0) {
			    // offline files. 
			    if (file != other.file) {
		            return false;
			    }
			}
			if (file.getServerId() == null) {
				if (other.file.getServerId() != null)
					return false;
			} else if (!file.getServerId().equals(other.file.getServerId()))
				return false;
		}
		if (type != other.type)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return super.toString() + " File=" + file + ", Type=" + type;
	}

}
