/*
 * Maps rows of the video_nodes SQLite table to objects that are either folders or playable videos,
 * telling them apart by negative width and height, and exposes tree navigation over those rows.
 * Lookups go through the shared Database singleton. Two fixed roots are cached in static fields
 * until clearNodeCache: the super root (fileId -5) and the downloaded root (fileId -6), whose
 * parent is the super root. Server listings enter through processChildren, which calls
 * updateFromServer for each entry to insert or refresh rows and invalidate thumbnails, then
 * deletes local children the server no longer lists. Rows are written through getValues and save,
 * or in bulk through an InsertHelper whose bind order mirrors the column order read by
 * initFromCursor; asZumoVideo turns a row back into the parcelable form.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.interfaces.ZumoVideoBase;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.services.R;
import com.elrador.file.cache.Thumbnail;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.VideoSyncTask;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/** Represents a video node or a directory of videos in the SQLite database */
public class VideoNode extends DBRow implements ZumoVideoBase {
    /**
     * Minimum age in milliseconds of lastFetched before updateIfNecessary queues another sync for
     * a node that already has children.
     */
    private static final int LIST_DELAY = 10000;  // 10 seconds
    /**
     * fileId and mediaId of the top-level node; getSuperRoot looks it up with an empty server id,
     * so there is one super root per database whatever the server.
     */
    private static final int SUPER_ROOT_ID = -5;
    /**
     * Parent id written for the super root; it differs from -1, so getParent does not throw for
     * the super root and instead looks up id -9.
     */
    private static final int SUPER_ROOT_PARENT_ID = -9;

    private static final String TABLE_NAME = "video_nodes";

    private static final String TAG = VideoNode.class.getSimpleName();

    /**
     * Stored in the metadata_id column.
     */
    private long mediaId;
    /**
     * -1 means no file; getByFileId returns null for it without querying.
     */
    private long fileId = -1;
    private String serverId;
    private String fileName;
    private long lastModified;

    private long parentId;
    /**
     * Epoch milliseconds compared with System.currentTimeMillis in updateIfNecessary; within this
     * class only initFromCursor assigns it.
     */
    private long lastFetched;

    private long fileSize;
    /**
     * fileCached and userDownload are read from the cursor, but neither getValues nor
     * performBulkInsert writes them; asZumoVideo adds them separately.
     */
    private boolean fileCached;
    private boolean userDownload;

    // Video Node-specific values
    private double duration;
    /**
     * Together with height, negative values mark a folder rather than a video; see isNode.
     */
    private int width;
    private int height;
    private boolean canOpen;
    private boolean userDefined;
    private boolean bookmarked;
    private String relativePath;
    /**
     * Each stream list is stored as one text column joined by TypeUtils.joinStrings and split back
     * with TypeUtils.toStringList.
     */
    private List<String> audioStreams;
    private List<String> subtitleStreams;
    private String album;
    private long albumId;
    private long dateTaken;
    private boolean drmProtected;

    // Cache the super root and user downloaded nodes so that we don't need to requery the db
    private static VideoNode superRoot;
    /**
     * Both caches are guarded by the class lock of the synchronized static methods;
     * getUserDownloadedRoot calls getSuperRoot while holding that lock, which works because Java
     * monitors are reentrant.
     */
    private static VideoNode userDownloadedRoot;

    /** Clears the cached super root and user downloaded nodes */
    public static synchronized void clearNodeCache() {
        // Only drops the references; the next getSuperRoot or getUserDownloadedRoot call reloads
        // the row from the database or recreates it.
        superRoot = null;
        userDownloadedRoot = null;
    }

    /**
     * Returns the cached super root, loading it by fileId -5 and an empty server id on first use
     * and inserting a new row when the lookup gives null.
     */
    public static synchronized VideoNode getSuperRoot() {
        if (superRoot == null) {
            superRoot = getByFileId(SUPER_ROOT_ID, "");
        }

        if (superRoot == null) {
            // Check that the super root exists and create it if not
            superRoot = new VideoNode();
            superRoot.setServerId("");
            superRoot.setMediaId(SUPER_ROOT_ID);
            superRoot.setFileId(SUPER_ROOT_ID);
            superRoot.setParentId(SUPER_ROOT_PARENT_ID);
            // Negative dimensions mark this as a node
            superRoot.setDuration(-1);
            superRoot.setHeight(-1);
            superRoot.setWidth(-1);

            superRoot.setFileName(ZumoDroid.getInstance().getResources().
                    getString(R.string.videos));
            superRoot.setAlbum("");
            superRoot.setDrmProtected(false);
            // Persisting the row here lets later calls find it through getByFileId instead of
            // building another one.
            superRoot.save();
        }

        return superRoot;
    }

    /**
     * Same lazy load-or-create pattern as getSuperRoot with fileId -6; the parent is the super
     * root's row id, so this node sits directly under the super root.
     */
    public static synchronized VideoNode getUserDownloadedRoot() {
        if (userDownloadedRoot == null) {
            userDownloadedRoot = getByFileId(-6, "");
        }

        if (userDownloadedRoot == null) {
            // Create the downloaded root if no root exists
            userDownloadedRoot = new VideoNode();
            userDownloadedRoot.setServerId("");
            userDownloadedRoot.setMediaId(-6);
            userDownloadedRoot.setFileId(-6);
            // This call may create the super root first, so its id exists before this row refers
            // to it.
            userDownloadedRoot.setParentId(getSuperRoot().getId());
            // Negative dimensions mark this as a node
            userDownloadedRoot.setDuration(-1);
            userDownloadedRoot.setHeight(-1);
            userDownloadedRoot.setWidth(-1);

            userDownloadedRoot.setFileName(ZumoDroid.getInstance().getResources().
                    getString(R.string.downloaded));
            userDownloadedRoot.setDrmProtected(false);
            userDownloadedRoot.save();
        }

        return userDownloadedRoot;
    }

    /**
     * Pages through every video row using SQL.VIDEO_GET_ALL_VIDEOS with size and offset as query
     * arguments; without a database the result is an empty immutable list.
     */
    public static List<VideoNode> getAllVideos(int size, int offset) {
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getAllVideos() for non-existent database.");

            return Collections.emptyList();
        } else {
            return db.getList(VideoNode.class, SQL.VIDEO_GET_ALL_VIDEOS, size, offset);
        }
    }

    /**
     * Without a database this returns a blank unsaved node rather than null, so a non-null result
     * does not prove the row exists.
     */
    public static VideoNode getById(long id) {
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getById() for non-existent database.");

            return new VideoNode();
        } else {
            return db.getRecord(VideoNode.class, SQL.VIDEO_GET_BY_ID, id);
        }
    }

    /**
     * A null file maps to the super root, so callers with no file get the top of the tree.
     */
    public static VideoNode getByFile(ZumoIdentifiable zumoFile) {
        if (zumoFile == null) return getSuperRoot();

        return getByFileId(zumoFile.getFileId(), zumoFile.getServerId());
    }

    /** Returns the VideoNode that corresponds to the given serverId and fileId */
    public static VideoNode getByFileId(long fileId, String serverId) {
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getByRemoteId() for non-existent database.");

            return new VideoNode();
        } else if (fileId == -1) {
            return null;
        } else {
            // Null server ids are queried as an empty string, the same value both roots are stored
            // with.
            if (serverId == null) serverId = "";
            return db.getRecord(VideoNode.class, SQL.VIDEO_GET_BY_FILE_ID, fileId, serverId);
        }
    }

    /** Returns the VideoNode that corresponds to the given serverId and videoNodeId */
    public static VideoNode getByNodeId(long nodeId, String serverId) {
        // Same order of checks as getByFileId, but the match is on the node's own id together with
        // its server id.
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getByNodeId() for non-existent database.");

            return new VideoNode();
        } else if (nodeId == -1) {
            return null;
        } else {
            if (serverId == null) serverId = "";
            return db.getRecord(VideoNode.class, SQL.VIDEO_GET_BY_NODE_ID, nodeId, serverId);
        }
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

    /**
     * Both dimensions must be negative for a folder; a row with width -1 and height 480 counts as
     * a leaf. isLeaf and isVideo are just the negation of this.
     */
    @Override
    public boolean isNode() {
        // For video nodes, leaves are indicated by having a non-negative height or width
        return getWidth() < 0 && getHeight() < 0;
    }

    @Override
    public boolean isLeaf() {
        return !isNode();
    }

    @Override
    public boolean isVideo() {
        return isLeaf();
    }

    /** Returns true iff the given VideoNode is the special root node in the database */
    public static boolean isSuperRoot(ZumoVideo videoData) {
        // Static form for parcelable data that has no database row; it compares only the fileId,
        // not the server id.
        return videoData.getFileId() == SUPER_ROOT_ID;
    }

    public boolean isSuperRoot() {
        return getFileId() == SUPER_ROOT_ID;
    }

    /**
     * -6 is the fileId given to the downloaded root in getUserDownloadedRoot.
     */
    public boolean isUserDownloadedRoot() {
        return getFileId() == -6;
    }

    public boolean isRoot() {
        // A top-level node is one whose parent is the super root, which includes the downloaded
        // root; calling this may load or create the super root.
        return getParentId() == getSuperRoot().getId();
    }

    @Override
    public double getLength() {
        return getDuration();
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean getCanOpen() {
        return canOpen;
    }

    public void setCanOpen(boolean canOpen) {
        this.canOpen = canOpen;
    }

    public boolean getBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean getUserDefined() {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    @Override
    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    @Override
    public List<String> getAudioStreams() {
        return audioStreams;
    }

    public void setAudioStreams(List<String> audioStreams) {
        this.audioStreams = audioStreams;
    }

    @Override
    public List<String> getSubtitleStreams() {
        return subtitleStreams;
    }

    public void setSubtitleStreams(List<String> subtitleStreams) {
        this.subtitleStreams = subtitleStreams;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    /** Re-read the data from the database */
    public VideoNode reload() {
        // The two roots come back as the static cached instances, which are only re-read after
        // clearNodeCache; every other node is looked up again by fileId and server id, so a node
        // with fileId -1 reloads as null.
        if (isSuperRoot()) {
            return getSuperRoot();
        } else if (isUserDownloadedRoot()) {
            return getUserDownloadedRoot();
        } else {
            return getByFileId(getFileId(), getServerId());
        }
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(final long parentId) {
        this.parentId = parentId;
    }

    public long getLastFetched() {
        return lastFetched;
    }

    public void setLastFetched(final long lastFetched) {
        this.lastFetched = lastFetched;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public boolean isDrmProtected() {
        return drmProtected;
    }

    public void setDrmProtected(boolean drmProtected) {
        this.drmProtected = drmProtected;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public boolean isFileCached() {
        return fileCached;
    }

    @Override
    public void setFileCached(boolean fileCached) {
        this.fileCached = fileCached;
    }

    @Override
    public boolean isUserDownload() {
        return userDownload;
    }

    @Override
    public void setUserDownload(boolean userDownload) {
        this.userDownload = userDownload;
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.Video;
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
        // Hard code the super root and user downloaded nodes
        if (isSuperRoot()) {
            // Resets the root names from the current resources on every write, so the stored names
            // follow the active locale; this also changes this object's fileName in memory.
            setFileName(ZumoDroid.getInstance().getResources().getString(R.string.videos));
        } else if (isUserDownloadedRoot()) {
            setFileName(ZumoDroid.getInstance().getResources().getString(R.string.downloaded));
        }

        final ContentValues values = new ContentValues();
        // Unlike performBulkInsert, this includes the id column; file_cached and user_downloaded
        // are left out, and asZumoVideo adds them.
        values.put("id", getId());
        values.put("metadata_id", getMediaId());
        values.put("file_id", getFileId());
        // The createBlankStrings flag is passed to valueForString for every text column, including
        // the joined stream lists.
        values.put("file_name", valueForString(getFileName(), createBlankStrings));
        values.put("server_id", valueForString(getServerId(), createBlankStrings));
        values.put("parent_id", getParentId());
        values.put("length", getDuration());
        values.put("width", getWidth());
        values.put("height", getHeight());
        values.put("can_open", getCanOpen());
        values.put("user_defined", getUserDefined());
        values.put("bookmarked", getBookmarked());
        values.put("relative_path", valueForString(getRelativePath(), createBlankStrings));
        values.put("audio_streams",
                valueForString(TypeUtils.joinStrings(getAudioStreams()), createBlankStrings));
        values.put("subtitle_streams",
                valueForString(TypeUtils.joinStrings(getSubtitleStreams()), createBlankStrings));
        values.put("last_fetched", getLastFetched());
        values.put("last_modified", getLastModified());
        values.put("album", valueForString(getAlbum(), createBlankStrings));
        values.put("album_id", getAlbumId());
        values.put("date_taken", getDateTaken());
        values.put("drm", isDrmProtected());
        values.put("size", getFileSize());
        return values;
    }

    /**
     * Returns null when there is no database, which performBulkInsert treats as the cue to save
     * each node on its own.
     */
    public static DatabaseUtils.InsertHelper getInsertHelper() {
        DatabaseUtils.InsertHelper helper;
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot create insert helper for non-existent database.");
            helper = null;
        } else {
            helper = new DatabaseUtils.InsertHelper(db.getSQLite(), TABLE_NAME);
        }

        return helper;
    }

    /**
     * Inserts each video through the helper's prepared statement and records the new row id on the
     * node; the helper binds by column position, so the bind order below must match the table's
     * column order exactly.
     */
    public static void performBulkInsert(DatabaseUtils.InsertHelper insertHelper, List<VideoNode> videos) {
        if (insertHelper == null) {
            // No insert helper available, save each record individually
            for (VideoNode video : videos) {
                video.save();
            }

            return;
        }

        final boolean createBlankStrings = true;
        for (VideoNode video : videos) {
            insertHelper.prepareForInsert();
            // Starting at 1 and pre-incrementing makes the first bind use position 2, leaving id
            // at position 1 unbound; the last bind, size, lands at position 22.
            int index = 1;
            // Binding starts at column 2, the id column is not bound
            insertHelper.bind(++index, video.getParentId());
            insertHelper.bind(++index, video.getMediaId());
            insertHelper.bind(++index, video.getFileId());
            insertHelper.bind(++index, valueForString(video.getServerId(), createBlankStrings));
            insertHelper.bind(++index, valueForString(video.getFileName(), createBlankStrings));
            insertHelper.bind(++index, video.getLastModified());
            insertHelper.bind(++index, video.getDuration());
            insertHelper.bind(++index, video.getWidth());
            insertHelper.bind(++index, video.getHeight());
            insertHelper.bind(++index, video.getCanOpen());
            insertHelper.bind(++index, video.getUserDefined());
            insertHelper.bind(++index, video.getBookmarked());
            insertHelper.bind(++index,
                    valueForString(video.getRelativePath(), createBlankStrings));
            insertHelper.bind(++index, valueForString(TypeUtils.joinStrings(video.getAudioStreams()),
                    createBlankStrings));
            insertHelper.bind(++index, valueForString(
                    TypeUtils.joinStrings(video.getSubtitleStreams()),
                    createBlankStrings));
            insertHelper.bind(++index, video.getLastFetched());
            insertHelper.bind(++index, valueForString(video.getAlbum(), createBlankStrings));
            insertHelper.bind(++index, video.getAlbumId());
            insertHelper.bind(++index, video.getDateTaken());
            insertHelper.bind(++index, video.isDrmProtected());
            insertHelper.bind(++index, video.getFileSize());

            // InsertHelper.execute returns the inserted row id, or -1 on error, and
            // setIdDuringInsert stores that value on the node.
            long id = insertHelper.execute();
            video.setIdDuringInsert(id);
        }
    }

    @Override
    protected int initFromCursor(Cursor cursor) {
        // Reads columns by position from 0 in the same order as the bulk insert binds them,
        // shifted by one because Cursor indexes from 0. It returns 24, the number of columns
        // consumed.
        int index = 0;
        setId(cursor.getLong(index++));
        setParentId(cursor.getLong(index++));
        setMediaId(cursor.getLong(index++));
        setFileId(cursor.getLong(index++));
        setServerId(cursor.getString(index++));
        setFileName(cursor.getString(index++));
        setLastModified(cursor.getLong(index++));
        setDuration(cursor.getDouble(index++));
        setWidth(cursor.getInt(index++));
        setHeight(cursor.getInt(index++));
        setCanOpen(TypeUtils.getBooleanValue(cursor.getInt(index++)));
        setUserDefined(TypeUtils.getBooleanValue(cursor.getInt(index++)));
        setBookmarked(TypeUtils.getBooleanValue(cursor.getInt(index++)));
        setRelativePath(cursor.getString(index++));
        setAudioStreams(TypeUtils.toStringList(cursor.getString(index++)));
        setSubtitleStreams(TypeUtils.toStringList(cursor.getString(index++)));
        setLastFetched(cursor.getLong(index++));
        setAlbum(cursor.getString(index++));
        setAlbumId(cursor.getInt(index++));
        setDateTaken(cursor.getLong(index++));
        setDrmProtected(TypeUtils.getBooleanValue(cursor.getInt(index++)));
        setFileSize(cursor.getLong(index++));
        // These last two columns follow size and are not written by getValues or
        // performBulkInsert, so any query fed to this method must return all 24 columns in this
        // order.
        setFileCached(TypeUtils.getBooleanValue(cursor.getInt(index++)));
        setUserDownload(TypeUtils.getBooleanValue(cursor.getInt(index++)));

        return index;
    }

    public ZumoVideo asZumoVideo() {
        // Uses false for createBlankStrings, unlike the database writes, then adds the cache and
        // download flags that getValues omits.
        ContentValues values = getValues(false);
        values.put("file_cached", isFileCached());
        values.put("user_downloaded", isUserDownload());
        return new ZumoVideo(values);
    }

    @Override
    public int hashCode() {
        // Folds the row id into int range: id 5 gives 5 and id 2147483650 gives 3. Nodes with
        // equal ids hash alike, which keeps this consistent with equals.
        return (int) (getId() % Integer.MAX_VALUE);
    }

    @Override
    public boolean equals(Object other) {
        // Identity rests on the database id alone, so any two nodes with the same id are equal
        // whatever their server or name; the contains checks in getSortedChildren and
        // processChildren depend on this.
        return this == other || (other instanceof VideoNode &&
                          ((VideoNode)other).getId() == getId());
    }

    public List<VideoNode> getChildren() {
        // Keeps children of offline servers; only the private overload can filter them.
        return getChildren(true);
    }

    private List<VideoNode> getChildren(boolean includeInactiveServers) {
        final List<VideoNode> children = getChildrenInternal();

        // Offline filtering applies only under the super root, whose children each carry a server
        // id; the loop walks a copy so removing from children does not disturb it.
        if (isSuperRoot() && !includeInactiveServers) {
            for (final VideoNode child : new ArrayList<VideoNode>(children)) {
                ZumoServer serverZumo = ZumoManager.getInstance().getServerById(child.getServerId());

                if (!serverZumo.isOnline()) {
                    children.remove(child);
                }
            }

            return children;
        } else {
            return children;
        }
    }

    private List<VideoNode> getChildrenInternal() {
        // An id of -1 returns an empty list without querying. The downloaded root's children do
        // not come from parent ids: they are built from RemoteFile user downloads of the video
        // category, each mapped to its node by fileId and server id and skipped when that lookup
        // gives null.
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");

            return Collections.emptyList();
        } else if (getId() == -1) {
            return Collections.emptyList();
        } else if (isUserDownloadedRoot()) {
            List<RemoteFile> rFiles = RemoteFile.getUserDownloadsOfType(FileCategory.Video);
            List<VideoNode> videos = new ArrayList<VideoNode>(rFiles.size());
            for (RemoteFile f : rFiles) {
                VideoNode node = VideoNode.getByFile(f);
                if (node != null) {
                    videos.add(node);
                }
            }
            return videos;
        } else {
            return db.getList(VideoNode.class, SQL.VIDEO_GET_CHILDREN, getId());
        }
    }

    public long getNumChildren() {
        // Both roots count by building the whole child list, the super root through the children
        // query and the downloaded root through RemoteFile; other nodes use a count query. Without
        // a database the result is -1, which updateIfNecessary treats as having children.
        if (isSuperRoot() || isUserDownloadedRoot()) {
            // Ok since we are not getting children directly from the db
            return getChildren().size();
        } else {
            Database db = Database.getInstance();

            if (db == null) {
                Log.w(TAG, "Cannot invoke getNumChildren() for non-existent database.");

                return -1;
            } else {
                // The count comes back as a Long record and is unboxed into the long return value.
                return db.getRecord(Long.class, SQL.VIDEO_GET_NUM_CHILDREN, getId());
            }
        }
    }

    public VideoNode getChildByName(String name) {
        // Finds a child of this node with the given name through SQL.VIDEO_GET_CHILD_BY_NAME;
        // without a database it returns a blank node.
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getChildByName() for non-existent database.");

            return new VideoNode();
        } else {
            return db.getRecord(VideoNode.class, SQL.VIDEO_GET_CHILD_BY_NAME, getId(), name);
        }
    }

    public List<VideoNode> getSortedChildren(int limit, int offset) {
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");

            return Collections.emptyList();
        } else if (getId() == -1) {
            return Collections.emptyList();
        } else {
            List<VideoNode> videos;

            // The downloaded root's list is built in memory, so limit and offset are applied to it
            // below rather than in SQL.
            if (isUserDownloadedRoot()) {
                List<RemoteFile> rFiles = RemoteFile.getUserDownloadsOfType(FileCategory.Video);
                videos = new ArrayList<VideoNode>(rFiles.size());
                for (RemoteFile f : rFiles) {
                    VideoNode node = VideoNode.getByFile(f);
                    if (node != null) {
                        videos.add(node);
                    }
                }

                // Handle the limit and offset for the user downloads, this isn't done in the db
                if (limit > 0) {
                    // With 12 videos, limit 10 and offset 5, start is 5 and toIndex is capped at
                    // 12, giving 7 items. With offset 20, start is pulled back to 12 and the page
                    // is empty. A negative offset starts at 0 and still ends at offset plus limit.
                    int start = offset < 0 ? 0 : offset;
                    int toIndex = offset + limit >= videos.size() ? videos.size() : offset + limit;
                    if (start > toIndex) {
                        start = toIndex;
                    }
                    videos = videos.subList(start, toIndex);
                }
            } else {
                // (width > 0 AND height > 0) is 0 for folders and 1 for videos, so ascending order
                // puts folders first. Ties sort by path, then by name, ignoring case. The limit
                // and offset become the last two query arguments, and SQLite treats a negative
                // LIMIT as no limit.
                final String query =
                        SQL.VIDEO_GET_CHILDREN.getQuery() +
                        // Nodes first, then by path and name
                        " ORDER BY (width > 0 AND height > 0), relative_path COLLATE NOCASE, file_name COLLATE NOCASE " +
                        " LIMIT ? OFFSET ? ";

                videos = db.getList(VideoNode.class, query, getId(), limit, offset);
            }

            // The downloaded root is appended only when limit is 0 or negative, since adding it to
            // a paged result would distort page sizes; if the query already returned it, the
            // id-based contains check prevents a duplicate.
            if (isSuperRoot()) {
                VideoNode downloaded = getUserDownloadedRoot();
                // Append the userDownloaded node when not paging
                if (limit <= 0 && !videos.contains(downloaded)) {
                    videos.add(downloaded);
                }
            }

            return videos;
        }
    }

    public VideoNode getParent() {
        // Only a parent id of exactly -1 throws; any other value, including the super root's -9 or
        // an unset 0, goes to getById.
        if (getParentId() == -1) {
            throw new IllegalArgumentException("Parent doesn't exist for video node: " + getFileId());
        }
        return VideoNode.getById(getParentId());
    }

    public boolean updateIfNecessary(SyncTask.SyncTaskListener handler) {
        // if a delay has elapsed since the last fetch, start a refresh
        boolean refreshed = false;
        // A node with children that was fetched at 1000 ms is refreshed only once the clock
        // reaches 11000 ms; a node reporting 0 children needs just 2 ms to pass.
        long updateDelayMs = LIST_DELAY;

        if (getNumChildren() == 0)
            updateDelayMs = 2;  // no children yet, so query the server again almost immediately

        // The downloaded root is never synced, since its children come from local downloads rather
        // than a server listing.
        if (!isUserDownloadedRoot() && (System.currentTimeMillis() - getLastFetched() >= updateDelayMs)) {
            // The return value reports only that a sync was queued, not that it finished.
            new VideoSyncTask(this, handler).enqueue();

            refreshed = true;
        }

        return refreshed;
    }

    public static VideoNode updateFromServer(ZumoVideo videoData, boolean insertNew) {
        // A parent of -1 leaves an existing node's positive parent unchanged; see the parent rule
        // in the overload below.
        return updateFromServer(videoData, -1, insertNew);
    }

    /** Store the given VideoNode from the server into the local database */
    public static VideoNode updateFromServer(ZumoVideo videoData, long parentId, boolean insertNew) {
        // The fileId together with the server id, with null read as an empty string, identifies
        // the local row.
        long id = videoData.getFileId();
        String serverId = videoData.getServerId();
        if (serverId == null) serverId = "";
        VideoNode videoNode = VideoNode.getByFileId(id, serverId);

        RemoteFile rFile = null;
        // A deleted entry removes the local row if there is one and returns null.
        if (videoData.isDeleted()) {
            if (videoNode != null) videoNode.delete();

            videoNode = null;
        } else {
            if (videoNode == null) {
                videoNode = new VideoNode();
                // A new node also loads its RemoteFile, so the cache flags at the end can be
                // copied from it.
                rFile = RemoteFile.getByFileId(id, serverId);
            } else if (videoData.getLastModified() != videoNode.getLastModified() ||
                    videoData.getFileSize() != videoNode.getFileSize()) {
                // Invalidate current thumbnails if the data has changed since we should fetch a
                // new thumbnail
                rFile = RemoteFile.getByFileId(id, serverId);
                // Reached only for an existing node whose modification time or size differs from
                // the server's. With a RemoteFile its cached content is invalidated; otherwise the
                // node's own thumbnails are deleted one by one.
                if (rFile != null) {
                    // Invalidate the thumbnails for this rFile
                    rFile.invalidateAllCachedContent(false);
                } else {
                    // Clear the cached thumbnails for this node
                    List<Thumbnail> thumbnails = Thumbnail.getAllForFile(videoNode);
                    for (Thumbnail thumbnail : thumbnails) {
                        thumbnail.delete();
                    }
                }
            }

            videoNode.setMediaId(videoData.getMediaId());
            videoNode.setFileId(videoData.getFileId());
            videoNode.setServerId(videoData.getServerId());
            videoNode.setFileName(videoData.getFileName());
            videoNode.setLastModified(videoData.getLastModified());
            // An explicit parent id always wins. With -1, a node whose stored parent is positive
            // keeps it, while a new node (parent 0) or one already at -1 is given -1.
            if (parentId != -1 || videoNode.getParentId() <= 0) {
                videoNode.setParentId(parentId);
            }
            videoNode.setDuration(videoData.getLength());
            videoNode.setWidth(videoData.getWidth());
            videoNode.setHeight(videoData.getHeight());
            videoNode.setRelativePath(videoData.getRelativePath());
            videoNode.setAudioStreams(videoData.getAudioStreams());
            videoNode.setSubtitleStreams(videoData.getSubtitleStreams());
            videoNode.setAlbum(videoData.getAlbum());
            videoNode.setAlbumId(videoData.getAlbumId());
            videoNode.setDateTaken(videoData.getDateTaken());
            videoNode.setDrmProtected(videoData.isDrmProtected());
            videoNode.setFileSize(videoData.getFileSize());
            // Existing rows are saved every time; a node still marked new is written only when
            // insertNew is true and is otherwise returned unsaved.
            if (!videoNode.isNewRecord() || insertNew) {
                videoNode.save();
            }

            // The caller's videoData is changed here. Its cache and download flags come from the
            // RemoteFile when one was loaded, which happens only for new or changed nodes, and
            // otherwise from the node, which for a new node still holds false.
            if (rFile != null) {
                // Update the zumoVideo with values from the rFile
                videoData.setFileCached(rFile.isFileCached());
                videoData.setUserDownload(rFile.isUserDownload());
            } else {
                videoData.setFileCached(videoNode.isFileCached());
                videoData.setUserDownload(videoNode.isUserDownload());
            }
        }

        return videoNode;
    }

    public void processChildren(List<ZumoVideo> videoData, String serverId) {
        if (serverId == null) serverId = "";

        // File ids of the children listed by the server
        Set<Long> videoNodeIds = new HashSet<Long>();

        // The existing children are read before any update, so rows inserted by updateFromServer
        // below are not in this list and cannot be deleted as stale.
        List<VideoNode> children = getChildren(true);

        // For super root we need to remove the existing children of the servers we didn't list
        if (isSuperRoot()) {
            // The super root holds top-level nodes from every server, so only those of the server
            // being listed may be removed; without this step one server's listing would delete
            // every other server's folders.
            for (final VideoNode child : new ArrayList<VideoNode>(children)) {
                if (!StringUtils.equals(child.getServerId(), serverId)) {
                    // If the child isn't for our server it shouldn't be included in the list
                    children.remove(child);
                }
            }
        }

        for (ZumoVideo data : videoData) {
            // Only fileIds are collected; under the super root, the filter above has already
            // limited the children to this server.
            videoNodeIds.add(data.getFileId());

            // Every listed entry is inserted or updated with this node as its parent, because
            // insertNew is true.
            VideoNode.updateFromServer(data, getId(), true);
        }

        // Determine which videos need to be removed for the parent node
        List<VideoNode> videosToRemove = new ArrayList<VideoNode>();
        for (VideoNode child : children) {
            if (!videoNodeIds.contains(child.getFileId())) {
                videosToRemove.add(child);
            }
        }

        // No server listing contains the downloaded root, so it would always land in the removal
        // set; contains and remove match it by id.
        if (videosToRemove.contains(VideoNode.getUserDownloadedRoot())) {
            // Never remove the hardcoded userDownloaded folder
            videosToRemove.remove(VideoNode.getUserDownloadedRoot());
        }

        // Now remove the videos which don't exist in the new list of videoData
        for (VideoNode video : videosToRemove) {
            // Only the local node rows are deleted here; this method does not touch their
            // thumbnails or RemoteFile entries.
            video.delete();
        }
    }

    @Override
    public String toString() {
        // Adds the name, server id and file id to the DBRow description, for log output.
        return super.toString() + " Name=" + getFileName() +
                                  ", ServerId=" + getServerId() +
                                  ", FileId=" + getFileId();
    }

}
