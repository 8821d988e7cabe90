package com.priverix.navajo.enterprise.entity.servlet;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.types.Binary;
import com.sun.management.ThreadMXBean;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tests for finding the binary output of a document and for writing a binary with
 *  {@link Binary#write(java.io.OutputStream, boolean)} instead of copying {@link Binary#getData()}. */
public class TestBinaryOutput {

	/**
	 * Holds a private static method of EntityMethodInvocation, which is only reachable through
	 * reflection.
	 */
	private Method findBinaryOutput;

	@BeforeEach
	public void setUp() throws Exception {
		// initialise the document factory before the private method is looked up
		NavajoFactory.getInstance();
		findBinaryOutput = EntityMethodInvocation.class.getDeclaredMethod("findBinaryOutput", Navajo.class);
		// Without this, invoke throws IllegalAccessException because the method is private.
		findBinaryOutput.setAccessible(true);
	}

	@AfterEach
	public void tearDown() {
		// Drops the factory instance so the next test starts from a fresh implementation.
		NavajoFactory.resetImplementation();
	}

	/** The private method that decides which output property turns into the response body. */
	private Binary find(Navajo doc) throws Exception {
		// The null receiver works only because the method is static. Any exception it throws
		// reaches the caller wrapped in InvocationTargetException.
		return (Binary) findBinaryOutput.invoke(null, doc);
	}


	// An empty document has no first message: `navajo.getRootMessage().getMessage(0)` returns null.
	@Test
	public void testAnEmptyDocumentYieldsNoBinary() throws Exception {
		Assertions.assertNull(find(NavajoFactory.getInstance().createNavajo()));
	}

	/**
	 * Shows that chaining getAllProperties() onto getMessage(0) fails on an empty document. The
	 * test above shows find returns null for the same document instead.
	 */
	@Test
	public void testTheOldExpressionNpedOnAnEmptyDocument() {
		// getAllProperties() on the null message throws.
		Navajo doc = NavajoFactory.getInstance().createNavajo();
		Assertions.assertNull(doc.getRootMessage().getMessage(0));
		Assertions.assertThrows(NullPointerException.class, () -> doc.getRootMessage().getMessage(0).getAllProperties());
	}

	@Test
	public void testAMessageWithoutABinaryYieldsNoBinary() throws Exception {
		NavajoFactory f = NavajoFactory.getInstance();
		Navajo doc = f.createNavajo();
		Message m = f.createMessage(doc, "Thing");
		m.addProperty(f.createProperty(doc, "field", "string", "v", "", "out"));
		doc.addMessage(m);
		Assertions.assertNull(find(doc));
	}

	@Test
	public void testTheFirstBinaryPropertyIsFound() throws Exception {
		NavajoFactory f = NavajoFactory.getInstance();
		Navajo doc = f.createNavajo();
		Message m = f.createMessage(doc, "Thing");
		Property first = f.createProperty(doc, "a", "binary", null, "", "out");
		first.setAnyValue(new Binary(new byte[] { 1, 2, 3 }));
		Property second = f.createProperty(doc, "b", "binary", null, "", "out");
		second.setAnyValue(new Binary(new byte[] { 9 }));
		m.addProperty(first);
		m.addProperty(second);
		doc.addMessage(m);
		Binary found = find(doc);
		Assertions.assertNotNull(found);
		Assertions.assertArrayEquals(new byte[] { 1, 2, 3 }, found.getData());
	}

	/**
	 * Messages are added AAA then BBB, so the only binary sits in the second top-level message and
	 * must be ignored.
	 */
	@Test
	public void testOnlyTheFirstTopLevelMessageIsConsidered() throws Exception {
		NavajoFactory f = NavajoFactory.getInstance();
		Navajo doc = f.createNavajo();
		Message plain = f.createMessage(doc, "AAA");
		plain.addProperty(f.createProperty(doc, "field", "string", "v", "", "out"));
		doc.addMessage(plain);
		Message withBinary = f.createMessage(doc, "BBB");
		Property bin = f.createProperty(doc, "b", "binary", null, "", "out");
		bin.setAnyValue(new Binary(new byte[] { 5 }));
		withBinary.addProperty(bin);
		doc.addMessage(withBinary);
		Assertions.assertNull(find(doc),
				"a binary outside the first top-level message must not be served");
	}

	// A binary property without a value must not abort the search for the next one.
	@Test
	public void testABinaryPropertyWithNoValueIsSkipped() throws Exception {
		NavajoFactory f = NavajoFactory.getInstance();
		Navajo doc = f.createNavajo();
		Message m = f.createMessage(doc, "Thing");
		m.addProperty(f.createProperty(doc, "empty", "binary", null, "", "out"));
		Property real = f.createProperty(doc, "real", "binary", null, "", "out");
		real.setAnyValue(new Binary(new byte[] { 7, 7 }));
		m.addProperty(real);
		doc.addMessage(m);

		Binary found = find(doc);
		Assertions.assertNotNull(found, "the valueless property should have been skipped");
		Assertions.assertArrayEquals(new byte[] { 7, 7 }, found.getData());
	}

	@Test
	public void testStreamingWritesTheSameBytesAsGetData() throws Exception {
		// 256 * 1024 = 262,144 bytes. The fixed seed makes the random payload the same on every
		// run, so an offset or truncation error in write shows up reproducibly.
		byte[] payload = new byte[256 * 1024];
		new Random(42).nextBytes(payload);
		Binary b = new Binary(payload);

		ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		b.write(streamed, false);

		Assertions.assertArrayEquals(b.getData(), streamed.toByteArray());
		// Comparing with the original array as well guards against getData() and write agreeing
		// with each other but not with the source.
		Assertions.assertArrayEquals(payload, streamed.toByteArray());
	}

	@Test
	public void testStreamingDoesNotCloseTheResponseStream() throws Exception {
		boolean[] closed = new boolean[1];
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void close() {
				closed[0] = true;
			}
		};

		// The false flag is the case under test: the caller still owns the stream and must be able
		// to write to it or close it afterwards.
		new Binary(new byte[] { 1, 2, 3 }).write(out, false);

		Assertions.assertFalse(closed[0], "write(out, false) closed the response stream out from under the caller");
	}

	/**
	 * The size is not asserted against a measured threshold. Instead it is measured against the cost
	 * of {@link Binary#getData()} in the same run: streaming must allocate less than a tenth of the payload,
	 * while getData() allocates at least the payload.
	 */
	@Test
	public void testStreamingDoesNotAllocateThePayload() throws Exception {
		// the com.sun variant exposes per-thread allocated bytes
		ThreadMXBean tb = (ThreadMXBean) ManagementFactory.getThreadMXBean();
		long id = Thread.currentThread().getId();
		// 1 << 23 = 8,388,608 bytes, so the streaming limit is 838,860 bytes.
		int size = 1 << 23; // bytes
		Binary b = new Binary(new byte[size]);

		// Overriding the bulk write stops the inherited OutputStream.write(byte[], int, int) from
		// looping once per byte over 8 MB.
		OutputStream sink = new OutputStream() {
			@Override
			public void write(int x) {
			}

			@Override
			public void write(byte[] buf, int off, int len) {
			}
		};

		// Warm-up calls, so one-off allocations on first use fall outside both measured windows.
		b.write(sink, false);
		sink.write(b.getData());

		long before = tb.getThreadAllocatedBytes(id);
		b.write(sink, false);
		long streaming = tb.getThreadAllocatedBytes(id) - before;

		before = tb.getThreadAllocatedBytes(id);
		sink.write(b.getData());
		long buffered = tb.getThreadAllocatedBytes(id) - before;

		// Proves the counter actually sees the copy. Without it, a counter reporting zero would
		// let the streaming assertion pass on nothing.
		Assertions.assertTrue(buffered > size, "getData() should allocate at least the payload, measured " + buffered);
		Assertions.assertTrue(streaming < size / 10,
				"streaming allocated " + streaming + " bytes for a " + size + " byte payload; getData() allocated " + buffered);
	}
}
