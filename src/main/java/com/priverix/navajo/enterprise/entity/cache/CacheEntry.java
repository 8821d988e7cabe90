package com.priverix.navajo.enterprise.entity.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * One cached entry: a fixed 8-byte big-endian header holding the expiry time
 * (milliseconds since epoch) followed by the raw payload bytes.
 */
public final class CacheEntry {

    /**
     * Expiry 1000 ms is stored as 00 00 00 00 00 00 03 E8, with the most significant byte first.
     */
    private static final int HEADER_BYTES = 8; // long, big-endian

    /**
     * Shared rather than copied by fromStored and toStored, so writes to that array show through
     * this entry.
     */
    private final byte[] stored;               // header + payload, exactly

    private CacheEntry(byte[] stored) {
        this.stored = stored;
    }

    /**
     * Wraps a payload with its absolute expiry time.
     *
     * @param payload wire bytes to store; copied, so the caller may reuse the
     *                array afterwards
     * @param expiresAt absolute expiry, milliseconds since epoch
     */
    public static CacheEntry of(byte[] payload, long expiresAt) {
        byte[] stored = new byte[HEADER_BYTES + (payload == null ? 0 : payload.length)]; // a missing payload becomes an empty one
        long value = expiresAt;
        // Fills from the last byte backwards, so byte 0 holds the highest 8 bits. The unsigned
        // shift stops a negative value from smearing sign bits into the header.
        for (int i = HEADER_BYTES - 1; i >= 0; i--) {
            stored[i] = (byte) (value & 0xff);
            value >>>= 8;
        }
        if (payload != null) {
            System.arraycopy(payload, 0, stored, HEADER_BYTES, payload.length);
        }
        return new CacheEntry(stored);
    }

    /** Wraps an already-stored byte array as read back from the cache. */
    public static CacheEntry fromStored(byte[] stored) {
        // Exactly 8 bytes is accepted and yields a zero-length payload.
        if (stored == null || stored.length < HEADER_BYTES) { // anything without a full header is treated as a miss
            return null;
        }
        return new CacheEntry(stored);
    }

    /** The bytes to write to the cache backend, header included. */
    public byte[] toStored() {
        return stored;
    }

    public long getExpiresAt() {
        long value = 0;
        for (int i = 0; i < HEADER_BYTES; i++) { // big-endian long read
            // Masking with 0xff keeps a negative byte from sign-extending over the bits already
            // read.
            value = (value << 8) | (stored[i] & 0xff);
        }
        return value;
    }

    public boolean isExpired() {
        // Compared against the current wall-clock time.
        if (System.currentTimeMillis() > getExpiresAt()) {
            return true;
        }
        return false;
    }

    /** Payload length in bytes, excluding the header. */
    public int size() {
        return stored.length - HEADER_BYTES;
    }

    /**
     * The payload as a stream over the existing array - no second copy. It is
     * a view, not a detached buffer.
     */
    public InputStream payloadStream() {
        // Offset 8 with length size() covers the payload only. Later writes to the stored array
        // are visible through the stream.
        return new ByteArrayInputStream(stored, HEADER_BYTES, size());
    }

    /** A fresh copy of the payload, header excluded. */
    public byte[] getPayload() {
        byte[] payload = new byte[size()];
        System.arraycopy(stored, HEADER_BYTES, payload, 0, payload.length);
        return payload;
    }
}
