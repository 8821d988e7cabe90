package com.priverix.navajo.server.impl;

import com.priverix.navajo.script.api.Access;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Verifies R8 (and what it fixed along the way).
 *
 * The request counter and the access-set peak were plain fields that many
 * worker threads read-modify-wrote: a lost-update race. And the requests-per-
 * second figure was computed over a sliding window that only ever held twenty
 * timestamps, so its time span could be zero - which divides by zero and
 * produces Infinity. Any consumer doing arithmetic on that then gets NaN.
 */
public class TestScriptRunnerMetrics {

	private static final int THREADS = 32;
	private static final int PER_THREAD = 2000;

	private ScriptRunnerImpl runner;


	private static class PlainCounter {
		long value;

		// The read and the write are separate steps, with a yield between them, so other
		// threads run in between on any number of cores and updates are lost every run.
		void increment() {
			long read = value;
			Thread.yield();
			value = read + 1;
		}
	}


	/**
	 * Runs {@code work} {@link #PER_THREAD} times on each of {@link #THREADS}
	 * threads, as near simultaneously as possible.
	 */
	private void hammer(Runnable work) throws Exception {
		// Released only after every thread has started, so the threads begin together and contend
		// instead of running one after another.
		CountDownLatch go = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(THREADS);
		for (int i = 0; i < THREADS; i++) {
			Thread t = new Thread(() -> {
				try {
					// The result of the wait is ignored: if it times out, the thread runs its work
					// anyway.
					go.await(5, TimeUnit.SECONDS);
					for (int n = 0; n < PER_THREAD; n++) {
						work.run();
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} finally {
					// Counting down in finally means a thread that throws still releases the wait
					// below, rather than holding it for the full 60 seconds.
					done.countDown();
				}
			}, "hammer-" + i);
			// Daemon, so a thread still stuck after the assertion fails does not keep the JVM
			// alive.
			t.setDaemon(true);
			t.start();
		}
		go.countDown();
		Assertions.assertTrue(done.await(60, TimeUnit.SECONDS));
	}


	@BeforeEach
	public void setUp() {
		// A fresh runner per test, so the counter, the peak and the rate window start empty each
		// time.
		runner = new ScriptRunnerImpl();
	}

	@AfterEach
	public void tearDown() {
		runner = null;
	}


	/**
	 * The defect R8 is about. A plain {@code long} incremented by many threads
	 * at once loses updates: the read and the write are separate instructions,
	 * and another thread reads the old value in between.
	 *
	 * The counter is shown failing here before the fix is shown not to.
	 */
	@Test
	public void testAPlainIncrementLosesUpdatesUnderContention() throws Exception {
		PlainCounter plain = new PlainCounter();

		hammer(plain::increment);

		// 32 threads × 2000 = 64,000 increments expected.
		long expected = (long) THREADS * PER_THREAD;
		Assertions.assertTrue(plain.value < expected,
				"a plain long counter must lose updates under " + THREADS
						+ " threads - this is the defect R8 is about. Counted "
						+ plain.value + " of " + expected);
	}


	/**
	 * The same hammer, against {@link LongAdder} - the type R8 gave
	 * {@code requestCount} - loses nothing.
	 */
	@Test
	public void testALongAdderDoesNot() throws Exception {
		LongAdder adder = new LongAdder();

		hammer(adder::increment);

		Assertions.assertEquals((long) THREADS * PER_THREAD, adder.sum());
	}


	/**
	 * {@code requestCount} is an adder, and the access-set peak, which is a
	 * read-compare-write and so cannot simply become an adder, is atomic.
	 */
	@Test
	public void testTheProductionCountersAreAdders() throws Exception {
		Field requestCount = ScriptRunnerImpl.class.getDeclaredField("requestCount");
		Assertions.assertEquals(LongAdder.class, requestCount.getType(),
				"requestCount must not be a plain long");

		Field peak = ScriptRunnerImpl.class.getDeclaredField("peakAccessSetSize");
		// An exact type comparison: a subclass of AtomicInteger would not pass.
		Assertions.assertTrue(AtomicInteger.class.equals(peak.getType()),
				"peakAccessSetSize must be atomic, since it is a read-compare-write");
	}


	/**
	 * The window that made the rate unusable is gone, rather than quietly
	 * guarded.
	 */
	@Test
	public void testThereIsNoRateWindowLeft() {
		// Checks names only; a window kept under another name would not be caught.
		for (Field f : ScriptRunnerImpl.class.getDeclaredFields()) {
			Assertions.assertNotEquals("rateWindow", f.getName(),
					"the per-request sliding window should have been removed, not guarded");
		}
	}


	/**
	 * Increments the runner's request counter {@code times} times.
	 */
	private void bumpRequestCount(long times) throws Exception {
		Field f = ScriptRunnerImpl.class.getDeclaredField("requestCount");
		f.setAccessible(true);
		// This is the runner's own adder, so the increments are the ones getRequestRate reads.
		LongAdder counter = (LongAdder) f.get(runner);
		for (long i = 0; i < times; i++) {
			counter.increment();
		}
	}

	/**
	 * Ends the currently open window as if it had opened {@code nanos} ago, so
	 * that it is old enough for the rate to be computed.
	 *
	 * The window's constructor and field are inaccessible, so this replaces it
	 * with an equivalent one of its own, opened in the past.
	 */
	private void openWindowNanosAgo(long nanos) throws Exception {
		Field field = ScriptRunnerImpl.class.getDeclaredField("lastRateSample");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		AtomicReference<Object> ref = (AtomicReference<Object>) field.get(runner);
		Object open = ref.get();

		// The current count is carried into the replacement, so the next read counts only requests
		// made after this call.
		Field count = open.getClass().getDeclaredField("count");
		count.setAccessible(true);

		Constructor<?> sample = open.getClass().getDeclaredConstructor(long.class, long.class);
		sample.setAccessible(true);
		// Same count and a start time moved back by nanos: the window looks nanos old without any
		// waiting.
		ref.set(sample.newInstance(count.getLong(open), System.nanoTime() - nanos));
	}


	/**
	 * Nothing has happened, so the rate is 0 - not a division by zero.
	 */
	@Test
	public void testTheRateIsZeroWhenNothingHasHappened() {
		Assertions.assertEquals(0f, runner.getRequestRate(),
				"no requests means no rate, not a division by zero");
	}


	/**
	 * Two reads with no time between them is exactly the situation the old
	 * code mishandled: its span was zero and the result was {@code Infinity},
	 * which then made every {@code float * Infinity} figure built on it
	 * useless.
	 *
	 * It has to give a real number - which one, is not the point.
	 */
	@Test
	public void testBackToBackReadsAreNeverInfinityOrNaN() throws Exception {
		bumpRequestCount(100);

		runner.getRequestRate();
		float immediatelyAgain = runner.getRequestRate();

		Assertions.assertFalse(Float.isInfinite(immediatelyAgain), "not Infinity");
		Assertions.assertFalse(Float.isNaN(immediatelyAgain), "not NaN");
	}


	/**
	 * For reference: why back-to-back reads hurt. This is the old calculation,
	 * reproduced faithfully - twenty timestamps, and the span between the
	 * oldest and the newest of them. When those twenty all land without the
	 * clock moving, the span is zero, the division yields {@code Infinity},
	 * and any consumer doing arithmetic on the result can get {@code NaN}.
	 */
	@Test
	public void testTheOldWindowFormulaReturnsInfinityWhenTheSpanIsZero() {
		int rateWindowSize = 20;
		long[] rateWindow = new long[rateWindowSize];
		// All twenty timestamps are identical, so newest minus oldest is 0.
		Arrays.fill(rateWindow, 1700000000000L); // twenty requests, one millisecond

		float time = rateWindow[rateWindowSize - 1] - rateWindow[0]; // 0
		// Milliseconds to seconds; 0 / 1000 is still 0.
		time /= 1000;
		// Float division by zero gives Infinity rather than throwing, so the fault never surfaces
		// as an exception.
		float oldRate = rateWindowSize / time;

		Assertions.assertTrue(Float.isInfinite(oldRate),
				"the old formula divides by zero here, and any consumer doing "
						+ "arithmetic on the result gets NaN");
	}


	/**
	 * What an answer means, not just that it is a number: the rate is measured
	 * over the window that has just ended. Fifty requests over two seconds is
	 * 25 per second.
	 */
	@Test
	public void testTheRateIsMeasuredOverTheWindowThatJustClosed() throws Exception {
		openWindowNanosAgo(TimeUnit.SECONDS.toNanos(2));
		bumpRequestCount(50);

		float rate = runner.getRequestRate();

		// A range rather than exactly 25, because some time passes between opening the window and
		// reading it.
		Assertions.assertTrue(rate > 20 && rate < 30,
				"50 requests over a 2 second window is 25/s, but was " + rate);

		// No requests follow, so the count is unchanged and the new window's rate must be 0.
		openWindowNanosAgo(TimeUnit.SECONDS.toNanos(2));
		Assertions.assertEquals(0f, runner.getRequestRate(),
				"no requests in the window that just closed means zero, not the "
						+ "previous reading");
	}


	/**
	 * The two calls fall inside one window, so they must return the same
	 * measurement - and that measurement must be the real one, not whatever is
	 * left after the first of them took it.
	 */
	@Test
	public void testASecondReaderDoesNotConsumeTheFirstsInterval() throws Exception {
		bumpRequestCount(50);

		// Gives the window opened when the runner was built time to age before it is read.
		Thread.sleep(1100);

		float firstReader = runner.getRequestRate();
		float secondReader = runner.getRequestRate();

		Assertions.assertFalse(Float.isInfinite(secondReader), "not Infinity");
		Assertions.assertFalse(Float.isNaN(secondReader), "not NaN");
		Assertions.assertEquals(firstReader, secondReader,
				"both readers are inside one window, so both get its measurement");

		// 50 requests over roughly 1.1 seconds is about 45 per second, well above 20.
		Assertions.assertTrue(secondReader > 20,
				"and it is the real rate, not what is left after the first reader "
						+ "took the interval: " + secondReader);
	}


	private void setRequestRate(int accessSetSize) throws Exception {
		Method m = ScriptRunnerImpl.class.getDeclaredMethod("setRequestRate", Access.class, int.class);
		m.setAccessible(true);
		m.invoke(runner, new Access(), accessSetSize);
	}


	/**
	 * The peak is the maximum seen since it was last reset - not the most
	 * recent value, and not quietly lowered by a quieter request.
	 */
	@Test
	public void testThePeakIsTheMaximumSeen() throws Exception {
		setRequestRate(5);
		setRequestRate(12);
		setRequestRate(3);

		Assertions.assertEquals(12, runner.getPeakAccessSetSize(),
				"a later smaller value must not lower the peak");

		runner.resetAccessSetPeakSize();
		// Reset goes back to 0, not to the most recent value.
		Assertions.assertEquals(0, runner.getPeakAccessSetSize());
	}

}
