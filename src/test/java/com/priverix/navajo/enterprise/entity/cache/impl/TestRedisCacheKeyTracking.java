/*
 * Tests the per-entity key tracking of RedisCache. The cache's private pool is swapped by
 * reflection for one that always hands out a single RecordingJedis, which logs each command as a
 * string and models sorted sets, strings and plain sets in maps. Like a real server, it throws a
 * WRONGTYPE error when a command meets a key of another kind. setUp must create the cache before
 * injecting the pool, and registers one caching entity, pkg.Thing, with a 60 second max-age. Each
 * test then drives cacheResult, clearCache or send and checks the command log and the model.
 */
package com.priverix.navajo.enterprise.entity.cache.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.enterprise.entity.Entity;
import com.priverix.navajo.enterprise.entity.EntityManager;
import com.priverix.navajo.enterprise.entity.cache.TestSimpleMemoryCacheDistributed;
import com.priverix.navajo.enterprise.entity.listener.EntityListenerManager;
import com.priverix.navajo.script.api.Access;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Tests for the per-entity key tracking of the redis cache: the names of cached keys are kept
 * in a sorted set that every write prunes, and a plain set left by an older deployment is
 * converted or read as a set when it is found.
 */

public class TestRedisCacheKeyTracking {

    /**
     * Records what was sent to redis, and keeps an in-memory model of the keys it holds.
     */
    static class RecordingJedis extends Jedis {
        /**
         * Every command is logged in call order, including refused ones, which carry a "->
         * WRONGTYPE" suffix so tests can tell a failed attempt from a retry.
         */
        final List<String> commands = new ArrayList<>();
        /**
         * Each sorted set is a TreeMap from score to member, so two members with the same score
         * overwrite each other and iteration runs in score order.
         */
        final Map<String, TreeMap<Double, String>> sortedSets = new LinkedHashMap<>();
        final Map<String, byte[]> strings = new LinkedHashMap<>();
        final Map<String, Set<String>> plainSets = new LinkedHashMap<>();

        /**
         * The seconds are ignored, so nothing expires in the model; only the value is kept.
         */
        @Override public String setex(byte[] key, long seconds, byte[] value) {
            commands.add("SETEX " + new String(key));
            strings.put(new String(key), value);
            return "OK";
        }

        /**
         * Returns null for a key that was never set.
         */
        @Override public byte[] get(byte[] key) { commands.add("GET " + new String(key)); return strings.get(new String(key)); }

        /**
         * Refuses only when a plain set holds the key, which is how the legacy-set tests make the
         * first tracking write fail.
         */
        @Override public long zadd(String key, double score, String member) {
            if (plainSets.containsKey(key)) {
                commands.add("ZADD " + key + " -> WRONGTYPE");
                throw new JedisDataException("WRONGTYPE Operation against a key holding the wrong kind of value");
            }
            commands.add("ZADD " + key + " " + member);
            sortedSets.computeIfAbsent(key, k -> new TreeMap<>()).put(score, member);
            // Always reports one added member, even when an existing score was replaced.
            return 1L;
        }

        /**
         * Ignores start and removes every score up to and including end. For example, a member at
         * 1000.0 goes whenever end is at least 1000. The count removed is the difference in size.
         */
        @Override public long zremrangeByScore(String key, double start, double end) {
            commands.add("ZREMRANGEBYSCORE " + key);
            TreeMap<Double, String> s = sortedSets.get(key);
            if (s == null) return 0;
            int before = s.size();
            s.headMap(end, true).clear();
            return before - s.size();
        }

        /**
         * Ignores start and stop and returns all members in score order. A plain set or string
         * under the key is refused, and a missing key gives an empty list.
         */
        @Override public List<String> zrange(String key, long start, long stop) {
            if (plainSets.containsKey(key) || strings.containsKey(key)) {
                commands.add("ZRANGE " + key + " -> WRONGTYPE");
                throw new JedisDataException("WRONGTYPE Operation against a key holding the wrong kind of value");
            }
            commands.add("ZRANGE " + key);
            TreeMap<Double, String> s = sortedSets.get(key);
            return s == null ? Collections.emptyList() : new ArrayList<>(s.values());
        }

        /**
         * Only logs; the seconds are written into the log line so the TTL test can read them back.
         */
        @Override public long expire(String key, long seconds) { commands.add("EXPIRE " + key + " " + seconds); return 1L; }
        /**
         * Removes the key from all three maps, so a key of any kind disappears, and always reports
         * 1.
         */
        @Override public long del(String key) {
            commands.add("DEL " + key);
            plainSets.remove(key);
            sortedSets.remove(key);
            strings.remove(key);
            return 1L;
        }

        /**
         * Delegates per key, so each key gets its own "DEL key" line, which is the form the tests
         * search for.
         */
        @Override public long del(String... keys) { for (String k : keys) del(k); return keys.length; }

        /**
         * Not an override; tests call it to plant a plain set, and once it exists later ZADDs on
         * that key are refused.
         */
        public long sadd(String key, String... members) { commands.add("SADD " + key); Set<String> s = plainSets.computeIfAbsent(key, k -> new LinkedHashSet<>()); for (String m : members) s.add(m); return 1L; }

        /**
         * Refused for a sorted set or string. Otherwise it returns the live stored set, or an
         * empty set for a missing key.
         */
        @Override public java.util.Set<String> smembers(String key) {
            if (sortedSets.containsKey(key) || strings.containsKey(key)) {
                commands.add("SMEMBERS " + key + " -> WRONGTYPE");
                throw new JedisDataException("WRONGTYPE Operation against a key holding the wrong kind of value");
            }
            commands.add("SMEMBERS " + key);
            return plainSets.getOrDefault(key, Collections.emptySet());
        }

        /**
         * Ignores the cursor and params and returns, in one page, every modelled key of any kind
         * under the "entity:keys:" prefix. The start pointer it returns marks the scan as finished
         * after that single page.
         */
        @Override public redis.clients.jedis.resps.ScanResult<String> scan(String cursor, redis.clients.jedis.params.ScanParams params) {
            commands.add("SCAN");
            List<String> found = new ArrayList<>();
            java.util.Set<String> all = new LinkedHashSet<>();
            all.addAll(sortedSets.keySet());
            all.addAll(plainSets.keySet());
            all.addAll(strings.keySet());
            for (String k : all) if (k.startsWith("entity:keys:")) found.add(k);
            return new redis.clients.jedis.resps.ScanResult<>(redis.clients.jedis.params.ScanParams.SCAN_POINTER_START, found);
        }

        @Override public String ping() { return "PONG"; }
        /**
         * Does nothing, so closing the shared instance keeps the log and model intact for the
         * assertions.
         */
        @Override public void close() { /* shared with the cache */ }

        /**
         * Prefix match, so "ZADD" also counts refused attempts, and "ZRANGE" also matches "ZRANGE
         * key -> WRONGTYPE".
         */
        List<String> commandsStartingWith(String prefix) {
            List<String> found = new ArrayList<>();
            for (String c : commands) if (c.startsWith(prefix)) found.add(c);
            return found;
        }
    }

    /**
     * A pool that returns the same recording instance on every borrow, so every command the cache
     * sends lands in one log.
     */
    private static class SingleJedisPool extends JedisPool {
        private final Jedis jedis;
        SingleJedisPool(Jedis jedis) { super("localhost", 6379); this.jedis = jedis; }
        @Override public Jedis getResource() { return jedis; }
        /**
         * Does nothing, so a close on the pool leaves the shared instance usable.
         */
        @Override public void close() { /* the test owns it */ }
    }

    private EntityManager manager;
    private RedisCache cache;
    private RecordingJedis jedis;
    private Entity entity;

    /**
     * The field name has to match the private field in RedisCache, or getDeclaredField throws and
     * every test fails in setUp.
     */
    private void injectPool(JedisPool pool) throws Exception {
        Field f = RedisCache.class.getDeclaredField("jedisPool");
        f.setAccessible(true);
        f.set(cache, pool);
    }

    /**
     * Builds a minimal entity definition and a "caching" message whose max-age is the given number
     * of seconds, loads that configuration, and registers the entity with the manager so the cache
     * can find it by name.
     */
    private Entity cachingEntity(String name, String timeoutSeconds) throws Exception {
        NavajoFactory f = NavajoFactory.getInstance();
        Navajo definition = f.createNavajo();
        // Takes the text after the last dot as the message name, so "pkg.Thing" gives "Thing". A
        // name without a dot is used whole, since lastIndexOf returns -1.
        String leaf = name.substring(name.lastIndexOf('.') + 1);
        Message msg = f.createMessage(definition, leaf);
        msg.addProperty(f.createProperty(definition, "Id", "integer", "", "", ""));
        definition.addMessage(msg);
        // The GET operation is named after the entity, for example "pkg.ThingGet".
        definition.addOperation(f.createOperation(definition, "GET", name + "Get", Collections.emptySet(), "get"));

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
        // The manager is activated before the cache is given it and before any entity is
        // registered.
        manager.activate(null);

        cache = new RedisCache();
        cache.setEntityManager(manager);
        // Trigger creation is overridden to do nothing, so registering entities has no side
        // effects.
        cache.setEntityListenerManager(new EntityListenerManager() {
            @Override public void createWebserviceTriggers(String entityName, String t) { /* no triggers in tests */ }
        });
        jedis = new RecordingJedis();
        // Must follow the cache's construction, since it writes into that instance.
        injectPool(new SingleJedisPool(jedis));

        entity = cachingEntity("pkg.Thing", "60");
    }

    @AfterEach
    public void tearDown() {
        cache = null;
        manager.deactivate();
        manager = null;
        // Resets the factory so its state does not carry over into the next test.
        NavajoFactory.resetImplementation();
    }

    /**
     * Each write gets a fresh Access with tenant "t" and an empty output document.
     */
    private Access access() {
        Access a = new Access();
        a.setTenant("t");
        a.setOutDoc(NavajoFactory.getInstance().createNavajo());
        return a;
    }

    /**
     * Performs one GET write for pkg.Thing with the given key, using the stub script runner from
     * the distributed memory cache tests.
     */
    private void cacheOnce(String key) throws Exception {
        cache.cacheResult("GET", key, entity, access(), new TestSimpleMemoryCacheDistributed.StubScriptRunner());
    }

    @Test
    public void testEveryWritePrunesExpiredKeyNames() throws Exception {
        cacheOnce("k1");
        cacheOnce("k2");

        assertEquals(2, jedis.commandsStartingWith("ZADD").size(), "each write tracks its key");
        // Two writes must give two prunes: one per write, not one per batch.
        assertEquals(2, jedis.commandsStartingWith("ZREMRANGEBYSCORE").size(),
            "and each write prunes - this is what bounds the structure, and what the plain set never did");
    }

    @Test
    public void testTheKeySetTtlIsRefreshedOnEveryWrite() throws Exception {
        cacheOnce("k1");
        cacheOnce("k2");

        List<String> expires = jedis.commandsStartingWith("EXPIRE entity:keys:pkg.Thing");
        assertEquals(2, expires.size(), "refreshed each time");
        // Only the first EXPIRE is inspected; 120 is the 60 second max-age plus 60.
        assertTrue(expires.get(0).endsWith(" 120"), "and outlives the entries it tracks (60s TTL + 60): " + expires.get(0));
    }

    @Test
    public void testExpiredNamesAreActuallyDropped() throws Exception {
        String tracking = "entity:keys:pkg.Thing";
        // an entry that expired long ago
        jedis.zadd(tracking, 1000.0, "entity:cache:pkg.Thing:stale");
        cacheOnce("k1");

        // Reads the model directly; after the write only the name k1 added should remain.
        List<String> tracked = jedis.zrange(tracking, 0, -1);
        assertEquals(1, tracked.size(), "the stale name was pruned by the write: " + tracked);
        assertFalse(tracked.contains("entity:cache:pkg.Thing:stale"));
    }

    @Test
    public void testClearCacheReadsTheSortedSet() throws Exception {
        cacheOnce("k1");
        // Clears the log so only the commands sent by clearCache are inspected.
        jedis.commands.clear();

        cache.clearCache(entity);

        assertFalse(jedis.commandsStartingWith("ZRANGE").isEmpty(), "clearCache uses ZRANGE");
        assertTrue(jedis.commandsStartingWith("SMEMBERS").isEmpty(), "and no longer SMEMBERS");
    }

    @Test
    public void testAPreS7PlainSetIsReplacedRatherThanFailing() throws Exception {
        // a tracking key still held as a plain set by an older deployment
        jedis.sadd("entity:keys:pkg.Thing", "entity:cache:pkg.Thing:old");
        // Clears the log so the SADD that planted the set does not count.
        jedis.commands.clear();

        // the plain set is replaced and the write retried
        cacheOnce("k1");

        assertTrue(jedis.commands.contains("ZADD entity:keys:pkg.Thing -> WRONGTYPE"), "the first attempt hits the old type: " + jedis.commands);
        assertTrue(jedis.commands.contains("DEL entity:keys:pkg.Thing"), "the stale structure is dropped");
        // Exactly one member: the DEL removed the plain set with its old name, and only the
        // retried ZADD filled the new sorted set.
        assertEquals(1, jedis.zrange("entity:keys:pkg.Thing", 0, -1).size(), "and the key is tracked after the retry");
    }

    /**
     * Registers a caching entity whose cache is invalidated by the entity used above - what the
     * dependency sweep in {@link RedisCache#send} walks.
     */
    private Entity dependentEntity(String name) throws Exception {
        NavajoFactory f = NavajoFactory.getInstance();
        // Registered first with a plain 60 second configuration; a second configuration that adds
        // the dependency is loaded below.
        Entity e = cachingEntity(name, "60");

        Navajo holder = f.createNavajo();
        Message caching = f.createMessage(holder, "caching");
        caching.addProperty(f.createProperty(holder, "max-age", "string", "60", "", ""));
        // An array message named __invalidate_by__ whose single element names pkg.Thing, making
        // this entity depend on pkg.Thing.
        Message invalidateBy = f.createMessage(holder, "__invalidate_by__");
        invalidateBy.setType("array");
        Message element = f.createMessage(holder, "__invalidate_by__");
        element.setType("array_element");
        element.addProperty(f.createProperty(holder, "entity", "string", "pkg.Thing", "", ""));
        invalidateBy.addMessage(element);
        caching.addMessage(invalidateBy);
        e.loadCachingConfiguration(caching);
        return e;
    }

    @Test
    public void testClearCacheReadsAPreS7PlainSetInsteadOfThrowing() throws Exception {
        // a tracking key still held as a plain set by an older deployment
        jedis.sadd("entity:keys:pkg.Thing", "entity:cache:pkg.Thing:old");
        // Clears the log so the SMEMBERS check only sees reads made by clearCache.
        jedis.commands.clear();

        // clearCache falls back to reading it as a set and drops the entries it names
        cache.clearCache(entity);

        assertTrue(jedis.commands.contains("ZRANGE entity:keys:pkg.Thing -> WRONGTYPE"), "the sorted-set read hits the old type first: " + jedis.commands);
        assertFalse(jedis.commandsStartingWith("SMEMBERS").isEmpty(), "and falls back to reading it as a set: " + jedis.commands);
        assertTrue(jedis.commands.contains("DEL entity:cache:pkg.Thing:old"), "the entry it named is invalidated: " + jedis.commands);
        assertTrue(jedis.commands.contains("DEL entity:keys:pkg.Thing"), "and the legacy structure is gone: " + jedis.commands);
    }

    @Test
    public void testOneLegacyKeyDoesNotAbortTheRestOfTheSweep() throws Exception {
        // The sweep may meet A and B in either order; a legacy key on one must not stop the
        // other from being invalidated.

        dependentEntity("pkg.DependentA");
        dependentEntity("pkg.DependentB");
        // Both dependents hold their tracking key as a plain set, so both must take the fallback
        // read.
        jedis.sadd("entity:keys:pkg.DependentA", "entity:cache:pkg.DependentA:k1");
        jedis.sadd("entity:keys:pkg.DependentB", "entity:cache:pkg.DependentB:k1");
        jedis.commands.clear();

        // The entity is given as a slash path, "pkg/Thing", while the tracking keys use the dotted
        // name.
        cache.send("pkg/Thing", null, null, null);

        assertTrue(jedis.commands.contains("DEL entity:cache:pkg.DependentA:k1"), "A was invalidated: " + jedis.commands);
        assertTrue(jedis.commands.contains("DEL entity:cache:pkg.DependentB:k1"), "and so was B, whichever of the two the sweep met first: " + jedis.commands);
    }

    @Test
    public void testATrackingKeyOfAnUnknownTypeIsLeftAlone() throws Exception {
        dependentEntity("pkg.DependentA");
        dependentEntity("pkg.Bogus");
        jedis.sadd("entity:keys:pkg.DependentA", "entity:cache:pkg.DependentA:k1");
        // something else's key on this redis, under the tracking prefix
        jedis.setex("entity:keys:pkg.Bogus".getBytes(), 60, "not a set".getBytes());
        jedis.commands.clear();

        cache.send("pkg/Thing", null, null, null);

        assertTrue(jedis.commands.contains("DEL entity:cache:pkg.DependentA:k1"), "the readable entity was still invalidated: " + jedis.commands);
        // The unreadable key must survive, while the sweep still reaches the readable dependent.
        assertFalse(jedis.commands.contains("DEL entity:keys:pkg.Bogus"), "and the key of an unknown type was not deleted: " + jedis.commands);
    }
}
