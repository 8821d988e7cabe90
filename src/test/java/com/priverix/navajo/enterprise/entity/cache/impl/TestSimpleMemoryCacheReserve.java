package com.priverix.navajo.enterprise.entity.cache.impl;

import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.enterprise.entity.EntityManager;
import com.priverix.navajo.enterprise.entity.cache.CacheEntry;
import com.priverix.navajo.enterprise.entity.listener.EntityListenerManager;
import com.priverix.navajo.server.enterprise.tribe.TribeManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests for the storage budget of {@link SimpleMemoryCache}: reservations against a fixed
 * ceiling, under contention and while the clean-up walk is running.
 */
public class TestSimpleMemoryCacheReserve {

    /**
     * Ten chunks fill the ceiling exactly, so at most ten of the 64 threads can hold a reservation
     * at once.
     */
    private static final long CEILING = 1_000L;
    private static final long CHUNK = 100L;
    private static final int THREADS = 64;
    /**
     * 64 threads of 400 attempts each give 25,600 reserve calls.
     */
    private static final int PER_THREAD = 400;

    /**
     * A map which, once the test arms it, reserves a claim on the cache at the first
     * {@code get} - that is, while the clean-up walk is reading it.
     */
    private static class ReservingMap extends ConcurrentHashMap<String, byte[]> {
        private static final long serialVersionUID = 1L;
        /**
         * Guarantees a single claim, made at the first get after the map is armed.
         */
        private final AtomicBoolean claimed = new AtomicBoolean();
        /**
         * Written by the test thread and read by the clean-up thread, so the fields are volatile.
         */
        private volatile SimpleMemoryCache target;
        private volatile long claim;

        @Override
        public byte[] get(Object key) {
            if (target != null && claimed.compareAndSet(false, true)) {
                target.reserve(claim);
            }
            return super.get(key);
        }
    }

    private TribeManager tribeManagerStub(Map<String, ?> map) {
        return tribeManagerStub(map, false);
    }

    private TribeManager tribeManagerStub(Map<String, ?> map, boolean chief) {
        // Methods returning primitives need non-null defaults, because a proxy returning null for
        // a primitive type throws NullPointerException.
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getDistributedMap":
                    return map;
                // The chief flag decides whether this node runs the removal of expired entries.
                case "getIsChief":
                    return chief;
                default:
                    Class<?> t = method.getReturnType();
                    if (t == boolean.class) {
                        return false;
                    }
                    if (t == int.class) {
                        return 0;
                    }
                    if (t == long.class) {
                        return 0L;
                    }
                    return null;
            }
        };
        return (TribeManager) Proxy.newProxyInstance(TribeManager.class.getClassLoader(),
                new Class[] {TribeManager.class}, handler);
    }

    private EntityManager manager;

    private SimpleMemoryCache cache;

    @BeforeEach
    public void setUp() throws Exception {
        manager = new EntityManager();
        manager.activate(null);
        cache = new SimpleMemoryCache();
        cache.setEntityListenerManager(new EntityListenerManager());
        cache.setEntityManager(manager);
        cache.setTribeManager(tribeManagerStub(new ConcurrentHashMap<>()));
        // A ceiling which the contending threads exceed many times over, and a clean-up
        // interval so long that the schedule cannot move anything during the test.
        cache.activate(Map.of(
                "max_cache_size", String.valueOf(CEILING),
                "clean_up_interval", String.valueOf(3600 * 1000L)));
    }

    @AfterEach
    public void tearDown() {
        cache.deactivate();
        cache = null;
        manager.deactivate();
        manager = null;
        NavajoFactory.resetImplementation();
    }

    @Test
    public void testTheCeilingHoldsUnderSustainedContention() throws Exception {
        final CountDownLatch go = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(THREADS);
        final AtomicLong highWater = new AtomicLong();
        final AtomicBoolean running = new AtomicBoolean(true);
        // Samples the counter continuously to record the highest value it reaches.
        Thread watcher = new Thread(() -> {
            while (running.get()) {
                long now = cache.getCurrentCacheSize();
                highWater.accumulateAndGet(now, Math::max);
            }
        }, "watcher");
        // Daemon threads keep a stuck worker from holding the JVM open.
        watcher.setDaemon(true);

        for (int i = 0; i < THREADS; i++) {
            Thread t = new Thread(() -> {
                try {
                    // The result of await is ignored, so a thread starts anyway after five
                    // seconds.
                    go.await(5, TimeUnit.SECONDS);
                    for (int n = 0; n < PER_THREAD; n++) {
                        // Refused reservations are skipped and not retried. Only granted ones are
                        // released.
                        if (cache.reserve(CHUNK)) {
                            // Hold the reservation briefly so other threads contend against it.
                            Thread.yield();
                            cache.release(CHUNK);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    done.countDown();
                }
            }, "churn-" + i);
            t.setDaemon(true);
            t.start();
        }
        watcher.start();
        go.countDown();

        Assertions.assertTrue(done.await(60, TimeUnit.SECONDS), "all threads finished");
        running.set(false);
        watcher.join(5000);

        Assertions.assertTrue(highWater.get() <= CEILING,
            "the total must never pass the ceiling, but reached " + highWater.get() + " of " + CEILING);
        // Each granted reserve is paired with a release, so the total must return to 0.
        Assertions.assertEquals(0L, cache.getCurrentCacheSize(),
            "and every reservation was given back");
    }

    @Test
    public void testReserveRefusesWhatDoesNotFitAndClaimsNothing() {
        Assertions.assertTrue(cache.reserve(CEILING), "the whole ceiling fits exactly once");
        Assertions.assertEquals(CEILING, cache.getCurrentCacheSize());

        Assertions.assertFalse(cache.reserve(1), "and nothing more");
        Assertions.assertEquals(CEILING, cache.getCurrentCacheSize(),
            "a refused reservation must not claim anything");
    }

    @Test
    public void testOversizedReservationIsRefusedOutright() {
        // 1001 exceeds the ceiling even with nothing reserved.
        Assertions.assertFalse(cache.reserve(CEILING + 1));
        Assertions.assertEquals(0L, cache.getCurrentCacheSize());
    }

    /**
     * The counter recomputed by the clean-up walk must keep what was reserved while the walk
     * was in progress, and lose what the walk removed.
     */
    @Test
    public void testTheRecomputeLandsEvenWhenTheCounterMovesDuringTheWalk() throws Exception {
        // A distributed map the test owns, which reserves a chunk when the walk first reads it.
        ReservingMap map = new ReservingMap();

        long expiredBytes = 0L;
        // Expiry one second in the past makes all three entries removable by the first walk.
        long alreadyExpired = System.currentTimeMillis() - 1000L;
        for (int i = 0; i < 3; i++) {
            CacheEntry entry = CacheEntry.of(new byte[64], alreadyExpired);
            // The key joins the entity name and the cache key with a NUL character.
            map.put("pkg.Thing\0k" + i, entry.toStored());
            // expiredBytes ends as three times the size of one entry.
            expiredBytes += entry.size();
        }

        // Restart so the background task uses this map rather than the empty one from setUp().
        cache.deactivate();
        // The entries were put straight into the map without reserving, so the counter is raised
        // by hand to match them.
        Assertions.assertTrue(cache.reserve(expiredBytes),
            "the counter starts where those three inserts left it");
        // The map is armed only now, so no earlier read can trigger the claim.
        map.target = cache;
        map.claim = CHUNK;

        // As chief, this node removes the expired entries during the walk.
        cache.setTribeManager(tribeManagerStub(map, true));
        cache.activate(Map.of(
                "max_cache_size", String.valueOf(CEILING),
                "clean_up_interval", String.valueOf(3600 * 1000L)));

        // The sweep has finished when both sides of the recompute have happened: the three expired
        // entries are gone and the claim made mid-walk is on the counter.
        long deadline = System.currentTimeMillis() + 10_000L;
        // Expected end state is expiredBytes + CHUNK - expiredBytes = CHUNK. The loop gives up
        // after ten seconds and leaves the verdict to the assertions.
        while (cache.getCurrentCacheSize() != CHUNK && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        Assertions.assertTrue(map.isEmpty(), "the chief removed the expired entries");
        Assertions.assertEquals(CHUNK, cache.getCurrentCacheSize(),
            "the swept bytes came off the counter and the reservation made during the walk stayed on it");
    }
}
