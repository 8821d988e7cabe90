/*
 * Tests SimpleMemoryCache's cacheResult, send and getCurrentCacheSize calls against a
 * ConcurrentHashMap subclass whose get returns a serialised copy. The cache reaches that map
 * through a TribeManager proxy. setUp builds a fresh EntityManager, a no-op listener manager and
 * the caching entity pkg.Thing. Each cache test then calls activate, which records the map,
 * installs the proxy and starts the cache. StubScriptRunner stands in for script execution and
 * writes a Blob that differs per run, so a served hit can be told apart from a fresh run. tearDown
 * deactivates the cache and the manager and resets the NavajoFactory implementation, so no test
 * sees another's state.
 */
package com.priverix.navajo.enterprise.entity.cache;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.enterprise.entity.Entity;
import com.priverix.navajo.enterprise.entity.EntityManager;
import com.priverix.navajo.enterprise.entity.cache.impl.SimpleMemoryCache;
import com.priverix.navajo.enterprise.entity.listener.EntityListenerManager;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.server.ScriptRunner;
import com.priverix.navajo.server.enterprise.tribe.TribeManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests SimpleMemoryCache against a distributed map that, like a Hazelcast
 * map, hands out a copy on every read: each cache key is stored under its own
 * map key as a byte array.
 */
public class TestSimpleMemoryCacheDistributed {

    // The max_cache_size passed to the cache on activation.
    private static final long CEILING = 10L * 1024 * 1024;

    /**
     * Rebuilt by setUp for every test; cachingEntity registers entities with it, so it must exist
     * before any entity is made.
     */
    private EntityManager manager;
    private SimpleMemoryCache cache;
    /**
     * Null until activate runs; afterwards it is the same map object the proxy hands to the cache,
     * so tests inspect exactly what the cache wrote.
     */
    private Map<String, byte[]> distributedMap;
    /**
     * The pkg.Thing entity from setUp, configured with max-age 600 and registered with the
     * manager.
     */
    private Entity entity;

    /**
     * A stand-in for a distributed map: every {@code get} returns a copy made
     * by Java serialisation, read back through {@link HostileObjectInputStream}.
     */
    static class CopyOnReadMap extends ConcurrentHashMap<String, byte[]> {
        private static final long serialVersionUID = 1L;

        // Hands out a serialised copy of the stored value, never the value itself.
        @Override
        public byte[] get(Object key) {
            // A missing key gives null from super.get, and copy passes null straight through, so
            // absent keys still read as null. Only get is overridden: values(), keySet() and
            // iteration return the stored arrays themselves, which the tests rely on when they
            // read entries back.
            return copy(super.get(key));
        }

        /**
         * Writes the value to an in-memory stream and reads it back through
         * HostileObjectInputStream, so the caller never holds the stored reference. Any failure,
         * including a refused class, is rethrown as IllegalStateException with the original
         * exception as its cause; the BundleLocalValue test depends on that wrapping.
         */
        static <T> T copy(T stored) {
            try {
                if (stored == null) {
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Closing the ObjectOutputStream flushes its buffered block data, so toByteArray
                // below sees the complete stream only because this block has ended.
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(stored);
                }
                try (ObjectInputStream in = new HostileObjectInputStream(
                        new ByteArrayInputStream(bytes.toByteArray()))) {
                    // The object read back has the class that was written, so the unchecked cast
                    // matches T for the byte[] and HashMap values used here.
                    @SuppressWarnings("unchecked")
                    T copy = (T) in.readObject();
                    return copy;
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Refuses to resolve any class of this bundle, like a class loader that
     * cannot see them.
     */
    static final class HostileObjectInputStream extends ObjectInputStream {

        /**
         * Matched as a plain string prefix, so every class in this package and its subpackages is
         * refused. That includes nested classes of this test, whose binary names start with the
         * same text.
         */
        private static final String THIS_BUNDLE = "com.priverix.navajo.enterprise.entity";

        HostileObjectInputStream(InputStream in) throws java.io.IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException {
            // JDK types such as byte[] (descriptor name "[B") and java.util.HashMap do not start
            // with the prefix, so they fall through to normal resolution.
            if (desc.getName().startsWith(THIS_BUNDLE)) {
                throw new ClassNotFoundException(desc.getName());
            }
            return super.resolveClass(desc);
        }
    }

    /**
     * Counts the {@code keySet()} calls made on the {@code countOn} thread.
     */
    static class ScanCountingMap extends CopyOnReadMap {
        private static final long serialVersionUID = 1L;
        /**
         * Only calls made on countOn are counted, so keySet calls from any cleanup thread the
         * cache starts cannot inflate the figure. Only keySet is intercepted; other ways of
         * reading the map are not counted.
         */
        final AtomicInteger keySetCalls = new AtomicInteger();
        /**
         * Volatile so the value set by the test thread is seen by every caller; while it is null,
         * no call matches and nothing is counted.
         */
        volatile Thread countOn;

        @Override
        public java.util.concurrent.ConcurrentHashMap.KeySetView<String, byte[]> keySet() {
            if (Thread.currentThread() == countOn) {
                keySetCalls.incrementAndGet();
            }
            return super.keySet();
        }
    }

    // A TribeManager proxy serving the given map and chief flag; every other
    // method answers a default value.
    private TribeManager tribeManagerStub(Map<String, ?> map, boolean chief) {
        // Dispatches on the method name alone, ignoring parameters. Any other method gets false, 0
        // or 0L when it returns boolean, int or long, and null otherwise. A proxy turns a null
        // returned for any other primitive return type into a NullPointerException.
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
            case "getDistributedMap":
                return map;
            case "getIsChief":
                return chief;
            case "getMyUniqueId":
                return "test-node";
            default:
                break;
            }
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
        };
        // The proxy implements TribeManager only and is loaded through that interface's own class
        // loader.
        return (TribeManager) Proxy.newProxyInstance(TribeManager.class.getClassLoader(),
                new Class[]{TribeManager.class}, handler);
    }

    /**
     * Public and non-final so tests can subclass it anonymously, override runOrDelayScript and
     * still call super to get the normal output document.
     */
    public static class StubScriptRunner implements ScriptRunner {
        @Override
        public void runOrDelayScript(Access access) {
            NavajoFactory f = NavajoFactory.getInstance();
            // A new document is built on each run and set on the Access passed in; the cache's
            // result is read from that Access.
            Navajo out = f.createNavajo();
            Message thing = f.createMessage(out, "Thing");
            // Fresh content, so a miss produces something a served hit can be
            // told apart from.
            thing.addProperty(f.createProperty(out, "Blob", "string", "payload-" + System.nanoTime(), "", ""));
            out.addMessage(thing);
            access.setOutDoc(out);
        }

        public File getTempDir() {
            return new File(System.getProperty("java.io.tmpdir"));
        }

        // Fixed answers for members no test relies on.
        @Override public java.util.Set<Access> getAccessSet() {
            return Collections.emptySet();
        }

        public int getRateWindowSize() {
            return 0;
        }

        public boolean isBusy() {
            return false;
        }

        public long getRequestCount() {
            return 0;
        }

        public float getRequestRate() {
            return 0;
        }

        public String getApplicationId() {
            return "test";
        }

        public String getApplicationGroup() {
            return "test";
        }

        public String getThreadName(Access a) {
            return "test";
        }

        public boolean isAvailable(String resourceId) {
            return true;
        }

        public int getWaitingTime(String resourceId) {
            return 0;
        }

        public int getHealth(String resourceId) {
            return 100;
        }

        public void setHealth(String resourceId, int h) {
        }
    }

    /**
     * Builds a definition whose message is named after the last dot segment, so "pkg.Plain" gives
     * the message "Plain"; a name without a dot makes lastIndexOf return -1 and keeps the whole
     * name. The GET operation is named name + "Get". No caching configuration is loaded and the
     * entity is not registered with the manager.
     */
    private Entity plainEntity(String name) throws Exception {
        NavajoFactory f = NavajoFactory.getInstance();
        Navajo definition = f.createNavajo();
        String leaf = name.substring(name.lastIndexOf('.') + 1);
        Message msg = f.createMessage(definition, leaf);
        msg.addProperty(f.createProperty(definition, "Id", "integer", "", "", ""));
        definition.addMessage(msg);
        definition.addOperation(f.createOperation(definition, "GET", name + "Get",
                Collections.emptySet(), "get"));
        return new Entity(name, definition);
    }

    /**
     * Same definition as plainEntity, plus a caching message whose max-age is passed as a string
     * ("600" or "0" in these tests). The entity is loaded with that configuration before it is
     * registered with the manager.
     */
    private Entity cachingEntity(String name, String timeoutSeconds) throws Exception {
        NavajoFactory f = NavajoFactory.getInstance();
        Navajo definition = f.createNavajo();
        String leaf = name.substring(name.lastIndexOf('.') + 1);
        Message msg = f.createMessage(definition, leaf);
        msg.addProperty(f.createProperty(definition, "Id", "integer", "", "", ""));
        definition.addMessage(msg);
        definition.addOperation(f.createOperation(definition, "GET", name + "Get",
                Collections.emptySet(), "get"));
        Entity e = new Entity(name, definition);
        Navajo holder = f.createNavajo();
        Message caching = f.createMessage(holder, "caching");
        caching.addProperty(f.createProperty(holder, "max-age", "string", timeoutSeconds, "", ""));
        e.loadCachingConfiguration(caching);
        manager.registerEntity(e);
        return e;
    }

    @BeforeEach
    public void setUp() throws Exception {
        manager = new EntityManager();
        // Activated with no properties; deactivated in tearDown, so each test starts with an empty
        // registry.
        manager.activate(null);
        cache = new SimpleMemoryCache();
        // The only overridden member is a no-op, so trigger creation does nothing in these tests.
        cache.setEntityListenerManager(new EntityListenerManager() {
            @Override
            public void createWebserviceTriggers(String observerId, String jsonWithFilters) {
            }
        });
        cache.setEntityManager(manager);
        // Must follow the EntityManager assignment, because cachingEntity registers the entity on
        // the manager field.
        entity = cachingEntity("pkg.Thing", "600");
    }

    @AfterEach
    public void tearDown() {
        // The null check and reset guard against deactivating the same cache twice.
        if (cache != null) {
            cache.deactivate();
            cache = null;
        }
        manager.deactivate();
        manager = null;
        // Clears the NavajoFactory implementation that the getInstance calls set up, so the next
        // test starts from a fresh factory.
        NavajoFactory.resetImplementation();
    }

    @Test
    public void testTheStandInRefusesThisBundlesClasses() {
        // BundleLocalValue is nested in this test, so its name starts with the refused prefix.
        // Writing it succeeds, but reading it back throws ClassNotFoundException, which copy
        // wraps.
        IllegalStateException thrown = Assertions.assertThrows(IllegalStateException.class,
                () -> CopyOnReadMap.copy(new BundleLocalValue(42)));
        Assertions.assertTrue(thrown.getCause() instanceof ClassNotFoundException,
                "expected a ClassNotFoundException, got " + thrown.getCause());
        // The message is desc.getName(), the binary name with '$'. Class.getName returns the same
        // form, so contains matches.
        Assertions.assertTrue(thrown.getCause().getMessage().contains(BundleLocalValue.class.getName()),
                thrown.getCause().getMessage());
    }

    /**
     * Serializable so the write half of copy succeeds and the failure happens only in resolveClass
     * on the read side.
     */
    static final class BundleLocalValue implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final int value;

        BundleLocalValue(int value) {
            this.value = value;
        }
    }

    @Test
    public void testAByteArraySurvivesTheStandIn() {
        // The control: the refusal above is keyed to this bundle's classes,
        // not to everything that is serialised.
        byte[] original = new byte[]{1, 2, 3, 4, 5};
        // assertArrayEquals compares contents, so this passes even though copy returns a different
        // array object.
        Assertions.assertArrayEquals(original, CopyOnReadMap.copy(original));
    }

    @Test
    public void testOnlyByteArraysAreStoredInTheDistributedMap() throws Exception {
        // The stored type is byte[] and nothing else.
        activate(new CopyOnReadMap(), true, "3600000");
        StubScriptRunner runner = new StubScriptRunner();
        // Distinct keys, so two entries are expected. Each stored value is then checked at runtime
        // with getClass, because the map's generic type alone does not stop a raw write of another
        // type.
        cache.cacheResult("GET", "keyA", entity, access(), runner);
        cache.cacheResult("GET", "keyB", entity, access(), runner);
        Assertions.assertFalse(distributedMap.isEmpty(), "nothing was cached");
        for (Object value : distributedMap.values()) {
            Assertions.assertEquals(byte[].class, value.getClass(),
                    "a non-byte[] value reached the distributed map: " + value.getClass().getName()
                            + " - Hazelcast cannot deserialise that under OSGi");
        }
    }

    @Test
    public void testAStoredEntryDecodesBackToItsPayloadAndExpiry() throws Exception {
        // The stored form decodes back to an entry with its expiry and payload.
        long before = System.currentTimeMillis();
        activate(new CopyOnReadMap(), true, "3600000");
        StubScriptRunner runner = new StubScriptRunner();
        cache.cacheResult("GET", "keyA", entity, access(), runner);

        // Only one key was cached, so the first value in values() is that entry. values() is not
        // overridden, so this is the stored array itself, not a copy.
        byte[] stored = distributedMap.values().iterator().next();
        CacheEntry entry = CacheEntry.fromStored(stored);
        Assertions.assertNotNull(entry);
        Assertions.assertFalse(entry.isExpired(), "a freshly cached entry is not expired");
        Assertions.assertTrue(entry.getExpiresAt() >= before,
                "expiry " + entry.getExpiresAt() + " predates the write at " + before);
        // The stored form is an 8-byte expiry followed by the payload: a 208-byte stored array
        // must decode to size() 200.
        Assertions.assertEquals(stored.length - Long.BYTES, entry.size(),
                "size() must report the payload, not the stored form");
        Assertions.assertTrue(entry.size() > 0, "the payload is empty");
    }

    private void activate(Map<String, byte[]> map, boolean chief, String cleanUpInterval) {
        // Recorded before the cache sees the map, so tests inspect the very map the cache writes
        // to.
        this.distributedMap = map;
        cache.setTribeManager(tribeManagerStub(map, chief));
        // Both values are passed as strings: CEILING becomes "10485760", and the interval is
        // passed through unchanged.
        cache.activate(Map.of(
                "max_cache_size", String.valueOf(CEILING),
                "clean_up_interval", cleanUpInterval));
    }

    private Access access() {
        // A new Access with tenant "t" and an empty out document on each call, so concurrent
        // threads never share one.
        Access a = new Access();
        a.setTenant("t");
        a.setOutDoc(NavajoFactory.getInstance().createNavajo());
        return a;
    }

    @Test
    public void testTheOldAggregateLayoutLosesEntriesOnACopyOnReadMap() {
        // An aggregate layout - one HashMap per entity name - updated by
        // read-modify-write: get, modify the copy, put it back.
        java.util.Map<String, java.util.HashMap<String, String>> aggregateMap =
                new ConcurrentHashMap<String, java.util.HashMap<String, String>>() {
                    private static final long serialVersionUID = 1L;
                    @Override
                    public java.util.HashMap<String, String> get(Object key) {
                        return CopyOnReadMap.copy(super.get(key));
                    }
                };

        aggregateMap.put("pkg.Thing", new java.util.HashMap<String, String>());

        // Two in-flight misses on one entity each get a copy to modify ...
        java.util.HashMap<String, String> a = aggregateMap.get("pkg.Thing");
        java.util.HashMap<String, String> b = aggregateMap.get("pkg.Thing");
        a.put("keyA", "fromA");
        aggregateMap.put("pkg.Thing", a);
        b.put("keyB", "fromB");
        aggregateMap.put("pkg.Thing", b);

        // ... so the last write-back wins and the other entry is gone.
        Assertions.assertEquals(1, aggregateMap.get("pkg.Thing").size(),
                "the aggregate write-back keeps only the last member's entry");
        Assertions.assertNull(aggregateMap.get("pkg.Thing").get("keyA"),
                "member A's entry was erased - this is R3");
    }

    @Test
    public void testTwoKeysForOneEntitySurviveOnACopyOnReadMap() throws Exception {
        // Two cache keys of the same entity are stored independently.
        activate(new CopyOnReadMap(), true, "3600000");
        StubScriptRunner runner = new StubScriptRunner();

        cache.cacheResult("GET", "keyA", entity, access(), runner);
        cache.cacheResult("GET", "keyB", entity, access(), runner);

        // Two entries prove each cache key has its own map key; a shared per-entity value would
        // leave one.
        Assertions.assertEquals(2, distributedMap.size(),
                "both cache keys are stored independently");
        Assertions.assertTrue(cache.getCurrentCacheSize() > 0);
    }

    @Test
    public void testConcurrentKeysForOneEntityAllSurvive() throws Exception {
        // Many threads putting distinct cache keys of one entity at once.
        activate(new CopyOnReadMap(), true, "3600000");

        // Sixteen writers, each with its own key on the one entity. All are expected as separate
        // map entries.
        int writers = 16;
        StubScriptRunner runner = new StubScriptRunner();
        CountDownLatch go = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(writers);
        AtomicInteger errors = new AtomicInteger();
        for (int i = 0; i < writers; i++) {
            String key = "key" + i;
            Thread t = new Thread(() -> {
                try {
                    // Threads are started first and released together by go. If await times out,
                    // its false result is ignored and the writer proceeds anyway.
                    go.await(5, TimeUnit.SECONDS);
                    cache.cacheResult("GET", key, entity, access(), runner);
                } catch (Exception ex) {
                    errors.incrementAndGet();
                } finally {
                    // Counted down in finally, so a writer that throws still releases done; errors
                    // records it instead.
                    done.countDown();
                }
            }, "writer-" + i);
            // Daemon threads cannot keep the JVM alive if a writer hangs.
            t.setDaemon(true);
            t.start();
        }
        go.countDown();
        Assertions.assertTrue(done.await(30, TimeUnit.SECONDS));
        Assertions.assertEquals(0, errors.get(), "no writer threw");
        Assertions.assertEquals(writers, distributedMap.size(),
                "every cache key survived; under the old layout most were erased");
    }

    @Test
    public void testConcurrentMissesAreNotSerialisedBehindTheScript() throws Exception {
        // Misses on distinct keys must not wait behind each other's script run.
        activate(new CopyOnReadMap(), true, "3600000");

        // Eight misses sleeping 300 ms each would take 2400 ms if run one after another. The bound
        // below is 8 * 300 / 2 = 1200 ms.
        int writers = 8;
        long scriptMillis = 300;
        CountDownLatch go = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(writers);
        AtomicInteger errors = new AtomicInteger();
        AtomicInteger concurrentlyInScript = new AtomicInteger();
        AtomicInteger maxConcurrentlyInScript = new AtomicInteger();
        StubScriptRunner slow = new StubScriptRunner() {
            @Override
            public void runOrDelayScript(Access access) {
                // accumulateAndGet with max keeps the highest number of threads seen inside the
                // sleep at once.
                int now = concurrentlyInScript.incrementAndGet();
                maxConcurrentlyInScript.accumulateAndGet(now, Integer::max);
                try {
                    Thread.sleep(scriptMillis);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                // Decremented before super runs, so the overlap measures only the sleep, not the
                // document building.
                concurrentlyInScript.decrementAndGet();
                super.runOrDelayScript(access);
            }
        };
        for (int i = 0; i < writers; i++) {
            String key = "key" + i;
            Thread t = new Thread(() -> {
                try {
                    go.await(5, TimeUnit.SECONDS);
                    cache.cacheResult("GET", key, entity, access(), slow);
                } catch (Exception ex) {
                    errors.incrementAndGet();
                } finally {
                    done.countDown();
                }
            }, "miss-" + i);
            t.setDaemon(true);
            t.start();
        }
        // Taken after all threads were started but before release, so the elapsed time covers
        // wake-up, script runs and puts.
        long start = System.currentTimeMillis();
        go.countDown();
        Assertions.assertTrue(done.await(60, TimeUnit.SECONDS), "all misses finished");
        long elapsed = System.currentTimeMillis() - start;
        Assertions.assertEquals(0, errors.get(), "no miss threw");
        // Observed, not argued: the peak overlap.
        Assertions.assertTrue(maxConcurrentlyInScript.get() > 1,
                "script runs must overlap; the Entity monitor used to make that impossible,"
                        + " and the peak overlap was " + maxConcurrentlyInScript.get());
        // ... and the wall time stays well below the serialised total.
        Assertions.assertTrue(elapsed < writers * scriptMillis / 2,
                "eight " + scriptMillis + "ms misses took " + elapsed
                        + "ms; serialised they would need at least " + (writers * scriptMillis) + "ms");
        Assertions.assertEquals(writers, distributedMap.size(), "and all of them cached");
    }

    @Test
    public void testTwoMissesOnTheSameKeyBothRunButLeaveOneEntry() throws Exception {
        // Two misses of one key both run the script, yet leave one entry.
        activate(new CopyOnReadMap(), true, "3600000");

        AtomicInteger runs = new AtomicInteger();
        CountDownLatch bothInScript = new CountDownLatch(2);
        StubScriptRunner counting = new StubScriptRunner() {
            @Override
            public void runOrDelayScript(Access access) {
                runs.incrementAndGet();
                // Hold both in the script at once, so neither put can be the
                // first.
                bothInScript.countDown();
                try {
                    bothInScript.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                super.runOrDelayScript(access);
            }
        };

        // Exceptions are swallowed, and join waits at most 10 seconds; the assertions below catch
        // a thread that failed or hung.
        Thread a = new Thread(() -> {
            try {
                cache.cacheResult("GET", "same", entity, access(), counting);
            } catch (Exception e) {
            }
        });
        Thread b = new Thread(() -> {
            try {
                cache.cacheResult("GET", "same", entity, access(), counting);
            } catch (Exception e) {
            }
        });
        a.setDaemon(true);
        b.setDaemon(true);
        a.start();
        b.start();
        a.join(10_000);
        b.join(10_000);

        Assertions.assertEquals(2, runs.get(),
                "both misses ran the script - this is the stampede the lock used to prevent,"
                        + " accepted in exchange for the throughput");
        Assertions.assertEquals(1, distributedMap.size(), "but only one entry is stored");
        // The counter must equal a single entry's payload size, not the sum of both puts,
        // whichever put landed last.
        long stored = CacheEntry.fromStored(distributedMap.values().iterator().next()).size();
        Assertions.assertEquals(stored, cache.getCurrentCacheSize(),
                "and the counter matches it, whichever order the two puts landed in");
    }

    @Test
    public void testACachedResultIsServedFromTheCache() throws Exception {
        activate(new CopyOnReadMap(), true, "3600000");
        StubScriptRunner runner = new StubScriptRunner();

        Navajo first = cache.cacheResult("GET", "key", entity, access(), runner);
        String firstBlob = first.getMessage("Thing").getProperty("Blob").getValue();

        // The second call must be served from the cache: a fresh payload from
        // a second run of the script would carry a different Blob.
        Navajo second = cache.cacheResult("GET", "key", entity, access(), runner);
        String secondBlob = second.getMessage("Thing").getProperty("Blob").getValue();

        Assertions.assertEquals(firstBlob, secondBlob, "the second call was served from the cache, not re-run");
        Assertions.assertEquals(1, distributedMap.size());
    }

    @Test
    public void testAnExpiredEntryIsNotServedAndIsAccountedFor() throws Exception {
        activate(new CopyOnReadMap(), true, "3600000");
        // max-age "0" makes every write expire at once, so each call below is a miss that runs the
        // script again.
        Entity expiring = cachingEntity("pkg.Expiring", "0");
        StubScriptRunner runner = new StubScriptRunner();

        Navajo first = cache.cacheResult("GET", "key", expiring, access(), runner);
        long afterFirst = cache.getCurrentCacheSize();
        Assertions.assertTrue(afterFirst > 0);

        // max-age 0: expired the moment it is written, so the script runs again
        // and a fresh payload is produced.
        Thread.sleep(5);
        Navajo second = cache.cacheResult("GET", "key", expiring, access(), runner);
        Assertions.assertNotEquals(first.getMessage("Thing").getProperty("Blob").getValue(),
                second.getMessage("Thing").getProperty("Blob").getValue(),
                "an expired entry is not served");

        // Repeated inserts of one key must not grow the counter.
        for (int i = 0; i < 5; i++) {
            // Each pass refreshes the same expired key. If the counter stayed at one entry's size
            // of, say, 200 bytes, it would have to remain below afterFirst * 2 = 400 after every
            // refresh.
            Thread.sleep(2);
            cache.cacheResult("GET", "key", expiring, access(), runner);
        }
        Assertions.assertEquals(1, distributedMap.size(), "only one entry is held");
        long stored = CacheEntry.fromStored(distributedMap.values().iterator().next()).size();
        Assertions.assertEquals(stored, cache.getCurrentCacheSize(),
                "refreshing an expired key must not multiply the counter");
        Assertions.assertTrue(cache.getCurrentCacheSize() < afterFirst * 2,
                "six inserts of one key must not accumulate");
    }

    @Test
    public void testTheChiefSweepsExpiredEntries() throws Exception {
        // The recurring cleanup task on the chief removes expired entries.
        activate(new CopyOnReadMap(), true, "50");
        Entity expiring = cachingEntity("pkg.Expiring", "0");

        cache.cacheResult("GET", "key", expiring, access(), new StubScriptRunner());
        Assertions.assertEquals(1, distributedMap.size());

        long deadline = System.currentTimeMillis() + 10_000;
        while (!distributedMap.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Assertions.assertTrue(distributedMap.isEmpty(), "the chief removed the expired entry");
    }

    @Test
    public void testANonChiefDoesNotSweep() throws Exception {
        // Same setup as the sweep test except that the proxy reports chief as false.
        activate(new CopyOnReadMap(), false, "50");
        Entity expiring = cachingEntity("pkg.Expiring", "0");

        cache.cacheResult("GET", "key", expiring, access(), new StubScriptRunner());
        // A fixed 400 ms wait, then the expired entry must still be present.
        Thread.sleep(400);

        Assertions.assertEquals(1, distributedMap.size(), "expiry is cluster-wide work and belongs to the chief alone");
    }

    @Test
    public void testInvalidationClearsOnlyTheNamedEntitysKeys() throws Exception {
        // Invalidating pkg.Thing clears the keys of the entity that depends on
        // it; an entity whose name merely starts with the dependent's name
        // keeps its keys.
        activate(new CopyOnReadMap(), true, "3600000");
        NavajoFactory f = NavajoFactory.getInstance();

        // Registered by cachingEntity with max-age only; its configuration is then reloaded below
        // with an __invalidate_by__ array naming pkg.Thing.
        Entity dependent = cachingEntity("pkg.Dependent", "600");
        Navajo holder = f.createNavajo();
        Message caching = f.createMessage(holder, "caching");
        caching.addProperty(f.createProperty(holder, "max-age", "string", "600", "", ""));
        Message invalidateBy = f.createMessage(holder, "__invalidate_by__");
        invalidateBy.setType("array");
        Message element = f.createMessage(holder, "__invalidate_by__");
        element.setType("array_element");
        element.addProperty(f.createProperty(holder, "entity", "string", "pkg.Thing", "", ""));
        invalidateBy.addMessage(element);
        caching.addMessage(invalidateBy);
        dependent.loadCachingConfiguration(caching);

        // Shares the prefix "pkg.Dependent", so a plain prefix match on the name would wrongly
        // clear its key too.
        Entity lookalike = cachingEntity("pkg.DependentExtra", "600");
        StubScriptRunner runner = new StubScriptRunner();
        cache.cacheResult("GET", "k1", dependent, access(), runner);
        cache.cacheResult("GET", "k2", dependent, access(), runner);
        cache.cacheResult("GET", "k1", lookalike, access(), runner);
        cache.cacheResult("GET", "k1", entity, access(), runner);
        // Four entries: pkg.Dependent k1 and k2, pkg.DependentExtra k1, and pkg.Thing k1.
        Assertions.assertEquals(4, distributedMap.size());

        // The entity name is given with slashes; afterwards the two keys of pkg.DependentExtra and
        // pkg.Thing must remain.
        cache.send("pkg/Thing", null, null, null);

        List<String> left = new ArrayList<>(distributedMap.keySet());
        Assertions.assertEquals(2, left.size(),
                "only pkg.Dependent's two keys were cleared, but got " + left);
        for (String key : left) {
            // The NUL after the name separates entity from cache key, so "pkg.DependentExtra..."
            // does not match "pkg.Dependent\0".
            Assertions.assertFalse(key.startsWith("pkg.Dependent\0"),
                    "pkg.Dependent's keys are gone: " + key);
        }
    }

    @Test
    public void testAnUncachedGetDoesNotScanTheClusterWhenNothingIsCached() throws Exception {
        // A get of an entity without caching configuration, with nothing of it
        // cached, must not read the map's keys.
        ScanCountingMap map = new ScanCountingMap();
        activate(map, true, "3600000");

        Entity plain = plainEntity("pkg.Plain");
        StubScriptRunner runner = new StubScriptRunner();
        // Set after activate, so any keySet call made while starting the cache is not counted.
        map.countOn = Thread.currentThread();
        for (int i = 0; i < 5; i++) {
            // Five misses on an unregistered entity with no caching configuration; each must
            // complete without reading the map's keys on this thread.
            cache.cacheResult("GET", "k" + i, plain, access(), runner);
        }
        Assertions.assertEquals(0, map.keySetCalls.get(),
                "nothing of this entity's is cached, so there is nothing to scan for");
    }

    @Test
    public void testAnUncachedGetStillClearsWhatACachedConfigurationLeftBehind() throws Exception {
        // Entries cached while the entity had a caching configuration are
        // dropped once a get finds the configuration gone.
        ScanCountingMap map = new ScanCountingMap();
        activate(map, true, "3600000");
        StubScriptRunner runner = new StubScriptRunner();

        // Two entries are cached while pkg.Thing has its max-age configuration.
        cache.cacheResult("GET", "k1", entity, access(), runner);
        cache.cacheResult("GET", "k2", entity, access(), runner);
        Assertions.assertEquals(2, distributedMap.size());

        // Redeployed without its caching block: from here on, a cached get of
        // this entity finds no configuration.
        cache.cacheResult("GET", "k1", plainEntity(entity.getName()), access(), runner);
        Assertions.assertTrue(distributedMap.isEmpty(),
                "the entries cached while there was a configuration are dropped");
        Assertions.assertEquals(0L, cache.getCurrentCacheSize(), "and their bytes came off the ceiling");
    }
}
