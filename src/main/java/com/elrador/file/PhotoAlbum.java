/*
 * Stores photo albums as rows of the photo_albums table and moves them between the local database
 * and the server's ZumoPhotoAlbum form. The static finders all go through the Database singleton
 * and the SQL query constants. When no database exists, they return an empty list or a blank,
 * unsaved PhotoAlbum instead of null. updateFromServer merges one server album into its local row,
 * then saves or deletes it and queues a metadata sync. getValues, performBulkInsert and
 * initFromCursor all map the fields to columns in one fixed order, so a column change must be made
 * in all three.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.interfaces.ZumoPhotoAlbumBase;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.sync.files.FileMetadataSyncTask;
import com.elrador.utils.Serializer;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Equality and hashing use only the database row id, so field values play no part in comparing
 * albums.
 */
public class PhotoAlbum extends DBRow implements ZumoPhotoAlbumBase, ZumoIdentifiable {
    
    private static final String TAG = PhotoAlbum.class.getSimpleName();

    private static final String TABLE_NAME = "photo_albums";

    /**
     * Pages through albums, passing limit and offset as arguments to the query. With no database
     * it returns an immutable empty list, so callers must not add to the result.
     */
    public static List<PhotoAlbum> getAllPhotoAlbums(int limit, int offset) {
        List<PhotoAlbum> albums;
        final Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot invoke getAllPhotoAlbums() for non-existent database.");
            albums = Collections.emptyList();
        }
        else {
            albums = database.getList(PhotoAlbum.class,
                                 SQL.PHOTO_ALBUM_GET_ALL_ALBUMS,
                                 limit,
                                 offset);
        }
        return albums;
    }
    
    /**
     * Unpaged form of the album list. With no database it returns a new mutable ArrayList, unlike
     * getAllPhotoAlbums.
     */
    public static List<PhotoAlbum> getPhotoAlbums() {
        List<PhotoAlbum> albums;
        final Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot invoke getPhotoAlbums() for non-existent database.");
            albums = new ArrayList<PhotoAlbum>();
        }
        else {
            albums = database.getList(PhotoAlbum.class,
                                 SQL.PHOTO_ALBUM_GET_ALL);
        }
        return albums;
    }

    /**
     * A null fileId gives null. Otherwise the string is parsed with Long.valueOf, so "42" looks up
     * file id 42, and a non-numeric string throws NumberFormatException.
     */
    public static PhotoAlbum getByFileId(String fileId, String serverId) {
        return (fileId == null) ? null : getByFileId(Long.valueOf(fileId), serverId);
    }

    /**
     * Looks up the album that matches the file id and server id of any identifiable object.
     */
    public static PhotoAlbum getByFile(ZumoIdentifiable pa) {
        return getByFileId(pa.getFileId(), pa.getServerId());
    }

    /**
     * With no database this returns a fresh unsaved PhotoAlbum rather than null, so a null check
     * alone cannot detect that case.
     */
    public static PhotoAlbum getByFileId(long fileId, String serverId) {
        PhotoAlbum pa;
        final Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot invoke getByFileId() for non-existent database.");
            pa = new PhotoAlbum();
        }
        else {
            // A null server id becomes the empty string, the same value updateFromServer stores
            // for albums without a server id, so such rows can still be matched.
            serverId = (serverId == null) ? "" : serverId;            
            pa = database.getRecord(PhotoAlbum.class,
                                       SQL.PHOTO_ALBUM_GET_BY_FILE_ID,
                                       fileId,
                                       serverId);
        }
        return pa;
    }

    /**
     * Like the other finders, returns a blank PhotoAlbum instead of null when the database is
     * missing.
     */
    public static PhotoAlbum getById(long id) {
        PhotoAlbum pa;
        final Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot invoke getById() for non-existent database.");
            pa = new PhotoAlbum();
        }
        else {
            pa = database.getRecord(PhotoAlbum.class, SQL.PHOTO_ALBUM_GET_BY_ID, id);
        }
        return pa;
    }
    
    /**
     * remoteId is matched against the album id the server supplies. serverId is passed through
     * unchanged here, so callers normalise null themselves, as updateFromServer does.
     */
    public static PhotoAlbum getByServerId(long remoteId, String serverId) {
        PhotoAlbum pa;
        final Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot invoke getByServerid for non-existent database.");
            pa = new PhotoAlbum();
        }
        else {
            pa = database.getRecord(PhotoAlbum.class,
                                    SQL.PHOTO_ALBUM_GET_BY_SERVER_ID,
                                    remoteId,
                                    serverId);
        }
        return pa;
    }

    /**
     * Finds the local row by the server album id and normalised server id. A deleted server album
     * removes the local row and returns null. Otherwise every field is copied onto the existing or
     * a new PhotoAlbum. New records are saved only when immediateSave is true; when it is false,
     * the unsaved object is returned for the caller to store.
     */
    public static PhotoAlbum updateFromServer(ZumoPhotoAlbum zPhotoAlbum,
                                              boolean immediateSave) {
        // The normalised server id is used for both the lookup and the stored value, so later
        // lookups find the same row.
        String serverId = (zPhotoAlbum.getServerId() == null) ? "" : zPhotoAlbum.getServerId();
        PhotoAlbum pa =
            getByServerId(zPhotoAlbum.getAlbumId(), serverId);
        boolean deleted = zPhotoAlbum.isDeleted();
        if (deleted) {
            if (pa != null) {
                pa.delete();
            }
            pa = null;
        }
        else {
            if (pa == null) {
                pa = new PhotoAlbum();
            }

            pa.setAlbumId(zPhotoAlbum.getAlbumId());
            pa.setFileId(zPhotoAlbum.getFileId());
            pa.setServerId(serverId);            
            pa.setName(zPhotoAlbum.getName());
            pa.setCoverFileId(zPhotoAlbum.getCoverFileId());
            pa.setEarliestTimestamp(zPhotoAlbum.getEarliestTimestamp());
            pa.setLatestTimestamp(zPhotoAlbum.getLatestTimestamp());
            pa.setApplicationName(zPhotoAlbum.getApplicationName());
            pa.setAlbumType(zPhotoAlbum.getAlbumType());
            pa.setPhotos(zPhotoAlbum.getPhotos());
            pa.setVideos(zPhotoAlbum.getVideos());
            pa.setTruncated(zPhotoAlbum.isTruncated());
            pa.setNumPhotos(zPhotoAlbum.getPhotoCount());

            // Existing rows are always saved so the copied fields persist. New rows wait unless
            // immediateSave asks for a save now.
            if (!pa.isNewRecord() || immediateSave) {
                pa.save();
            }

            // A file id of -1 means the album has no backing file, so there is nothing to sync
            // metadata for.
            if (pa.getFileId() != -1) {
                new FileMetadataSyncTask(pa, FileMetadataSyncTask.Type.BOTH).enqueue();
            }
        }

        return pa;
    }

    /**
     * -1 marks an album with no backing folder. getPhotoFiles then falls back to the photos id
     * list.
     */
    private long fileId;
    public long getFileId() { return fileId; }
    public void setFileId(long fileId) { this.fileId = fileId; }
    
    /** The server id in which this PhotoAlbum resides. */
    private String serverId;
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    
    private String name;
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * Count as reported by the server. asZumoPhotoAlbum replaces it with the size of a non-empty
     * photos list.
     */
    private int numPhotos;
    public int getNumPhotos() { return numPhotos; }
    public void setNumPhotos(int numPhotos) { this.numPhotos = numPhotos; }
    
    private long albumId;
    public long getAlbumId() { return albumId; }
    public void setAlbumId(long albumId) { this.albumId = albumId; }

    private String applicationName;
    public String getApplicationName() { return applicationName; }
    public void setApplicationName(String applicationName) { this.applicationName = applicationName; }
    
    private String albumType;
    public String getAlbumType() { return albumType; }
    public void setAlbumType(String albumType) { this.albumType = albumType; }
    
    /**
     * File ids of the album's photos, stored serialised in the photos column and resolved one by
     * one in getPhotoFiles.
     */
    private List<Long> photos;
    public List<Long> getPhotos() { return photos; }
    public void setPhotos(List<Long> photos) { this.photos = photos; }

    private List<Long> videos;
    public List<Long> getVideos() { return videos; }
    public void setVideos(List<Long> videos) { this.videos = videos; }

    /**
     * Stored in the cover_image_id column.
     */
    private long coverFileId;
    public long getCoverFileId() { return coverFileId; }
    public void setCoverFileId(long coverFileId) { this.coverFileId = coverFileId; }

    /**
     * Stored in the creation_time column.
     */
    private long earliestTimestamp;
    public long getEarliestTimestamp() { return earliestTimestamp; }
    public void setEarliestTimestamp(long earliestTimestamp) { this.earliestTimestamp = earliestTimestamp; }
    
    /**
     * Stored in the last_timestamp column.
     */
    private long latestTimestamp;
    public long getLatestTimestamp() { return latestTimestamp; }
    public void setLatestTimestamp(long latestTimestamp) { this.latestTimestamp = latestTimestamp; }
    
    /**
     * Written as a boolean value and read back from an integer column.
     */
    private boolean truncated;
    public boolean isTruncated() { return truncated; }
    public void setTruncated(boolean truncated) { this.truncated = truncated; }
    
    /**
     * Resolves the album's photos to RemoteFile records. An album with a backing folder uses that
     * folder's children. An album without one looks up each id in photos. The result is empty when
     * neither source yields anything.
     */
    public List<RemoteFile> getPhotoFiles() {
        final List<RemoteFile> photoFiles = new LinkedList<RemoteFile>();
        if (fileId != -1) {
            final RemoteFile folder = RemoteFile.getByFile(this);
            if (folder != null) {
                final List<RemoteFile> contents = folder.getChildren();
                for (RemoteFile rf: contents) {
                    // Only children in the Photo category are kept; videos and other files in the
                    // folder are skipped.
                    if (rf.getCategory() == FileCategory.Photo) {
                        photoFiles.add(rf);
                    }
                }
            }
        }
        else if (getPhotos() != null) {
            // Ids that no longer resolve to a RemoteFile are skipped, so the result can be shorter
            // than photos.
            for (long photoId: getPhotos()) {
                final RemoteFile photoFile = RemoteFile.getByFileId(photoId, serverId);
                if (photoFile != null) photoFiles.add(photoFile);
            }
        }

        return photoFiles;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Includes the row id along with every field. The photo and video id lists are serialised to
     * strings for their columns.
     */
    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("file_id", getFileId());
        values.put("server_id", getServerId());        
        values.put("name", getName());
        values.put("cover_image_id", getCoverFileId());
        values.put("creation_time", getEarliestTimestamp());
        values.put("num_photos", getNumPhotos());
        values.put("album_id", getAlbumId());
        values.put("app_name", getApplicationName());
        values.put("album_type", getAlbumType());
        values.put("photos", Serializer.serialize(getPhotos()));
        values.put("videos", Serializer.serialize(getVideos()));
        values.put("last_timestamp", getLatestTimestamp());
        values.put("truncated", isTruncated());
        return values;
    }

    /**
     * Returns null when there is no database, which makes performBulkInsert fall back to saving
     * each record on its own.
     */
    public static DatabaseUtils.InsertHelper getInsertHelper() {
        DatabaseUtils.InsertHelper ih = null;
        final Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot create insert helper for non-existent database.");
        }
        else {
            ih = new DatabaseUtils.InsertHelper(database.getSQLite(), TABLE_NAME);
        }
        return ih;
    }

    /**
     * With a helper, each record is inserted directly by binding its fields. Without one, each
     * record goes through save. In both cases every record in the list is written.
     */
    public static void performBulkInsert(DatabaseUtils.InsertHelper ih,
                                         List<PhotoAlbum> records) {
        if (ih == null) {
            for (PhotoAlbum record : records) {
                record.save();
            }
        }
        else {
            for (PhotoAlbum record : records) {
                ih.prepareForInsert();
                // Index 1 is the id column, so binding starts at 2. The order after that must
                // match the column order read by initFromCursor.
                int colNum = 2;  // Skip the id
                ih.bind(colNum++, record.getFileId());
                ih.bind(colNum++, record.getServerId());
                ih.bind(colNum++, record.getName());
                ih.bind(colNum++, record.getCoverFileId());
                ih.bind(colNum++, record.getEarliestTimestamp());
                ih.bind(colNum++, record.getNumPhotos());
                ih.bind(colNum++, record.getAlbumId());
                ih.bind(colNum++, record.getApplicationName());
                ih.bind(colNum++, record.getAlbumType());
                ih.bind(colNum++, Serializer.serialize(record.getPhotos()));
                ih.bind(colNum++, Serializer.serialize(record.getVideos()));
                ih.bind(colNum++, record.getLatestTimestamp());
                ih.bind(colNum++, record.isTruncated());
                // execute returns the new row id, or -1 if the insert fails. That value is
                // recorded on the record in either case.
                final long id = ih.execute();
                record.setIdDuringInsert(id);
            }
        }
    }

    @Override
    protected int initFromCursor(Cursor c) {
        int colNum = 0;
        setId(c.getLong(colNum++));  // 0
        setFileId(c.getLong(colNum++));
        setServerId(c.getString(colNum++));        
        setName(c.getString(colNum++));
        setCoverFileId(c.getLong(colNum++));
        setEarliestTimestamp(c.getLong(colNum++));
        setNumPhotos(c.getInt(colNum++));
        setAlbumId(c.getLong(colNum++));
        setApplicationName(c.getString(colNum++));
        setAlbumType(c.getString(colNum++));
        // Reverses the Serializer.serialize call used when writing, casting the result back to a
        // list of ids.
        setPhotos((List<Long>) Serializer.deserialize(c.getString(colNum++)));
        setVideos((List<Long>) Serializer.deserialize(c.getString(colNum++)));
        setLatestTimestamp(c.getLong(colNum++));
        // The column holds an integer, which is turned back into the truncated flag.
        setTruncated(TypeUtils.getBooleanValue(c.getInt(colNum++)));
        return colNum;
    }

    /**
     * The photo count prefers the real list size. For example, a stored count of 50 with a photos
     * list of 3 gives 3, while a null or empty list keeps 50. The video count is the list size, or
     * 0 when there is no list. The deleted flag is always false, since only live rows are
     * converted.
     */
    public ZumoPhotoAlbum asZumoPhotoAlbum() {
        int numPhotos = getNumPhotos();
        if (getPhotos() != null && !getPhotos().isEmpty()) {
            numPhotos = getPhotos().size();
        }

        int numVideos = (getVideos() == null) ? 0 : getVideos().size();

        return new ZumoPhotoAlbum(getAlbumId(),
                                  getFileId(),
                                  getServerId(),
                                  getName(),
                                  getApplicationName(),
                                  getAlbumType(),
                                  false, /* deleted? */
                                  isTruncated(),
                                  getPhotos(),
                                  getVideos(),
                                  numPhotos,
                                  numVideos,
                                  getCoverFileId(),
                                  getEarliestTimestamp(),
                                  getLatestTimestamp());
    }

    /**
     * Albums are equal when their row ids match, so two unsaved albums with the same default id
     * also compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof PhotoAlbum)) return false;
        PhotoAlbum pa = (PhotoAlbum) object;
        if (getId() != pa.getId()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the long id into the int range. For example, id 2147483648 gives 1. Equal ids
        // always give equal hashes, which matches equals.
        return (int) (getId() % Integer.MAX_VALUE);
    }
}
