package com.elrador.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.apache.commons.lang.StringUtils;

/**
 * An abstract class which encapsulates the notion of a bare row from a Database.
 * Child classes extend the functionality by adding to it.
 * Provides generic save/update methods - a simple approach for persistence.
 */
public abstract class DBRow {
    private static final String TAG = DBRow.class.getSimpleName();
    public static final long NO_ID = -1;
    /**
     * Used as the emptyStrings flag of valueForString: with false, null or empty strings become
     * null.
     */
    public static final boolean PARCELABLE_EMPTY_STRINGS = false;
    /**
     * Always the opposite of PARCELABLE_EMPTY_STRINGS, so with the current value the database side
     * stores "" where the parcel side stores null.
     */
    public static final boolean DATABASE_EMPTY_STRINGS = !PARCELABLE_EMPTY_STRINGS;
    
    /**
     * The default value of a null server id
     */
    public static final String DEFAULT_SERVER_ID = "";
    /**
     * Alias of DEFAULT_SERVER_ID; both are the same empty string.
     */
    public static final String NULL_SERVER_ID = DEFAULT_SERVER_ID;
    
    /** 
     * The essence of a row's identity.
     * Initialised during creation to {@value #NO_ID} until some DB call sets it.
     */
    private long id = NO_ID;
    
    /**
     * True if this model was initialized off of an existing database record
     */
    private boolean existingRecord = false;
    
    /**
     * Constructor for child classes
     */
    protected DBRow() {}
    
    /**
     * Sets the id to the passed in value
     * @param newId the new id's value
     */
    protected final void setId(long newId) {
        id = newId;
    }
    
    public abstract String getTableName();
    
    /**
     * Returns the ContentValues which maps to this row's columns.
     */
    public abstract ContentValues getValues();
    
    /**
     * Effectively a constructor - used internally to initialise the row 
     * when reading values - implementers are responsible for filling out 
     * all the fields of this object.
     * @param c Cursor pointing to after 'read' of underlying record.
     */
    protected abstract int initFromCursor(Cursor c);
    
    /**
     * Sets the ID from an insert. When an insert occurs, what was the row's ID set to
     * may be set to a different value from an insert so we need to update the local
     * copy of the ID.
     * 
     * @param newId The new ID
     */
    protected final void setIdDuringInsert(long newId) {
        // SQLiteDatabase.insert returns -1 on failure, so negative ids are ignored and the row
        // stays new; the next save tries an insert again.
        if (newId >= 0) {
            existingRecord = true;
            setId(newId);
        }
    }
    
    /**
     * @return the current ID for the row.
     */
    public final long getId() {
        return id;
    }
    
    /**
     * Inserts this value into the database.
     * If successful, registers this id onto its copy of the object.
     */
    protected void insert() {
        Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot insert table into non-existent database.");
        } else {
            ContentValues values = getValues();
            // Ensure the ID field isn't set
            values.putNull("id");
            long insertId = database.getSQLite().insert(getTableName(), null, values);
            // The row takes the id assigned by the database and is marked existing, so later
            // saves update that row.
            if (insertId >= 0) {
                setIdDuringInsert(insertId);
            }
        }
    }
    
    /**
     * Updates this row in the database.
     */
    protected void update() {
        Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot update table in non-existent database.");
        } else {
            String[] whereArgs = { Long.valueOf(getId()).toString() };
            int changed = database.getSQLite().update(getTableName(), getValues(), "id=?", whereArgs);
            // A missing row is only logged; nothing falls back to insert.
            if (changed == 0) {
                Log.e(TAG, "Error updating row: " + this + " for table: " + getTableName());
            }
        }
    }
    
    /**
     * Deletes this row in the database.
     */
    public void delete() {
        Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot delete table from non-existent database.");
        } else {
            String[] whereArgs = { Long.valueOf(getId()).toString() };
            int changed = database.getSQLite().delete(getTableName(), "id=?", whereArgs);
            if (changed == 0) {
                Log.e(TAG, "Error deleting row: " + this + " for table: " + getTableName());
            }
        }
    }
    
    /**
     * Determines whether the object is new or just updated
     *
     * @return true if it is newly created
     */
    public final boolean isNewRecord() {
        return !existingRecord;
    }
    
    /**
     * Saves this row to the database.
     */
    public final void save() {
        // The choice depends only on the existingRecord flag, not on whether an id is set.
        if (!existingRecord) {
            insert();
        } else {
            update();
        }
    }
    
    /**
     * Marks the row as existing so a later save updates by id instead of inserting a copy.
     */
    public final void initFromDB(Cursor c) {
        existingRecord = true;
        initFromCursor(c);
    }
    
    /**
     * @return A String representation of this DBRow.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " id=" + getId();
    }
    
    /**
     * Util function which normalizes null or empty Strings before they are stored.
     * @param string the intended string to put
     * @param emptyStrings {@code true} if null or empty strings should become empty strings,
     * {@code false} if they should become null
     * @return a string with a value that conforms to database expectations
     */
    public static String valueForString(String string, boolean emptyStrings) {
        // isEmpty is true for both null and "". Example: (null, true) gives "", ("", false) gives
        // null, and " " is returned unchanged.
        boolean emptyOrNull = StringUtils.isEmpty(string);
        if (emptyOrNull && emptyStrings) {
            // force null to empty value
            string = "";
        } else if (emptyOrNull) {
            // force empty value to null
            string = null;
        }
        return string;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Identity is the id alone, so two unsaved rows of the same class (both NO_ID) are equal
        // and share a hash.
        result = prime * result + (int) (id ^ (id >>> 32));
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
        DBRow other = (DBRow) obj;
        if (id != other.id)
            return false;
        return true;
    }
}
