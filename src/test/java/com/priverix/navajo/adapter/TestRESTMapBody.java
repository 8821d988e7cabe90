/*
 * Tests RESTMap in three areas: how it builds the request body, how its static charsetOf reads a
 * content type, and how getRawResult decodes the retained response. setUp obtains the
 * NavajoFactory singleton and then creates a new RESTMap for each test, and tearDown resets the
 * factory implementation. Request bodies are checked byte for byte against a reference JSON
 * rendering made here, and their MD5 and length against values recomputed from the returned data.
 * Response tests make no HTTP call; instead they write the private responseBinary and
 * responseCharset fields by reflection and then read getRawResult.
 */
package com.priverix.navajo.adapter;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.json.JSONTMLFactory;
import com.priverix.navajo.document.types.Binary;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Covers the Binary-based request body of RESTMap, its charset parsing and the
 * on-demand decoding of the raw result.
 */
public class TestRESTMapBody {

    /**
     * The instance under test is replaced before each test and cleared after it, so no test sees
     * another's state.
     */
    private RESTMap map;

    @BeforeEach
    public void setUp() {
        // This call only initialises the factory before RESTMap is constructed; the returned
        // instance is discarded.
        NavajoFactory.getInstance();
        map = new RESTMap();
    }

    @AfterEach
    public void tearDown() {
        map = null;
        // Resetting the implementation keeps a factory choice made during one test from carrying
        // into the next.
        NavajoFactory.resetImplementation();
    }

    /**
     * Builds a "Thing" message whose properties are text, num, optionally blob, then after, in
     * that order; the ö in text makes the UTF-8 body contain multi-byte characters.
     */
    private Navajo doc(boolean withBinary) {
        NavajoFactory f = NavajoFactory.getInstance();
        Navajo n = f.createNavajo();
        Message m = f.createMessage(n, "Thing");
        n.addMessage(m);
        m.addProperty(f.createProperty(n, "text", "string", "hello wörld", "", "out"));
        m.addProperty(f.createProperty(n, "num", "integer", "42", "", "out"));
        // A binary value makes the body long and of mixed content.
        if (withBinary) {
            Property p = f.createProperty(n, "blob", "binary", null, "", "out");
            // Fills 3000 bytes with i % 251, so the values run 0..250 and wrap (index 251 is 0
            // again) rather than repeating one byte.
            byte[] data = new byte[3000];
            for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251);
            p.setAnyValue(new Binary(data));
            m.addProperty(p);
        }
        m.addProperty(f.createProperty(n, "after", "string", "tail", "", "out"));
        return n;
    }

    /**
     * This is the reference body: n is formatted as JSON into a String with the flag set to true,
     * then encoded as UTF-8, and buildRequestBody must reproduce these bytes exactly.
     */
    private byte[] renderTheOldWay(Navajo n) throws Exception {
        Writer w = new StringWriter();
        JSONTMLFactory.getInstance().format(n, w, true);
        return w.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the MD5 as uppercase hex with two characters per byte via %02X (a byte 0x0A becomes
     * "0A"), the form that getHexDigest is compared against.
     */
    private static String md5(byte[] data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest(data)) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    // -------------------------------------------------------------------
    // buildRequestBody
    // -------------------------------------------------------------------

    @Test
    public void testTheRenderedBodyIsUnchanged() throws Exception {
        // The body is the document formatted as JSON, encoded as UTF-8.
        Navajo n = doc(false);
        assertArrayEquals(renderTheOldWay(n), map.buildRequestBody(n).getData());
    }

    @Test
    public void testTheRenderedBodyIsUnchangedWithABinaryProperty() throws Exception {
        // A binary makes the body long and of mixed content, so any change
        // in how it is rendered shows up in the bytes after it.
        Navajo n = doc(true);
        byte[] expected = renderTheOldWay(n);
        byte[] actual = map.buildRequestBody(n).getData();
        // Checking the length first gives a clearer failure than the array comparison when the
        // encoded binary grew or shrank.
        assertEquals(expected.length, actual.length, "body length changed, so the base64 was reordered or re-encoded");
        assertArrayEquals(expected, actual);
    }

    @Test
    public void testTextContentIsWrittenVerbatim() throws Exception {
        // With text content set, the expected body is only the UTF-8 bytes of that text and
        // ignores the document; "ö" takes two bytes, so any other encoding would change the array.
        map.setTextContent("plain wörld");
        byte[] expected = "plain wörld".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, map.buildRequestBody(doc(false)).getData());
    }

    @Test
    public void testTheBodyStreamIsClosedSoTheDigestIsComputed() throws Exception {
        // Binary only computes its MD5 when the stream is closed, so getLength()
        // and getHexDigest() below depend on RESTMap closing it.
        Binary body = map.buildRequestBody(doc(false));
        assertNotNull(body.getHexDigest(), "the Binary's stream was never closed, so no MD5 was computed");
    }

    @Test
    public void testTheDigestIsOfTheBodyAndNotOfNothing() throws Exception {
        Binary body = map.buildRequestBody(doc(true));
        byte[] data = body.getData();
        // Tying the Binary's own digest to md5 of the bytes it returns proves that the digest
        // covers the data actually held.
        assertEquals(md5(data), body.getHexDigest(),
                "the digest does not match the body - the stream was probably closed twice");
        assertNotEquals("D41D8CD98F00B204E9800998ECF8427E", body.getHexDigest(), "the digest is the MD5 of an empty input");
    }

    @Test
    public void testGetLengthMatchesTheBody() throws Exception {
        Binary body = map.buildRequestBody(doc(true));
        // getLength must equal the real byte count, here for the longer body that carries the
        // binary.
        assertEquals(body.getData().length, body.getLength());
    }

    // -------------------------------------------------------------------
    // charsetOf
    // -------------------------------------------------------------------

    @Test
    public void testCharsetDefaultsToUtf8() {
        // A null content type and one without a charset parameter both resolve to UTF-8.
        assertEquals(StandardCharsets.UTF_8, RESTMap.charsetOf(null));
        assertEquals(StandardCharsets.UTF_8, RESTMap.charsetOf("application/json"));
    }

    @Test
    public void testADeclaredCharsetIsHonoured() {
        assertEquals(StandardCharsets.ISO_8859_1, RESTMap.charsetOf("text/plain; charset=ISO-8859-1"));
        // The parameter may follow the semicolon with or without a space, and lower-case utf-8
        // resolves to the same constant.
        assertEquals(StandardCharsets.UTF_8, RESTMap.charsetOf("application/json;charset=utf-8"));
    }

    @Test
    public void testAQuotedCharsetIsHonoured() {
        // The double quotes around the name have to be stripped before the name is looked up.
        assertEquals(StandardCharsets.ISO_8859_1, RESTMap.charsetOf("text/plain; charset=\"ISO-8859-1\""));
    }

    @Test
    public void testAnUnknownCharsetFallsBackToUtf8() {
        assertEquals(StandardCharsets.UTF_8, RESTMap.charsetOf("text/plain; charset=not-a-charset"));
        // An empty value after "charset=" is treated like an unknown name, giving UTF-8 rather
        // than an exception.
        assertEquals(StandardCharsets.UTF_8, RESTMap.charsetOf("text/plain; charset="));
    }

    // -------------------------------------------------------------------
    // getRawResult - decoded on demand from the retained bytes
    // -------------------------------------------------------------------

    @Test
    public void testRawResultIsNullBeforeAnyCall() {
        // A fresh instance has no responseBinary, so there is nothing to decode.
        assertNull(map.getRawResult());
    }

    @Test
    public void testRawResultDecodesOnDemandWithTheResponseCharset() throws Exception {
        // ISO-8859-1 bytes only decode back to "café" if their charset is used.
        byte[] latin1 = "café".getBytes(StandardCharsets.ISO_8859_1);
        // Injects the response bytes and charset as if a call had just stored them.
        setResponse(new Binary(latin1), StandardCharsets.ISO_8859_1);

        assertEquals("café", map.getRawResult());

        // Repeated access returns the same decoded string.
        assertSame(map.getRawResult(), map.getRawResult());
    }

    @Test
    public void testTheCharsetActuallyChangesTheDecoding() throws Exception {
        // é is two bytes in UTF-8, so reading it as ISO-8859-1 yields two characters.
        byte[] utf8 = "café".getBytes(StandardCharsets.UTF_8);
        setResponse(new Binary(utf8), StandardCharsets.UTF_8);
        assertEquals("café", map.getRawResult());

        // Using a separate instance keeps the string already decoded in map from hiding the effect
        // of the other charset.
        RESTMap wrong = new RESTMap();
        setResponse(wrong, new Binary(utf8), StandardCharsets.ISO_8859_1);
        // "café" in UTF-8 is 5 bytes (c, a, f and two for é), and ISO-8859-1 maps each byte to one
        // character, giving length 5 instead of 4.
        assertEquals(5, wrong.getRawResult().length(),
                "decoding UTF-8 as ISO-8859-1 should widen the 2-byte e-acute into two characters");
    }

    // -------------------------------------------------------------------
    // helpers
    // -------------------------------------------------------------------

    private void setResponse(Binary body, Charset charset) throws Exception {
        setResponse(map, body, charset);
    }

    private static void setResponse(RESTMap target, Binary body, Charset charset) throws Exception {
        // These field names must match RESTMap's private fields exactly; a rename shows up here as
        // a NoSuchFieldException at run time, not as a compile error.
        Field binary = RESTMap.class.getDeclaredField("responseBinary");
        binary.setAccessible(true);
        binary.set(target, body);

        Field cs = RESTMap.class.getDeclaredField("responseCharset");
        cs.setAccessible(true);
        // Both fields are set because getRawResult needs the bytes and the charset to decode them
        // together.
        cs.set(target, charset);
    }
}
