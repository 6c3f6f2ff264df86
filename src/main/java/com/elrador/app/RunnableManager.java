package com.elrador.app;

import android.app.Activity;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs work off the caller's thread: one-time tasks, now or after a delay, and repeating tasks
 * registered under an id. A task scheduled for an Activity runs on that activity's UI thread.
 * <p/>
 * Repeating tasks are identified by ids counting up from 1, so 0 and -1 are free for callers to
 * mean "none". shutdown() stops everything; the next getInstance() starts afresh.
 */
public class RunnableManager {
    private static final String TAG = RunnableManager.class.getSimpleName();

    private static final int POOL_SIZE = 4;

    private static RunnableManager instance;

    private final ScheduledThreadPoolExecutor executor;
    private final Map<Long, ScheduledFuture<?>> registered = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
    private final AtomicLong nextId = new AtomicLong(1);

    private RunnableManager() {
        executor = new ScheduledThreadPoolExecutor(POOL_SIZE, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG + "-" + count.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        });
        // cancelled delayed tasks leave the queue at once instead of at their due time
        executor.setRemoveOnCancelPolicy(true);
        // on shutdown, tasks still waiting are dropped
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    public static synchronized RunnableManager getInstance() {
        if (instance == null) {
            instance = new RunnableManager();
        }
        return instance;
    }

    /**
     * Drops every pending and repeating task and lets the threads end. Tasks already running
     * finish (they are not interrupted).
     */
    public static synchronized void shutdown() {
        if (instance != null) {
            instance.registered.clear();
            instance.executor.shutdown();
            instance = null;
        }
    }

    /**
     * Runs the task once, as soon as a thread is free.
     */
    public Future<?> scheduleOneTimeTask(Runnable runnable) {
        return executor.submit(runnable);
    }

    /**
     * Runs the task once, delayMs milliseconds from now.
     */
    public Future<?> scheduleOneTimeTask(Runnable runnable, long delayMs) {
        return executor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task once on the activity's UI thread, delayMs milliseconds from now. A null
     * activity runs it on a pool thread instead.
     */
    public Future<?> scheduleOneTimeTask(Runnable runnable, long delayMs, Activity activity) {
        return scheduleOneTimeTask(onActivity(runnable, activity), delayMs);
    }

    /**
     * Runs the task every periodMs milliseconds, the first time after initialDelayMs.
     *
     * @return the id to unregister the task with; ids start at 1
     */
    public long registerRunnable(Runnable runnable, long periodMs, long initialDelayMs) {
        long id = nextId.getAndIncrement();
        registered.put(id, executor.scheduleAtFixedRate(runnable, initialDelayMs, periodMs, TimeUnit.MILLISECONDS));
        return id;
    }

    /**
     * Runs the task every periodMs milliseconds, the first time one period from now, on the
     * activity's UI thread; a null activity runs it on a pool thread.
     *
     * @return the id to unregister the task with; ids start at 1
     */
    public long registerRunnable(Runnable runnable, long periodMs, Activity activity) {
        return registerRunnable(onActivity(runnable, activity), periodMs, periodMs);
    }

    /**
     * Stops a repeating task. An unknown id is ignored. A run in progress is not interrupted.
     */
    public void unregisterRunnable(long id) {
        ScheduledFuture<?> future = registered.remove(id);
        if (future != null) {
            future.cancel(false);
        } else {
            Log.d(TAG, "No registered runnable with id " + id);
        }
    }

    private static Runnable onActivity(final Runnable runnable, final Activity activity) {
        if (activity == null) {
            return runnable;
        }
        return new Runnable() {
            @Override
            public void run() {
                // a closed screen has no views left to update
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(runnable);
                }
            }
        };
    }
}
