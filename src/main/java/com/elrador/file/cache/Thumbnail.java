package com.elrador.file.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.Storage;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Thumbnail row in the "thumbnail" table. It is identified by file ID, server ID, width and
 * height.
 */
public class Thumbnail extends ArbitraryThumbnail {

    private static final String TAG = Thumbnail.class.getSimpleName();
    private static final String TABLE_NAME = "thumbnail";
	
	private long fileId;
	private String serverId;
	
	/**
	 * Does not save. getForFile() saves new instances.
	 */
	private Thumbnail(ZumoFileBase file, int width, int height) {
		this();
		
		setWidth(width);
		setHeight(height);
		setServerId(file.getServerId());
		setFileId(file.getFileId());
	}
	
	/**
	 * Retrieves the Thumbnail for the given file, width, and height
     * combination. If it doesn't already exist, this method will construct
     * one and associate it with given width and height.
     * 
     * @return Thumbnail for the given parameters
	 */
    public static Thumbnail getForFile(ZumoFileBase file, int width, int height) {
        Database db = Database.getInstance();
        Thumbnail results = null;
        
        if (db == null) {
            Log.w(TAG, "Cannot invoke getForFile() for non-existent database.");
        } else {
            // Queries use "" in place of a null or empty server ID.
            String serverId = StringUtils.defaultIfEmpty(file.getServerId(), "");
            
            // The class lock makes lookup and insert atomic within this process, so concurrent
            // callers get one row per file and size.
            synchronized (Thumbnail.class) {
                results = db.getRecord(Thumbnail.class, SQL.THUMBNAIL_GET_BY_FILE_ID_AND_DIM,
                                        file.getFileId(), serverId, width, height);
                
                if (results == null) {
                    results = new Thumbnail(file, width, height);
                    // Saved immediately so the row gets an ID, unlike
                    // CachedFile.getForFileAndType().
                    results.save();
                }
            }
        }
        
        return results;
    }
	
	/**
	 * Retrieves all thumbnails associated with a file.
	 * @param file The file for which we wish to retrieve a thumbnail.
	 * @return All thumbnails for the given file.
	 */
	public static List<Thumbnail> getAllForFile(ZumoFileBase file) {
        List<Thumbnail> results = null;
        
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getAllForFile() for non-existent database.");
            results = Collections.emptyList();
        } else {
            String serverId = StringUtils.defaultIfEmpty(file.getServerId(), "");
            results = db.getList(Thumbnail.class, SQL.THUMBNAIL_GET_ALL_BY_FILE_ID_WITH_SIZE,
                    file.getFileId(), serverId);
        }
        
        return results;
	}
	
	/**
	 * Retrieves the total thumbnail cache size (in bytes).
	 * @return The total cache size in bytes, or -1 if the database is unavailable
	 */
    public static long getTotalCacheSize() {
        long results;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getTotalCacheSize() for "
                        + "non-existent database.");
            // -1 means unknown. Check for it before using the value as a size.
            results = -1L;
        } else {
            results = db.getRecord(Long.class, SQL.THUMBNAIL_GET_TOTAL_SIZE);
        }
        return results;
    }

    
    /**
     * Returns a list of up to pageSize Thumbnail instances which should be retired from
     * the cache due to LRU scheme, with the highest priority files for retirement earlier
     * in the list.
     * @param pageSize The maximum number of Thumbnail objects to return
     * @return The oldest Thumbnail objects
     */
    public static List<Thumbnail> getOldest(int pageSize) {
        List<Thumbnail> results;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getOldest() for non-existent database.");
            // Immutable empty list.
            results = Collections.emptyList();
        } else {
            results = db.getList(Thumbnail.class, SQL.THUMBNAIL_GET_ALL_ORDER_ACCESS,
                                  pageSize);
        }
        return results;
    }

	/**
	 * Constructor for database usage
	 */
	public Thumbnail () {
		super();
	}
	
   @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getValues() {
        ContentValues results = new ContentValues();
        results.put("id", getId());
        results.put("width", getWidth());
        results.put("height", getHeight());
        results.put("last_accessed", getLastAccessed());
        results.put("size", getSize());
		results.put("path", getPath());
		results.put("server_id", getServerId());
		results.put("file_id", getFileId());
        return results;
    }

	@Override
    protected int initFromCursor(Cursor c) {
        // Reads by position, so the query must select these eight columns in this order.
        int pos = 0;
        setId(c.getLong(pos++));
        setWidth(c.getInt(pos++));
        setHeight(c.getInt(pos++));
        setLastAccessed(c.getLong(pos++));
        setSize(c.getLong(pos++));
        setPath(c.getString(pos++));
        setServerId(c.getString(pos++));
        setFileId(c.getLong(pos++));
        return pos;
    }
	
	/**
	 * Null and empty server IDs share the same top-level directory name.
	 */
	private String getDisplayServerId() {
		return (StringUtils.isEmpty(serverId)) ? "ZD" : serverId;
	}
	
	/**
	 * @return The server id of the file corresponding to this thumbnail.
	 */
	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	/**
	 * @return The file id of the file corresponding to this thumbnail.
	 */
	public long getFileId() {
		return fileId;
	}
	
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

    @Override
    protected Storage.StorageType getStorageType() {
        return Storage.StorageType.Thumbnail;
    }

    @Override
    protected String getSubtree(int depth) {
        String subtree = null;
        
        switch (depth) {
        case 0:
            subtree = getDisplayServerId();
            break;
        default:
            int idx = depth - 1;
            String fileIdString = Long.toString(getFileId());
            if ((idx >= 0) && (idx < fileIdString.length())) {
                subtree = fileIdString.substring(idx, idx + 1);
            }
            break;
        }
        
        return subtree;
    }

    @Override
    protected String getBaseName() {
        return Long.toString(getFileId());
    }

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// Adds file ID and server ID to the inherited hash, matching equals().
		int result = super.hashCode();
		result = prime * result + (int) (fileId ^ (fileId >>> 32));
		result = prime * result
				+ ((serverId == null) ? 0 : serverId.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Uses instanceof, unlike CachedFile's exact class check, so subclass instances can
		// compare equal.
		if (!(obj instanceof Thumbnail)) {
			return false;
		}
		Thumbnail other = (Thumbnail) obj;
		if (fileId != other.fileId) {
			return false;
		}
		if (serverId == null) {
			if (other.serverId != null) {
				return false;
			}
		} else if (!serverId.equals(other.serverId)) {
			return false;
		}
		return true;
	}
}
