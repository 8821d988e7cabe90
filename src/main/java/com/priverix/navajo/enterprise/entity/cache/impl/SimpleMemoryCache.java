/*
 * Keeps each cached answer as the stored bytes of a CacheEntry in a concurrent map keyed by entity
 * name, tenant and request key. An atomic byte count tracks the entries' sizes, so that reserve
 * and release keep the total within the limit. A daemon thread sweeps out expired entries on a
 * fixed delay. cacheResult either runs the script and, for non-GET calls, drops the entity's
 * entries for the tenant, or answers from a fresh entry, or runs the script and stores the result.
 * activate creates the sweeper, so it must run before deactivate.
 */
package com.priverix.navajo.enterprise.entity.cache.impl;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.enterprise.entity.Entity;
import com.priverix.navajo.enterprise.entity.cache.CacheEntry;
import com.priverix.navajo.enterprise.entity.cache.CacheManager;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.FatalException;
import com.priverix.navajo.server.ScriptRunner;

/**
 * The cache of entity answers in memory: a GET answer is kept for the entity's max-age (not with
 * no-store or no max-age), per tenant and request; any other call on the entity drops its
 * entries. Settings: max_cache_size (bytes), clean_up_interval (ms).
 */
public class SimpleMemoryCache implements CacheManager {

    private static final Logger logger = LoggerFactory.getLogger(SimpleMemoryCache.class);

    private final Map<String, byte[]> entries = new ConcurrentHashMap<>();
    private final AtomicLong currentCacheSize = new AtomicLong();
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the limit when max_cache_size is not set.
     */
    private volatile long maxCacheSize = 10 * 1024 * 1024;
    private ScheduledExecutorService cleanUp;

    public void activate(Map<String, Object> settings) {
        maxCacheSize = Long.parseLong(String.valueOf(settings.getOrDefault("max_cache_size", maxCacheSize)));
        long interval = Long.parseLong(String.valueOf(settings.getOrDefault("clean_up_interval", 60000L)));
        cleanUp = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "entity-cache-clean-up");
            t.setDaemon(true);
            return t;
        });
        // The first sweep comes one interval after activation, and each later one starts an
        // interval after the previous one ends, so the default 60000 sweeps about once a minute.
        cleanUp.scheduleWithFixedDelay(this::removeExpired, interval, interval, TimeUnit.MILLISECONDS);
    }

    public void deactivate() {
        cleanUp.shutdownNow();
        entries.clear();
        currentCacheSize.set(0);
    }

    /**
     * Claims room for that many bytes; false (claiming nothing) when they do not fit.
     */
    public boolean reserve(long bytes) {
        long now;
        // The compare-and-set retries when another thread changed the size after it was read, so
        // parallel reserves cannot overshoot the limit. With a limit of 100, a size of 90 and two
        // reserves of 10, one succeeds and the other re-reads 100 and returns false.
        do {
            now = currentCacheSize.get();
            if (now + bytes > maxCacheSize) {
                return false;
            }
        } while (!currentCacheSize.compareAndSet(now, now + bytes));
        return true;
    }

    public void release(long bytes) {
        currentCacheSize.addAndGet(-bytes);
    }

    public long getCurrentCacheSize() {
        return currentCacheSize.get();
    }

    private void remove(String key) {
        // Only the thread that actually removed the bytes releases their size, so one entry is
        // never released twice.
        byte[] stored = entries.remove(key);
        if (stored != null) {
            release(CacheEntry.fromStored(stored).size());
        }
    }

    private void removeExpired() {
        // Iteration over the concurrent map tolerates entries being added or removed during the
        // sweep.
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            if (CacheEntry.fromStored(e.getValue()).isExpired()) {
                remove(e.getKey());
            }
        }
    }

    @Override
    public Navajo cacheResult(String method, String key, Entity entity, Access access, ScriptRunner runner) throws Exception {
        // NUL characters separate the parts, so all of an entity's entries for one tenant share
        // this prefix for invalidation.
        String prefix = entity.getName() + "\0" + access.getTenant() + "\0";
        Map<String, String> caching = entity.getCaching();
        boolean cacheable = "GET".equals(method) && caching.containsKey("max-age") && !caching.containsKey("no-store");
        if (!cacheable) {
            run(access, runner);
            if (!"GET".equals(method)) {
                // Entries are dropped after the script has run, so the next GET reads the changed
                // data.
                entries.keySet().stream().filter(k -> k.startsWith(prefix)).forEach(this::remove);
            }
            return access.getOutDoc();
        }
        byte[] stored = entries.get(prefix + key);
        CacheEntry cached = stored == null ? null : CacheEntry.fromStored(stored);
        if (cached != null && !cached.isExpired()) {
            logger.debug("Cache hit for {} {}", entity.getName(), key);
            return NavajoFactory.getInstance().createNavajo(cached.payloadStream());
        }
        run(access, runner);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        access.getOutDoc().write(payload);
        // max-age is in seconds: max-age=60 expires the entry 60,000 ms from now.
        CacheEntry entry = CacheEntry.of(payload.toByteArray(), System.currentTimeMillis() + Long.parseLong(caching.get("max-age")) * 1000);
        // The old entry's bytes are released before the new ones are reserved; when they do not
        // fit, the answer is returned uncached.
        remove(prefix + key);
        if (reserve(entry.size())) {
            entries.put(prefix + key, entry.toStored());
        }
        return access.getOutDoc();
    }

    /**
     * Runs the script; a script that refuses the call (an AccessException: not found, say) gives
     * its status to the call.
     */
    private static void run(Access access, ScriptRunner runner) throws Exception {
        try {
            runner.runOrDelayScript(access);
        } catch (FatalException e) {
            if (e.getCause() instanceof AccessException) {
                throw (AccessException) e.getCause();
            }
            throw e;
        }
    }
}
