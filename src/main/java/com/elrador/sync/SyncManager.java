package com.elrador.sync;

import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.ServerSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.sync.files.CleanCacheSyncTask;
import com.elrador.sync.files.ValidateCacheSyncTask;
import com.elrador.sync.media.MusicSyncTask;
import com.elrador.sync.media.PhotoSyncTask;
import com.elrador.sync.media.VideoSyncTask;
import com.elrador.sync.server.LocalServerConnectionValidationTask;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.SafeRunnable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Process-wide singleton that runs SyncTasks on one fixed pool per Priority. Tasks are accepted
 * only between a successful startup() and shutdown().
 */
public class SyncManager {
    
    private static final String TAG = SyncManager.class.getSimpleName();
    private static SyncManager instance;
    
    // 10 minutes
    private static final int SERVER_VALIDATION = 10 * 60 * 1000;
    
    // 30 seconds
    private static final int CACHE_VALIDATION_DELAY = 30 * 1000;
    
    // 1 second
    private static final int SHUTDOWN_TIMEOUT = 1 * 1000;

    /**
     * Each constant gets its own pool of numThreads threads, 4+3+2+2+1 = 12 in all.
     * VIDEO_THUMBNAIL and MEDIUM share a count but not a pool.
     */
    public enum Priority {
        HIGH(4),
        
        THUMBNAIL(3),
        
        VIDEO_THUMBNAIL(2),
        
        MEDIUM(2),
        
        LOW(1);
        
        // Number of threads in the pool for this priority
        int numThreads;
        
        Priority(int numThreads) {
            this.numThreads = numThreads;
        }
        
        private int getThreadCount() {
            return this.numThreads;
        }
    }

    private Map<Priority, ExecutorService> threadPools;

    /**
     * Lookups go through SyncTask.equals and hashCode, which compare class and status flags rather
     * than identity. Null between shutdown() and the next startup().
     */
    private Map<SyncTask, Future<?>> taskList;

    /**
     * -1 before any registration, 0 after unregistering; unregisterBackgroundOps treats both as
     * "nothing registered".
     */
    private long connectionCheckId = -1;
    
    private boolean isRunning = false;
    
    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;        
    }

    private SyncManager() {
    }

    /**
     * Returns false while not running. If an equal task is already listed, nothing new is
     * submitted: the newcomer's listeners move onto the listed task and true is returned. A
     * cancelled newcomer is only logged, still returning true.
     */
    public synchronized boolean add(SyncTask task) {
        Log.d(TAG, "Add task=" + task + ", isRunning=" + this.isRunning());
        if (!this.isRunning()) {
            return false;
        }
        Future<?> future = this.taskList.get(task);
        if (future == null) {
            future = this.threadPools.get(task.getPriority()).submit(task);
            this.taskList.put(task, future);
        } else {
            if (!task.isCancelled()) {
                // get() yields only the Future, so the key set is scanned to reach the listed
                // instance that will actually run.
                Set<SyncTask> tasks = this.taskList.keySet();
                for (SyncTask t : tasks) {
                    if (t.equals(task)) {
                        // This task is already enqueued. Let's pull the listeners out of the new task
                        // and put them in the old task, then ditch this one.
                        Set<SyncTask.SyncTaskListener> listeners = task.getListeners();
                        for (SyncTask.SyncTaskListener listener : listeners) {
                            t.addListener(listener);
                        }
                        break;
                    }
                }
            } else {
                Log.w(TAG, "Adding to a task that's already cancelled: " + task);
            }
        }
        
        return future != null;
    }
    
    /**
     * Returns false when not running, when no equal task is listed, or when the Future refuses to
     * cancel, e.g. after completion. On success the listed task, which may not be the argument, is
     * notified and unlisted.
     */
    public synchronized boolean cancel(SyncTask task, boolean mayInterruptIfRunning) {
        Log.d(TAG, "Cancel Task=" + task + ", mayInterruptIfRunning=" + mayInterruptIfRunning);

        boolean result = false;
        if (!this.isRunning()) {
            return result;
        }
        
        Future<?> future = this.taskList.get(task);
        if (future != null) {
            result = future.cancel(mayInterruptIfRunning);
            if (result) {
                Set<SyncTask> tasks = this.taskList.keySet();
                for (SyncTask t : tasks) {
                    if (t.equals(task)) {
                        // We got a cancel on this task, let's tell the task it's canceled and yank it off of the task list
                        t.wasCancelled();
                        // Unlisting here lets a later add() of an equal task submit afresh.
                        this.taskFinished(t, false);
                        break;
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Because startup() is synchronized, overlapping calls from here run one after another.
     */
    public void startupAsync() {
        new Thread(new Runnable() {
            public void run() {
                SyncManager.this.startup();
            }
        }).start();
    }
    
    /**
     * Idempotent: existing pools mean already started. When not authenticated nothing is built and
     * isRunning stays false, so every add() is refused.
     */
    public synchronized void startup() {
        Log.i(TAG, "Starting up... TaskList=" + this.taskList);
        
        // If our thread pool is not null, we're already running
        if (this.threadPools != null) {
            return;
        }
        
        // When we startup, if we're not logged in, don't bother
        if (!AuthenticationManager.getInstance().isAuthenticated()) {
            return;
        }
        
        this.taskList = new ConcurrentHashMap<SyncTask, Future<?>>();
        this.threadPools = new ConcurrentHashMap<Priority, ExecutorService>();

        // Workers are daemon threads at minimum priority, so they never keep the process alive.
        for (final Priority priority : Priority.values()) {
            this.threadPools.put(priority, Executors.newFixedThreadPool(priority.getThreadCount(), new ThreadFactory() {
                
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "SyncManager Task(" + priority + ")");
                    // This is a low importance thread, let's set the priority low
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.setDaemon(true);
                    return t;
                }
            }));
        }
        
        // This needs to be set before we start enqueuing tasks
        this.isRunning = true;
        
        // Enqueue the initial metadata and server info syncs
        if (ServerSettings.includeZumoDrive()) {
            // Each task's enqueue() goes through add(), which rejects everything unless isRunning
            // was set just above.
            this.syncMetadata(ZumoManager.getInstance().getZumoDrive(), EnumSet.allOf(FileCategory.class));
        }        
        LocalServerInfoSyncTask.enqueueIfNecessary();

        // Kick off the client update check
        new ClientUpdateSyncTask().enqueue();
        
        // Kick off the cache clean up
        CleanCacheSyncTask cleanCache = new CleanCacheSyncTask();
        cleanCache.enqueue();
        
        // Do the Cache validation in a bit
        RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Runs once, CACHE_VALIDATION_DELAY (30 s) after startup.
                ValidateCacheSyncTask.enqueueIfNecessary();                
            }
        }, CACHE_VALIDATION_DELAY);
        
    }
    
    /**
     * isRunning goes false first so add() and cancel() refuse at once. Nulling taskList makes
     * taskFinished skip removal. pool.shutdown() lets queued work drain; pools still active after
     * SHUTDOWN_TIMEOUT get shutdownNow().
     */
    public synchronized void shutdown() {
        Log.i(TAG, "Shutting down... TaskList=" + this.taskList);
        if (this.threadPools != null) {
            Map<SyncTask, Future<?>> queued = this.taskList;
            this.isRunning = false;
            this.taskList = null;
            for (ExecutorService pool : this.threadPools.values()) {
                pool.shutdown();
            }
            // Sometimes, the shutdown doesn't finish immediately.  We'll wait for x amount of time and then force it to shutdown.
            try {
                // The monitor stays held while sleeping, so a task calling taskFinished, add or
                // cancel waits until shutdown returns.
                Thread.sleep(SHUTDOWN_TIMEOUT);
            } catch (InterruptedException e) {
                // No worries
            }
            List<SyncTask> cancelables = new LinkedList<SyncTask>();
            for (ExecutorService pool : this.threadPools.values()) {
                if (!pool.isTerminated()) {
                    // shutdownNow interrupts running workers and returns the runnables that never
                    // started.
                    List<Runnable> runnables = pool.shutdownNow();
                    if (runnables != null) {
                        for (Runnable runnable : runnables) {
                            for (Map.Entry<SyncTask, Future<?>> entry : queued.entrySet()) {
                                if (entry.getValue() == runnable) {
                                    cancelables.add(entry.getKey());
                                }
                            }
                        }
                    }
                }
            }
            // Clearing the pools lets a later startup() rebuild everything.
            this.threadPools = null;
            // Listeners of tasks that never ran get a cancellation notice once the pools are gone.
            for (SyncTask task : cancelables) {
                task.wasCancelled();
            }
        }
    }
    
    /**
     * Unregisters first so repeated calls leave one schedule. The first run comes after 10
     * minutes, then every 10 minutes.
     */
    public void registerBackgroundOps() {
        this.unregisterBackgroundOps();
        connectionCheckId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            @Override
            public void safeRun() {
                new LocalServerConnectionValidationTask().enqueue();
            }
        }, SERVER_VALIDATION, SERVER_VALIDATION); // run after interval, then run every interval
    }

    public void unregisterBackgroundOps() {
        if (connectionCheckId > 0) {
            RunnableManager.getInstance().unregisterRunnable(connectionCheckId);
        }
        connectionCheckId = 0;
    }
    
    public boolean isRunning() {
        return isRunning;
    }

    void taskStarted(final SyncTask task) {
        Log.d(TAG, "Started sync task: " + task);
    }

    /**
     * Called by every task from its run() finally block, on a pool thread.
     */
    void taskFinished(final SyncTask task, final boolean success) {
        Log.d(TAG, "Finished sync task: " + task + ", success? " + success);
        synchronized (this) {
            // The task list is cleared on shutdown while tasks may still be finishing
            if (this.taskList != null) {
                this.taskList.remove(task);
            }
        }
    }

    /**
     * Convenience method for when the FileCategories are given as a list of strings instead of the actual enums.
     */
    public void syncMetadata(ZumoServer server, List<String> categories) {
        Set<FileCategory> categorySet = new HashSet<FileCategory>();
        for (String category : categories) {
            // valueOf needs exact constant names. An unknown or null entry throws before any task
            // is enqueued.
            categorySet.add(FileCategory.valueOf(category));
        }
        this.syncMetadata(server, categorySet);
    }
    
    public void syncMetadata(ZumoServer server, Set<FileCategory> categories) {
        Log.i(TAG, "Syncing metadata for categories: " + categories + ", server=" + server);
        List<SyncTask> tasks = this.getSyncMetadataTasks(server, categories, false);
        // enqueue() returns false while not running; that result is ignored here.
        for (SyncTask t : tasks) {
            t.enqueue();
        }
    }

    public void resetMetadata(ZumoServer server, Set<FileCategory> categories) {
        Log.i(TAG, "Resetting metadata for categories: " + categories + ", server=" + server);
        
        // Same task set as syncMetadata, but built with forceReset true.
        List<SyncTask> tasks = this.getSyncMetadataTasks(server, categories, true);
        for (SyncTask t : tasks) {
            t.enqueue();
        }
    }
    
    /**
     * Tasks come back in Music, Video, Photo order. Document, other categories and an empty set
     * add nothing.
     */
    private List<SyncTask> getSyncMetadataTasks(ZumoServer server, Set<FileCategory> categories, boolean forceReset) {
        List<SyncTask> t = new ArrayList<SyncTask>(categories.size());

        if (categories.contains(FileCategory.Music)) {
            t.add(new MusicSyncTask(server, forceReset));
        }

        // No video sync for the ZumoDrive server
        if (categories.contains(FileCategory.Video) && !server.isZumoDrive()) {
            t.add(new VideoSyncTask(server, forceReset));
        }

        if (categories.contains(FileCategory.Photo)) {
            t.add(new PhotoSyncTask(server, forceReset));
        }

        // Documents have no sync task
        if (categories.contains(FileCategory.Document)) {

        }

        return t;
    }
}
