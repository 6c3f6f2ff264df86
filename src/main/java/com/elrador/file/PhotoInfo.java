/*
 * Stores photo metadata as a row of the photos table and moves it between that table, the server's
 * ZumoPhoto objects and Android ContentValues. The static lookups go through the Database
 * singleton, and each one has a fallback (an empty list, a new record, -1 or null) for when no
 * database instance exists. updateFromServer is the sync entry point: it looks up the local row by
 * file id and server id, deletes the row or copies the remote fields into it, and then writes the
 * cache flags back into the remote object. initFromCursor, getValues and performBulkInsert each
 * list the same columns, and the two positional ones must follow the table's column order.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.interfaces.ZumoPhotoBase;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.file.cache.Thumbnail;
import com.elrador.utils.TypeUtils;

import java.util.Collections;
import java.util.List;

/**
 * Represents a Photo file.
 */
public class PhotoInfo extends DBRow implements ZumoPhotoBase {
    private static final String TAG = PhotoInfo.class.getSimpleName();

    private static final String TABLE_NAME = "photos";

    /**
     * Cache flags are read from the cursor in initFromCursor and added only in asZumoPhoto;
     * getValues never writes them, so they are not part of the stored column set built here.
     */
    private boolean fileCached;
    private boolean userDownload;

    private String fileName;
    private int height;
    private int width;
    private long dateTaken;
    private int orientation;
    private String mimeType;
    private long albumId;
    private String album;
    private String author;
    private String latitude;
    private String longitude;
    private String altitude;
    private String location;
    private String cameraMake;
    private String cameraModel;
    private long mediaId;


    // Data from file
    private long fileId;
    private String serverId;

    // Data from metadata
    private long lastModified;
    private long fileSize;

    /** Returns a page of PhotoInfo records. */
    public static List<PhotoInfo> getAllPhotos(int limit, int offset) {
        // With no database the result is Collections.emptyList(), which is immutable, so callers
        // must not add to the returned list.
        List<PhotoInfo> photos;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getAllPhotos() for non-existent database.");
            photos = Collections.emptyList();
        } else {
            photos = db.getList(PhotoInfo.class, SQL.PHOTO_GET_ALL_PHOTOS, limit, offset);
        }

        return photos;
    }

    /** Fetch the database record with the specified id. If the database is not available,
     *  return new entry.
     */
    public static PhotoInfo getById(long photoId) {
        // With no database this returns a fresh unsaved PhotoInfo rather than null, so callers
        // cannot tell a missing database from a blank record by a null check.
        PhotoInfo photo;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getById() for non-existent database.");
            photo = new PhotoInfo();
        } else {
            photo = db.getRecord(PhotoInfo.class, SQL.PHOTO_GET_BY_ID, photoId);
        }

        return photo;
    }
    
    public static PhotoInfo getByFile(ZumoIdentifiable file) {
        // A null file gives null here, unlike the database-missing path of getByFileId, which
        // gives a new record.
        return file == null ? null : getByFileId(file.getFileId(), file.getServerId());
    }

    /** Fetch the database record associated with the specified file id. If the database is not available,
     *  it returns a new entry.
     */
    public static PhotoInfo getByFileId(long fileId, String serverId) {
        PhotoInfo photo;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getByFileId() for non-existent database.");
            photo = new PhotoInfo();
        } else {
            // A null server id is turned into "" before the query, matching updateFromServer,
            // which stores "" for a missing server id; a lookup with null still finds those rows.
            if (serverId == null) {
                serverId = "";
            }
            photo = db.getRecord(PhotoInfo.class, SQL.PHOTO_GET_BY_FILE_ID, fileId, serverId);
        }

        return photo;
    }

    /** Returns the total number of photo records in the database. */
    public static long getTotalPhotos() {
        long total;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getTotalPhotos() for non-existent database.");
            // -1 means there is no database, so it can be told apart from a real count of 0.
            total = -1;
        } else {
            total = db.getRecord(Long.class, "SELECT COUNT(*) FROM photos;");
        }

        return total;
    }
    
    /* create or update a record from remote photo data */
    public static PhotoInfo updateFromServer(ZumoPhoto remote,boolean saveNewEntries) {
    	// remote must be non-null because its fields are read right away; the server id is
    	// normalized to "" so the lookup and the saved row use the same key.
    	long fileId=remote.getFileId();
        String serverId=remote.getServerId();
        if(serverId==null) {
        	serverId="";
        }
        PhotoInfo photo=getByFileId(fileId,serverId);
        RemoteFile rf=null;
    	// A deleted remote photo removes any local row, and the method returns null in that case.
    	if(remote.isDeleted()) {
    		if(photo!=null) {
        		photo.delete();
        	}
    		photo=null;
    	}
    	else {
	        // A null lookup result means no local row exists; the RemoteFile is fetched only so
	        // its cache flags can be copied to remote further down.
	        if(photo==null) {
	        	photo=new PhotoInfo();
	        	// still need RemoteFile to syncronize the states
	        	rf=RemoteFile.getByFileId(fileId,serverId);
	        } else if(remote.getLastModified()!=photo.getLastModified() ||
            	remote.getFileSize()!=photo.getFileSize()) {
	        	// file changed: reset the cached info
            	rf=RemoteFile.getByFileId(fileId, serverId);
            	// A changed modification time or size means the photo content changed. For
            	// example, a stored lastModified of 1000 and a remote one of 2000 take this
            	// branch. Cached content is dropped through the RemoteFile when one exists, and
            	// otherwise this photo's thumbnails are deleted directly.
            	if(rf!=null) {
            		rf.invalidateAllCachedContent(false);
            	} else {
            		for(Thumbnail tn : Thumbnail.getAllForFile(photo)) {
            			tn.delete();
            		}
            	}
            }
	        
	        // Every remote field overwrites the local one, including the normalized server id, so
	        // the local row mirrors the server after this block.
	        photo.setFileId(fileId);
	        photo.setServerId(serverId);
	        photo.setMediaId(remote.getMediaId());
            photo.setFileName(remote.getFileName());
            photo.setAlbum(remote.getAlbum());
            photo.setAlbumId(remote.getAlbumId());
            photo.setAltitude(remote.getAltitude());
            photo.setAuthor(remote.getAuthor());
            photo.setDateTaken(remote.getDateTaken());
            photo.setHeight(remote.getHeight());
            photo.setWidth(remote.getWidth());
            photo.setLastModified(remote.getLastModified());
            photo.setLatitude(remote.getLatitude());
            photo.setLongitude(remote.getLongitude());
            photo.setLocation(remote.getLocation());
            photo.setMimeType(remote.getMimeType());
            photo.setOrientation(remote.getOrientation());
            photo.setFileSize(remote.getFileSize());
            photo.setCameraMake(remote.getCameraMake());
            photo.setCameraModel(remote.getCameraModel());
	        // Existing rows are always saved; a brand-new record is stored only when the caller
	        // asks for it with saveNewEntries, or else the caller gets an unsaved object.
	        if(!photo.isNewRecord() || saveNewEntries) {
	    	    photo.save();
			}
	        
	        // rf is non-null only when a new record was created or the file changed. An existing
	        // unchanged row leaves rf null, so its flags come from the photo record.
	        if(rf!=null) {
		        remote.setFileCached(rf.isFileCached());
		        remote.setUserDownload(rf.isUserDownload());
	        } else {
	        	// use the record state if there is no corresponding RemoteFile
	        	remote.setFileCached(photo.isFileCached());
		        remote.setUserDownload(photo.isUserDownload());
	        }
    	}
        
        return photo;
    }

    public String getFileName() {
        return(fileName);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getHeight() {
        return(height);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return(width);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public long getDateTaken() {
        return(dateTaken);
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public int getOrientation() {
        return(orientation);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getMimeType() {
        return(mimeType);
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getAlbumId() {
        return(albumId);
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getAuthor() {
        return(author);
    }

    public void setAuthor(String authorId) {
        this.author = authorId;
    }

    public String getLatitude() {
        return(latitude);
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return(longitude);
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLocation() {
        return(location);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAltitude() {
        return(altitude);
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public long getFileSize() {
        return(fileSize);
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getCameraMake() {
        return(cameraMake);
    }

    public void setCameraMake(String cameraMake) {
        this.cameraMake = cameraMake;
    }

    public String getCameraModel() {
        return(cameraModel);
    }

    public void setCameraModel(String cameraModel) {
        this.cameraModel = cameraModel;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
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

    public long getFileId() {
        return(fileId);
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    @Override
    public String getServerId() {
        return(serverId);
    }

    public long getLastModified() {
        return(lastModified);
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getAlbum() {
        return(album);
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.Photo;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getValues() {
        return getValues(true);
    }

    /**
     * emptyStrings is passed on to valueForString for every string column. getValues() and
     * toString use true, while asZumoPhoto uses false. The mediaId goes to the "metadata_id"
     * column and the file size to "size".
     */
    public ContentValues getValues(boolean emptyStrings) {
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("file_id", getFileId());
        values.put("metadata_id", getMediaId());
        values.put("server_id", valueForString(getServerId(), emptyStrings));
        values.put("file_name", valueForString(getFileName(), emptyStrings));
        values.put("latitude", valueForString(getLatitude(), emptyStrings));
        values.put("longitude", valueForString(getLongitude(), emptyStrings));
        values.put("altitude", valueForString(getAltitude(), emptyStrings));
        values.put("author", valueForString(getAuthor(), emptyStrings));
        values.put("orientation", getOrientation());
        values.put("width", getWidth());
        values.put("height", getHeight());
        values.put("date_taken", getDateTaken());
        values.put("mime_type", valueForString(getMimeType(), emptyStrings));
        values.put("album_id", getAlbumId());
        values.put("album", valueForString(getAlbum(), emptyStrings));
        values.put("last_modified", getLastModified());
        values.put("size", getFileSize());
        values.put("location", valueForString(getLocation(), emptyStrings));
        values.put("camera_make", valueForString(getCameraMake(), emptyStrings));
        values.put("camera_model", valueForString(getCameraModel(), emptyStrings));
        return values;
    }

    public ZumoPhoto asZumoPhoto() {
        // Return a representation of this photo in a common object that can be
        // shared across platforms and across the network.
        ContentValues values = getValues(false);
        // The two cache flags are added only for the shared ZumoPhoto form, under the keys
        // file_cached and user_downloaded.
        values.put("file_cached", isFileCached());
        values.put("user_downloaded", isUserDownload());
        return new ZumoPhoto(values);
    }

    @Override
    protected int initFromCursor(Cursor cursor) {
        // Assumes this column order:
        int i = 0;
        // Columns are read by position, so the query must select id followed by the 20 photo
        // fields in exactly this order, then the two flag columns.
        setId(cursor.getLong(i++));
        setFileId(cursor.getLong(i++));
        setServerId(cursor.getString(i++));
        setFileName(cursor.getString(i++));
        setHeight(cursor.getInt(i++));
        setWidth(cursor.getInt(i++));
        setDateTaken(cursor.getLong(i++));
        setOrientation(cursor.getInt(i++));
        setMimeType(cursor.getString(i++));
        setAlbum(cursor.getString(i++));
        setAlbumId(cursor.getLong(i++));
        setAuthor(cursor.getString(i++));
        setLatitude(cursor.getString(i++));
        setLongitude(cursor.getString(i++));
        setAltitude(cursor.getString(i++));
        setLastModified(cursor.getLong(i++));
        setFileSize(cursor.getLong(i++));
        setCameraMake(cursor.getString(i++));
        setCameraModel(cursor.getString(i++));
        setLocation(cursor.getString(i++));
        setMediaId(cursor.getLong(i++));

        // The last two columns are integers turned into booleans by TypeUtils. They hold the cache
        // state that updateFromServer copies to remote when there is no RemoteFile.
        setFileCached(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setUserDownload(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        // Returns the next unread column index, which is 23 after 23 columns, so the caller knows
        // how many cursor columns this row used.
        return i;
    }

    public static DatabaseUtils.InsertHelper getInsertHelper() {
        DatabaseUtils.InsertHelper result;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot create insert helper for non-existent database.");
            result = null;
        } else {
            // The helper is bound to the photos table on the underlying SQLite handle. A null
            // result here is accepted by performBulkInsert, which then falls back to saving one
            // row at a time.
            result = new DatabaseUtils.InsertHelper(db.getSQLite(), TABLE_NAME);
        }

        return result;
    }

    public static void performBulkInsert(DatabaseUtils.InsertHelper inserter, List<PhotoInfo> photos) {
        if (inserter == null) {
            // Without an insert helper, each photo goes through its own save call, which is the
            // path taken when getInsertHelper found no database.
            for (PhotoInfo photo : photos) {
                photo.save();
            }
        } else {
            boolean emptyStrings = true;
            for (PhotoInfo photo : photos) {
                inserter.prepareForInsert();
                // column 1 is the auto-generated id
                int i = 2;
                inserter.bind(i++, photo.getFileId());
                inserter.bind(i++, valueForString(photo.getServerId(), emptyStrings));
                inserter.bind(i++, valueForString(photo.getFileName(), emptyStrings));
                inserter.bind(i++, photo.getHeight());
                inserter.bind(i++, photo.getWidth());
                inserter.bind(i++, photo.getDateTaken());
                inserter.bind(i++, photo.getOrientation());
                inserter.bind(i++, valueForString(photo.getMimeType(), emptyStrings));
                inserter.bind(i++, valueForString(photo.getAlbum(), emptyStrings));
                inserter.bind(i++, photo.getAlbumId());
                inserter.bind(i++, valueForString(photo.getAuthor(), emptyStrings));
                inserter.bind(i++, valueForString(photo.getLatitude(), emptyStrings));
                inserter.bind(i++, valueForString(photo.getLongitude(), emptyStrings));
                inserter.bind(i++, valueForString(photo.getAltitude(), emptyStrings));
                inserter.bind(i++, photo.getLastModified());
                inserter.bind(i++, photo.getFileSize());
                inserter.bind(i++, valueForString(photo.getCameraMake(), emptyStrings));
                inserter.bind(i++, valueForString(photo.getCameraModel(), emptyStrings));
                inserter.bind(i++, valueForString(photo.getLocation(), emptyStrings));
                inserter.bind(i++, photo.getMediaId());

                // The row id returned for the insert is written back so the in-memory object
                // matches its stored row without a reload.
                long newId = inserter.execute();
                photo.setIdDuringInsert(newId);
            }
        }
    }

    @Override
    public String toString() {
        return super.toString() + " " + getValues();
    }

	@Override
    public boolean equals(Object obj) {
	    // Two PhotoInfo objects are equal when they are the same instance or have the same
	    // database id; none of the other fields are compared.
	    boolean result = true;
	    if (this != obj) {
	        if (!(obj instanceof PhotoInfo)) {
	            result = false;
	        } else if (getId() != ((PhotoInfo) obj).getId()) {
				result = false;
			}
		}
	
		return result;
	}

	@Override
    public int hashCode() {
		// Reducing the id modulo Integer.MAX_VALUE keeps equal ids on equal hashes, which matches
		// equals. For example, id 2147483648 hashes to 1.
		return (int) (getId() % Integer.MAX_VALUE);
	}
}
