/*
 * Tests EntityMethodInvocation.writeOutput() without a servlet container: a Driver subclass
 * receives an output document, and dynamic proxies for AsyncContext, the request and the response
 * read and write this test's fields. The request URI's extension selects JSON, XML or bin output,
 * and the request's Accept-Encoding header selects gzip or jzlib. Each test then inspects the
 * captured bytes, the recorded response headers and the status. setUp resets every field before
 * each test, so request options must be set before writeOutput is called.
 */
package com.priverix.navajo.enterprise.entity.servlet;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.types.Binary;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Pins EntityMethodInvocation.writeOutput().
 */
public class TestWriteOutput {

    /**
     * Collects every byte written to the response. Its close() leaves the captured bytes in place,
     * so they can still be read after writeOutput has finished.
     */
    private CapturingOutputStream responseBody;
    /**
     * Read by the request proxy's getHeader. Lookups match keys exactly, so tests must use the
     * same case, such as "Accept-Encoding", that the code under test asks for.
     */
    private Map<String, String> requestHeaders;
    /**
     * Filled by the response proxy's setHeader. The assertions use exact keys, and these differ by
     * format: "content-type" for JSON and XML, "Content-Type" and "Content-Length" for bin.
     */
    private Map<String, String> responseHeaders;
    /**
     * Returned by getRequestURI. Tests change the extension to .xml or .bin before building the
     * Driver to pick the output format.
     */
    private String requestUri;
    /**
     * Starts at 200 and changes only when the response proxy receives setStatus.
     */
    private int status;

    @BeforeEach
    public void setUp() {
        NavajoFactory.getInstance();
        responseBody = new CapturingOutputStream();
        requestHeaders = new HashMap<String, String>();
        responseHeaders = new HashMap<String, String>();
        requestUri = "/entity/pkg/Thing.json";
        status = 200;
    }

    @AfterEach
    public void tearDown() {
        // Paired with the getInstance call in setUp so that factory state from one test is not
        // reused by the next.
        NavajoFactory.resetImplementation();
    }

    /** A real OutputStream plus a count of close() calls. */
    private static final class CapturingOutputStream extends ServletOutputStream {
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        int closes;

        @Override
        public boolean isReady() {
            // Always reporting ready, and ignoring the write listener below, lets every write go
            // straight into the buffer.
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }

        @Override
        public void write(int b) {
            captured.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            captured.write(b, off, len);
        }

        @Override
        public void close() {
            // Only counts the calls.
            closes++;
        }
    }

    /**
     * Hand-rolled inert stand-ins for the servlet interfaces.
     */
    private Object stub(Class<?> iface) {
        // One handler serves every proxied interface. getResponse and getRequest build a fresh
        // proxy on each call, but all of them read and write the same test fields, so headers set
        // through any one of them can be seen through the others.
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return iface.getSimpleName() + "-stub";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "getRequestURI":
                    return requestUri;
                case "getHeader":
                    // One method name serves both sides: a request proxy reads requestHeaders, and
                    // a response proxy reads back what setHeader stored.
                    return (iface == HttpServletRequest.class ? requestHeaders : responseHeaders)
                            .get(args[0]);
                case "setHeader":
                    responseHeaders.put((String) args[0], (String) args[1]);
                    return null;
                case "getOutputStream":
                    return responseBody;
                case "setStatus":
                    status = (int) args[0];
                    return null;
                case "isCommitted":
                    // Reporting the response as never committed keeps it open for headers and a
                    // status at any time.
                    return Boolean.FALSE;
                case "getResponse":
                    return stub(HttpServletResponse.class);
                case "getRequest":
                    return stub(HttpServletRequest.class);
                default:
                    //boolean, int and long get a zero value, everything else null.
                    return defaultValue(method.getReturnType());
            }
        };
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, handler);
    }

    /**
     * Values for methods the handler does not name. A reference return type gives null, and
     * boolean, int and long give their zero value so that unboxing the proxy's answer succeeds.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == int.class) {
            return Integer.valueOf(0);
        }
        if (type == long.class) {
            return Long.valueOf(0L);
        }
        return null;
    }

    /**
     * Exposes the out document and writeOutput() of EntityMethodInvocation to the tests.
     */
    private final class Driver extends EntityMethodInvocation {
        Driver() {
            // The four nulls fill the remaining constructor arguments. Only the AsyncContext proxy
            // is supplied, and its getRequest and getResponse lead back to this test's fields.
            super((AsyncContext) stub(AsyncContext.class), null, null, null, null);
        }

        void setOutDoc(Navajo n) {
            // Writes the inherited access object's output document, which writeOutput later
            // serialises.
            this.access.setOutDoc(n);
        }

        void callWriteOutput() throws IOException {
            writeOutput();
        }
    }

    private Navajo outDoc() {
        NavajoFactory f = NavajoFactory.getInstance();
        Navajo n = f.createNavajo();
        Message m = f.createMessage(n, "Thing");
        n.addMessage(m);
        // A long string value with a non-ASCII character in it.
        m.addProperty(f.createProperty(n, "text", "string", "hello wörld " + "x".repeat(5000), "", "out"));
        m.addProperty(f.createProperty(n, "num", "integer", "42", "", "out"));
        return n;
    }

    private String body() {
        // Decodes as UTF-8, the same charset used in the assertions on the non-ASCII value.
        return new String(responseBody.captured.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    public void testAJsonResponseIsWrittenWithoutThrowing() throws Exception {
        Driver driver = new Driver();
        driver.setOutDoc(outDoc());

        driver.callWriteOutput();

        String body = body();
        // The failure message shows only the first 200 characters of a body over 5000 characters
        // long.
        Assertions.assertTrue(body.contains("hello wörld"), "the body does not contain the property value: " + body.substring(0, Math.min(200, body.length())));
        Assertions.assertTrue(body.contains("42"), body);
        Assertions.assertEquals("application/json", responseHeaders.get("content-type"));
    }

    @Test
    public void testAJsonResponseIsNotTruncated() throws Exception {
        Driver driver = new Driver();
        driver.setOutDoc(outDoc());

        driver.callWriteOutput();

        String body = body().trim();
        Assertions.assertTrue(body.startsWith("{"), body.substring(0, 40));
        // The closing brace is the last thing written, so this fails if buffered characters never
        // reached the stream.
        Assertions.assertTrue(body.endsWith("}"), "body is truncated - the writer's characters never reached the stream: ..." + body.substring(Math.max(0, body.length() - 60)));
        //And it is valid JSON, not just something brace-shaped.
        new ObjectMapper().readTree(body);
    }

    @Test
    public void testAGzippedJsonResponseIsFinished() throws Exception {
        requestHeaders.put("Accept-Encoding", "gzip");
        Driver driver = new Driver();
        driver.setOutDoc(outDoc());

        driver.callWriteOutput();

        // The response is expected to carry the gzip marker, and the body must be a complete gzip
        // stream. inflateGzip fails on a stream that was not finished.
        Assertions.assertEquals("gzip", responseHeaders.get("Content-Encoding"));
        String inflated = inflateGzip(responseBody.captured.toByteArray());
        Assertions.assertTrue(inflated.contains("hello wörld"), inflated);
        Assertions.assertTrue(inflated.trim().endsWith("}"), "gzip body truncated");
    }

    @Test
    public void testAJzlibJsonResponseIsFinished() throws Exception {
        requestHeaders.put("Accept-Encoding", "jzlib");
        Driver driver = new Driver();
        driver.setOutDoc(outDoc());

        driver.callWriteOutput();

        Assertions.assertEquals("jzlib", responseHeaders.get("Content-Encoding"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // InflaterInputStream with its default Inflater expects zlib-wrapped deflate data, header
        // and checksum included. The loop reads until -1 to collect the whole inflated body.
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(responseBody.captured.toByteArray()))) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > -1) {
                out.write(buf, 0, read);
            }
        }
        String inflated = new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        Assertions.assertTrue(inflated.contains("hello wörld"), inflated);
        Assertions.assertTrue(inflated.trim().endsWith("}"), "jzlib body truncated");
    }

    @Test
    public void testAnXmlResponseIsWritten() throws Exception {
        requestUri = "/entity/pkg/Thing.xml";
        Driver driver = new Driver();
        driver.setOutDoc(outDoc());

        driver.callWriteOutput();

        String body = body();
        Assertions.assertTrue(body.contains("hello wörld"), body);
        Assertions.assertEquals("text/xml", responseHeaders.get("content-type"));
    }

    @Test
    public void testAGzippedXmlResponseIsFinished() throws Exception {
        requestUri = "/entity/pkg/Thing.xml";
        requestHeaders.put("Accept-Encoding", "gzip");
        Driver driver = new Driver();
        driver.setOutDoc(outDoc());

        driver.callWriteOutput();

        // Only checks that the compressed XML decompresses and contains the value.
        Assertions.assertTrue(inflateGzip(responseBody.captured.toByteArray()).contains("hello wörld"));
    }

    @Test
    public void testABinResponseStreamsTheBinary() throws Exception {
        requestUri = "/entity/pkg/Thing.bin";
        NavajoFactory f = NavajoFactory.getInstance();
        Navajo n = f.createNavajo();
        Message m = f.createMessage(n, "Thing");
        byte[] payload = new byte[200000];
        for (int i = 0; i < payload.length; i++) {
            // Cycling through 0 to 250 (for example, i = 300 gives 49) gives a pattern that does
            // not line up with power-of-two chunk sizes, so a dropped, repeated or reordered chunk
            // would break the byte-exact comparison below.
            payload[i] = (byte) (i % 251);
        }
        Property p = f.createProperty(n, "blob", "binary", null, "", "out");
        Binary binary = new Binary(payload);
        // The assertion below expects this MIME type to come back as the response's Content-Type.
        binary.setMimeType("application/pdf");
        p.setAnyValue(binary);
        m.addProperty(p);
        n.addMessage(m);
        Driver driver = new Driver();
        driver.setOutDoc(n);

        driver.callWriteOutput();

        //Byte-exact comparison of the whole 200k payload.
        Assertions.assertArrayEquals(payload, responseBody.captured.toByteArray());
        Assertions.assertEquals("application/pdf", responseHeaders.get("Content-Type"));
        // For this uncompressed response the expected Content-Length is the raw payload size,
        // "200000".
        Assertions.assertEquals(String.valueOf(payload.length), responseHeaders.get("Content-Length"),
                "an uncompressed bin response should declare its length");
    }

    @Test
    public void testAGzippedBinResponseDeclaresNoContentLength() throws Exception {
        requestUri = "/entity/pkg/Thing.bin";
        requestHeaders.put("Accept-Encoding", "gzip");
        NavajoFactory f = NavajoFactory.getInstance();
        Navajo n = f.createNavajo();
        Message m = f.createMessage(n, "Thing");
        // An all-zero payload compresses far below its 100000 bytes, so the uncompressed size
        // would be the wrong Content-Length.
        byte[] payload = new byte[100000];
        Property p = f.createProperty(n, "blob", "binary", null, "", "out");
        p.setAnyValue(new Binary(payload));
        m.addProperty(p);
        n.addMessage(m);
        Driver driver = new Driver();
        driver.setOutDoc(n);

        driver.callWriteOutput();

        Assertions.assertNull(responseHeaders.get("Content-Length"),
                "a compressed bin response declared the uncompressed length");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The gzip body must decompress to exactly the original 100000 bytes.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(responseBody.captured.toByteArray()))) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > -1) {
                out.write(buf, 0, read);
            }
        }
        Assertions.assertArrayEquals(payload, out.toByteArray());
    }

    @Test
    public void testABinRequestWithNoBinaryIsNotAcceptable() throws Exception {
        requestUri = "/entity/pkg/Thing.bin";
        Driver driver = new Driver();
        // The document only has string and integer properties and no binary, so a .bin request has
        // nothing to stream.
        driver.setOutDoc(outDoc());

        driver.callWriteOutput();

        // The status must be 406, and no bytes may have been written to the body.
        Assertions.assertEquals(406, status);
        Assertions.assertEquals(0, responseBody.captured.size(), "a 406 must not carry a body fragment");
    }

    /**
     * Reads the whole gzip stream in 8192-byte blocks and decodes it as UTF-8. GZIPInputStream
     * throws if the stream ends early.
     */
    private static String inflateGzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > -1) {
                out.write(buf, 0, read);
            }
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }
}
