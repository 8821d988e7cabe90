/*
 * Checks the etag a Message produces from its rendered content: it is a lowercase 32-character hex
 * string, it repeats for equal content, it is stored on the message until cleared, and it equals
 * the MD5 digest of the UTF-8 bytes that write emits. Each test gets a fresh document from setUp
 * and resets the factory afterwards. Expected digests are built here with MessageDigest and
 * per-byte formatting, so the reference rests on the standard library alone.
 */
package com.priverix.navajo.document.test;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;

import java.math.BigInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestEtag {

    /**
     * Document for the current test; it is replaced before each test and dropped afterwards.
     */
    private Navajo doc;

    @BeforeEach
    public void setUp() {
        this.doc = NavajoFactory.getInstance().createNavajo();
    }

    @AfterEach
    public void tearDown() {
        this.doc = null;
        // Paired with setUp so that the next test's getInstance call starts after a reset.
        NavajoFactory.resetImplementation();
    }

    /**
     * Builds a message with a single string property P holding the given value and attaches it to
     * the shared document.
     */
    private Message message(String name, String propertyValue) {
        NavajoFactory f = NavajoFactory.getInstance();
        Message m = f.createMessage(this.doc, name);
        m.addProperty(f.createProperty(this.doc, "P", "string", propertyValue, "", ""));
        this.doc.addMessage(m);
        return m;
    }

    @Test
    public void testAnEtagIsAlwaysThirtyTwoHexCharacters() {
        // Try enough different contents that a digest with a leading zero nibble is certain to occur.
        for (int i = 0; i < 2000; i++) {
            // A new document on each iteration keeps earlier messages from piling up in one
            // document.
            Navajo d = NavajoFactory.getInstance().createNavajo();
            NavajoFactory f = NavajoFactory.getInstance();
            Message m = f.createMessage(d, "Thing");
            m.addProperty(f.createProperty(d, "P", "string", "v" + i, "", ""));
            d.addMessage(m);
            String etag = m.generateEtag();
            assertNotNull(etag);
            // An MD5 digest is 16 bytes, so full-width hex is 32 characters; anything shorter
            // means leading zeros were dropped.
            assertEquals(32, etag.length(), "etag for v" + i + " is not a fixed-width MD5: " + etag);
            assertTrue(etag.matches("[0-9a-f]{32}"), "lowercase hex: " + etag);
        }
    }

    @Test
    public void testBigIntegerFormattingWouldHaveStrippedLeadingZeros() {
        // BigInteger.toString(16) drops leading zeros, so it cannot serve as a fixed-width formatter.
        int shortened = 0;
        for (int i = 0; i < 2000; i++) {
            byte[] digest = new byte[16];
            // For example, i = 1 gives a first byte of 0x01, whose hex "1" loses its leading zero,
            // so the string is 31 characters long; i = 16 gives 0x10 and the full 32.
            digest[0] = (byte) (i % 256); // a leading zero byte every 256 iterations
            // Signum 1 reads the bytes as an unsigned magnitude, so a high bit in byte 0 does not
            // make the number negative.
            String s = new BigInteger(1, digest).toString(16);
            if (s.length() != 32) {
                shortened++;
            }
        }
        assertTrue(shortened > 0,
                "BigInteger.toString(16) drops leading zeros, which is why the etag was not always 32 characters");
    }

    @Test
    public void testTheSameContentGivesTheSameEtag() {
        Message a = message("Thing", "value");
        String first = a.generateEtag();
        assertEquals(first, a.generateEtag(), "stable across calls");

        // A second document shows that the etag follows the message content, not the document that
        // owns it.
        Navajo other = NavajoFactory.getInstance().createNavajo();
        NavajoFactory f = NavajoFactory.getInstance();
        Message b = f.createMessage(other, "Thing");
        b.addProperty(f.createProperty(other, "P", "string", "value", "", ""));
        other.addMessage(b);
        assertEquals(first, b.generateEtag(), "an identical message in another document hashes the same");
    }

    @Test
    public void testDifferentContentGivesADifferentEtag() {
        // Both messages join this.doc; the name and the value both differ, so the test does not
        // show which of them changes the etag.
        assertNotEquals(message("Thing", "one").generateEtag(), message("Other", "two").generateEtag());
    }

    @Test
    public void testGenerateEtagSetsTheEtagField() {
        Message m = message("Thing", "value");
        String generated = m.generateEtag();
        assertEquals(generated, m.getEtag());
        // After clearEtag, getEtag is expected to return null.
        m.clearEtag();
        assertNull(m.getEtag());
    }

    @Test
    public void testTheEtagIsComputedOverUtf8RegardlessOfTheDefaultCharset() throws Exception {
        // The etag must be the MD5 of the UTF-8 rendering, independent of the platform default charset.
        Message m = message("Thing", "waarde-éè€-你好");

        // The euro sign and the CJK characters take multi-byte UTF-8 encodings, so hashing another
        // charset's bytes would give a different reference.
        java.io.StringWriter rendered = new java.io.StringWriter();
        m.write(rendered);
        java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
        md5.update(rendered.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder();
        for (byte b : md5.digest()) {
            // %02x pads each byte to two digits, which keeps the reference at exactly 32
            // characters.
            expected.append(String.format("%02x", b));
        }

        assertEquals(expected.toString(), m.generateEtag(),
                "the etag must be the MD5 of the UTF-8 rendering, not of the platform default encoding "
                + "(default here is " + java.nio.charset.Charset.defaultCharset().name() + ")");
    }

    @Test
    public void testNonAsciiContentHashesDifferentlyUnderADifferentCharset() throws Exception {
        // The same non-ASCII content hashes differently under another charset.
        Message m = message("Thing", "café");
        java.io.StringWriter rendered = new java.io.StringWriter();
        m.write(rendered);

        java.security.MessageDigest utf8 = java.security.MessageDigest.getInstance("MD5");
        utf8.update(rendered.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.security.MessageDigest latin1 = java.security.MessageDigest.getInstance("MD5");
        // ISO-8859-1 encodes é as one byte while UTF-8 uses two, so the byte arrays, and with them
        // the digests, differ.
        latin1.update(rendered.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));

        // Unpadded BigInteger hex is enough here because the test only checks that the two values
        // differ.
        assertNotEquals(new java.math.BigInteger(1, utf8.digest()).toString(16),
                        new java.math.BigInteger(1, latin1.digest()).toString(16),
                        "fixture check: this content really does hash differently per charset, which is what "
                        + "made the etag unstable across the cluster");
    }

    @Test
    public void testALargeMessageHashesCorrectly() throws Exception {
        // Compares generateEtag on a large message against the render-then-hash result.
        NavajoFactory f = NavajoFactory.getInstance();
        // An array root holding 500 elements of 10 properties each, 5000 properties in all.
        Message root = f.createMessage(this.doc, "Things");
        root.setType("array");
        for (int i = 0; i < 500; i++) {
            Message el = f.createMessage(this.doc, "Things");
            el.setType("array_element");
            for (int p = 0; p < 10; p++) {
                el.addProperty(f.createProperty(this.doc, "P" + p, "string", "value-" + i + "-" + p, "", ""));
            }
            root.addMessage(el);
        }
        this.doc.addMessage(root);

        java.io.StringWriter rendered = new java.io.StringWriter();
        root.write(rendered);
        // Guards the fixture itself, so the comparison really runs over a rendering longer than
        // 100000 characters.
        assertTrue(rendered.toString().length() > 100000, "fixture is actually large: " + rendered.toString().length());

        java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
        md5.update(rendered.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder();
        for (byte b : md5.digest()) {
            expected.append(String.format("%02x", b));
        }

        // The etag of the root must cover every nested element, matching the digest of the full
        // rendering.
        assertEquals(expected.toString(), root.generateEtag(),
                "streaming through the digest gives the same answer as rendering first");
    }
}
