package com.priverix.navajo.document.test;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.json.JSONTML;
import com.priverix.navajo.document.json.JSONTMLFactory;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JSONTMLImpl shares one Jackson mapper across every call.
 *
 * These tests guard that:
 *
 * <ol>
 *   <li>per-request state such as the date format is not installed into the shared mapper,</li>
 *   <li>no {@code "java.lang."} type ids appear in the output, and the source of a parse is closed.</li>
 * </ol>
 */
public class TestJsonTmlSharedMapper {

    @BeforeEach
    public void setUp() {
        NavajoFactory.getInstance();
    }

    @AfterEach
    public void tearDown() {
        NavajoFactory.resetImplementation();
    }

    private Navajo docWithOneProperty(String type, String value) {
        NavajoFactory f = NavajoFactory.getInstance();
        Navajo n = f.createNavajo();
        Message m = f.createMessage(n, "Thing");
        n.addMessage(m);
        m.addProperty(f.createProperty(n, "field", type, value, "", "out"));
        return n;
    }

    private String format(JSONTML json, Navajo n) throws Exception {
        StringWriter w = new StringWriter();
        json.format(n, w, true);
        return w.toString();
    }

    @Test
    public void testTheFactoryStillHandsOutIndependentInstances() {
        JSONTML a = JSONTMLFactory.getInstance();
        JSONTML b = JSONTMLFactory.getInstance();
        // Per-request state is set on these, so the factory must never return a shared instance.
        assertNotSame(a, b, "per-request state must not be shared");
    }

    @Test
    public void testSettingADateFormatDoesNotMutateTheSharedMapper() throws Exception {
        // setDateFormat on an instance must leave the date format of the shared mapper untouched.
        Object sharedBefore = sharedMapperDateFormat();

        JSONTML json = JSONTMLFactory.getInstance();
        json.setDateFormat(new SimpleDateFormat("'YEAR-'yyyy"));

        assertSame(sharedBefore, sharedMapperDateFormat(),
                "setDateFormat replaced the date format on the mapper every other request shares");
    }

    private static Object sharedMapperDateFormat() throws Exception {
        Class<?> impl = Class.forName("com.priverix.navajo.document.json.impl.JSONTMLImpl");
        java.lang.reflect.Field f = impl.getDeclaredField("MAPPER");
        f.setAccessible(true);
        Object mapper = f.get(null);
        Object config = mapper.getClass().getMethod("getSerializationConfig").invoke(mapper);
        return config.getClass().getMethod("getDateFormat").invoke(config);
    }

    @Test
    public void testTheMapperDateFormatDoesNotActuallyReachNavajoDates() throws Exception {
        // A Navajo date is written the same with or without setDateFormat; pinned here so that any
        // change to that is a deliberate one.
        Navajo n = docWithOneProperty("date", "2026-10-19");

        JSONTML plain = JSONTMLFactory.getInstance();
        String withoutFormat = format(plain, n);

        JSONTML custom = JSONTMLFactory.getInstance();
        custom.setDateFormat(new SimpleDateFormat("'YEAR-'yyyy"));
        String withFormat = format(custom, n);

        assertEquals(withoutFormat, withFormat,
                "setDateFormat now reaches Navajo date output - if that is intentional, this test and "
                + "RESTMap's dateFormat attribute both need revisiting");
        assertFalse(withFormat.contains("YEAR-"), withFormat);
    }

    private static final String[][] SOME_TYPES = {
        // Navajo type, the value to store, and how it serialises.
        { "string", "hello", "\"hello\"" },
        { "integer", "42", "42" },
        { "float", "3.5", "3.5" },
        { "boolean", "true", "true" },
        { "long", "9999999999", "9999999999" },
        { "money", "12.34", "12.34" },
        { "percentage", "0.25", "0.25" },
        { "clocktime", "12:30", "\"12:30:00\"" },
    };

    @Test
    public void testNoTypeIdsAppearInTheOutput() throws Exception {
        for (String[] c : SOME_TYPES) {
            JSONTML json = JSONTMLFactory.getInstance();
            String out = format(json, docWithOneProperty(c[0], c[1]));
            assertTrue(out.contains("\"field\" : " + c[2]),
                    c[0] + " did not render as " + c[2] + ": " + out);
            assertFalse(out.contains("java.lang."), c[0] + " carries a type id: " + out);
        }
    }

    @Test
    public void testRoundTripThroughTheSharedMapper() throws Exception {
        // Write with one instance, read with another: both go through the shared MAPPER.
        JSONTML out = JSONTMLFactory.getInstance();
        String json = format(out, docWithOneProperty("string", "hello"));

        JSONTML in = JSONTMLFactory.getInstance();
        Navajo parsed = in.parse(new StringReader(json), "Thing");
        assertNotNull(parsed.getMessage("Thing"));
        assertEquals("hello", parsed.getMessage("Thing").getProperty("field").getValue());
    }

    // ---- JSON input stream lifecycle ----
    //
    // The source handed to parse must be closed exactly once, also when parsing fails.

    /** A stream that counts how often it is closed. */
    private static final class ClosingStream extends ByteArrayInputStream {
        final AtomicInteger closes = new AtomicInteger();

        ClosingStream(byte[] b) {
            super(b);
        }

        @Override
        public void close() throws java.io.IOException {
            closes.incrementAndGet();
            super.close();
        }
    }

    @Test
    public void testParsingAnInputStreamClosesIt() throws Exception {
        ClosingStream source = new ClosingStream("{\"field\":\"hello\"}".getBytes(StandardCharsets.UTF_8));
        JSONTMLFactory.getInstance().parse(source, "Thing");
        assertEquals(1, source.closes.get(),
                "the parser was not closed, so its buffers never went back to the recycler");
    }

    @Test
    public void testParsingAReaderClosesIt() throws Exception {
        AtomicInteger closes = new AtomicInteger();
        StringReader source = new StringReader("{\"field\":\"hello\"}") {
            @Override
            public void close() {
                closes.incrementAndGet();
                super.close();
            }
        };
        JSONTMLFactory.getInstance().parse(source, "Thing");
        assertEquals(1, closes.get(), "the parser was not closed");
    }

    @Test
    public void testAFailedParseStillClosesTheSource() {
        // A parse failure must still close the source.
        ClosingStream source = new ClosingStream("{ this is not json".getBytes(StandardCharsets.UTF_8));
        assertThrows(Exception.class, () -> JSONTMLFactory.getInstance().parse(source, "Thing"));
        assertEquals(1, source.closes.get(), "the source was left open after a parse failure");
    }
}
