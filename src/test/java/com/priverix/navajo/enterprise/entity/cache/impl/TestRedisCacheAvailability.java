package com.priverix.navajo.enterprise.entity.cache.impl;

import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.enterprise.entity.EntityManager;
import com.priverix.navajo.enterprise.entity.listener.EntityListenerManager;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests for {@link RedisCache#isRedisAvailable()}, which reports whether a
 * pool exists to take connections from. Whether the server actually answers
 * is reported separately, by the health check and the circuit breaker.
 */
public class TestRedisCacheAvailability {

    private EntityManager manager;
    private RedisCache cache;

    @BeforeEach
    public void setUp() throws Exception {
        manager = new EntityManager();
        manager.activate(null);
        cache = new RedisCache();
        cache.setEntityManager(manager);
        // Wired before activate() so the listener callbacks can be called with no pool present.
        cache.setEntityListenerManager(new EntityListenerManager());
    }

    @AfterEach
    public void tearDown() {
        cache = null;
        manager.deactivate();
        manager = null;
        NavajoFactory.resetImplementation();
    }

    @Test
    public void testNotAvailableBeforeActivate() {
        Assertions.assertFalse(cache.isRedisAvailable(),
                "there is no pool yet, so Redis is not available");
        // A missing pool is not a failure, so the breaker stays closed.
        Assertions.assertFalse(cache.isCircuitOpen(),
                "and that is not a circuit breaker trip - nothing has failed");
        // Without a pool there is nothing to check, so the cache reports unhealthy.
        Assertions.assertFalse(cache.isHealthy());
    }

    @Test
    public void testNotAvailableAfterDeactivate() {
        // Port 1 is used because nothing listens there, so connections fail while the pool still
        // gets created.
        cache.activate(Map.of("redis.host", "127.0.0.1", "redis.port", "1"));
        // Deactivating closes the pool created by activate().
        cache.deactivate();

        Assertions.assertFalse(cache.isRedisAvailable(),
                "the pool is closed, so a connection cannot be had from it");
    }

    @Test
    public void testListenerCallbacksAreNoOpsWithoutAPool() {
        // send/clearCache are listener callbacks, so they must not assume a
        // connection exists.
        Assertions.assertDoesNotThrow(() -> cache.send("my/Thing", null, null, null));
        // Null arguments are accepted here because with no pool the calls return before using
        // them.
        Assertions.assertDoesNotThrow(() -> cache.clearCache(null));
    }

    @Test
    public void testAPoolThatCannotConnectIsStillConsideredAvailable() {
        // Nothing listens on this port, but the pool EXISTS, which is what
        // decides availability. Whether a server answers is discovered by
        // using it, and that failure is what trips the circuit breaker.
        cache.activate(Map.of("redis.host", "127.0.0.1", "redis.port", "1"));

        Assertions.assertTrue(cache.isRedisAvailable(),
                "a pool exists; whether the server answers is discovered by using it");
        Assertions.assertFalse(cache.isHealthy(), "and it does not answer");
        // An actual failed connection trips the breaker, unlike the no-pool case in the first
        // test.
        Assertions.assertTrue(cache.isCircuitOpen(),
                "so this failure does trip the breaker, unlike a missing pool");
        // Closes the pool so it does not outlive the test.
        cache.deactivate();
    }
}
