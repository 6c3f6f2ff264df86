/*
 * Tests the shared RunnableManager singleton. A repeating task keeps running until it is
 * unregistered. Registration ids count up from 1 and are not reused. A one-time delayed task that
 * is cancelled through its Future never runs.
 */
package com.elrador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunnableManagerTest {

    @After
    public void tearDown() {
        // Shuts the manager down after each test so that tasks registered in one test do not keep
        // running into the next.
        RunnableManager.shutdown();
    }

    @Test
    public void repeatingTaskRunsUntilUnregisteredAndIdsStartAtOne() throws Exception {
        final CountDownLatch threeRuns = new CountDownLatch(3);
        final AtomicInteger runs = new AtomicInteger();
        // Registers a repeating task, and the latch lets the test wait until the task has run
        // three times.
        long id = RunnableManager.getInstance().registerRunnable(new Runnable() {
            public void run() {
                runs.incrementAndGet();
                threeRuns.countDown();
            }
        }, 10, 0);
        assertEquals(1, id);

        assertTrue(threeRuns.await(5, TimeUnit.SECONDS));
        RunnableManager.getInstance().unregisterRunnable(id);
        // The first 50 ms pause lets a run already under way finish before the count is read, and
        // the next 100 ms must add no further runs.
        Thread.sleep(50);
        int afterUnregister = runs.get();
        Thread.sleep(100);
        assertEquals(afterUnregister, runs.get());

        // The second registration gets 2 even though id 1 was unregistered.
        assertEquals(2, RunnableManager.getInstance().registerRunnable(new Runnable() {
            public void run() {
            }
        }, 1000, null));
    }

    @Test
    public void cancelledDelayedTaskNeverRuns() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        Runnable task = new Runnable() {
            public void run() {
                ran.countDown();
            }
        };
        Future<?> future = RunnableManager.getInstance().scheduleOneTimeTask(task, 200);
        // The task is cancelled before its 200 ms delay is up, and waiting 400 ms, twice that
        // delay, shows that it never ran.
        future.cancel(true);
        assertFalse(ran.await(400, TimeUnit.MILLISECONDS));

        // The same task with a 10 ms delay does run, so the earlier silence came from the cancel
        // and not from the task or the latch.
        RunnableManager.getInstance().scheduleOneTimeTask(task, 10);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
