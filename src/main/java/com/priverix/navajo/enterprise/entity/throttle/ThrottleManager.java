/*
 * Counts calls per tenant and entity in one fixed window shared by all keys. The first call after
 * the window has elapsed starts a new window and clears every count. Each call then increments its
 * key's counter and is refused with ThrottleException once that count passes the limit.
 */
package com.priverix.navajo.enterprise.entity.throttle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.priverix.navajo.enterprise.entity.Entity;
import com.priverix.navajo.script.api.Access;

/**
 * At most limit calls per window (milliseconds) of each tenant on each entity; a limit of 0 or
 * less means no limit.
 */
public class ThrottleManager {

	private final int limit;
	private final long window;
	private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
	private volatile long windowStart = System.currentTimeMillis();

	public ThrottleManager(int limit, long window) {
		this.limit = limit;
		this.window = window;
	}

	public void rateLimit(Entity entity, Access access) throws ThrottleException {
		if (limit <= 0) {
			return;
		}
		long now = System.currentTimeMillis();
		// With limit 3 and window 1000, a fourth call within 1000 ms of windowStart throws. The
		// first call at 1000 ms or later resets all counters.
		if (now - windowStart >= window) {
			windowStart = now;
			counts.clear();
		}
		// Keys look like "tenant/entity". Refused calls still increment the counter.
		int count = counts.computeIfAbsent(access.getTenant() + "/" + entity.getName(), k -> new AtomicInteger()).incrementAndGet();
		if (count > limit) {
			throw new ThrottleException("More than " + limit + " calls on " + entity.getName() + " within " + window + " ms");
		}
	}
}
