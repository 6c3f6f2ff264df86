package com.elrador.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elrador.configuration.DebugSettings;
import com.elrador.configuration.SyncSettings;
import com.elrador.droid.utils.Storage;
import com.elrador.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** 
 * A basic wrapper around an SQLite object to provide
 * database operations as well as easier querying of values
 */
public class Database {
    private static final String TAG = Database.class.getSimpleName();
    private static final boolean LOG_TRANSACTIONS = false;
    
    private static final String DB_NAME = "ZumoDroidDB";
    
    /**
     * Process-wide instance; setup and closedown are not synchronized.
     */
    private static Database mInstance = null;
    
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    
    private Context context;
    
    /**
     * Nesting depth of startTransaction calls; only the outermost one opens a real SQLite
     * transaction.
     */
    int transactionCount = 0;
    
    /**
     * A repeat call is ignored and keeps the first context, even if a different one is passed.
     */
    public static void setupDatabase(Context context) throws SQLException {
        if (mInstance != null) {
            Log.w(TAG, "The database has already been setup; ignoring repeat setup attempt...");
        } else { 
            mInstance = new Database(context);
        }
    }
    
    /**
     * After this, getInstance returns null and DBRow insert, update and delete only log a warning.
     */
    public static void closedownDatabase() {
        if (mInstance != null) {
            mInstance.close();
            mInstance = null;
        }
    }
    
    public static Database getInstance() throws SQLException {
        return mInstance;
    }
    
    /**
     * Nothing is opened here; the file is opened lazily by getSQLite.
     */
    private Database(Context context) {
        this.context = context;
    }
    
    /**
     * Execute the given SQL with the values provided
     * @param sql
     * @param values
     */
    public void executeQuery(SQL sql, Object... values) {
        executeQuery(sql.getQuery(), values);
    }
    
    /**
     * Execute the given SQL with the values provided
     * @param sql
     * @param values
     */
    public void executeQuery(String sql, Object... values) {
        getSQLite().execSQL(sql, values);
    }
    
    /**
     * @param sql the sql to query with
     * @param values the value to query with
     * @return a cursor pointing to the start of the rolled back before start of table
     * with the query results, or null if the query could not be run.
     * If cursor.getCount() == 0, there were no results for the query. 
     */
    public Cursor query(SQL sql, Object... values) {
        return query(sql.getQuery(), values);
    }
    
    /**
     * @param sql the sql to query with
     * @param values the value to query with; null values are skipped
     * @return a cursor pointing to the start of the rolled back before start of table
     * with the query results, or null if the query could not be run.
     * If cursor.getCount() == 0, there were no results for the query. 
     */
    public Cursor query(String sql, Object... values) {
        // Null values are dropped and the rest move left in order. Example: ("a", null, 5) binds
        // ["a", "5"], so the SQL must have one placeholder per non-null value.
        String[] args = null;
        
        if (values != null && values.length > 0) {
            args = new String[values.length];
            int i = 0;
            for (Object arg : values) {
                if (arg != null) {
                    args[i++] = arg.toString();
                }
            }
            
            // Were all arguments non-null?
            if (i != values.length) {
                String[] newArgs = new String[i];
                for (int j = 0; j < i; j++) {
                    newArgs[j] = args[j];
                }
                args = newArgs;
            }
        }
        
        Cursor c = null;
        try {
            // An IllegalStateException yields a null cursor, so callers must check for null.
            c = getSQLite().rawQuery(sql, args);
        } catch (IllegalStateException e) {
            // ignore
        }
        
        return c;
    }
    
    /**
     * @param clazz the data type to be returned
     * @param sql the object to perform the query with
     * @return the record returned by the query or null
     */
    public <T> T getRecord(Class<T> clazz, SQL sql, Object... values) {
        return getRecord(clazz, sql.getQuery(), values);
    }
    
    /**
     * @param clazz the data type to be returned
     * @param query the string to perform the query with
     * @return the record returned by the query or null
     */
    public <T> T getRecord(Class<T> clazz, String query, Object... values) {
        T type = null;
        Cursor result = query(query, values);
        
        // Cursor is null if the query could not be run
        if (result != null) {
            try {
                // Only the first row is read. Simple types come from column 0, and Boolean is true
                // only for exactly 1.
                if (result.moveToFirst()) {
                    if (clazz == Short.class) {
                        return (T) clazz.cast(Short.valueOf(result.getShort(0)));
                    } else if (clazz == Integer.class) {
                        return (T) clazz.cast(Integer.valueOf(result.getInt(0)));
                    } else if (clazz == Long.class) {
                        return (T) clazz.cast(Long.valueOf(result.getLong(0)));
                    } else if (clazz == String.class) {
                        return (T) clazz.cast(result.getString(0));
                    } else if (clazz == Boolean.class) {
                        return (T) clazz.cast(Boolean.valueOf(result.getInt(0) == 1));
                    } else if (clazz == Float.class) {
                        return (T) clazz.cast(Float.valueOf(result.getFloat(0)));
                    } else if (clazz == Double.class) {
                        return (T) clazz.cast(Double.valueOf(result.getDouble(0)));
                    } else {
                        // Needs an accessible no-arg constructor. A class that is not a DBRow
                        // gives null after logging.
                        T instance = clazz.newInstance();
                        if (instance instanceof DBRow) {
                            ((DBRow)instance).initFromDB(result);
                            // Set the return variable for return at the end
                            type = instance;
                        } else {
                            Log.e(TAG, "Not a supported type: " + clazz);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Illegal access exception!", e);
            } catch (InstantiationException e) {
                Log.e(TAG, "Instantiation exception!", e);
            } finally {
                // Always close the result cursor
                result.close();
            }
        }

        return type;
    }
    
    /**
     * @param classType the type of the list elements to be returned
     * @param query the object to perform the query with
     * @return the list returned by the query or an empty list
     */
    public <T> List<T> getList(Class<T> classType, SQL query, Object... values) {
        return getList(classType, query.getQuery(), values);
    }
    
    /**
     * @param classType the type of the list elements to be returned
     * @param query the SQL query as a String
     * @return the list returned by the query or an empty list
     */
    public <T> List<T> getList(Class<T> classType, String query, Object... values) {
        Cursor result = query(query, values);
        List<T> list = new ArrayList<T>();
        
        try {
            // The cursor starts before the first row, so moveToNext visits every row, starting
            // with the first.
            while ((result != null) && (result.moveToNext()) && (!result.isAfterLast())) {
                // A failing row is logged and skipped; the loop carries on with the next row.
                try {
                    if (classType == Short.class) {
                        list.add(classType.cast((Short.valueOf(result.getShort(0)))));
                    } else if (classType == Integer.class) {
                        list.add(classType.cast((Integer.valueOf(result.getInt(0)))));
                    } else if (classType == Long.class) {
                        list.add(classType.cast((Long.valueOf(result.getLong(0)))));
                    } else if (classType == String.class) {
                        list.add(classType.cast(result.getString(0)));
                    } else if (classType == Boolean.class) {
                        list.add(classType.cast((Boolean.valueOf(result.getInt(0) == 1))));
                    } else if (classType == Float.class) {
                        list.add(classType.cast((Float.valueOf(result.getFloat(0)))));
                    } else if (classType == Double.class) {
                        list.add(classType.cast((Double.valueOf(result.getDouble(0)))));
                    } else {
                        T t = classType.newInstance();
                        if (t instanceof DBRow) {
                            ((DBRow)t).initFromDB(result);
                            list.add(t);
                        } else {
                            Log.e(TAG, "Not a supported type: " + classType);
                        }
                    }
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Illegal access exception!", e);
                } catch (InstantiationException e) {
                    Log.e(TAG, "Instantiation exception!", e);
                }
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }
        
        return list;
    }
    
    /**
     * Begins an SQLite transaction. If already in a transaction, increments the transaction counter.
     * THIS COMMAND MUST BE ACCOMPANIED BY AN endTransaction COMMAND.
     * Use this transaction to enforce database atomicity.
     */
    public synchronized void startTransaction(String label) {
        // Each call must be paired with endTransaction, even nested ones, or the outer transaction
        // never ends.
        final SQLiteDatabase db = getSQLite();
        transactionCount++;
        if (transactionCount <= 1) {
            db.beginTransaction();
        }
    }

    /**
     * Ends an SQLite transaction. When the outermost transaction ends, it is flagged successful.
     * THIS COMMAND MUST BE ACCOMPANIED BY A startTransaction COMMAND.
     */
    public synchronized void endTransaction(String label) {
        // The outermost end always marks the transaction successful; this path never rolls back.
        transactionCount--;
        if (transactionCount == 0) {
            getSQLite().setTransactionSuccessful();
            getSQLite().endTransaction();
        }
    }

    /**
     * Synchronized so that concurrent first callers open a single connection. The counter resets
     * because a fresh connection has no open transaction.
     */
    public synchronized SQLiteDatabase getSQLite() throws SQLException {
        if (mDb == null) {
            mDbHelper = new DatabaseHelper();
            mDb = mDbHelper.getWritableDatabase();
            transactionCount = 0;
            // turn off synchronous disk writes
            mDb.execSQL("PRAGMA synchronous = 0;");
        }

        return mDb;
    }
    
    
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }
    
    /**
     * Closes and completely deletes the SQLite database from the
     * system so that it can be created again in the future.
     */
    public static void delete(Context context) {
        // Closes the connection first so the file is not open while it is deleted.
        closedownDatabase();
        
        if (context.deleteDatabase(DB_NAME)) {
            Log.i(TAG, DB_NAME + " database successfully deleted.");
        } else {
            Log.i(TAG, "Could not delete " + DB_NAME + " database.");
        }
    }
    
    /**
     * Unlike Context.deleteDatabase, this removes only the main file through File.delete; journal
     * files are left in place.
     */
    public static void deleteDatabaseFile(Context context) {
        closedownDatabase();
        
        File dbPath = context.getDatabasePath(DB_NAME);
        if (dbPath.delete()) {
            Log.i(TAG, "Successfully deleted database file at: " + dbPath.getAbsolutePath());
        } else {
            Log.i(TAG, "Could not delete database file at: " + dbPath.getAbsolutePath());
        }
    }
    
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper() {
            // The version passed here decides whether SQLiteOpenHelper calls onCreate or onUpgrade
            // when the database is opened.
            super(context, DB_NAME, null, Migration.CURRENT_DATABASE_VERSION);
            // Runs before the database is opened, so the exported copy shows the file as it was
            // before any upgrade.
            if (DebugSettings.shouldExportDatabaseOnLaunch()) {
                final File oldDBFile = context.getDatabasePath(DB_NAME);
                if (oldDBFile.exists()) {
                    try {
                        FileUtils.copyFile(oldDBFile, new File(Storage.getMediaStorageDirectory(false, Storage.StorageType.Downloads), DB_NAME + ".sdb"));
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to copy database file: " + oldDBFile);
                    }
                }
            }
        }

        private void reset(SQLiteDatabase db) {
            for (String schemaDrop : Migration.SCHEMA_DROP) {
                db.execSQL(schemaDrop);
            }
            // Sync settings are cleared together with the dropped tables so the two stay in step.
            SyncSettings.clearSyncSettings();
            onCreate(db);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.w(TAG, "Creating base schema");
            // After the base schema, onUpgrade below applies every SCHEMA_CHANGES step from
            // version 20 to the current version.
            for (String sql : Migration.BASE_SCHEMA) {
                db.execSQL(sql);
            }
            // The base schema is version 20
            onUpgrade(db, 20, Migration.CURRENT_DATABASE_VERSION);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Files older than 20 cannot be migrated step by step and are rebuilt from scratch.
            if (oldVersion < 20) {
                Log.w(TAG, "Resetting our database since it is too old (" + oldVersion + ")");
                reset(db);
            } else if (oldVersion > Migration.CURRENT_DATABASE_VERSION) {
                Log.w(TAG, "Resetting our database since it is too new (" + oldVersion + ")");
                reset(db);
            } else if (oldVersion < Migration.CURRENT_DATABASE_VERSION) {
                Log.w(TAG, "Upgrading our database from " + oldVersion + " to " + newVersion);
                // SCHEMA_CHANGES[i] moves version 20+i to 21+i. Example: oldVersion 23 starts at
                // index 3 and records 24 after that step.
                for (int fromVersion = oldVersion - 20; fromVersion < Migration.SCHEMA_CHANGES.length; fromVersion++) {
                    final Migration.SQLChanges current = Migration.SCHEMA_CHANGES[fromVersion];
                    final String[] sqlQueries = current.getQueryArray();
                    for (String sql : sqlQueries) {
                        // Skip empty queries
                        if (sql.length() > 0) {
                            try {
                                db.execSQL(sql);
                            } catch (SQLException e) {
                                Log.e(TAG, "Failed to perform migration: " + sql, e);
                                // Rethrowing aborts the upgrade. SQLiteOpenHelper runs onUpgrade
                                // in a transaction, so the version updates roll back with it.
                                throw e;
                            }
                        }
                    }
                    // Settings changes run after the step's SQL and are not part of the database
                    // transaction, so a later failure does not undo them.
                    current.applySettings();
                    final int tmpVersion = fromVersion + 20 + 1;
                    // Records the progress of each step inside the version table.
                    db.execSQL("UPDATE version SET version=" + tmpVersion);
                }
                // The final write records CURRENT_DATABASE_VERSION whatever the last step wrote.
                final int tmpVersion = Migration.CURRENT_DATABASE_VERSION;
                db.execSQL("UPDATE version SET version=" + tmpVersion);
            }
        }
    }
}
