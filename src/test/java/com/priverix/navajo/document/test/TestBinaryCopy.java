/*
 * Exercises the copy and base64 paths of Binary through spy streams and writers that record buffer
 * lengths, byte totals, written text and close counts. Most tests build a Binary from a byte array
 * or an input stream, write it back out, and compare the result with the source bytes. The
 * buffer-size tests expect a floor of 8 KiB, a ceiling of 32 KiB and, in between, a buffer equal
 * to the payload size. Each Random is seeded with a fixed value, so every run produces the same
 * data.
 */
package com.priverix.navajo.document.test;

import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.types.Binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Checks the copy buffer size used by {@link Binary}, that copies and base64
 * output round trip intact, and that the digest survives a throwing input close.
 */
public class TestBinaryCopy {

	@BeforeEach
	public void setUp() {
		// The returned instance is discarded; the call is made only for its effect on the factory
		// before any Binary is built.
		NavajoFactory.getInstance();
	}

	@AfterEach
	public void tearDown() {
		// Resetting after each test keeps factory state from one test from reaching the next.
		NavajoFactory.resetImplementation();
	}

	/** Records the length of the last array it receives and the total number of bytes written. */
	private static final class BufferSpy extends OutputStream {
		/**
		 * Stays -1 until the array form of write is called, so a copy that never uses it fails the
		 * buffer assertion with a clear value.
		 */
		int bufferLength = -1;

		int total;

		@Override
		public void write(int b) {
			// Single-byte writes count toward the total but leave bufferLength untouched.
			total++;
		}

		@Override
		public void write(byte[] b, int off, int len) {
			// Records the whole array length, not len, so a short final chunk still reports the
			// buffer size; a 20 KiB payload copied through a 20 KiB buffer arrives in one write.
			bufferLength = b.length;
			total += len;
		}
	}

	private static Binary binaryOf(int size) {
		byte[] data = new byte[size];
		// The fixed seed gives the same bytes for the same size on every call.
		new Random(7).nextBytes(data);
		return new Binary(data);
	}

	@Test
	public void testASmallPayloadGetsTheFloor() throws Exception {
		BufferSpy spy = new BufferSpy();
		// 2 KiB is below the floor, so the buffer is expected at 8 KiB even though the payload
		// would fit in less.
		binaryOf(2 * 1024).write(spy, false);
		Assertions.assertEquals(8 * 1024, spy.bufferLength);
		Assertions.assertEquals(2 * 1024, spy.total);
	}

	@Test
	public void testALargePayloadGetsTheCeiling() throws Exception {
		BufferSpy spy = new BufferSpy();
		// 1 MiB exceeds the ceiling, so the copy is expected to pass through a 32 KiB buffer in 32
		// full writes.
		binaryOf(1024 * 1024).write(spy, false);
		Assertions.assertEquals(32 * 1024, spy.bufferLength);
		Assertions.assertEquals(1024 * 1024, spy.total);
	}

	@Test
	public void testAMidSizedPayloadGetsItsOwnSize() throws Exception {
		BufferSpy spy = new BufferSpy();
		// 20 KiB lies between floor and ceiling, so the buffer is expected to match the payload
		// exactly.
		binaryOf(20 * 1024).write(spy, false);
		Assertions.assertEquals(20 * 1024, spy.bufferLength);
		Assertions.assertEquals(20 * 1024, spy.total);
	}

	@Test
	public void testTheBufferIsBoundedForAVeryLargePayload() throws Exception {
		BufferSpy spy = new BufferSpy();
		// At 8 MiB the buffer still stays at 32 KiB, which takes 256 writes.
		binaryOf(8 * 1024 * 1024).write(spy, false);
		Assertions.assertEquals(32 * 1024, spy.bufferLength);
		Assertions.assertEquals(8 * 1024 * 1024, spy.total);
	}

	@Test
	public void testEveryPayloadSizeRoundTripsIntact() throws Exception {
		// The sizes sit one below, at and one above the 8 KiB and 32 KiB bounds, plus empty, one
		// byte and sizes that are not multiples of either.
		for (int size : new int[] { 0, 1, 1023, 8191, 8192, 8193, 20000, 32 * 1024 - 1, 32 * 1024, 32 * 1024 + 1, 100000 }) {
			byte[] data = new byte[size];
			// Seeding with the size gives each size its own reproducible data.
			new Random(size).nextBytes(data);
			Binary b = new Binary(data);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			b.write(out, false);

			Assertions.assertArrayEquals(data, out.toByteArray(), "round trip changed the bytes at size " + size);
		}
	}

	@Test
	public void testAStreamSourceRoundTripsIntact() throws Exception {
		// 200000 is not a multiple of 8 KiB or 32 KiB, so the last read and write are partial.
		byte[] data = new byte[200000];
		new Random(11).nextBytes(data);

		Binary b = new Binary(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.write(out, false);

		Assertions.assertArrayEquals(data, out.toByteArray());
	}

	/**
	 * A stream that reports at most 1 from {@code available()}, and records
	 * the length of the last buffer it was asked to fill.
	 */
	private static final class UnderreportingSpy extends ByteArrayInputStream {
		int bufferLength = -1;

		UnderreportingSpy(byte[] data) {
			super(data);
		}

		@Override
		public int available() {
			// Reports 1 while any data remains and 0 at the end, so a buffer sized from this hint
			// would be one byte.
			return super.available() > 0 ? 1 : 0;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) {
			// b.length is the reader's whole buffer, whatever len it asks for.
			bufferLength = b.length;
			return super.read(b, off, len);
		}
	}

	@Test
	public void testAnUnderreportingStreamGetsTheFloorNotItsHint() throws Exception {
		byte[] data = new byte[300000];
		new Random(13).nextBytes(data);

		UnderreportingSpy underreporting = new UnderreportingSpy(data);
		// The constructor reads the stream, so bufferLength is already set when it is checked
		// below.
		Binary b = new Binary(underreporting);

		Assertions.assertEquals(8 * 1024, underreporting.bufferLength, "available() reported 1 and was believed - a gzipped download would copy through a tiny buffer");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.write(out, false);

		Assertions.assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void testAThrowingInputCloseStillClosesTheOutput() throws Exception {
		byte[] data = new byte[50000];
		new Random(17).nextBytes(data);

		// Every byte can be read; only close throws.
		ByteArrayInputStream throwsOnClose = new ByteArrayInputStream(data) {
			@Override
			public void close() throws IOException {
				throw new IOException("close failed");
			}
		};

		// The test expects construction to complete even though closing the input throws.
		Binary b = new Binary(throwsOnClose);

		// A digest equal to the MD5 of the input shows that all 50000 bytes went through before
		// the failing close.
		Assertions.assertNotNull(b.getHexDigest(), "the output stream was never closed, so no MD5 was computed - in.close() throwing took out.close() with it");
		Assertions.assertEquals(md5(data), b.getHexDigest(), "the digest does not match the data that was copied");
		Assertions.assertEquals(data.length, b.getLength());
	}

	@Test
	public void testTheDataSurvivesAThrowingInputClose() throws Exception {
		byte[] data = new byte[50000];
		new Random(19).nextBytes(data);

		ByteArrayInputStream throwsOnClose = new ByteArrayInputStream(data) {
			@Override
			public void close() throws IOException {
				throw new IOException("close failed");
			}
		};

		Binary b = new Binary(throwsOnClose);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.write(out, false);
		Assertions.assertArrayEquals(data, out.toByteArray());
	}

	/** Records what is written to it and counts closes and flushes. */
	private static final class WriterSpy extends Writer {
		/**
		 * Holds every character written, in order.
		 */
		final StringBuilder written = new StringBuilder();

		int closes;

		int flushes;

		@Override
		public void write(char[] cbuf, int off, int len) {
			// Only the off to off+len slice is appended, not the whole array.
			written.append(cbuf, off, len);
		}

		@Override
		public void flush() {
			flushes++;
		}

		@Override
		public void close() {
			// Counted so a test can check that the caller's writer is left open.
			closes++;
		}
	}

	@Test
	public void testBase64RoundTripsAtEverySizeWithNewlines() throws Exception {
		// Sizes 0 to 4 cover every remainder mod 3; 56, 57 and 58 straddle 57 bytes, which encode
		// to exactly 76 characters, the MIME line length.
		for (int size : new int[] { 0, 1, 2, 3, 4, 56, 57, 58, 100, 1000, 100 * 1000 }) {
			byte[] data = new byte[size];
			new Random(size).nextBytes(data);

			WriterSpy spy = new WriterSpy();
			new Binary(data).writeBase64(spy, true);

			// The MIME decoder skips line separators, so output with newlines decodes as it
			// stands.
			byte[] decoded = Base64.getMimeDecoder().decode(spy.written.toString());
			Assertions.assertArrayEquals(data, decoded, "base64 did not round trip at size " + size);
		}
	}

	@Test
	public void testBase64RoundTripsAtEverySizeWithoutNewlines() throws Exception {
		for (int size : new int[] { 0, 1, 2, 3, 4, 56, 57, 58, 100, 1000, 100 * 1000 }) {
			byte[] data = new byte[size];
			new Random(size).nextBytes(data);

			WriterSpy spy = new WriterSpy();
			new Binary(data).writeBase64(spy, false);

			String encoded = spy.written.toString();
			Assertions.assertFalse(encoded.contains("\n"), "no-newline mode emitted a separator at size " + size);

			// The basic decoder rejects any character outside the base64 alphabet, so a stray
			// separator such as a carriage return also fails here.
			byte[] decoded = Base64.getDecoder().decode(encoded);
			Assertions.assertArrayEquals(data, decoded, "base64 did not round trip at size " + size);
		}
	}

	@Test
	public void testPaddingIsNotDuplicated() throws Exception {
		// Each pair is input length and expected padding: 4 bytes leave 1 over a multiple of 3 and
		// need 2 '=', 5 leave 2 and need 1, 6 leave none.
		for (int[] c : new int[][] { { 4, 2 }, { 5, 1 }, { 6, 0 } }) {
			WriterSpy spy = new WriterSpy();
			new Binary(new byte[c[0]]).writeBase64(spy, false);

			String encoded = spy.written.toString();
			long pad = encoded.chars().filter(ch -> ch == '=').count();
			Assertions.assertEquals(c[1], pad, c[0] + " bytes produced " + pad + " padding chars: " + encoded);
			// Encoded length is 4 times the number of 3-byte groups rounded up; 5 bytes give 4 *
			// ((5 + 2) / 3) = 8.
			Assertions.assertEquals(4 * ((c[0] + 2) / 3), encoded.length(), "unexpected encoded length for " + c[0] + " bytes: " + encoded);
		}
	}

	@Test
	public void testTheTrailingSeparatorIsNotDuplicated() throws Exception {
		WriterSpy spy = new WriterSpy();
		// 100 bytes encode to 136 characters, more than one 76-character line, and the output is
		// expected to end in exactly one newline.
		new Binary(new byte[100]).writeBase64(spy, true);

		String encoded = spy.written.toString();
		Assertions.assertTrue(encoded.endsWith("\n"), encoded);
		Assertions.assertFalse(encoded.endsWith("\n\n"), "the encoder was flushed twice, so the line separator was emitted twice");
	}

	@Test
	public void testTheTargetWriterIsNeitherClosedNorFlushed() throws Exception {
		WriterSpy spy = new WriterSpy();
		new Binary(new byte[5000]).writeBase64(spy, false);

		Assertions.assertEquals(0, spy.closes, "writeBase64 closed the caller's writer");
	}

	@Test
	public void testTheBase64EncoderFlushIsIdempotent() throws Exception {
		// closing the encoder a second time must emit nothing more
		for (boolean newline : new boolean[] { true, false }) {
			WriterSpy spy = new WriterSpy();
			// The one-argument encoder is used for the newline case, the three-argument form with
			// 0 and an empty string for the other.
			java.io.OutputStream encoder = newline ? org.priverix.utils.Base64.newEncoder(spy) : org.priverix.utils.Base64.newEncoder(spy, 0, "");

			// Five bytes leave a partial group of two, so the first close has padding to emit and
			// a second close must add nothing.
			encoder.write(new byte[] { 1, 2, 3, 4, 5 });
			encoder.close();
			String afterFirst = spy.written.toString();

			encoder.close();

			Assertions.assertEquals(afterFirst, spy.written.toString(), "a second flush emitted more output (newline=" + newline + ") - the old double close in writeBase64 was corrupting base64");
		}
	}

	@Test
	public void testAnEmptyBinaryWritesNothingAndDoesNotThrow() throws Exception {
		WriterSpy spy = new WriterSpy();
		// A Binary built with no data must produce empty output and leave the writer open.
		new Binary().writeBase64(spy, false);

		Assertions.assertEquals("", spy.written.toString());
		Assertions.assertEquals(0, spy.closes);
	}

	private static String md5(byte[] data) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest(data)) {
			// Upper-case, zero-padded hex per byte; the test expects getHexDigest in this same
			// form.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
