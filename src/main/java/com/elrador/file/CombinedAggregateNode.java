package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.interfaces.ZumoCombinedAggregateBase;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.services.R;
import com.elrador.file.cache.Thumbnail;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.CombinedAggregateSyncTask;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a combined aggregate node (a grouping of a server's videos and photos) or one of its
 * media leaves in the SQLite database. Rows live in combined_aggr; the cache flags come from the
 * matching remote_files row.
 */
public class CombinedAggregateNode extends DBRow implements ZumoCombinedAggregateBase {
    /**
     * Milliseconds, compared against System.currentTimeMillis() minus lastFetched.
     */
    private static final int LIST_DELAY = 10000;  // 10 seconds
    /**
     * File id reserved for the local super root, whose children are the top-level nodes of every
     * server. Its parent id -9 is no row id, so the super root has no parent.
     */
    private static final int SUPER_ROOT_ID = -5;
    private static final int SUPER_ROOT_PARENT_ID = -9;

    private static final String TABLE_NAME = "combined_aggr";

    private static final String TAG = CombinedAggregateNode.class.getSimpleName();

    private long mediaId;
    /**
     * -1 means no file id. getByFileId returns null for it.
     */
    private long fileId = -1;
    private String serverId;
    private String fileName;
    private long fileSize;
    private long lastModified;
    /**
     * Row id of the parent node in this table, not a server id.
     */
    private long parentId;
    private String relativePath;
    private boolean leaf;
    private FileCategory category = FileCategory.Other;
    private long lastFetched;

    // Joined from remote_files, never written to combined_aggr
    private boolean fileCached;
    private boolean userDownload;

    // Cache the super root so that we don't need to requery the db
    private static CombinedAggregateNode superRoot;

    /** Clears the cached super root */
    public static synchronized void clearNodeCache() {
        superRoot = null;
    }

    public static synchronized CombinedAggregateNode getSuperRoot() {
        if (superRoot == null) {
            superRoot = getByFileId(SUPER_ROOT_ID, "");
        }

        if (superRoot == null) {
            // Check that the super root exists and create it if not
            superRoot = new CombinedAggregateNode();
            superRoot.setServerId("");
            superRoot.setMediaId(SUPER_ROOT_ID);
            superRoot.setFileId(SUPER_ROOT_ID);
            superRoot.setParentId(SUPER_ROOT_PARENT_ID);
            superRoot.setLeaf(false);
            superRoot.setFileName(ZumoDroid.getInstance().getResources().
                    getString(R.string.videos_and_photos));
            superRoot.save();
        }

        return superRoot;
    }

    public static CombinedAggregateNode getById(long id) {
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getById() for non-existent database.");

            return null;
        } else {
            return db.getRecord(CombinedAggregateNode.class, SQL.COMBINED_AGGR_GET_BY_ID, id);
        }
    }

    public static CombinedAggregateNode getByFile(ZumoIdentifiable zumoFile) {
        // A null file maps to the super root.
        if (zumoFile == null) return getSuperRoot();

        return getByFileId(zumoFile.getFileId(), zumoFile.getServerId());
    }

    /**
     * Returns the node with the given serverId and fileId. A leaf listed under several nodes has
     * one row per node; any of them is returned, as they carry the same file.
     */
    public static CombinedAggregateNode getByFileId(long fileId, String serverId) {
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getByFileId() for non-existent database.");

            return null;
        } else if (fileId == -1) {
            return null;
        } else {
            // Null server ids are stored and matched as "", which is also the super root's key.
            if (serverId == null) serverId = "";
            return db.getRecord(CombinedAggregateNode.class, SQL.COMBINED_AGGR_GET_BY_FILE_ID, fileId, serverId);
        }
    }

    /** Removes every node of the given server. */
    public static void deleteByServer(String serverId) {
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke deleteByServer() for non-existent database.");
        } else {
            db.executeQuery(SQL.COMBINED_AGGR_DELETE_BY_SERVER, serverId == null ? "" : serverId);
        }
    }

    /** Returns true iff the given aggregate is the special root node in the database */
    public static boolean isSuperRoot(ZumoCombinedAggregate aggregate) {
        return aggregate != null && aggregate.getFileId() == SUPER_ROOT_ID;
    }

    public boolean isSuperRoot() {
        return getFileId() == SUPER_ROOT_ID;
    }

    @Override
    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    @Override
    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    @Override
    public boolean isNode() {
        return !isLeaf();
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    @Override
    public FileCategory getCategory() {
        return category;
    }

    public void setCategory(FileCategory category) {
        // The column stores an ordinal, so a missing category is kept as Other.
        this.category = category == null ? FileCategory.Other : category;
    }

    public long getLastFetched() {
        return lastFetched;
    }

    public void setLastFetched(long lastFetched) {
        this.lastFetched = lastFetched;
    }

    @Override
    public boolean isFileCached() {
        return fileCached;
    }

    public void setFileCached(boolean fileCached) {
        this.fileCached = fileCached;
    }

    @Override
    public boolean isUserDownload() {
        return userDownload;
    }

    public void setUserDownload(boolean userDownload) {
        this.userDownload = userDownload;
    }

    /**
     * Returns the parent node, or null for the super root or a node whose parent row is gone.
     */
    public CombinedAggregateNode getParent() {
        if (getParentId() < 0) {
            return null;
        }
        return getById(getParentId());
    }

    private List<CombinedAggregateNode> getChildren() {
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");

            return new ArrayList<CombinedAggregateNode>();
        } else if (getId() == NO_ID) {
            return new ArrayList<CombinedAggregateNode>();
        } else {
            return db.getList(CombinedAggregateNode.class, SQL.COMBINED_AGGR_GET_CHILDREN, getId());
        }
    }

    public long getNumChildren() {
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getNumChildren() for non-existent database.");

            // -1 signals no database, distinct from 0 children.
            return -1;
        } else {
            return db.getRecord(Long.class, SQL.COMBINED_AGGR_GET_NUM_CHILDREN, getId());
        }
    }

    /**
     * Children with nodes first, then by relative path and name, ignoring case.
     */
    public List<CombinedAggregateNode> getSortedChildren() {
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getSortedChildren() for non-existent database.");

            return Collections.emptyList();
        } else if (getId() == NO_ID) {
            return Collections.emptyList();
        } else {
            final String query = SQL.COMBINED_AGGR_GET_CHILDREN.getQuery() +
                    " ORDER BY v.is_leaf, v.relative_path COLLATE NOCASE, v.file_name COLLATE NOCASE";
            return db.getList(CombinedAggregateNode.class, query, getId());
        }
    }

    /**
     * Starts a CombinedAggregateSyncTask when the node was last fetched more than LIST_DELAY ago,
     * or at once when it has no children yet. Returns whether a refresh was started.
     */
    public boolean updateIfNecessary(SyncTask.SyncTaskListener handler) {
        boolean refreshed = false;
        long updateDelayMs = LIST_DELAY;

        if (getNumChildren() == 0)
            updateDelayMs = 2;  // no children yet, so query the server again almost immediately

        if (System.currentTimeMillis() - getLastFetched() >= updateDelayMs) {
            new CombinedAggregateSyncTask(this, handler).enqueue();

            refreshed = true;
        }

        return refreshed;
    }

    /**
     * Stores the server's listing of this node's children. Each listed child is matched against
     * this node's existing children by server and file id, so a leaf that several nodes list keeps
     * one row under each of them. Children of this server that the listing no longer holds are
     * removed; under the super root, other servers' children are left alone.
     */
    public void processChildren(List<ZumoCombinedAggregate> aggregates, String serverId) {
        if (serverId == null) serverId = "";

        Map<String, CombinedAggregateNode> existing = new HashMap<String, CombinedAggregateNode>();
        for (CombinedAggregateNode child : getChildren()) {
            if (!isSuperRoot() || StringUtils.equals(child.getServerId(), serverId)) {
                existing.put(childKey(child.getServerId(), child.getFileId()), child);
            }
        }

        for (ZumoCombinedAggregate data : aggregates) {
            String dataServerId = data.getServerId() == null ? "" : data.getServerId();
            CombinedAggregateNode child = existing.remove(childKey(dataServerId, data.getFileId()));

            if (child == null) {
                child = new CombinedAggregateNode();
            } else if (data.getLastModified() != child.getLastModified() ||
                    data.getFileSize() != child.getFileSize()) {
                // The content changed, so thumbnails and previews fetched for it are stale
                RemoteFile rFile = RemoteFile.getByFileId(data.getFileId(), dataServerId);
                if (rFile != null) {
                    rFile.invalidateAllCachedContent(false);
                } else {
                    for (Thumbnail thumbnail : Thumbnail.getAllForFile(child)) {
                        thumbnail.delete();
                    }
                }
            }

            child.setMediaId(data.getMediaId());
            child.setFileId(data.getFileId());
            child.setServerId(dataServerId);
            child.setFileName(data.getFileName());
            child.setFileSize(data.getFileSize());
            child.setLastModified(data.getLastModified());
            child.setParentId(getId());
            child.setRelativePath(data.getRelativePath());
            child.setLeaf(data.isLeaf());
            child.setCategory(data.getCategory());
            child.save();
        }

        // Whatever is left was not listed by the server
        for (CombinedAggregateNode child : existing.values()) {
            child.delete();
        }
    }

    private static String childKey(String serverId, long fileId) {
        return (serverId == null ? "" : serverId) + "/" + fileId;
    }

    public ZumoCombinedAggregate asZumoCombinedAggregate() {
        // The two cache flags are added because they are not table columns in getValues.
        ContentValues values = getValues(false);
        values.put("file_cached", isFileCached());
        values.put("user_downloaded", isUserDownload());
        return new ZumoCombinedAggregate(values);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getValues() {
        return getValues(true);
    }

    public ContentValues getValues(boolean createBlankStrings) {
        // The super root's name follows the current locale
        if (isSuperRoot()) {
            setFileName(ZumoDroid.getInstance().getResources().getString(R.string.videos_and_photos));
        }

        final ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("metadata_id", getMediaId());
        values.put("file_id", getFileId());
        values.put("server_id", valueForString(getServerId(), createBlankStrings));
        values.put("file_name", valueForString(getFileName(), createBlankStrings));
        values.put("size", getFileSize());
        values.put("last_modified", getLastModified());
        values.put("parent_id", getParentId());
        values.put("relative_path", valueForString(getRelativePath(), createBlankStrings));
        values.put("is_leaf", isLeaf());
        values.put("category", getCategory().ordinal());
        values.put("last_fetched", getLastFetched());
        return values;
    }

    @Override
    protected int initFromCursor(Cursor cursor) {
        // Column order of combined_aggr, then the two flags the COMBINED_AGGR queries join from
        // remote_files (NULL, read as false, when there is no remote file).
        int index = 0;
        setId(cursor.getLong(index++));
        setMediaId(cursor.getLong(index++));
        setFileId(cursor.getLong(index++));
        setServerId(cursor.getString(index++));
        setFileName(cursor.getString(index++));
        setFileSize(cursor.getLong(index++));
        setLastModified(cursor.getLong(index++));
        setParentId(cursor.getLong(index++));
        setRelativePath(cursor.getString(index++));
        setLeaf(TypeUtils.getBooleanValue(cursor.getInt(index++)));
        setCategory(FileCategory.getFileType(cursor.getInt(index++)));
        setLastFetched(cursor.getLong(index++));
        setFileCached(TypeUtils.getBooleanValue(cursor.getInt(index++)));
        setUserDownload(TypeUtils.getBooleanValue(cursor.getInt(index++)));

        return index;
    }

    @Override
    public int hashCode() {
        return (int) (getId() % Integer.MAX_VALUE);
    }

    @Override
    public boolean equals(Object other) {
        // Equality is by row id alone, so a freshly loaded copy of a node equals the cached
        // instance.
        return this == other || (other instanceof CombinedAggregateNode &&
                          ((CombinedAggregateNode)other).getId() == getId());
    }

    @Override
    public String toString() {
        return super.toString() + " Name=" + getFileName() +
                                  ", ServerId=" + getServerId() +
                                  ", FileId=" + getFileId();
    }
}
