package com.priverix.navajo.server.enterprise.tribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The timed-out fraction of a {@link TimeoutMap} must stay out of its size.
 */
public class TestTimeoutMap {

    /** Weighs a value by the length of its byte array. */
    private static final SizeOf BYTES = v -> (v instanceof byte[] b) ? b.length : 0;

    /**
     * A timeout long enough that no entry given it expires while a test runs; the tests use -1 for
     * an entry whose deadline has already passed.
     */
    private static final long MINUTE = 60_000L;

    /**
     * The contents stay all zero; only the length matters, since BYTES weighs a value by its array
     * length alone.
     */
    private static byte[] blob(int length) {
        return new byte[length];
    }

    @Test
    public void testPutReturnsThePreviousValue() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();

        Assertions.assertNull(map.put("k", blob(10), MINUTE), "no previous value the first time");

        // This is the basic Map.put contract, and the cache leans on it.
        final byte[] first = map.get("k");
        // Same key, so this replaces the 10-byte array rather than adding a second entry.
        final byte[] previous = map.put("k", blob(20), MINUTE);
        Assertions.assertSame(first, previous,
                "put must return the displaced value, not the new one - the cache computes its size delta from this");
        Assertions.assertEquals(20, map.get("k").length);
    }

    @Test
    public void testComputeLiveSizeIsNotCumulative() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();
        map.put("a", blob(100), MINUTE);
        map.put("b", blob(200), MINUTE);

        // Both entries are live: 100 + 200 = 300.
        Assertions.assertEquals(300L, map.computeLiveSize(BYTES));

        // Repeated calls must not add to an earlier result.
        Assertions.assertEquals(300L, map.computeLiveSize(BYTES));
        Assertions.assertEquals(300L, map.computeLiveSize(BYTES));
    }

    @Test
    public void testCheckTimeoutsIsNotCumulativeEither() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();
        map.put("a", blob(100), MINUTE);

        // Nothing is timed out here, so every sweep must report the same live size.
        for (int i = 0; i < 5; i++) {
            // A sweep drops expired entries and reports the live size of what is left; with one
            // live entry that stays 0 removed and 100 bytes every pass.
            final TimeoutMap.Sweep sweep = map.checkTimeouts(BYTES);
            Assertions.assertEquals(0, sweep.getRemoved());
            Assertions.assertEquals(100L, sweep.getLiveSize(), "pass " + i);
        }
    }

    @Test
    public void testCheckTimeoutsRemovesExpiredAndReportsTheRest() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();
        // A negative timeout puts the deadline in the past at insertion.
        map.put("stale", blob(100), -1L); // already expired
        map.put("fresh", blob(70), MINUTE);

        // The 100-byte stale entry is removed and only the 70-byte fresh one counts toward the
        // live size.
        final TimeoutMap.Sweep sweep = map.checkTimeouts(BYTES);

        Assertions.assertEquals(1, sweep.getRemoved());
        Assertions.assertEquals(70L, sweep.getLiveSize());
        Assertions.assertEquals(1, map.size());
        Assertions.assertNull(map.get("stale"));
    }

    @Test
    public void testComputeLiveSizeExcludesExpiredWithoutRemovingThem() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();
        map.put("stale", blob(100), -1L);
        map.put("fresh", blob(70), MINUTE);

        // Both entries are still in the map here, so the live size cannot come from size() alone.
        Assertions.assertEquals(70L, map.computeLiveSize(BYTES), "expired bytes do not count");

        Assertions.assertEquals(2, map.size(), "but computeLiveSize does not mutate");
    }

    @Test
    public void testGetDropsAnExpiredEntry() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();
        map.put("k", blob(10), -1L);

        // A read of an expired entry returns null and removes it as a side effect, so size() drops
        // too.
        Assertions.assertNull(map.get("k"));
        Assertions.assertEquals(0, map.size(), "an expired get evicts");
    }

    @Test
    public void testEvictionTakesTheSoonestToExpireFirst() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();

        // Inserted so that insertion order and expiry order disagree -
        // otherwise "soonest to expire" and "first (or last) inserted" would be
        // indistinguishable and the test would pass either way.
        map.put("last", blob(100), 30 * MINUTE);
        // Expiry order is first (1 minute), then middle (10), then last (30).
        map.put("first", blob(100), MINUTE);
        map.put("middle", blob(100), 10 * MINUTE);

        // The return value is the bytes actually freed: a 1-byte shortfall still takes the whole
        // 100-byte entry, and eviction stops there.
        Assertions.assertEquals(100L, map.evictSoonestToExpire(1L, BYTES), "one entry is enough to cover a 1 byte shortfall");
        Assertions.assertNull(map.get("first"));
        Assertions.assertNotNull(map.get("middle"));
        Assertions.assertNotNull(map.get("last"));

        // A 100-byte shortfall is covered exactly by middle's 100 bytes, so last survives.
        Assertions.assertEquals(100L, map.evictSoonestToExpire(100L, BYTES));
        Assertions.assertNull(map.get("middle"));
        Assertions.assertNotNull(map.get("last"));
    }

    @Test
    public void testEvictionReportsAShortfallRatherThanLooping() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();
        map.put("a", blob(50), MINUTE);

        // Asking for more than the whole map holds must return what it could rather
        // than spin.
        Assertions.assertEquals(50L, map.evictSoonestToExpire(10_000L, BYTES), "freed what it could");
        Assertions.assertTrue(map.isEmpty());
        // On an empty map eviction returns 0 instead of failing.
        Assertions.assertEquals(0L, map.evictSoonestToExpire(10_000L, BYTES), "nothing left to free");
    }

    @Test
    public void testEvictionOfNothingIsANoOp() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();
        map.put("a", blob(50), MINUTE);

        // A zero or negative shortfall frees nothing and leaves the entry in place.
        Assertions.assertEquals(0L, map.evictSoonestToExpire(0L, BYTES));
        Assertions.assertEquals(0L, map.evictSoonestToExpire(-5L, BYTES));
        Assertions.assertEquals(1, map.size());
    }

    @Test
    public void testRemoveAndClearDoNotLeaveTimeoutsBehind() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();
        map.put("a", blob(10), MINUTE);
        map.put("b", blob(10), MINUTE);

        map.remove("a");
        Assertions.assertNull(map.get("a"));
        // If remove() left a timeout behind, re-adding the key would inherit the
        // old deadline.
        map.put("a", blob(10), MINUTE);
        Assertions.assertNotNull(map.get("a"));

        map.clear();
        // clear() must drop the timeouts with the entries, so nothing counts as live afterwards.
        Assertions.assertEquals(0L, map.computeLiveSize(BYTES));
        map.put("a", blob(10), MINUTE);
        Assertions.assertNotNull(map.get("a"));
    }

    /**
     * Every entry has to carry its own deadline, so a put without one is rejected.
     */
    @Test
    public void testPutWithoutATimeoutIsRejected() {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();

        // Both the two-argument put and putAll carry no deadline, so both must throw.
        Assertions.assertThrows(UnsupportedOperationException.class, () -> map.put("k", blob(10)));
        Assertions.assertThrows(UnsupportedOperationException.class, () -> map.putAll(Map.of("k", blob(10))));
    }

    /**
     * The timeouts have to travel with the entries, or the copy would count
     * expired entries as live.
     */
    @Test
    public void testSurvivesSerialisation() throws Exception {
        final TimeoutMap<String, byte[]> map = new TimeoutMap<>();
        map.put("a", blob(100), MINUTE);
        // The stale entry is serialised as well, with its past deadline.
        map.put("stale", blob(100), -1L);

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        }
        final TimeoutMap<String, byte[]> copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            @SuppressWarnings("unchecked")
            final TimeoutMap<String, byte[]> read = (TimeoutMap<String, byte[]>) in.readObject();
            copy = read;
        }

        Assertions.assertNotNull(copy.get("a"), "a live entry survives the round trip");
        // Only possible because the timeouts came across too.
        Assertions.assertEquals(100L, copy.computeLiveSize(BYTES), "and its timeouts came with it, so the stale one is still excluded");
        // The copy still treats the stale entry as expired on read.
        Assertions.assertNull(copy.get("stale"));
    }
}
