/*
 * RemoteFile is a database row describing one file or folder on the user's remote servers, and
 * rows form a tree through two links: parentId (the parent's local row id) and parentFileId (the
 * parent's remote file id). Three special folders are created on demand with negative file ids and
 * an empty server id: a super root holding every server root, a drive root, and a downloaded root
 * that lists user downloads. Lookups check the shared in-memory fileCache before querying
 * Database. processChildren merges a server listing into the stored children,
 * updateAttributesAndSave and validateResourceCached keep the cached-content flags in step, and
 * dirty flags decide which of those flags are written and whether a save posts a metadata
 * broadcast. Deleting a row cascades to its children and related media rows, but user downloads
 * whose content is on the device are moved under the downloaded root instead.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.sync.MusicSyncResults;
import com.elrador.api.parcelable.sync.PhotoSyncResults;
import com.elrador.api.parcelable.sync.SyncResults;
import com.elrador.api.parcelable.sync.VideoSyncResults;
import com.elrador.configuration.BrandSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.SyncSettings;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ResourceType;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.services.R;
import com.elrador.droid.utils.Storage;
import com.elrador.file.cache.CachedFile;
import com.elrador.file.cache.RemoteFileCache;
import com.elrador.file.cache.Thumbnail;
import com.elrador.filesystem.FileLock;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncTask;
import com.elrador.sync.files.FileMetadataSyncTask;
import com.elrador.sync.media.MetadataSync;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.TypeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A class representing metadata about a file residing in a user's remote file system.
 */
public class RemoteFile extends DBRow implements ZumoFileBase {

    private static final String TAG = RemoteFile.class.getSimpleName();
    /**
     * A file id of 0 on a server root means that server's real root id is not known yet;
     * processChildren replaces it from the first child it sees.
     */
    public static final long EMPTY_ROOT_ID = 0L;
    private static final long INITIAL_ROOT_ID = EMPTY_ROOT_ID;
    /**
     * The special folders use negative file ids with an empty server id, so they cannot clash with
     * server-assigned ids; the isXxxRoot checks match on this pair.
     */
    private static final long SUPER_ROOT_ID = -5;
    static final long DOWNLOADED_ID = -6;
    private static final long ZUMO_ROOT_ID = -7;
    /**
     * Used as both parent ids of the super root, so the super root has no real parent row.
     */
    private static final long SUPER_ROOT_PARENT_ID = -9;

    private static final String TABLE_NAME = "remote_files";

    /**
     * The special roots are cached here and rebuilt on demand by their getters; clearFileCache
     * resets all three.
     */
    private static RemoteFile superRoot;
    private static RemoteFile zumoRoot;
    private static RemoteFile userDownloadedRoot;

    /**
     * Shared by every instance: getByFileId reads it before querying the database, delete
     * invalidates an entry, and clearFileCache empties it.
     */
    private static RemoteFileCache fileCache = new RemoteFileCache(500);

    /**
     * -1 means no remote id has been assigned; getByFileId returns null for -1 instead of
     * querying.
     */
    private long fileId = -1L;
    /**
     * The special roots store an empty string here, and several checks accept null or "" as
     * equivalent.
     */
    private String serverId;
    // The ID of the remote parent file's ID with respect to the local application's database.
    private long parentId;
    // The fileId of the parent file.
    private long parentFileId;

    private String name;
    private String type;
    private long size;
    /**
     * Defaults to Other so getValues can always write category as an ordinal, even for a row that
     * never had its category set.
     */
    private FileCategory category = FileCategory.Other;
    private String digest;
    private String previewType;
    private String previewUrl;
    private long lastModified;
    private long lastFetched;
    private boolean fileCached;
    private boolean previewCached;
    private boolean thumbnailCached;
    private boolean userDownload;

    /**
     * Each dirty flag records that its cache flag was changed in this object, so getValues writes
     * only that column and update() can decide whether to broadcast; flags loaded from a cursor
     * start clean.
     */
    private boolean fileCacheDirty = false;
    private boolean previewCacheDirty = false;
    private boolean thumbCacheDirty = false;
    private boolean userDownloadDirty = false;

    /**
     * Cleared by invalidateAllCachedContent(false); while it is false, insert and update post no
     * metadata broadcast for this object.
     */
    private boolean shouldSendUpdateBroadcast = true;

    /**
     * Milliseconds that must pass after lastFetched before updateIfNecessary requests a fresh
     * listing of a non-empty folder.
     */
    private static final int LIST_DELAY = 10000; //10 seconds


    /**
     * Drops the cached special roots and every cached row, so later lookups are read again from
     * the database.
     */
    public static synchronized void clearFileCache() {
        superRoot = null;
        zumoRoot = null;
        userDownloadedRoot = null;

        if (fileCache != null) {
            fileCache.clear();
        }
    }

    /**
     * This gets the super root of the complete file system of all the user's servers.
     * This directory does not actually exist on disk on the any of the user's servers--it is
     * simply a "parent root" aggregating all of the roots of all of the user's servers placed
     * under one RemoteFile object.
     *
     * @return A RemoteFile that acts as a root directory for all of the user's servers' file systems
     */
    public synchronized static RemoteFile getSuperRoot() {
        // A cached root object can be mutated by a setter elsewhere; if its file id or server id
        // no longer match the super root pair, it is discarded and loaded again.
        if (superRoot != null && (superRoot.getFileId() != SUPER_ROOT_ID || !superRoot.getServerId().equals(""))) {
            superRoot = null;
        }
        if (superRoot == null) {
            // Tries the stored row first so the super root keeps the same database id across
            // calls.
            superRoot = getByFileId(SUPER_ROOT_ID, "");
        }
        // When no row exists, it is created with the localized name and saved right away, so that
        // children can refer to its database id.
        if (superRoot == null) {
            superRoot = new RemoteFile();
            superRoot.setFileId(SUPER_ROOT_ID);
            superRoot.setServerId("");
            superRoot.setParentId(SUPER_ROOT_PARENT_ID);
            superRoot.setParentFileId(SUPER_ROOT_PARENT_ID);
            superRoot.setType("folder");
            superRoot.setFileName(ZumoDroid.getInstance().getResources().getString(R.string.files));
            superRoot.save();
        }
        return superRoot;
    }

    /**
     * Same cache, load and create sequence as getSuperRoot, but the new row is placed under the
     * super root; getSuperRoot runs first, so the parent is always stored before its id is copied.
     */
    public synchronized static RemoteFile getZumoRoot() {
        if (zumoRoot != null && (zumoRoot.getFileId() != ZUMO_ROOT_ID || !zumoRoot.getServerId().equals(""))) {
            zumoRoot = null;
        }
        if (zumoRoot == null) {
            zumoRoot = getByFileId(ZUMO_ROOT_ID, "");
        }
        if (zumoRoot == null) {
            zumoRoot = new RemoteFile();
            zumoRoot.setFileId(ZUMO_ROOT_ID);
            zumoRoot.setServerId("");
            // getId() is the super root's local row id, which becomes valid once getSuperRoot has
            // saved it.
            zumoRoot.setParentId(getSuperRoot().getId());
            zumoRoot.setParentFileId(getSuperRoot().getFileId());
            zumoRoot.setType("folder");
            zumoRoot.setFileName(ZumoDroid.getInstance().getResources().getString(
                    R.string.my_drive, BrandSettings.getZumoDriveBrandName()));
            zumoRoot.save();
        }
        return zumoRoot;
    }

    /**
     * Built like the drive root and also placed under the super root; its children are not linked
     * by parentId but are every user-download row (see getChildren).
     */
    public synchronized static RemoteFile getUserDownloadedRoot() {
        if (userDownloadedRoot != null && (userDownloadedRoot.getFileId() != DOWNLOADED_ID || !userDownloadedRoot.getServerId().equals(""))) {
            userDownloadedRoot = null;
        }
        if (userDownloadedRoot == null) {
            userDownloadedRoot = getByFileId(DOWNLOADED_ID, "");
        }
        if (userDownloadedRoot == null) {
            userDownloadedRoot = new RemoteFile();
            userDownloadedRoot.setFileId(DOWNLOADED_ID);
            userDownloadedRoot.setServerId("");
            userDownloadedRoot.setParentId(getSuperRoot().getId());
            userDownloadedRoot.setParentFileId(getSuperRoot().getFileId());
            userDownloadedRoot.setType("folder");
            userDownloadedRoot.setFileName(ZumoDroid.getInstance().getResources().getString(R.string.downloaded));
            userDownloadedRoot.save();
        }
        return userDownloadedRoot;
    }

    /**
     * Server roots are the super root's children, so this scans them for a matching server id.
     * Null or empty input returns null at once, because the special roots use the empty server id
     * and are not server roots.
     */
    public synchronized static RemoteFile getRootWithServerId(String serverId) {
        if (serverId == null || serverId.equals("")) {
            return null;
        }
        // Reads the stored children without limit or offset; this does not contact any server.
        List<RemoteFile> roots = getSuperRoot().getChildren();
        for (RemoteFile root : roots) {
            if (root.getServerId().equals(serverId)) {
                return root;
            }
        }
        return null;
    }

    /**
     * Looks a row up by its local database id; with no database a blank, unsaved RemoteFile is
     * returned instead of null.
     */
    public static RemoteFile getById(long id) {
        RemoteFile f;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getById() for non-existent database.");
            f = new RemoteFile();
        } else {
            f = db.getRecord(RemoteFile.class, SQL.FILE_GET_BY_ID, id);
        }
        return f;
    }
    /**
     * Maps any identifiable file to a RemoteFile: null means the super root, an existing
     * RemoteFile is returned as is, and the downloaded root goes to its singleton.
     */
    public static RemoteFile getByFile(ZumoIdentifiable file) {
        RemoteFile f;
        if (file == null) {
            f = getSuperRoot();
        } else if (file instanceof RemoteFile) {
            f = (RemoteFile) file;
        } else if (isUserDownloadedRoot(file)) {
            f = getUserDownloadedRoot();
        } else if (isSpecialLocalServerFolder(file.getServerId(), file.getFileId())) {
            f = new RemoteFile();
            f.setFileId(file.getFileId());
            f.setServerId(file.getServerId());
        } else {
            // Every other file is resolved by its remote id and server id through the cache and
            // the database.
            f = getByFileId(file.getFileId(), file.getServerId());
        }
        return f;
    }

    /**
     * Resolves a row by remote file id and server id. Missing database gives a blank object, id -1
     * gives null, and otherwise the cache is checked before the query; null for a miss comes from
     * the database lookup.
     */
    public static RemoteFile getByFileId(long fileId, String serverId) {
        RemoteFile f;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getByRemoteId() for non-existent database.");
            f = new RemoteFile();
        } else if (fileId == -1) {
            f = null;
        } else {
            // A null server id is treated as the empty id used by the special roots, so
            // getByFileId(-5, null) finds the super root.
            if (serverId == null) {
                serverId = "";
            }
            f = fileCache.get(fileId, serverId);
            if (f == null) {
                f = db.getRecord(RemoteFile.class, SQL.FILE_GET_BY_FILE_ID, fileId, serverId);
            }
        }
        return f;
    }

    /**
     * Walks the stored tree from the super root one name at a time, starting with the server's
     * display name. Example: path "docs/a.txt" becomes [serverName, "docs", "a.txt"]; any missing
     * step returns null, and an unknown server id also returns null.
     */
    public static RemoteFile getByPath(String serverId, String path) {
        // StringUtils.split drops empty tokens, so leading, trailing or doubled slashes add no
        // steps; the LinkedList allows the insert at index 0.
        List<String> splits = new LinkedList<String>(Arrays.asList(StringUtils.split(path, "/")));
        ZumoServer server = ZumoManager.getInstance().getServerById(serverId);
        if (server == null) return null;
        splits.add(0, server.getServerInfo().getServerName());
        RemoteFile parent = getSuperRoot();
        RemoteFile file = null;
        for (String split : splits) {
            file = parent.getChildByName(split);
            if (file == null) return null;
            parent = file;
        }
        return parent;
    }

    /**
     * Returns the requested ids whose rows are user downloads with the file cached on this server,
     * in the order the ids were requested; null input gives an empty list.
     */
    public static List<Long> filterDownloadedFiles(String serverId, List<Long> fileIds) {
        List<Long> downloadedIds = Collections.emptyList();

        if (fileIds == null) {
            downloadedIds = Collections.emptyList();
        } else {
            if (serverId == null) {
                serverId = "";
            }

            Database db = Database.getInstance();

            if (db == null) {
                Log.w(TAG, "Cannot invoke filterDownloadedFiles() for non-existent database.");
                downloadedIds = Collections.emptyList();
            } else {
                // The id list is joined straight into the IN clause, while the server id is bound
                // as a parameter.
                final String query = "SELECT file_id FROM " +
                        TABLE_NAME +
                        " WHERE user_downloaded=1 AND file_cached=1 AND server_id=?" +
                        " AND file_id IN (" + TypeUtils.joinStrings(fileIds) + ")";

                downloadedIds = db.getList(Long.class, query, serverId);

                int size = downloadedIds.size();

                // When counts differ the result is rebuilt in request order. Example: request [4,
                // 9, 2], query returns [2, 4]; the loop adds 4, skips 9, adds 2, giving [4, 2] and
                // stopping once two ids are collected. Removing from the set also keeps a repeated
                // request id from being added twice.
                if (fileIds.size() != size) {
                    // Keep the order of the requested ids
                    Set<Long> downloadedSet = new HashSet<Long>(downloadedIds);
                    downloadedIds = new ArrayList<Long>(size);

                    for (Long id : fileIds) {
                        if (downloadedIds.size() == size) {
                            break;
                        }

                        if (downloadedSet.remove(id)) {
                            downloadedIds.add(id);
                        }
                    }
                } else {
                    // When every requested id matched, the caller's own list is returned rather
                    // than a copy.
                    downloadedIds = fileIds;
                }
            }
        }

        return downloadedIds;
    }

    /**
     * Joins a parent path and a name with exactly one slash: "/a" and "b" give "/a/b", "/a/" and
     * "b" also give "/a/b", and "" gives "/b". begin must not be null.
     */
    public static String getRemotePath(String begin, String name) {
        int idx = begin.lastIndexOf("/");
        // The empty branch means begin already ends in a slash, so nothing is appended.
        if (idx != -1 && idx == begin.length() - 1) { }
        else { begin += "/"; }
        return (begin + name);
    }

    public static String getRemotePath(ZumoIdentifiable file) {
        return null;
    }

    public static List<RemoteFile> getUserDownloads() {
        List<RemoteFile> remoteFiles;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getUserDownloads() for non-existent database.");
            remoteFiles = Collections.emptyList();
        } else {
            remoteFiles = db.getList(RemoteFile.class, SQL.FILE_ALL_USER_DOWNLOADS);
        }
        return remoteFiles;
    }

    /**
     * Filters downloads by category in the query, using the enum ordinal that getValues stores; a
     * null category gives an empty list.
     */
    public static List<RemoteFile> getUserDownloadsOfType(FileCategory cat) {
        List<RemoteFile> files;
        Database db;
        if (cat == null) {
            files = Collections.emptyList();
        } else if ((db = Database.getInstance()) == null) {
            Log.w(TAG, "Cannot invoke getUserDownloads() for non-existent database.");
            files = Collections.emptyList();
        } else {
            files = db.getList(RemoteFile.class, SQL.FILE_USER_DOWNLOADS_OF_TYPE, cat.ordinal());
        }
        return files;
    }
    public static List<RemoteFile> getUserDownloadsOfType(List<FileCategory> cat) {
        return getUserDownloadsOfType(cat, -1, -1);
    }
    /**
     * Filters all user downloads in memory by category and then pages the result. Example: 25
     * matches, limit 10, offset 20 gives subList(20, 25); a limit of 0 or less returns every
     * match, and a negative offset counts as 0.
     */
    public static List<RemoteFile> getUserDownloadsOfType(List<FileCategory> cats, int limit, int offset) {
        List<RemoteFile> files;
        if (cats == null || cats.isEmpty()) {
            files = Collections.emptyList();
        } else {
            files = getUserDownloads();
            // Iterates over an array copy so entries can be removed from files during the loop.
            for (RemoteFile file : files.toArray(new RemoteFile[0])) {
                if (!cats.contains(file.getCategory())) files.remove(file);
            }
            if (limit > 0) {
                if (offset < 0) offset = 0;
                files = files.subList(offset, offset+limit >= files.size() ?
                    files.size() : offset+limit);
            }
        }
        return files;
    }

    /**
     * Builds and saves a new row from server metadata; only the local parent link comes from
     * parentFile, while parentFileId is taken from fileInfo.
     */
    public synchronized static RemoteFile createRemoteFileFromZumoFile(ZumoFile fileInfo, RemoteFile parentFile) {
        RemoteFile rFile = new RemoteFile();
        if (parentFile != null) {
            rFile.setParentId(parentFile.getId());
        }
        rFile.updateAttributesAndSave(fileInfo);
        return rFile;
    }

    /**
     * Returns the stored child with this name, or a new unsaved child carrying the name, parent
     * links and server id but no type; the caller must fill in and save it.
     */
    public RemoteFile findOrCreate(String name) {
        RemoteFile child = getChildByName(name);
        if (child == null) {
            child = new RemoteFile();
            child.setFileName(name);
            child.setParentId(getId());
            child.setParentFileId(getFileId());
            child.setServerId(getServerId());
        }
        return child;
    }

    /**
     * Creates each folder of an absolute path under the drive root, one server request per missing
     * folder. "/" alone returns the drive root; a relative or null path, or any failed step,
     * returns null.
     */
    public static RemoteFile makeRemoteDirectories(String fullPath, boolean overwriteIfFileExists) {
        if (fullPath == null || !fullPath.startsWith("/"))
            return null;

        // Splitting "/a/b" gives "", "a", "b"; the empty tokens from the leading or doubled
        // slashes are skipped below.
        String[] dirTree = fullPath.split("/");

        RemoteFile remoteParent = getZumoRoot();
        RemoteFile remoteChild = remoteParent;

        for (String childDir : dirTree) {
            if (StringUtils.isEmpty(childDir)) continue;
            // Each step reuses an existing folder or creates it, and the result becomes the parent
            // of the next step.
            remoteChild = remoteParent.makeRemoteDirectory(childDir, overwriteIfFileExists);
            if (remoteChild == null)
                return null;
            remoteParent = remoteChild;
        }

        return remoteChild;
    }

    /**
     * Makes the specified directory below the current directory, if this File points to a directory.
     *
     * If a directory with the specified name already exists, it is returned. If a file with that name
     * already exists, this method fails unless overwriting is requested. Otherwise, it creates a new
     * directory with that name below the current directory.
     *
     * @param directoryName The name of the new subdirectory to be created below the current directory.
     * @param overwriteIfFileExists Whether or not to overwrite an existing file with the specified name.
     * @return The newly created directory if it was created successfully, null otherwise.
     */
    public RemoteFile makeRemoteDirectory(String directoryName, boolean overwriteIfFileExists) {
        if (StringUtils.isEmpty(directoryName)) return null;
        // A non-folder parent cannot hold children, so the call returns null without contacting
        // the server.
        if (!isDir()) return null; // make remote directory can only be called on a directory

        RemoteFile remoteChild;

        remoteChild = getChildByName(directoryName);
        // An existing folder with the name is returned unchanged; a file with the name is deleted
        // only when overwriting is allowed, and the name is then free for a new folder.
        if (remoteChild != null && !remoteChild.isDir()) {
            if (overwriteIfFileExists)
                remoteChild.delete();
            else
                return null; // child name conflict
            remoteChild = null;
        }

        if (remoteChild == null) {
            remoteChild = new RemoteFile();
            remoteChild.setFileName(directoryName);
            remoteChild.setParentId(getId());
            remoteChild.setParentFileId(getFileId());
            remoteChild.setServerId(getServerId());
            remoteChild.setType("folder");
            remoteChild.setLastModified(System.currentTimeMillis());

            try {
                // The folder is created on the server first; the returned metadata fills in the
                // remote id and is saved locally. A null reply leaves nothing stored and returns
                // null.
                ZumoFile data = ZumoManager.getInstance().putFolder(remoteChild);
                if (data != null) {
                    remoteChild.updateAttributesAndSave(data);
                } else {
                    remoteChild = null;
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to create remote directory: " + getRemotePath() + '/' + remoteChild.getFileName(), e);
                remoteChild = null;
            }
        }

        return remoteChild;
    }


    @Override
    public long getFileId() {
        return fileId;
    }

    public void setFileId(long id) {
        this.fileId = id;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Returns a freshly loaded copy of this row; the super root and downloaded root go through
     * their singleton getters so they are created again if missing.
     */
    public RemoteFile reload() {
        if (isSuperRoot()) {
            return getSuperRoot();
        } else if (isUserDownloadedRoot()) {
            return getUserDownloadedRoot();
        }
        return RemoteFile.getByFileId(getFileId(), getServerId());
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long id) {
        this.parentId = id;
    }

    public long getParentFileId() {
        return parentFileId;
    }

    public void setParentFileId(long id) {
        this.parentFileId = id;
    }


    public boolean isSuperRoot() {
        return isSuperRoot(this);
    }

    /**
     * A null or empty server id both match, so root objects built without a server id are still
     * recognized.
     */
    public static boolean isSuperRoot(ZumoIdentifiable file) {
        return (file != null && file.getFileId() == SUPER_ROOT_ID
                && (file.getServerId() == null || file.getServerId().equals("")));
    }

    public boolean isUserDownloadedRoot() {
        return isUserDownloadedRoot(this);
    }

    /**
     * Unlike the other static checks, file must not be null here.
     */
    public static boolean isUserDownloadedRoot(ZumoIdentifiable file) {
        return (file.getFileId() == DOWNLOADED_ID
            && (file.getServerId() == null || file.getServerId().equals("")));
    }
    // -101 and -100 are the file ids of the special folders a local server provides
    public static boolean isSpecialLocalServerFolder(String serverId, long fileId) {
        // Both ids count only with a non-empty server id, so the special roots with the empty
        // server id never match.
        return (!StringUtils.isEmpty(serverId)
            && (fileId == -101L || fileId == -100L));
    }
    public boolean isZumoRoot() {
        return isZumoRoot(this);
    }

    public static boolean isZumoRoot(ZumoIdentifiable file) {
        return (file != null && file.getFileId() == ZUMO_ROOT_ID
            && (file.getServerId() == null || file.getServerId().equals("")));
    }

    /**
     * True for the super root and for any row whose parent is the super root, such as a server
     * root; comparing with getSuperRoot() may create and save the super root.
     */
    public boolean isRoot() {
        return isSuperRoot() || getParentFileId() == getSuperRoot().getFileId();
    }

    /**
     * Checks the same relation from metadata alone, comparing the parent id with SUPER_ROOT_ID
     * directly without a database access.
     */
    public static boolean isRoot(ZumoFile file) {
        return isSuperRoot(file) || (file != null && file.getParentFileId() == SUPER_ROOT_ID);
    }

    @Override
    public String getFileName() {
        return name;
    }

    public void setFileName(String fileName) {
        this.name = fileName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public long getFileSize() {
        return size;
    }

    public void setFileSize(long fileSize) {
        this.size = fileSize;
    }

    @Override
    public FileCategory getCategory() {
        return category;
    }

    public void setCategory(FileCategory cat) {
        this.category = cat;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getPreviewType() {
        return previewType;
    }

    public void setPreviewType(String previewType) {
        this.previewType = previewType;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLastFetched() {
        return lastFetched;
    }

    public void setLastFetched(long lastFetched) {
        this.lastFetched = lastFetched;
    }

    /**
     * DOWNLOAD and STREAM share the full-file flag; any other resource type reports not cached.
     */
    public boolean isResourceCached(ResourceType rType) {
        switch (rType) {
            case DOWNLOAD:
            case STREAM:
                return isFileCached();
            case PREVIEW:
                return isPreviewCached();
            case THUMBNAIL:
                return isThumbnailCached();
        }
        return false;
    }

    @Override
    public boolean isFileCached() {
        return fileCached;
    }

    /**
     * setDirty marks the column for the next save; initFromCursor passes false so loaded values
     * are not written back, and cache changes pass true.
     */
    private void setFileCached(boolean fileCached, boolean setDirty) {
        this.fileCached = fileCached;
        this.fileCacheDirty = setDirty;
    }

    public boolean isPreviewCached() {
        return previewCached;
    }

    protected void setPreviewCached(boolean previewCached, boolean setDirty) {
        this.previewCached = previewCached;
        this.previewCacheDirty = setDirty;
    }

    public boolean isThumbnailCached() {
        return thumbnailCached;
    }

    protected void setThumbnailCached(boolean thumbnailCached, boolean setDirty) {
        this.thumbnailCached = thumbnailCached;
        this.thumbCacheDirty = setDirty;
    }

    @Override
    public boolean isUserDownload() {
        return userDownload;
    }

    private void setUserDownload(boolean downloaded, boolean setDirty) {
        userDownload = downloaded;
        userDownloadDirty = setDirty;
    }

    /**
     * Only the exact type "folder" counts as a directory; type must be set first, since a null
     * type throws here.
     */
    public boolean isDir() {
        return getType().equals("folder");
    }

    public boolean isFile() {
        return !isDir();
    }

    public boolean getIsDir() { return isDir(); }

    /**
     * Builds the path by recursion up the parent chain; an ancestor with no stored parent
     * contributes "" and its own name is left out. Example: if the super root's parent does not
     * resolve, a server root named "PC" gives "/PC" and its child "doc" gives "/PC/doc".
     */
    public String getRemotePath() {
        RemoteFile parent = getParent();
        return parent != null ? getRemotePath(parent.getRemotePath(), getFileName()) : "";
    }

    /**
     * Updates all of our children in the database from a fresh list of children's metadata.
     * @param children A list of metadata under this directory
     */
    public void processChildren(List<ZumoFile> children) {
        // The stored children are read before the loop, so rows created or matched in the loop are
        // judged only by the names gathered in availableNames.
        Set<String> availableNames = new HashSet<String>();
        List<RemoteFile> childrenToDelete = new ArrayList<RemoteFile>();
        List<RemoteFile> existingChildren = getChildren();
        for (ZumoFile child : children) {
            if (child == null) { continue; }
            // The name is recorded before the server id check, so a child skipped below still
            // keeps a stored child of the same name from deletion.
            availableNames.add(child.getFileName());
            RemoteFile rFile;
            FileLock fLock = null;

            long remoteId = child.getFileId();
            String serverId = child.getServerId();
            // Entries with no server id belong to the drive, and they are ignored unless the
            // settings include it.
            if (StringUtils.isEmpty(serverId) && !ServerSettings.includeZumoDrive()) {
                continue;
            }
            // A server root still at file id 0 adopts the remote parent id of its first child and
            // saves, so later children get the real root id as parentFileId.
            if (isRoot() && getFileId() == EMPTY_ROOT_ID && !isSuperRoot()) {
                // Capture the root ID of this server
                setFileId(child.getParentFileId());
                save();
            }
            // Matching falls back from remote id to a name match under this folder and then to a
            // new row, so a renamed id or first listing still reuses existing rows.
            rFile = getByFileId(remoteId, serverId);
            if (rFile == null) {
                rFile = getChildByName(child.getFileName());
            }
            if (rFile == null) {
                rFile = new RemoteFile();
            }

            rFile.setParentId(getId());
            rFile.setParentFileId(getFileId());

            // Existing rows are locked and reloaded while locked, so concurrent cache updates are
            // not overwritten by a stale copy; new rows need no lock.
            if (!rFile.isNewRecord()) {
                fLock = new FileLock(rFile);
                fLock.acquire();
            }
            try {
                if (!rFile.isNewRecord()) {
                    rFile = rFile.reload();
                }
                if (rFile == null) {
                    continue;
                }
                rFile.updateAttributesAndSave(child);
                // updateAttributesAndSave takes parentFileId from the metadata and a reload
                // restores the stored parentId, so both links are set again to this folder and
                // saved a second time.
                rFile.setParentId(getId());
                rFile.setParentFileId(getFileId());
                rFile.save();
            } finally {
                if (fLock != null) {
                    fLock.release();
                }
            }
        }

        // Build list of children in the db that we didn't just see.
        for (RemoteFile oldChild : existingChildren) {
            // Rows are matched to the listing by name only, so a stored child is kept whenever any
            // listed entry has its name.
            if (!availableNames.contains(oldChild.getFileName())) {
                childrenToDelete.add(oldChild);
            }
        }

        // Never delete the downloaded root.
        if (isSuperRoot() && childrenToDelete.contains(getUserDownloadedRoot())) {
            childrenToDelete.remove(getUserDownloadedRoot());
        }

        // Delete all children in the db that we didn't just see.
        for (RemoteFile child : childrenToDelete) {
            // delete() keeps user downloads by moving them under the downloaded root, so this
            // removes only the listing link for those rows.
            child.delete();
        }
    }

    @Override
	public String getTableName() {
		return TABLE_NAME;
	}

    @Override
	public ContentValues getValues() {
		return getValues(true, false);
	}

	/**
	 * createStub is passed to valueForString for the string columns; noDirtyCue true writes all
	 * four cache flags, otherwise only the dirty ones are included.
	 */
	public ContentValues getValues(boolean createStub, boolean noDirtyCue) {
        // Special roots get their localized names again on every write, so a stored name follows
        // the current language and brand.
        if (isSuperRoot()) {
            setFileName(ZumoDroid.getInstance().getResources().getString(R.string.files));
        } else if (isUserDownloadedRoot()) {
            setFileName(ZumoDroid.getInstance().getResources().getString(R.string.downloaded));
        } else if (isZumoRoot()) {
            setFileName(ZumoDroid.getInstance().getResources().getString(
                    R.string.my_drive, BrandSettings.getZumoDriveBrandName()));
        }
		ContentValues values = new ContentValues();
		values.put("id", getId());
		values.put("file_id", getFileId());
		values.put("server_id", valueForString(getServerId(), createStub));
		values.put("parent_id", getParentId());
		values.put("parent_file_id", getParentFileId());
		values.put("file_name", valueForString(getFileName(), createStub));
		values.put("type", valueForString(getType(), createStub));
		values.put("size", getFileSize());
		values.put("category", getCategory().ordinal());
		values.put("digest", valueForString(getDigest(), createStub));
        values.put("preview_type", valueForString(getPreviewType(), createStub));
        values.put("preview_url", valueForString(getPreviewUrl(), createStub));
		values.put("last_modified", getLastModified());
        values.put("last_fetched", getLastFetched());
        // A clean flag is left out of the values entirely, so saving a row loaded from the
        // database does not rewrite the flag read earlier.
        if (noDirtyCue || fileCacheDirty) {
            values.put("file_cached", isFileCached());
        }
        if (noDirtyCue || previewCacheDirty) {
            values.put("preview_cached", isPreviewCached());
        }
        if (noDirtyCue || thumbCacheDirty) {
		    values.put("thumbnail_cached", isThumbnailCached());
        }
        if (noDirtyCue || userDownloadDirty) {
		    values.put("user_downloaded", isUserDownload());
        }
		return values;
	}

    /**
     * Converts the row to the shared metadata type, including all cache flags; server roots and
     * the downloaded root also get a platform value.
     */
    public ZumoFile asZumoFile() {
        ContentValues vals = getValues(false, true);
        if (isRoot() && !isSuperRoot()) {
            // "Windows" is the fallback when no local server is found for this server id; the
            // downloaded root reports "Downloaded".
            String platform = "Windows";
            if (isUserDownloadedRoot()) {
                platform = "Downloaded";
            } else {
                LocalServer server = LocalServer.getByServerId(getServerId());
                if (server != null) {
                    platform = server.getServerInfo().getPlatform();
                }
            }
            vals.put("platform", platform);
        }
        return new ZumoFile(vals);
    }

	/**
	 * Reads the 18 columns by position, so the query's select list must keep this exact order:
	 * last_fetched comes after thumbnail_cached and before user_downloaded, unlike the order in
	 * getValues. It returns the count of columns used.
	 */
	@Override
	protected int initFromCursor(Cursor c) {
		int i = 0;
		setId(c.getLong(i++));
		setFileId(c.getLong(i++));
		setServerId(c.getString(i++));
		setParentId(c.getLong(i++));
        setParentFileId(c.getLong(i++));
		setFileName(c.getString(i++));
		setType(c.getString(i++));
		setFileSize(c.getLong(i++));
        setCategory(FileCategory.getFileType(c.getInt(i++)));
        setDigest(c.getString(i++));
        setPreviewType(c.getString(i++));
        setPreviewUrl(c.getString(i++));
        setLastModified(c.getLong(i++));
		// Loaded flags are marked clean so a later save writes only the flags changed afterwards.
		setFileCached(TypeUtils.getBooleanValue(c.getInt(i++)), false);
		setPreviewCached(TypeUtils.getBooleanValue(c.getInt(i++)), false);
		setThumbnailCached(TypeUtils.getBooleanValue(c.getInt(i++)), false);
		setLastFetched(c.getLong(i++));
        setUserDownload(TypeUtils.getBooleanValue(c.getInt(i++)), false);

		return i;
	}

    /**
     * Removes this row and everything that depends on it, unless the row is a user download with
     * content still on the device.
     */
    @Override
    public void delete() {
        Log.d(TAG, "Deleting remote file reference");
        // The check reads as user download AND (photo with preview cached OR file cached), so a
        // downloaded photo is kept even when only its preview is present.
        if (isUserDownload() && (getCategory().equals(FileCategory.Photo) && isPreviewCached() || isFileCached())) {
            // Keep user downloads by moving them under the downloaded root
            setParentId(getUserDownloadedRoot().getId());
            setParentFileId(getUserDownloadedRoot().getFileId());
            save();
        } else {
            // Children are deleted first and each follows the same rule, so downloaded descendants
            // are moved to the downloaded root rather than removed.
            if (isDir()) {
                for (RemoteFile ch : getChildren()) {
                    ch.delete();
                }
            }

            PhotoAlbum album = PhotoAlbum.getByFile(this);
            if (album != null) {
                album.delete();
            }

            // Cache entries are removed with deleteSkipUpdate, which leaves this row's flags
            // untouched while it is being deleted.
            List<CachedFile> cachedFiles = CachedFile.getAllByLocalFileId(getId());
            for (CachedFile cachedFile : cachedFiles) {
                cachedFile.deleteSkipUpdate();
            }
            SongInfo song = SongInfo.getByFile(this);
            if (song != null) {
                song.delete();
            }
            VideoNode node = VideoNode.getByFile(this);
            if (node != null) {
                node.delete();
            }
            super.delete();
            // The cache entry is invalidated after the row is gone, so a later getByFileId must
            // query the database.
            fileCache.invalidate(getFileId(), getServerId());
        }
    }

    public List<RemoteFile> getChildren() {
        return getChildren(-1, -1);
    }
    /**
     * The downloaded root ignores limit and offset and returns every user download; an unsaved row
     * (id -1) has no children. The defaults pass -1 for both values.
     */
    public List<RemoteFile> getChildren(int limit, int offset) {
        List<RemoteFile> remoteChildren;
        if (isUserDownloadedRoot()) {
            remoteChildren = getUserDownloads();
        } else {
            Database db = Database.getInstance();
            if (db == null) {
                Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");
                remoteChildren = Collections.emptyList();
            } else if (getId() == -1) {
                remoteChildren = Collections.emptyList();
            } else {
                remoteChildren = db.getList(RemoteFile.class, SQL.FILE_GET_CHILDREN.getQuery() + "LIMIT ? OFFSET ?", getId(), limit, offset);
            }
        }
        return remoteChildren;
    }
    public List<RemoteFile> getChildrenOfType(FileCategory type) {
        List<RemoteFile> remoteChildren;
        if (isUserDownloadedRoot()) {
            remoteChildren = getUserDownloadsOfType(type);
        } else {
            Database db = Database.getInstance();
            if (db == null) {
                Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");
                remoteChildren = Collections.emptyList();
            } else {
                if (getId() == -1) {
                    remoteChildren = Collections.emptyList();
                } else {
                    // type must not be null, since its ordinal is bound into the query.
                    remoteChildren = db.getList(RemoteFile.class, SQL.FILE_GET_CHILDREN_OF_TYPE, getId(), type.ordinal());
                }
            }
        }
        return remoteChildren;
    }

    /**
     * Returns -1 when there is no database, which updateIfNecessary treats like a non-empty
     * folder.
     */
    public long getNumChildren() {
        long numChildren;
        if (isUserDownloadedRoot()) {
            numChildren = getChildren().size();
        } else {
            Database db = Database.getInstance();
            if (db == null) {
                Log.w(TAG, "Cannot invoke getNumChildren() for non-existent database.");
                numChildren = -1;
            } else {
                numChildren = db.getRecord(Long.class, SQL.FILE_GET_NUM_CHILDREN, getId());
            }
        }
        return numChildren;
    }

    /**
     * Gets the RemoteFile corresponding to the child of this RemoteFile with the given name
     *
     * @param childName name of the child to search for
     * @return the corresponding RemoteFile, or null if not found
     */
    public RemoteFile getChildByName(String childName) {
        // With no database a blank object is returned instead of null, so callers that test for
        // null treat the name as present.
        RemoteFile child;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getChildByName() for non-existent database.");
            child = new RemoteFile();
        } else {
            child = db.getRecord(RemoteFile.class, SQL.FILE_GET_CHILD_BY_NAME, getId(), childName);
        }
        return child;
    }

    public List<RemoteFile> getSortedChildren() {
        return getSortedChildren(-1, -1);
    }
    /**
     * Sorts by type descending and then by name ignoring case, with limit and offset bound as for
     * getChildren.
     */
    public List<RemoteFile> getSortedChildren(int limit, int offset) {
        List<RemoteFile> remoteChildren;
        if (isUserDownloadedRoot()) {
            remoteChildren = getUserDownloads();
        } else {
            Database db = Database.getInstance();
            if (db == null) {
                Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");
                remoteChildren = Collections.emptyList();
            } else if (getId() == -1) {
                remoteChildren = Collections.emptyList();
            } else {
                remoteChildren = db.getList(RemoteFile.class,
                        SQL.FILE_GET_CHILDREN.getQuery()
                            + " ORDER BY type DESC, file_name COLLATE NOCASE " + " LIMIT ? OFFSET ? ",
                        getId(), limit, offset);
                // An unpaged listing of the super root always includes the downloaded root, added
                // at the end when it is not already among the stored children.
                if (isSuperRoot()) {
                    RemoteFile downloadRoot = getUserDownloadedRoot();
                    if ((limit <= 0) && !remoteChildren.contains(downloadRoot)) {
                        remoteChildren.add(downloadRoot);
                    }
                }
            }
        }
        return remoteChildren;
    }

    /**
     * Queues a background refresh when the last fetch is old enough and returns whether it did;
     * the caller is expected to react through the listener.
     */
    public boolean updateIfNecessary(SyncTask.SyncTaskListener listener) {
        boolean retval = false;
        long idealDelay = LIST_DELAY;
        // An empty folder uses a 2 ms threshold, so it is refreshed on nearly every call. Example:
        // fetched 5 s ago, 3 children gives no task, 0 children queues one.
        if (getNumChildren() == 0) {
            idealDelay = 2;
        }
        if (System.currentTimeMillis() - getLastFetched() >= idealDelay && !isUserDownloadedRoot()) {
            // For the super root the server list is refreshed; any other folder gets a child
            // metadata sync. The downloaded root never syncs because its children are local.
            if (isSuperRoot()) {
                new LocalServerInfoSyncTask(false, listener).enqueue();
            } else {
                new FileMetadataSyncTask(this, FileMetadataSyncTask.Type.CHILDREN, listener).enqueue();
            }
            retval = true;
        }
        return retval;
    }

    public RemoteFile getParent() {
        return RemoteFile.getById(getParentId());
    }

    public static void validateResourceCached(CachedFile cFile) {
        validateResourceCached(cFile, false);
    }
	/**
	 * Brings this row's cache flags in line with whether the cached copy exists on disk, while
	 * holding the file lock; forceUncached treats the copy as missing without checking disk.
	 */
	public static void validateResourceCached(CachedFile cFile, boolean forceUncached) {
        RemoteFile rFile = cFile == null ? null : cFile.getRemoteFile();
        if (rFile != null) {
            FileLock lock = new FileLock(rFile);
            lock.acquire();
            try {
                File file = forceUncached ? null : cFile.getCachePath();
                boolean cached = file == null ? false : file.exists();
                // An existing copy counts as stale when both digests are known and differ; a
                // missing digest on either side is not treated as a mismatch.
                if (cached && !StringUtils.isEmpty(rFile.getDigest())
                        && !StringUtils.isEmpty(cFile.getDigest())
                        && !StringUtils.equals(rFile.getDigest(), cFile.getDigest())) {
                    cached = false;
                }
                // When the copy is missing and external storage is unavailable, nothing changes,
                // so an unmounted card does not clear the flags.
                if (cached || Storage.isExternalStorageAvailable()) {
                    // The row is loaded again under the lock, so the flags are compared and saved
                    // against its current stored state rather than the copy held by cFile.
                    RemoteFile refreshedFile = RemoteFile.getByFileId(rFile.getFileId(), rFile.getServerId());
                    if (refreshedFile != null) {
                        boolean save = false;
                        boolean resetSongCacheStatus = false;
                        switch (cFile.getType()) {
                        case THUMBNAIL:
                            if (cached != refreshedFile.isThumbnailCached()) {
                                refreshedFile.setThumbnailCached(cached, true);
                                save = true;
                            }
                            break;
                        case PREVIEW:
                            if (cached != refreshedFile.isPreviewCached()) {
                                refreshedFile.setPreviewCached(cached, true);
                                save = true;
                            }
                            break;
                        case DOWNLOAD:
                        case STREAM:
                            if (cached != refreshedFile.isFileCached()) {
                                refreshedFile.setFileCached(cached, true);
                                save = true;
                            }
                            // A cached full file whose user-download flag differs from the cached
                            // file's is marked as a user download; losing the cached copy clears
                            // the mark.
                            if (cached && cFile.isUserDownload() != refreshedFile.isUserDownload()) {
                                refreshedFile.setUserDownload(true, true);
                                save = true;
                            } else if (!cached && refreshedFile.isUserDownload()) {
                                // CachedFile should now show this file as not a user download
                                refreshedFile.setUserDownload(false, true);
                                save = true;
                            }
                            // Only changes to the full-file or download flags are passed on to the
                            // song info.
                            resetSongCacheStatus = save;
                            break;
                        }
                        // A missing copy also resets the cached file's path and completion state
                        // so it will be fetched again.
                        if (!cached && cFile != null) {
                            cFile.resetCachePath();
                            cFile.setComplete(false);
                            cFile.save();
                        }
                        if (save) {
                            refreshedFile.save();
                        }
                        if (resetSongCacheStatus && (refreshedFile.getCategory() == FileCategory.Music)) {
                            SongInfo sInfo = SongInfo.getByFile(refreshedFile, false);
                            if (sInfo != null) {
                                sInfo.setFileCached(refreshedFile.isFileCached());
                                sInfo.setUserDownload(refreshedFile.isUserDownload());
                                sInfo.save();
                            }
                        }
                    }
                }
            } finally {
                lock.release();
            }
        }
	}

    /**
     * Copies server metadata into this row and saves it, clearing every cached copy first when the
     * content looks changed.
     */
    public void updateAttributesAndSave(ZumoFile fileInfo) {
        boolean metadataChanged = false;
        boolean remoteFileHasChanged = false;
        setFileId(fileInfo.getFileId());
        String srvId = fileInfo.getServerId();
        if (srvId == null) { srvId = ""; }
        setServerId(srvId);
        setParentFileId(fileInfo.getParentFileId());
        String fName = fileInfo.getFileName();
        // Missing names and types are replaced with "no name" and "folder", so an entry without a
        // type is treated as a directory.
        if (StringUtils.isEmpty(fName)) { fName = "no name"; }
        setFileName(fName);

        String type = fileInfo.getType();
        if (StringUtils.isEmpty(type)) { type = "folder"; }
        setType(type);
        setCategory(fileInfo.getCategory());

        // Compared before the new values are stored. Example: stored size 100, new size 120 marks
        // a change even when the times match.
        if (fileInfo.getLastModified() != getLastModified() || fileInfo.getFileSize() != getFileSize()) {
            remoteFileHasChanged = true;
        }

        setLastModified(fileInfo.getLastModified());
        setFileSize(fileInfo.getFileSize());
        setPreviewType(fileInfo.getPreviewType());
        setPreviewUrl(fileInfo.getPreviewURL());

        String oldDigest = getDigest();
        String newDigest = fileInfo.getDigest();
        if (StringUtils.isEmpty(newDigest)) { newDigest = ""; }
        setDigest(newDigest);

        // A digest change counts only when both old and new digests are non-empty, so a first
        // digest does not clear the cache.
        if (!StringUtils.isEmpty(oldDigest) && !StringUtils.isEmpty(newDigest)
        && !StringUtils.equals(oldDigest, newDigest)) {
            metadataChanged = true;
        }
        // invalidateAllCachedContent saves the row itself, so each path saves exactly once.
        if (metadataChanged || remoteFileHasChanged) {
            invalidateAllCachedContent(true);
        } else {
            save();
        }
    }

    /**
     * Clears all cache flags and the cache entries for this file under its lock, then deletes its
     * thumbnails. The broadcast setting stays on this object for later saves as well.
     */
    public void invalidateAllCachedContent(boolean shouldSendBroadcast) {
        this.shouldSendUpdateBroadcast = shouldSendBroadcast;

        FileLock lock = new FileLock(this);
        lock.acquire();
		try {
		    // The user-download mark is cleared only when some content was cached, since it is
		    // meaningless without a local copy.
		    if (isFileCached() || isThumbnailCached() || isPreviewCached()) {
	            CachedFile.invalidate(this);
                setUserDownload(false, true);
	        }
	        // Each flag is cleared through its dirty setter so the next save writes the column.
	        if (isFileCached()) {
	            setFileCached(false, true);
            }
	        if (isThumbnailCached()) {
	            setThumbnailCached(false, true);
            }
			if (isPreviewCached()) {
                setPreviewCached(false, true);
            }

	        save();
		} finally {
			lock.release();
		}
        // Thumbnails are deleted after the lock is released.
        List<Thumbnail> thumbs = Thumbnail.getAllForFile(this);
        for (Thumbnail thumb : thumbs) {
            thumb.delete();
        }
    }

    /**
     * A new row is announced only when it already has content or is a user download.
     */
    @Override
    protected void insert() {
        super.insert();
        if (shouldSendUpdateBroadcast && (isFileCached() || isUserDownload())) {
            postMetadataUpdateBroadcast(true);
        }
    }

    /**
     * An update is announced only when the full-file or user-download flag was changed in this
     * object.
     */
    @Override
    protected void update() {
        super.update();
        if (shouldSendUpdateBroadcast && (fileCacheDirty || userDownloadDirty)) {
            postMetadataUpdateBroadcast(false);
        }
    }

    /**
     * Sends one media sync result for music, photo or video rows that have matching media info;
     * other categories send the update with a null type and null results.
     */
    private void postMetadataUpdateBroadcast(boolean isNew) {
        if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
            Log.d(TAG, "Sending update broadcast, isNew=" + isNew + ", fileCacheDirty="
                    + fileCacheDirty + ", userDownloadDirty=" + userDownloadDirty + ", file="
                    + this);
            String type = null;
            SyncResults<?> results = null;
            // Each case builds a one-item result for this server using the category's sync time
            // from the settings.
            switch (category) {
                case Music:
                    SongInfo song = SongInfo.getByFile(this, false);
                    if (song != null) {
                        type = "com.motorola.zumocast.sync.musicSyncResults";
                        results = new MusicSyncResults(serverId,
                                200L,
                                SyncSettings.getMediaSyncTime(category, serverId),
                                Arrays.asList(song.asZumoSong()));
                    }
                    break;
                case Photo:
                    PhotoInfo photo = PhotoInfo.getByFile(this);
                    if (photo != null) {
                        type = "com.motorola.zumocast.sync.photoSyncResults";
                        results = new PhotoSyncResults(serverId,
                                200L,
                                SyncSettings.getMediaSyncTime(category, serverId),
                                Arrays.asList(photo.asZumoPhoto()));
                    }
                    break;
                case Video:
                    VideoNode video = VideoNode.getByFile(this);
                    if (video != null) {
                        type = "com.motorola.zumocast.sync.videoSyncResults";
                        results = new VideoSyncResults(serverId,
                                200L,
                                SyncSettings.getMediaSyncTime(category, serverId),
                                Arrays.asList(video.asZumoVideo()));
                    }
                    break;
                default:
                    break;
            }
            try {
                MetadataSync.sendMetadataUpdate(type, results);
            } catch (RemoteException e) {
                Log.e(TAG, "Send update exception:", e);
            }
        }
    }

    public void postSyncBroadcast() {
        postSyncBroadcast(false);
    }
    /**
     * Broadcasts a file sync request naming this row's remote id and server id, plus whether it
     * came from a server push.
     */
    public void postSyncBroadcast(boolean fromPush) {
        Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_FILES");
        intent.putExtra("com.elrador.file.RemoteFile.fileId", this.getFileId());
        intent.putExtra("com.elrador.file.RemoteFile.serverId", this.getServerId());
        intent.putExtra("com.elrador.droid.sync.PushHandler.serverPush", fromPush);
        ZumoDroid.getInstance().sendBroadcast(intent);
    }

    @Override
    public String toString() {
        // Includes the base row text and the ids and flags that matter most when reading sync
        // logs.
        StringBuilder s = new StringBuilder(super.toString());
        s.append(" name="); s.append(getFileName());
        s.append(" serverID="); s.append(getServerId());
        s.append(" fileID="); s.append(getFileId());
        s.append(" parentID="); s.append(getParentId());
        s.append(" fileCached="); s.append(isFileCached());
        s.append(" userDownload="); s.append(isUserDownload());

        return s.toString();
    }

    /**
     * Combines the base row hash with fileId folded to 32 bits and serverId; for example fileId 7
     * contributes 7 ^ 0 = 7.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (int) (fileId ^ (fileId >>> 32));
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    /**
     * Two rows are equal only if the base row comparison passes and they share the same remote
     * file id and server id, with null server ids equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof RemoteFile))
            return false;
        RemoteFile other = (RemoteFile) obj;
        if (fileId != other.fileId)
            return false;
        if (serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId))
            return false;
        return true;
    }
}
