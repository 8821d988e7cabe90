package com.priverix.navajo.server.impl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.CompiledScript;
import com.priverix.navajo.script.api.FatalException;
import com.priverix.navajo.server.ScriptRunner;
import com.priverix.navajo.server.enterprise.scheduler.ScriptListenerRegistry;

/**
 * Runs the compiled scripts registered as services (property "script.name") on the caller's
 * thread, keeping the running accesses, the request count and rate, and the peak of concurrent
 * accesses.
 */
public class ScriptRunnerImpl implements ScriptRunner {

	private static final Logger logger = LoggerFactory.getLogger(ScriptRunnerImpl.class);

	private static final long RATE_WINDOW_NANOS = TimeUnit.SECONDS.toNanos(1);
	private static final String NONE = "-";

	private final Map<String, CompiledScript> scripts = new ConcurrentHashMap<>();
	private final Set<Access> accessSet = ConcurrentHashMap.newKeySet();
	private final LongAdder requestCount = new LongAdder();
	private final AtomicInteger peakAccessSetSize = new AtomicInteger();
	private final AtomicReference<RateSample> lastRateSample = new AtomicReference<>(new RateSample(0, System.nanoTime()));
	private volatile float lastRate;
	private volatile ScriptListenerRegistry scriptListener;

	/**
	 * The request count when a rate window opened, and when it opened.
	 */
	private static final class RateSample {
		private final long count;
		private final long start;

		private RateSample(long count, long start) {
			this.count = count;
			this.start = start;
		}
	}

	public void addCompiledScript(CompiledScript script, Map<String, Object> settings) {
		scripts.put((String) settings.get(CompiledScript.SCRIPT_NAME), script);
	}

	public void removeCompiledScript(CompiledScript script, Map<String, Object> settings) {
		scripts.remove((String) settings.get(CompiledScript.SCRIPT_NAME), script);
	}

	public void setScriptListenerRegistry(ScriptListenerRegistry listener) {
		this.scriptListener = listener;
	}

	public void clearScriptListenerRegistry(ScriptListenerRegistry listener) {
		this.scriptListener = null;
	}

	@Override
	public void runOrDelayScript(Access access) throws FatalException {
		String originalThreadName = Thread.currentThread().getName();
		Map<String, String> outerMdc = MDC.getCopyOfContextMap();
		accessSet.add(access);
		setRequestRate(access, accessSet.size());
		addMDCParameters(access);
		Thread.currentThread().setName("navajo/" + access.getAccessId());
		try {
			run(access);
		} finally {
			access.setTotaltime((int) (System.currentTimeMillis() - access.getCreated()));
			finishAccess(access, originalThreadName);
			if (outerMdc == null) {
				MDC.clear();
			} else {
				MDC.setContextMap(outerMdc);
			}
		}
	}

	private void run(Access access) throws FatalException {
		CompiledScript script = access.getScript() == null ? null : scripts.get(access.getScript());
		if (script == null) {
			access.setStatus(Access.Status.NotFound);
			throw new FatalException("Script not found: " + access.getScript());
		}
		access.setCompiledScript(script);
		if (access.getOutDoc() == null) {
			access.setOutDoc(NavajoFactory.getInstance().createNavajo());
		}
		long start = System.currentTimeMillis();
		try {
			script.run(access);
			if (access.getStatus() == null) {
				access.setStatus(Access.Status.Ok);
			}
		} catch (Exception e) {
			access.setStatus(e instanceof AccessException ? ((AccessException) e).getStatus() : Access.Status.ServerError);
			access.setException(e);
			throw new FatalException("Script " + access.getScript() + " failed: " + e.getMessage(), e);
		} finally {
			access.setProcessingTime((int) (System.currentTimeMillis() - start));
		}
	}

	/**
	 * Every key is set, so nothing of an earlier request on this thread is left in the log context.
	 */
	private void addMDCParameters(Access access) {
		MDC.put("accessId", access.getAccessId());
		MDC.put("script", orNone(access.getScript()));
		MDC.put("username", orNone(access.getUsername()));
		MDC.put("tenant", orNone(access.getTenant()));
	}

	private static String orNone(String s) {
		return s == null ? NONE : s;
	}

	/**
	 * Tells the listener, then releases the access and gives the thread its name back, also when
	 * the listener is gone or fails.
	 */
	void finishAccess(Access access, String originalThreadName) {
		try {
			ScriptListenerRegistry listener = scriptListener;
			if (listener != null) {
				listener.afterScript(access);
			}
		} catch (RuntimeException e) {
			logger.warn("Script listener failed after {}: {}", access.getAccessId(), e.getMessage());
		} finally {
			access.setFinished();
			accessSet.remove(access);
			if (originalThreadName != null) {
				Thread.currentThread().setName(originalThreadName);
			}
		}
	}

	/**
	 * Counts a request and raises the peak of concurrent accesses.
	 */
	private void setRequestRate(Access access, int accessSetSize) {
		requestCount.increment();
		if (peakAccessSetSize.getAndAccumulate(accessSetSize, Math::max) < accessSetSize) {
			logger.debug("New peak of {} running accesses at {}", accessSetSize, access.getAccessId());
		}
	}

	/**
	 * Requests per second over the last window of at least a second; within a window every reader
	 * gets the measurement of the window before.
	 */
	public float getRequestRate() {
		RateSample open = lastRateSample.get();
		long now = System.nanoTime();
		long elapsed = now - open.start;
		if (elapsed < RATE_WINDOW_NANOS) {
			return lastRate;
		}
		long count = requestCount.sum();
		if (lastRateSample.compareAndSet(open, new RateSample(count, now))) {
			lastRate = (count - open.count) * (float) TimeUnit.SECONDS.toNanos(1) / elapsed;
		}
		return lastRate;
	}

	public int getPeakAccessSetSize() {
		return peakAccessSetSize.get();
	}

	public void resetAccessSetPeakSize() {
		peakAccessSetSize.set(0);
	}

	@Override
	public Set<Access> getAccessSet() {
		return accessSet;
	}
}
