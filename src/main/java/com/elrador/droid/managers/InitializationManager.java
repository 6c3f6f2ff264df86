/*
 * Coordinates startup and teardown of the database and sync components and wipes user data on
 * sign-out. initializeDBComponents is reference counted: the first call saves the context and sets
 * up the database, every call increments the count, and sync starts once the user is
 * authenticated. destroyDBComponents decrements the count, or forces it to zero, and at zero
 * clears caches, shuts down runnables, stops sync if it was started and closes the database.
 * clearUserData deletes files, database and settings, forces a full teardown, then may briefly
 * reopen the database to clear remote media store entries.
 */
package com.elrador.droid.managers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.Settings;
import com.elrador.configuration.SyncSettings;
import com.elrador.configuration.UpdateSettings;
import com.elrador.db.Database;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.PerfTimer;
import com.elrador.droid.utils.Storage;
import com.elrador.file.CombinedAggregateNode;
import com.elrador.file.RemoteFile;
import com.elrador.file.VideoNode;
import com.elrador.sync.PushHandler;
import com.elrador.sync.SyncManager;
import com.elrador.sync.TransferManager;
import com.elrador.sync.rms.SyncRmsAdapter;
import com.elrador.utils.FileUtils;

import java.io.File;

public class InitializationManager {
    private static final String TAG = InitializationManager.class.getSimpleName();

    /**
     * Number of initialize calls not yet matched by a destroy; zero means the database is closed.
     */
    private static int dbInitCount = 0;
    /**
     * A flag, not a count: true once sync has been started, cleared when sync is shut down.
     */
    private static boolean authedInitCount = false;
    /**
     * Context from the first initialize call; clearUserData relies on it for startService and
     * setupDatabase, and teardown leaves it set.
     */
    private static Context savedContext;

    public static Context getSavedContext() {
        return savedContext;
    }

    public static void initializeSettings(Context context) {
        Settings.init(context);
    }

    public static synchronized void initializeDBComponents(Context context) {
        if (dbInitCount == 0) {
            savedContext = context;
            Database.setupDatabase(context);
        }
        ++dbInitCount;

        // Checked on every call, so a user who signs in after the first call gets sync started on
        // the next one, e.g. count 1, sign in, count 2 starts sync.
        if (AuthenticationManager.getInstance().isAuthenticated() && !authedInitCount) {
            SyncManager.getInstance().startupAsync();
            authedInitCount = true;
        }
    }

    public static void destroyDBComponents(boolean forceDesttroy) {
        destroyDBComponents(forceDesttroy, /* deleteAll= */false);
    }

    public static synchronized void destroyDBComponents(boolean forceDestroy, boolean deleteAll) {
        // Forcing drops the count to zero whatever other holders remain; otherwise it falls by one
        // without going below zero, e.g. 2 becomes 1 with no teardown, 1 becomes 0 and tears down,
        // and a call at 0 stays 0 and tears down again.
        if (forceDestroy) {
            dbInitCount = 0;
        } else if (dbInitCount > 0) {
            --dbInitCount;
        }

        if (dbInitCount == 0) {
            // Any Throwable skips the remaining shutdown steps and is only logged.
            try {
                ZumoManager.getInstance().clearServerCache();

                // If we ever use any of these more than once, make them
                // non-static
                RemoteFile.clearFileCache();
                VideoNode.clearNodeCache();
                CombinedAggregateNode.clearNodeCache();

                RunnableManager.shutdown();

                // Sync parts are shut down only if they were started.
                if (authedInitCount) {
                    // deleteAll is passed through only here.
                    TransferManager.shutdownAll(deleteAll);
                    PushHandler.getHandler().shutdown();
                    SyncManager.getInstance().shutdown();
                    authedInitCount = false;
                }

                Database.closedownDatabase();
            } catch (Throwable t) {
                // Last resort: log the failure and carry on
                Log.w("InitializationManager", "Error when shutting down service", t);
            }
        }
    }

    public static synchronized void clearUserData() {
        MusicPlayerManager.getInstance().stop();
        // Checked before teardown; the same check is repeated after it.
        if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
            // clear the remote media store and tell the auto upload service to reset
            SyncRmsAdapter.getInstance().clearStore();

            Intent serviceIntent = new Intent("com.motorola.motoconnect.services.autoupload.START_AUTOUPLOAD_SERVICE");
            serviceIntent.putExtra("reset", true);
            getSavedContext().startService(serviceIntent);
        }

        InitializationManager.deleteAllStorage();
        // Files and database are removed before the components using them are shut down.
        Database.delete(ZumoDroid.getInstance());

        // Clear all user settings...
        ServerSettings.clearServerSettings();
        SyncSettings.clearSyncSettings();
        UpdateSettings.clearUpdateSettings();

        // Forced teardown ignores outstanding initialize calls, and deleteAll goes on to the
        // transfer shutdown.
        InitializationManager.destroyDBComponents(/* forceDestroy= */true, /* deleteAll= */true);

        if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
            PerfTimer timer = new PerfTimer();
            timer.start("Starting delete server timer");
            // Database needs to be setup but we still do not want to start up Service
            Database.setupDatabase(getSavedContext());
            // Force clear all entries of Server authority from RMS
            Intent intent = new Intent();
            // The extra marks the service as started when handed to the adapter.
            intent.putExtra("com.elrador.droid.status.serviceStarted", true);
            SyncRmsAdapter.getInstance().handleServiceStatusChange(getSavedContext(), intent);

            // clean up
            Database.closedownDatabase();

            timer.finish("Finished clearing RMS");
        }
    }

    /**
     * Deletes three directories in turn; a failure in one is logged and does not stop the others.
     */
    public static void deleteAllStorage() {
        InitializationManager.deleteCacheFiles();
        InitializationManager.deleteAlbumArtFiles();
        InitializationManager.deleteTemporaryUploads();
    }

    public static void deleteCacheFiles() {
        File dir = Storage.getStorageDirectory(Storage.StorageType.Cache);
        if (FileUtils.deleteDir(dir)) {
            Log.i(TAG, "User cache successfully purged.");
        } else {
            Log.w(TAG, "Unable to delete user cache.");
        }
    }

    public static void deleteAlbumArtFiles() {
        File dir = Storage.getStorageDirectory(Storage.StorageType.AlbumArt);
        if (FileUtils.deleteDir(dir)) {
            Log.i(TAG, "User album art successfully purged.");
        } else {
            Log.w(TAG, "Unable to delete user album art.");
        }
    }

    public static void deleteTemporaryUploads() {
        File dir = Storage.getStorageDirectory(Storage.StorageType.Uploads);
        if (FileUtils.deleteDir(dir)) {
            Log.i(TAG, "Temporary uploads successfully purged.");
        } else {
            Log.w(TAG, "Unable to delete temporary uploads.");
        }
    }

}
