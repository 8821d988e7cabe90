/*
 * Tests the state rules of RequestQueue through a stub subclass whose abstract members do nothing,
 * so each test builds a fresh queue and drives it by hand through transitionTo, getQueueState and
 * the string pair getState and setState. The tests expect transitionTo to return true only when it
 * actually changes the state, including when many threads call it at once. They also expect
 * setState to refuse unknown or null names and leave the state as it was.
 */
package com.priverix.navajo.script.api;

import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class TestRequestQueueState {

    /**
     * A queue whose abstract members do nothing, so that everything after
     * construction can be driven by hand.
     */
    private static class StubQueue extends RequestQueue {
        StubQueue() {
            super(null, "stub");
        }
        @Override public int getQueueSize() { return 0; }
        @Override public int getExpectedQueueTime() { return 0; }
        @Override public double getRequestRate() { return 0; }
        @Override public int getActiveRequestCount() { return 0; }
        @Override public int getMaximumActiveRequestCount() { return 0; }
        /**
         * Discards the invocation; no test here submits a request.
         */
        @Override protected void sumbitToQueue(ScriptInvocation tml) {}
        @Override public void shutDownQueue() {}
        @Override public int flushQueue() { return 0; }
        @Override public List<ScriptInvocation> getQueuedRequests() { return List.of(); }
    }

    @Test
    public void testAQueueStartsNormal() {
        Assertions.assertEquals(RequestQueue.State.NORMAL, new StubQueue().getQueueState());
    }

    @Test
    public void testTransitionToReportsOnlyTheCallerThatChangedIt() {
        RequestQueue q = new StubQueue();
        Assertions.assertTrue(q.transitionTo(RequestQueue.State.FULL),
                "the first caller performed the change");
        Assertions.assertFalse(q.transitionTo(RequestQueue.State.FULL),
                "a second caller to the same state did not");
        Assertions.assertEquals(RequestQueue.State.FULL, q.getQueueState());
        Assertions.assertTrue(q.transitionTo(RequestQueue.State.NORMAL),
                "and back again is a change");
    }

    /**
     * Many threads arrive at once and all try to move the queue to FULL; in
     * every round exactly one of them may be told it performed the change.
     */
    @Test
    public void testNoRoundEverReportsTheTransitionTwice() throws Exception {
        final int threads = 32;
        final int rounds = 200;
        final RequestQueue q = new StubQueue();
        // The 32 arrival threads plus the main thread are the parties, so every await releases
        // only when all 33 are there, and the main thread decides when each round starts and ends.
        final CyclicBarrier barrier = new CyclicBarrier(threads + 1);
        final AtomicInteger sawTransition = new AtomicInteger();
        final AtomicInteger worstRound = new AtomicInteger();
        final AtomicInteger errors = new AtomicInteger();

        for (int i = 0; i < threads; i++) {
            Thread t = new Thread(() -> {
                try {
                    for (int r = 0; r < rounds; r++) {
                        // Each round takes two awaits here to match the two the main thread makes
                        // per round; the first lets all threads call transitionTo together.
                        barrier.await(10, TimeUnit.SECONDS);
                        if (q.transitionTo(RequestQueue.State.FULL)) {
                            sawTransition.incrementAndGet();
                        }
                        // The second await holds the round open until every thread has made its
                        // call, so the main thread reads a complete count.
                        barrier.await(10, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    // A timeout or broken barrier ends this thread's loop; the other parties then
                    // get a broken barrier too, so the main thread's await throws and the test
                    // fails either way.
                    errors.incrementAndGet();
                }
            }, "arrival-" + i);
            // Daemon threads cannot keep the JVM alive if the test aborts with them still waiting.
            t.setDaemon(true);
            t.start();
        }

        for (int r = 0; r < rounds; r++) {
            // The reset and the counter reset below run while every arrival thread waits at the
            // first barrier, so no transitionTo call can overlap them.
            q.transitionTo(RequestQueue.State.NORMAL); // reset: the next arrival lands on FULL
            sawTransition.set(0);
            barrier.await(10, TimeUnit.SECONDS); // open the round, all arrive at once
            barrier.await(10, TimeUnit.SECONDS); // wait for all to land
            // Keeps the largest count of any round; one round where two threads got true would
            // leave 2 here for good.
            worstRound.accumulateAndGet(sawTransition.get(), Math::max);
        }

        Assertions.assertEquals(0, errors.get(), "no arrival thread failed");
        // Expecting exactly 1 also proves at least one round saw a caller told it made the change,
        // not just that none saw two.
        Assertions.assertEquals(1, worstRound.get(),
                "no round may report the transition more than once - otherwise the log stops " +
                "being a record of when shedding started. Worst round of " + rounds +
                " reported " + worstRound.get());
        Assertions.assertEquals(RequestQueue.State.FULL, q.getQueueState());
    }

    /** A real change must never be swallowed - only a repeat of the state already held. */
    @Test
    public void testEveryRealChangeIsReportedAndNoOthers() {
        RequestQueue q = new StubQueue();
        int changes = 0;
        for (RequestQueue.State next : new RequestQueue.State[] {
                RequestQueue.State.BUSY,
                RequestQueue.State.BUSY,
                RequestQueue.State.FULL,
                RequestQueue.State.FULL,
                RequestQueue.State.NORMAL,
                RequestQueue.State.BUSY }) {
            // Traced from NORMAL: BUSY changes, BUSY repeats, FULL changes, FULL repeats, NORMAL
            // changes, BUSY changes, giving 4.
            if (q.transitionTo(next)) changes++;
        }
        Assertions.assertEquals(4, changes, "BUSY, FULL, NORMAL, BUSY - the repeats are not changes");
    }

    @Test
    public void testTheStringApiStillWorks() {
        RequestQueue q = new StubQueue();
        Assertions.assertEquals("NORMAL", q.getState());
        q.setState("FULL");
        Assertions.assertEquals("FULL", q.getState());
        Assertions.assertEquals(RequestQueue.State.FULL, q.getQueueState(),
                "the two views agree");
    }

    /**
     * An unknown or null state string is rejected with an
     * IllegalArgumentException and leaves the state as it was.
     */
    @Test
    public void testAnUnknownStateStringIsRejectedRatherThanStoredSilently() {
        RequestQueue q = new StubQueue();
        Assertions.assertThrows(IllegalArgumentException.class, () -> q.setState("WEDGED"));
        // A null name must also be refused rather than stored.
        Assertions.assertThrows(IllegalArgumentException.class, () -> q.setState(null));
        Assertions.assertEquals(RequestQueue.State.NORMAL, q.getQueueState(),
                "a rejected value leaves the state alone");
    }
}
