/*
 * Holding occupies the single LOW worker until the test counts down its release latch. While it
 * holds the worker, a Counting task is queued and then cancelled, and an OtherCounting task is
 * queued behind it. Once Holding is released, the queue drains. The test checks that only the
 * uncancelled task ran.
 */
package com.elrador.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signed-in app's SyncManager: LOW tasks run one at a time, in the order they came. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    /** Holds the one LOW worker until released. */
    private static class Holding extends SyncTask {
        /**
         * Counted down as execute begins, so the test knows the worker is busy before it queues
         * anything else.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        public SyncManager.Priority getPriority() {
            return SyncManager.Priority.LOW;
        }

        public boolean execute() throws Exception {
            started.countDown();
            // Returns true if released within 20 s and false on timeout, and that becomes the
            // task's result.
            return release.await(20, TimeUnit.SECONDS);
        }
    }

    private static class Counting extends SyncTask {
        final AtomicInteger runs = new AtomicInteger();

        public SyncManager.Priority getPriority() {
            return SyncManager.Priority.LOW;
        }

        public boolean execute() {
            runs.incrementAndGet();
            return true;
        }
    }

    /**
     * A separate subclass, so the two tasks queued behind Holding are of different classes.
     */
    private static class OtherCounting extends Counting {
    }

    @Test
    public void queuedTasksOfOtherKindsRunUnlessCancelledWhileQueued() throws Exception {
        StandIns standIns = StartApp.startStandIns();
        try {
            StartApp.signIn();
            Holding holding = new Holding();
            assertTrue(holding.enqueue());
            // Waiting here makes sure the next tasks queue behind Holding instead of starting at
            // once.
            assertTrue(holding.started.await(20, TimeUnit.SECONDS));

            Counting cancelled = new Counting();
            assertTrue(cancelled.enqueue());
            // Cancelled while still queued, since the worker is blocked. cancel returns true.
            assertTrue(cancelled.cancel(false));
            OtherCounting other = new OtherCounting();
            assertTrue(other.enqueue());

            holding.release.countDown();
            assertTrue(AndroidHost.idleUntil(20000, () -> other.runs.get() == 1));
            // Checked after other has run: LOW tasks run in arrival order, so cancelled would
            // already have run by now.
            assertEquals(0, cancelled.runs.get());
        } finally {
            // Signs out before stopping StandIns, so nothing talks to the stopped services.
            AndroidHost.signOut();
            standIns.stop();
        }
    }
}
