/*
 * Exercises EntityManager's activation locks and entity lookup, using a fresh manager for each
 * test that is activated before it and deactivated after it, followed by a NavajoFactory reset.
 * The lock tests check lock identity. The same name and operation pair must always give back the
 * same ReentrantLock, including after releaseLock, while distinct pairs must give distinct locks.
 * A three-thread race, ordered by latches, checks that mutual exclusion survives a release that
 * happens while another thread waits. The lookup tests check that lookupEntity tells NOT_FOUND
 * from ACTIVATION_ERROR, and that a registered entity is found without waiting on its lock.
 */
package com.priverix.navajo.enterprise.entity;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests for the per-entity activation-lock map and for entity lookup.
 */
public class TestEntityManagerLock {

    /**
     * Replaced in every setUp, so no lock map or registration carries over between tests.
     */
    private EntityManager manager;

    @BeforeEach
    public void setUp() throws Exception {
        manager = new EntityManager();
        manager.activate(null);
    }

    @AfterEach
    public void tearDown() {
        manager.deactivate();
        manager = null;
        // Runs after deactivate so that every test starts its NavajoFactory.getInstance calls from
        // a reset implementation.
        NavajoFactory.resetImplementation();
    }

    @Test
    public void testSameKeyAlwaysYieldsTheSameLock() {
        // The lock is keyed by both the entity name and the operation name, so both must match for
        // the same instance to come back.
        ReentrantLock first = this.manager.getLock("my.Entity", "get-entity");
        ReentrantLock again = this.manager.getLock("my.Entity", "get-entity");
        Assertions.assertSame(first, again);

        // The map entry must outlive its release.
        first.lock();
        // The lock is held when releaseLock is called, which matches how the race test below uses
        // it; the next lookup must still return this instance and not a fresh one.
        this.manager.releaseLock("my.Entity", "get-entity", first);
        Assertions.assertSame(first, this.manager.getLock("my.Entity", "get-entity"),
                "the lock must survive being released, or it guards nothing");
    }

    @Test
    public void testKeyPartsCannotRunTogether() {
        // Joining the two parts with nothing between them would turn both pairs into "abc" and
        // make them share one lock, so the key has to keep the parts apart.
        ReentrantLock one = this.manager.getLock("a", "bc");
        ReentrantLock other = this.manager.getLock("ab", "c");
        Assertions.assertNotSame(one, other,
                "two unrelated entities must not share an activation lock");
    }

    @Test
    public void testDifferentKeysGetDifferentLocks() {
        Assertions.assertNotSame(
                this.manager.getLock("one.Entity", "get-entity"),
                this.manager.getLock("two.Entity", "get-entity"));
    }

    /**
     * A releases the lock while B is waiting for it, and C fetches the lock afterwards;
     * at no point may more than one of them be inside the critical section.
     */
    @Test
    public void testLockStillExcludesAfterAReleaseWithAWaiterPresent() throws Exception {
        // inside counts the threads currently in the critical section, maxInside keeps the highest
        // count seen, and failures counts timeouts and interruptions in any thread.
        AtomicInteger inside = new AtomicInteger();
        AtomicInteger maxInside = new AtomicInteger();
        AtomicInteger failures = new AtomicInteger();
        // aHasIt holds B and C back until A has the lock; bIsQueued holds A until B has fetched
        // the lock; aReleased makes C fetch only after A's releaseLock; done counts all three
        // threads.
        CountDownLatch aHasIt = new CountDownLatch(1);
        CountDownLatch bIsQueued = new CountDownLatch(1);
        CountDownLatch aReleased = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(3);

        Thread a = new Thread(() -> {
            ReentrantLock lock = this.manager.getLock("race.Entity", "get-entity");
            lock.lock();
            try {
                enter(inside, maxInside);
                aHasIt.countDown();
                // The boolean result is ignored, so A still leaves and releases after 5 seconds
                // even if B never signals.
                bIsQueued.await(5, TimeUnit.SECONDS);
                inside.decrementAndGet();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failures.incrementAndGet();
            } finally {
                // Released in finally so that B is never left waiting on a lock that A kept after
                // an interruption; aReleased is counted only after the release has returned.
                this.manager.releaseLock("race.Entity", "get-entity", lock);
                aReleased.countDown();
                done.countDown();
            }
        }, "A");

        Thread b = new Thread(() -> {
            try {
                ReentrantLock lock = this.manager.getLock("race.Entity", "get-entity");
                // Counted after getLock but before tryLock, so A can release before B is actually
                // blocked; B's 300 ms hold still keeps C waiting behind B.
                bIsQueued.countDown();
                // The bounded wait turns a lock that is never handed over into a counted failure
                // instead of a hung test.
                if (!lock.tryLock(10, TimeUnit.SECONDS)) {
                    failures.incrementAndGet();
                    return;
                }
                try {
                    enter(inside, maxInside);
                    // Hold it long enough for C to queue up behind us.
                    Thread.sleep(300);
                    inside.decrementAndGet();
                } finally {
                    this.manager.releaseLock("race.Entity", "get-entity", lock);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failures.incrementAndGet();
            } finally {
                done.countDown();
            }
        }, "B");

        Thread c = new Thread(() -> {
            try {
                // C gets its lock from the manager only after A's release; if that release had
                // dropped the map entry, C would get a new lock while B still holds the old one.
                aReleased.await(5, TimeUnit.SECONDS);
                ReentrantLock lock = this.manager.getLock("race.Entity", "get-entity");
                if (!lock.tryLock(10, TimeUnit.SECONDS)) {
                    failures.incrementAndGet();
                    return;
                }
                try {
                    enter(inside, maxInside);
                    // A short hold that still gives C a real interval inside the critical section,
                    // during which any overlap would show.
                    Thread.sleep(20);
                    inside.decrementAndGet();
                } finally {
                    this.manager.releaseLock("race.Entity", "get-entity", lock);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failures.incrementAndGet();
            } finally {
                done.countDown();
            }
        }, "C");

        a.start();
        // B and C start only once A is inside, so B's getLock always meets a lock that is already
        // held.
        Assertions.assertTrue(aHasIt.await(5, TimeUnit.SECONDS));
        b.start();
        c.start();
        // done bounds the whole race to 30 seconds; the joins that follow only collect threads
        // that have already finished.
        Assertions.assertTrue(done.await(30, TimeUnit.SECONDS), "all three finished");
        a.join();
        b.join();
        c.join();

        Assertions.assertEquals(0, failures.get(), "nobody timed out or was interrupted");
        // If B and C each held a different lock at the same time, both would be inside at once,
        // and the peak would reach 2.
        Assertions.assertEquals(1, maxInside.get(),
                "only one thread may be in the critical section at a time");
        Assertions.assertEquals(0, inside.get());
    }

    private static void enter(AtomicInteger inside, AtomicInteger maxInside) {
        // The increment and the maximum update are each atomic, so concurrent entries can't hide a
        // peak; for example, counts of 1 and then 2 leave maxInside at 2.
        int now = inside.incrementAndGet();
        maxInside.accumulateAndGet(now, Math::max);
    }

    @Test
    public void testLookupOfAnUnknownEntityIsNotFound() {
        // An unregistered name must give NOT_FOUND, isFound false and a null entity, all three at
        // once.
        EntityManager.EntityLookup lookup = this.manager.lookupEntity("does.not.Exist");
        Assertions.assertEquals(EntityManager.LookupStatus.NOT_FOUND, lookup.getStatus());
        Assertions.assertFalse(lookup.isFound());
        Assertions.assertNull(lookup.getEntity());
    }

    @Test
    public void testLookupOfNullIsNotFoundRatherThanAnNpe() {
        Assertions.assertEquals(EntityManager.LookupStatus.NOT_FOUND,
                this.manager.lookupEntity(null).getStatus());
        // getEntity is checked as well, since it must also treat null as a name that is not found.
        Assertions.assertNull(this.manager.getEntity(null));
    }

    @Test
    public void testLookupOfADotlessUnknownNameDoesNotThrow() {
        // A name with no dot in it, for any lookup code that splits the name at its last dot.
        EntityManager.EntityLookup lookup = this.manager.lookupEntity("Dotless");
        Assertions.assertEquals(EntityManager.LookupStatus.NOT_FOUND, lookup.getStatus());
    }

    @Test
    public void testActivationErrorIsDistinguishedFromNotFound() {
        // Records an error under the name of an entity that was never registered; from then on,
        // lookup must report the error and not the entity's absence.
        this.manager.setEntityActivationError("broken.Entity", "does not compile");
        try {
            EntityManager.EntityLookup lookup = this.manager.lookupEntity("broken.Entity");
            Assertions.assertEquals(EntityManager.LookupStatus.ACTIVATION_ERROR, lookup.getStatus(),
                    "an entity that exists but failed to compile is not a 404");
            Assertions.assertNull(lookup.getEntity());
            Assertions.assertNull(this.manager.getEntity("broken.Entity"));
        } finally {
            // Cleared in finally so the error is removed even when an assertion above fails; once
            // it is cleared, the same name goes back to NOT_FOUND.
            this.manager.clearEntityActivationError("broken.Entity");
        }
        Assertions.assertEquals(EntityManager.LookupStatus.NOT_FOUND,
                this.manager.lookupEntity("broken.Entity").getStatus());
    }

    @Test
    public void testLookupOfARegisteredEntityDoesNotTakeTheLock() throws Exception {
        // The lookup of an already registered entity must succeed while another thread holds its lock.
        NavajoFactory f = NavajoFactory.getInstance();
        // A minimal definition with a single message called "Entity" is enough to register the
        // entity.
        Navajo definition = f.createNavajo();
        definition.addMessage(f.createMessage(definition, "Entity"));
        this.manager.registerEntity(new Entity("my.Entity", definition));

        ReentrantLock lock = this.manager.getLock("my.Entity", "get-entity");
        // The test thread holds the entity's lock for the whole lookup, which runs on a second
        // thread.
        lock.lock();
        try {
            AtomicInteger found = new AtomicInteger();
            Thread t = new Thread(() -> {
                if (this.manager.lookupEntity("my.Entity").isFound()) {
                    found.incrementAndGet();
                }
            });
            t.start();
            // The join is bounded at 500 ms; a lookup that waited on the lock would still be alive
            // at the check, and the unlock in finally then lets that thread finish.
            t.join(500);
            Assertions.assertFalse(t.isAlive(), "the lookup must not block on the lock");
            Assertions.assertEquals(1, found.get());
        } finally {
            lock.unlock();
        }
    }
}
