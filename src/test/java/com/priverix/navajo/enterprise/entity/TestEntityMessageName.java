/*
 * Checks that Entity.getMessageName returns the part of entityName after its last dot, and keeps
 * returning it when entityName is rewritten by reflection, whether in sequence or concurrently
 * with readers. The helper entity(name) builds a one-message definition named after that last
 * segment. The other two tests register an entity and run EntityValidator over a document. One
 * reaches the private clean method by reflection to check that a plain message matched against an
 * array definition is removed without an exception. The other runs cleanAndValidateOutDoc on an
 * Access's out-doc and checks which messages and properties remain.
 */
package com.priverix.navajo.enterprise.entity;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.script.api.Access;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests for {@link Entity#getMessageName()}, the part of the entity name after its last dot,
 * and for cleaning documents against an entity's definition.
 */
public class TestEntityMessageName {

    /**
     * A fresh manager for each test, so the entities registered in the cleaning tests stay within
     * that test.
     */
    private EntityManager manager;

    @BeforeEach
    public void setUp() throws Exception {
        manager = new EntityManager();
        manager.activate(null);
    }

    @AfterEach
    public void tearDown() {
        this.manager.deactivate();
        this.manager = null;
        NavajoFactory.resetImplementation();
    }

    /**
     * Builds a definition with one message named after the last segment, one string property with
     * the segment plus "Field" as its name, and a GET operation whose script is the full name plus
     * "Get"; for example, "pkg.Alpha" gives the message "Alpha", the property "AlphaField" and
     * "pkg.AlphaGet".
     */
    private Entity entity(String name) throws Exception {
        NavajoFactory f = NavajoFactory.getInstance();
        Navajo definition = f.createNavajo();
        // The definition holds the message under the last segment of the name.
        String leaf = name.substring(name.lastIndexOf('.') + 1);
        Message msg = f.createMessage(definition, leaf);
        msg.addProperty(f.createProperty(definition, leaf + "Field", "string", "", "", ""));
        definition.addMessage(msg);
        definition.addOperation(f.createOperation(definition, "GET", name + "Get",
                Collections.emptySet(), "get"));
        return new Entity(name, definition);
    }

    @Test
    public void testAnUnversionedNameIsItsOwnMessageName() throws Exception {
        Assertions.assertEquals("Alpha", entity("Alpha").getMessageName());
    }

    @Test
    public void testThePackageIsStripped() throws Exception {
        Assertions.assertEquals("Alpha", entity("pkg.Alpha").getMessageName());
    }

    @Test
    public void testOnlyTheLastDotMatters() throws Exception {
        Assertions.assertEquals("Alpha", entity("deep.pkg.path.Alpha").getMessageName());
    }

    @Test
    public void testATrailingDotYieldsAnEmptyName() throws Exception {
        Assertions.assertEquals("", entity("pkg.").getMessageName());
    }

    @Test
    public void testRepeatedCallsAgree() throws Exception {
        // A hundred calls on the same entity must all equal the first one, whether the value is
        // recomputed or stored.
        Entity e = entity("pkg.Alpha");
        String first = e.getMessageName();
        for (int i = 0; i < 100; i++) {
            Assertions.assertEquals(first, e.getMessageName());
        }
    }

    /**
     * {@code entityName} can change after construction; {@code getMessageName()} must follow it.
     */
    @Test
    public void testReassigningEntityNameDirectlyIsPickedUp() throws Exception {
        Entity e = entity("pkg.Alpha");
        Assertions.assertEquals("Alpha", e.getMessageName());
        // Writing the private field directly skips any setter, so a value computed at construction
        // or on an earlier call would be left stale.
        Field f = Entity.class.getDeclaredField("entityName");
        f.setAccessible(true);
        f.set(e, "other.Beta");
        Assertions.assertEquals("Beta", e.getMessageName(),
                "getMessageName() returned a value derived from the previous entityName");
    }

    @Test
    public void testReassigningToAnUnversionedNameIsPickedUp() throws Exception {
        Entity e = entity("pkg.Alpha");
        // The result is discarded; calling it before the change makes sure any value computed on
        // first use already exists when the name is changed.
        e.getMessageName();
        Field f = Entity.class.getDeclaredField("entityName");
        f.setAccessible(true);
        f.set(e, "Gamma");
        Assertions.assertEquals("Gamma", e.getMessageName());
    }

    @Test
    public void testConcurrentReadersNeverSeeAMismatchedPair() throws Exception {
        Entity e = entity("pkg.Alpha");
        Field f = Entity.class.getDeclaredField("entityName");
        f.setAccessible(true);

        // Eight readers and one writer, so the pool is sized at readers + 1 to run them all at
        // once.
        int readers = 8;
        CountDownLatch start = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(readers);
        // StringBuilder isn't thread-safe, so every append below is synchronized on it.
        StringBuilder failures = new StringBuilder();
        ExecutorService pool = Executors.newFixedThreadPool(readers + 1);
        try {
            pool.submit(() -> {
                try {
                    start.await();
                    for (int i = 0; i < 20000; i++) {
                        // Even iterations write "pkg.Alpha" and odd ones "other.Beta", 20000
                        // writes in all.
                        f.set(e, i % 2 == 0 ? "pkg.Alpha" : "other.Beta");
                    }
                } catch (Exception ignored) {
                    // Any exception just ends the writer; the readers are judged only on the
                    // values they see.
                    return null;
                }
                return null;
            });
            for (int r = 0; r < readers; r++) {
                pool.submit(() -> {
                    try {
                        start.await();
                        for (int i = 0; i < 20000; i++) {
                            // A value mixing the two names would fail here; for example, the dot
                            // position of "other.Beta" (5) applied to "pkg.Alpha" gives
                            // substring(6), which is "pha".
                            String name = e.getMessageName();
                            if (!"Alpha".equals(name) && !"Beta".equals(name)) {
                                synchronized (failures) {
                                    failures.append("saw ").append(name).append('\n');
                                }
                                // A reader stops at its first bad value, so each reader adds at
                                // most one line.
                                return null;
                            }
                        }
                    } catch (Exception ignored) {
                        // the reader just stops
                    } finally {
                        // Only readers count down, so done waits for the readers and not for the
                        // writer.
                        done.countDown();
                    }
                    return null;
                });
            }
            // One countdown releases the writer and all readers together, so their loops overlap.
            start.countDown();
            Assertions.assertTrue(done.await(30, TimeUnit.SECONDS), "readers did not finish");
            Assertions.assertEquals("", failures.toString(),
                    "a reader saw a message name derived from a different entityName");
        } finally {
            // shutdownNow interrupts the writer too if it is still looping.
            pool.shutdownNow();
        }
    }

    /**
     * Cleaning a plain message against an array definition of the same name must not throw.
     */
    @Test
    public void testAnArrayNessMismatchDoesNotNpe() throws Exception {
        NavajoFactory f = NavajoFactory.getInstance();

        // An array entity: the properties live in the element definition.
        Navajo definition = f.createNavajo();
        // The outer "Thing" message has type array, and its properties hang off a separate
        // definition message, with "field" as its only property.
        Message arrayDef = f.createMessage(definition, "Thing");
        arrayDef.setType("array");
        Message elementDef = f.createMessage(definition, "Thing", "definition");
        elementDef.addProperty(f.createProperty(definition, "field", "string", "", "", "out"));
        arrayDef.setDefinitionMessage(elementDef);
        definition.addMessage(arrayDef);
        definition.addOperation(f.createOperation(definition, "GET", "ThingGet",
                Collections.emptySet(), "get"));

        Entity e = new Entity("pkg.Thing", definition);
        this.manager.registerEntity(e);

        // A plain, non-array message with the same name.
        Navajo doc = f.createNavajo();
        // Has the same name as the definition, but is a plain message, with "field" set directly
        // on it.
        Message simple = f.createMessage(doc, "Thing");
        simple.addProperty(f.createProperty(doc, "field", "string", "v", "", "out"));
        doc.addMessage(simple);

        // clean() is private, so reach it by reflection.
        Method clean = EntityValidator.class.getDeclaredMethod(
                "clean", Entity.class, Navajo.class, String.class, boolean.class, String.class);
        clean.setAccessible(true);

        try {
            clean.invoke(null, e, doc, "request", false, "0");
        } catch (InvocationTargetException ite) {
            throw new AssertionError("clean() threw " + ite.getCause().getClass().getName()
                    + " on an array-ness mismatch", ite.getCause());
        }
        // maskMessage() drops the array mismatch rather than hitting it with an NPE.
        Assertions.assertNull(doc.getMessage("Thing"),
                "maskMessage should have removed the array-ness mismatched message");
    }

    /**
     * The array-ness guard must not stop a matching message from being cleaned.
     */
    @Test
    public void testAMatchingMessageIsStillCleaned() throws Exception {
        NavajoFactory f = NavajoFactory.getInstance();

        Navajo definition = f.createNavajo();
        // The definition lists only "keep", so any other property in the Thing message is outside
        // it.
        Message def = f.createMessage(definition, "Thing");
        def.addProperty(f.createProperty(definition, "keep", "string", "", "", "out"));
        definition.addMessage(def);
        definition.addOperation(f.createOperation(definition, "GET", "ThingGet",
                Collections.emptySet(), "get"));
        Entity e = new Entity("pkg.Thing", definition);
        this.manager.registerEntity(e);

        Navajo outDoc = f.createNavajo();
        Message m = f.createMessage(outDoc, "Thing");
        m.addProperty(f.createProperty(outDoc, "keep", "string", "v", "", "out"));
        // Not in the definition, so a correct clean() must remove it:
        m.addProperty(f.createProperty(outDoc, "drop", "string", "v", "", "out"));
        outDoc.addMessage(m);
        // Something else again, which is removed outright:
        outDoc.addMessage(f.createMessage(outDoc, "Stray"));

        // cleanAndValidateOutDoc reads the document to clean from the Access, so the out-doc is
        // set on it first.
        Access access = new Access();
        access.setOutDoc(outDoc);

        // Works on outDoc in place; the assertions below read the same object back.
        EntityValidator.cleanAndValidateOutDoc(e, "0", access);

        Assertions.assertNull(outDoc.getMessage("Stray"), "the stray message survived");
        Message cleaned = outDoc.getMessage("Thing");
        Assertions.assertNotNull(cleaned, "the entity's own message was removed");
        // A property named in the definition must survive next to the removal of "drop".
        Assertions.assertNotNull(cleaned.getProperty("keep"));
        Assertions.assertNull(cleaned.getProperty("drop"), "a property absent from the definition survived the mask");
    }
}
