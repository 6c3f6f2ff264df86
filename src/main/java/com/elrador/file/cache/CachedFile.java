package com.elrador.file.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ResourceType;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.Storage;
import com.elrador.file.RemoteFile;
import com.elrador.utils.FileUtils;
import com.elrador.utils.TypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Representation of a file in the cache.
 */
public class CachedFile extends DBRow {

    private static final String TAG = CachedFile.class.getSimpleName();

    /**
     * Regex character class of colon, backslash, slash, asterisk, question mark, pipe and angle
     * brackets. Each match in a generated file or directory name becomes an underscore.
     */
    public static final String INVALID_CHAR_PATTERN = "[:\\\\/*?|<>]";
    
    private static final String TABLE_NAME = "cached_files";

    private long localFileId;
    private ResourceType type;
    private FileCategory category;
    private String digest;
    private long size;
    private boolean isComplete;
    private boolean isOriginal;
    private long lastAccessed;
    private boolean userDownload;
    /**
     * Resolved lazily by getCachePath(). A null or empty value means no path has been chosen yet.
     * Stored in the path column.
     */
    private String path;
    /**
     * Never written by getValues() or read by initFromCursor(), so entries loaded from the
     * database start with false.
     */
    private boolean useAltExternalStorage;

    /**
     * Retrieves the CachedFile for the given RemoteFile/ResourceType
     * combination. If it doesn't already exist, this method will construct
     * one.
     * 
     * @return CachedFile for the given parameters
     */
    public static CachedFile getForFileAndType(
            RemoteFile remoteFile, ResourceType resourceType) {
        // The entry returned here is not saved. A newly constructed one exists only in memory
        // until save(). Without a database it carries no local file ID or type at all.
        CachedFile c;
        
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getForfileAndType() for " +
                        "non-existent database.");
            c = new CachedFile();
        } else {
            // Rows are matched by the type's ordinal, so reordering ResourceType constants changes
            // which stored rows match.
            c = db.getRecord(CachedFile.class, SQL.CACHE_GET_BY_CLIENT_ID_AND_TYPE,
                              remoteFile.getId(), resourceType.ordinal());

            if (c == null) {
                c = new CachedFile();
                c.setLocalFileId(remoteFile.getId());
                c.setType(resourceType);
                c.setComplete(false);
                c.setOriginal(resourceType.isOriginal());
            }
            // The category is refreshed from the RemoteFile on every call, including for existing
            // rows, but it is only persisted on the next save().
            c.setCategory(remoteFile.getCategory());
        }
        
        return c;
    }
    
    /**
     * Returns the full path to the fully-cached file for the given file with
     * the given file ID.<br/><br/>
     * 
     * @return The Uri of the cached file, or null if not available
     */
    public static Uri getCachePath(String providerName, long providerFileId) {
        // Any NullPointerException on the way yields null instead, for example from an unknown
        // file ID or a path that cannot be determined.
        Uri uri = null;
        try {
            RemoteFile file = RemoteFile.getByFileId(providerFileId, providerName);
            CachedFile cFile = getForFileAndType(file, ResourceType.DOWNLOAD);
            uri = Uri.fromFile(cFile.getCachePath());
        } catch (NullPointerException e) {
        }
                
        return uri;
    }
    
    /**
     * Retrieves all the CachedFile objects for the RemoteFile with the
     * given local file ID, regardless of the state of the cache for the entries.
     * @param localFileId Local file ID of the RemoteFile to query
     * @return All cache entries for the given local file ID
     */
    public static List<CachedFile> getAllByLocalFileId(long localFileId) {
        List<CachedFile> files;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getAllByFileId() for " +
                        "non-existent database.");
            files = new ArrayList<CachedFile>();
        } else {
            files = db.getList(CachedFile.class, SQL.CACHE_GET_ALL_BY_LOCAL_FILE_ID, localFileId);
        }        
        return files;
    }
    
    /**
     * Returns a list of up to pageSize CachedFile objects, starting from afterId.
     * @param pageSize The maximum number of CachedFile objects to return
     * @param afterId The id from which the returned CachedFiles start
     * @return A selection of all cache entries
     */
    public static List<CachedFile> getAllCachedFiles(int pageSize, long afterId) {
        List<CachedFile> results;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getAllCachedFiles() for "
                    + "non-existent database.");
            // Unlike the other lookups, this fallback list is immutable.
            results = Collections.emptyList();
        } else {
            // Parameters bind in this order: afterId first, then pageSize. To page, pass the last
            // ID from the previous page.
            results = db.getList(CachedFile.class, SQL.CACHE_GET_ALL_FILES, afterId, pageSize);
        }
        return results;
    }
    
    /**
     * Returns a list of up to pageSize CachedFile instances which should be retired from
     * the cache due to LRU scheme, with the highest priority files for retirement earlier
     * in the list.
     * @param pageSize The maximum number of CachedFile objects to return
     * @return The oldest CachedFile objects
     */
    public static List<CachedFile> getOldestNonDownloads(int pageSize) {
        List<CachedFile> results;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getOldest() for non-existent database.");
            results = new ArrayList<CachedFile>();
        } else {
            results = db.getList(CachedFile.class, SQL.CACHE_GET_ALL_ORDER_ACCESS, pageSize);
        }
        return results;
    }
    
    /**
     * Retrieves the total cache size (in bytes).
     * @param includeDownloads True to include files marked <tt>user_downloaded</tt>,
     *          false to exclude them.
     * @return The total cache size in bytes, or -1 if the database is unavailable
     */
    public static long getTotalCacheSize(boolean includeDownloads) {
        long results;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getTotalCacheSize() for "
                        + "non-existent database.");
            // -1 means the size is unknown. Check for it before adding it to other sizes.
            results = -1L;
        } else {
            if (includeDownloads) {
                results = db.getRecord(Long.class, SQL.CACHE_GET_TOTAL_SIZE).longValue();
            } else {
                results = db.getRecord(Long.class, SQL.CACHE_GET_TOTAL_SIZE_WITHOUT_DOWNLOADS).longValue();
            }
        }
        return results;
    }
    
    /**
     * Invalidates all cache files associated with a RemoteFile.
     * @param file The RemoteFile being invalidated
     */
    public static void invalidate(RemoteFile file) {
        List<CachedFile> caches = CachedFile.getAllByLocalFileId(file.getId());
        for (CachedFile c : caches) {
            // Removes the disk file and the row, but leaves the RemoteFile's cache status
            // untouched, unlike delete().
            c.deleteSkipUpdate();
        }
    }

    public CachedFile() {
        super();
    }

    /**
     * The local file ID of the RemoteFile for which this resource is
     * being cached.
     * 
     * @return Local file ID of the RemoteFile
     */
    public long getLocalFileId() {
        return localFileId;
    }

    public void setLocalFileId(long localFileId) {
        this.localFileId = localFileId;
    }

    /**
     * The type of the resource being cached.
     * 
     * @return ResourceType of this resource
     */
    public ResourceType getType() {
        return type;
    }

    public void setType(ResourceType type) {
        this.type = type;
    }

    /**
     * The category of RemoteFile being cached.
     * 
     * @return Category of the RemoteFile
     */
    public FileCategory getCategory() {
        return category;
    }

    public void setCategory(FileCategory category) {
        this.category = category;
    }
    
    /**
     * Digest of the file.
     * 
     * @return Digest of the file
     */
    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }
    
    /**
     * Size of the cached resource in bytes, as of update time.
     * 
     * @return Size of the cache in bytes
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Whether the copy has been cached in full or in part.
     * 
     * @return True if the file is cached in full, false if only in part
     */
    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    /**
     * Whether the cache entry refers to the full original file.
     * 
     * @return True if the file is the original copy, false otherwise.
     */
    public boolean isOriginal() {
        return isOriginal;
    }

    public void setOriginal(boolean isOriginal) {
        this.isOriginal = isOriginal;
    }

    /**
     * The last time the cache entry was accessed, used to determine which
     * entries should be pruned first. This is recorded in milliseconds
     * according to System.currentTimeMillis()
     * 
     * @return Timestamp of the last time the cache entry was accessed
     */
    public long getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    /**
     * Whether this cache file was downloaded manually by the user.
     */
    public boolean isUserDownload() {
        return userDownload;
    }

    public void setUserDownload(boolean downloaded) {
        // Only a real change clears the path. Setting the same value keeps an already resolved
        // path.
        if (downloaded != userDownload) {
            userDownload = downloaded;
            
            // Reset path so it gets regenerated with the new value
            path = null;
        }
    }

    /**
     * Retrieves the RemoteFile to which this path refers
     * 
     * @return RemoteFile
     */
    public RemoteFile getRemoteFile() {
        RemoteFile file = RemoteFile.getById(getLocalFileId());
        
        return file;
    }

    /**
     * Returns whether this cache metadata object refers to an
     * actual file in the cache directory.
     * 
     * @return True if the cached file for the CachedFile object exists, false otherwise
     */
    public boolean isCached() {
        boolean cached = false;
        
        if (!isComplete()) {
            // An incomplete entry is never considered cached
            cached = false;
        } else {
            // File claims to be cached -- is it
            File cachePath = getCachePath();
            cached = cachePath.exists();
        }
        
        return cached;
    }   

    /**
     * Retrieves the cached file for the CachedFile object.
     * 
     * @return File on disk, either cached file or proposed default location,
     *         or null if no path can be determined
     */
    public File getCachePath() {
        // Has a side effect: the first call picks and stores a path, taking the extension from the
        // remote file name. Returns null only when no RemoteFile exists for the local file ID.
        File file = null;
        
        if (StringUtils.isEmpty(path)) {
            setCachePathWithExtension(null);
            if (path == null) {
                return file;
            }
        }
        
        file = new File(path);
        return file;
    }

    /**
     * Resets the cache path associated with the CachedFile. If a path isn't previously
     * set, this function does nothing.  If this function is called, the user will have to
     * call setCachePathWithExtension again before reading/writing to the file.
     */
    public void resetCachePath() {
        path = null;
    }

    /**
     * Sets the cache path. If there is already a path associated with the
     * CachedFile, change its extension to the given one, renaming
     * the file if necessary. Invoke this method before writing to the cache and
     * having this work properly.  If no extension can be determined, the extension
     * will be left as null.  If a path is already set for the cache file, this function
     * forces a rename of the file to conform to the new extension.
     * 
     * @param extension Extension of the file
     */
    public void setCachePathWithExtension(String extension) {
        String newPath;
        
        if (!StringUtils.isEmpty(path)) {   
            File existingFile = new File(path);
            
            String existingExt = StringUtils.substringAfterLast(path, ".");
            // No extension or the same extension: nothing to rename.
            if (extension == null || extension.equals(existingExt)) {
                return;
            }
            
            // Example: ".../42_1.tmp" with "mp3" becomes ".../42_1.mp3". A path without a dot gets
            // the extension appended, because substringBeforeLast returns the whole string.
            newPath = StringUtils.substringBeforeLast(path, ".") + "." + extension;
            
            // Rename the existing file to conform to the new extension
            if (existingFile.exists()) {
                File newFile = new File(newPath);
                // The stored path switches to the new name regardless of the renameTo result.
                existingFile.renameTo(newFile);
            }
            
            path = newPath;
        } else {
            RemoteFile file = getRemoteFile();
            if (file == null) {
                return;
            }
            
            // User downloads of DOWNLOAD or STREAM go to the Downloads tree under the original
            // name. Everything else goes to the flat cache directory as localFileId_typeOrdinal.
            // getStorageType() applies the same rule and must stay in sync.
            boolean useExternal = this.isUserDownload() &&
                    (getType() == ResourceType.DOWNLOAD || getType() == ResourceType.STREAM);
            
            String fileName;
            if (useExternal) {
                fileName = StringUtils.substringBeforeLast(file.getFileName(), ".");
            } else {
                // Example: local file ID 42 with type ordinal 1 gives "42_1", then "42_1.jpg" with
                // an extension.
                fileName = this.getLocalFileId() + "_" + this.getType().ordinal();
            }
                        
            // The remote name supplies the extension only when the caller passed none.
            if ( (extension == null) && (file.getFileName() != null) ) {
                extension = FileUtils.getExtension(file.getFileName());
            }
            
            if (extension != null) {
                fileName += "." + extension;
            }
            
            // Sanitizing runs after the extension is appended, so the extension is cleaned too.
            fileName = fileName.replaceAll(INVALID_CHAR_PATTERN, "_");
            
            File dir;
            if (useExternal) {
                dir = Storage.getMediaStorageDirectory(shouldUseAltExternalStorage(), Storage.StorageType.Downloads);
                
                // This local list shadows the path field. The assignment at the end of the method
                // still targets the field.
                LinkedList<String> path = new LinkedList<String>();
                RemoteFile parentFile = file.getParent();
                // Inserting at the front builds the chain root-first. The super root is excluded,
                // so it never becomes a folder. Parents A then B give Downloads/A/B/name.
                while (parentFile != null && !parentFile.isSuperRoot()) {
                    path.add(0, parentFile.getFileName());
                    parentFile = parentFile.getParent();
                }
                
                // Create the path of sub-directories
                for (String dirName : path) {
                    dir = new File(dir, dirName.replaceAll(INVALID_CHAR_PATTERN, "_"));
                }
            } else {
                dir = Storage.getStorageDirectory(Storage.StorageType.Cache);
            }
            
            File cacheFile = new File(dir, fileName);
            newPath = cacheFile.getAbsolutePath();
        }
        
        path = newPath;
    }
    
    /**
     * Finishes a download operation by updating the entry's size and
     * completion status and by updating the status of the associated
     * RemoteFile object
     */
    public void finishDownload() {
        // Completion, size and access time change only if the file is on disk, but the row is
        // saved either way.
        File cachePath = getCachePath();
        
        if (cachePath.exists()) {
            setComplete(true);
            setSize(cachePath.length());
            setLastAccessed(System.currentTimeMillis());
            
            RemoteFile.validateResourceCached(this);
        }

        this.save();
    }
    
    public boolean shouldUseAltExternalStorage() {
        return useAltExternalStorage;
    }

    public void setUseAltExternalStorage(boolean useAltExternalStorage) {
        this.useAltExternalStorage = useAltExternalStorage;
    }

    public boolean isOnExternalStorage() {
        // Reads the field directly and never resolves a path, so an unresolved entry reports
        // false. Only these two literal prefixes count.
        return (path != null) && (path.startsWith("/mnt/sdcard") || path.startsWith("/sdcard"));
    }

    public Storage.StorageType getStorageType() {
        boolean useExternal = this.isUserDownload() &&
                (getType() == ResourceType.DOWNLOAD || getType() == ResourceType.STREAM);

        return useExternal ? Storage.StorageType.Downloads : Storage.StorageType.Cache;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Identity is the inherited state plus local file ID and type. Path, size and flags do not
        // count. Changing either key field while the object sits in a hash-based collection makes
        // it unfindable.
        int result = super.hashCode();
        result = prime * result + (int) (localFileId ^ (localFileId >>> 32));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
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
        // Exact class match, so a subclass instance never equals a CachedFile.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CachedFile other = (CachedFile) obj;
        if (localFileId != other.localFileId) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        return true;
    }

    @Override
    public void delete() {
        // Order: the disk file first, then the RemoteFile status, then the database row.
        File cacheFile = this.getCachePath();
        
        // Delete the cache file if it exists
        if (cacheFile != null && cacheFile.exists()) {
            Log.i(TAG, "Deleting cached file: " + this.getLocalFileId() + "_"
                    + this.getType());

            cacheFile.delete();
        }
        
        RemoteFile.validateResourceCached(this, true);
        
        super.delete();
    }

    /**
     * Delete the cache object and the corresponding physical file, but without updating
     * the RemoteFile object's cache status.
     */
    public void deleteSkipUpdate() {
        File cacheFile = this.getCachePath();
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        
        super.delete();
    }
    
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getValues() {
        // Type and category are stored as ordinals, and initFromCursor() maps them back.
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("local_file_id", getLocalFileId());
        values.put("type", getType().ordinal());
        values.put("category", category.ordinal());
        values.put("digest", getDigest());
        values.put("size", getSize());
        values.put("is_complete", isComplete());
        values.put("is_original", isOriginal());
        values.put("last_accessed", getLastAccessed());
        values.put("user_downloaded", isUserDownload());
        values.put("path", path);

        return values;
    }
    
    @Override
    protected int initFromCursor(Cursor c) {
        // Reads by position, so the query must select columns in exactly this order. Returns 12,
        // the number of columns consumed.
        int pos = 0;
        setId(c.getLong(pos++));
        setLocalFileId(c.getLong(pos++));
        setType(ResourceType.fromInt(c.getInt(pos++)));
        setCategory(FileCategory.getFileType(c.getInt(pos++)));
        setDigest(c.getString(pos++));
        setSize(c.getLong(pos++));
        setComplete(TypeUtils.getBooleanValue(c.getInt(pos++)));
        setOriginal(TypeUtils.getBooleanValue(c.getInt(pos++)));
        setLastAccessed(c.getLong(pos++));
        // This column is skipped
        pos++;
        // Must come before the path is read. A changed flag clears path, which would wipe a value
        // loaded first.
        setUserDownload(TypeUtils.getBooleanValue(c.getInt(pos++)));
        path = c.getString(pos++);

        return pos;
    }
    
    @Override
    public String toString() {
        // Performs a RemoteFile lookup every time it is called.
        return TAG + " Type: " + getType() + " " + getRemoteFile();
    }
}
