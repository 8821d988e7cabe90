package com.priverix.navajo.document.test;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * {@link Message#getAllProperties()} and {@link Message#getAllMessages()} return copies;
 * {@link Message#properties()} / {@link Message#messages()} return live, unmodifiable views.
 */
public class TestMessageViews {

    private Navajo doc;
    private Message message;

    @BeforeEach
    public void setUp() {
        NavajoFactory f = NavajoFactory.getInstance();
        this.doc = f.createNavajo();
        this.message = f.createMessage(this.doc, "Thing");
        this.message.addProperty(f.createProperty(this.doc, "A", "string", "a", "", ""));
        this.message.addProperty(f.createProperty(this.doc, "B", "string", "b", "", ""));
        this.message.addMessage(f.createMessage(this.doc, "Sub1"));
        this.message.addMessage(f.createMessage(this.doc, "Sub2"));
        this.doc.addMessage(this.message);
    }

    @AfterEach
    public void tearDown() {
        this.doc = null;
        this.message = null;
        NavajoFactory.resetImplementation();
    }

    @Test
    public void testTheViewsHaveTheSameContentsAsTheCopies() {
        assertEquals(this.message.getAllProperties(), this.message.properties());
        assertEquals(this.message.getAllMessages(), this.message.messages());

        assertEquals(2, this.message.properties().size());
        assertEquals(2, this.message.messages().size());
    }

    @Test
    public void testTheViewsAreViewsAndTheAccessorsAreCopies() {
        List<Property> copy = this.message.getAllProperties();
        List<Property> view = this.message.properties();

        this.message.addProperty(NavajoFactory.getInstance().createProperty(this.doc, "C", "string", "c", "", ""));

        // A copy does not see later changes to the message; a view does.
        assertEquals(2, copy.size(), "a copy taken before the addition does not see it");
        assertEquals(3, view.size(), "a view does");
    }

    @Test
    public void testTheViewsTrackTheMessage() {
        List<Message> view = this.message.messages();
        assertEquals(2, view.size());

        this.message.addMessage(NavajoFactory.getInstance().createMessage(this.doc, "Sub3"));

        assertEquals(3, view.size(), "the view reflects the addition");
    }

    @Test
    public void testTheViewsAreNotModifiable() {
        final Property extra = NavajoFactory.getInstance().createProperty(this.doc, "X", "string", "x", "", "");
        assertThrows(UnsupportedOperationException.class, () -> this.message.properties().add(extra));
        assertThrows(UnsupportedOperationException.class, () -> this.message.messages().clear());
    }

    @Test
    public void testAnEmptyMessageYieldsEmptyViews() {
        Message empty = NavajoFactory.getInstance().createMessage(this.doc, "Empty");

        assertTrue(empty.properties().isEmpty());
        assertTrue(empty.messages().isEmpty());
        // A message with no children must not allocate to answer "what are your children".
        assertSame(empty.properties(), empty.properties(), "the empty answer is a shared constant, so it allocates nothing at all");
        assertSame(empty.messages(), empty.messages());
    }

    /**
     * Reads the backing {@code propertyList} field directly, because {@code getAllProperties()} returns a
     * fresh copy - so only a {@code null} field proves that a read did not publish the list.
     */
    private static Object propertyListOf(Message m) throws Exception {
        Class<?> c = m.getClass();
        while (c != null) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField("propertyList");
                f.setAccessible(true);
                return f.get(m);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new AssertionError("propertyList not found on " + m.getClass());
    }

    @Test
    public void testGetAllPropertiesDoesNotCreateTheBackingList() throws Exception {
        // Reading an empty message must not allocate and publish its backing list.
        Message empty = NavajoFactory.getInstance().createMessage(this.doc, "Empty");

        assertTrue(empty.getAllProperties().isEmpty());
        assertNull(propertyListOf(empty),
                "reading the properties of an empty message must not allocate and publish its backing list");
    }

    @Test
    public void testGetAllPropertiesStillReturnsAModifiableCopy() {
        // getAllProperties returns a copy the caller may modify without affecting the message.
        List<Property> copy = this.message.getAllProperties();
        copy.clear();

        assertEquals(2, this.message.getAllProperties().size(),
                "the caller got a copy, so clearing it leaves the message alone");
    }

    @Test
    public void testConcurrentReadsOfAnEmptyMessageNeverPublishTheList() throws Exception {
        // Whether concurrent readers collide depends on timing; the field staying null is what can be
        // asserted deterministically.
        final int threads = 16;
        final int messages = 200;
        final java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(threads);
        final AtomicInteger failures = new AtomicInteger();
        final List<Message> shared = new ArrayList<Message>();
        for (int i = 0; i < messages; i++) {
            shared.add(NavajoFactory.getInstance().createMessage(this.doc, "Shared" + i));
        }

        for (int t = 0; t < threads; t++) {
            Thread thread = new Thread(() -> {
                try {
                    go.await(5, java.util.concurrent.TimeUnit.SECONDS);
                    for (Message m : shared) {
                        // Must read as empty, not throw mid-iteration as a half-built list would.
                        if (!m.getAllProperties().isEmpty()) {
                            failures.incrementAndGet();
                        }
                        if (!m.properties().isEmpty()) {
                            failures.incrementAndGet();
                        }
                    }
                } catch (Throwable ex) {
                    failures.incrementAndGet();
                } finally {
                    done.countDown();
                }
            }, "reader-" + t);
            thread.setDaemon(true);
            thread.start();
        }
        go.countDown();
        assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS));

        assertEquals(0, failures.get(), "no reader saw a wrong answer or threw");
        for (Message m : shared) {
            assertNull(propertyListOf(m),
                    "after " + threads + " threads read it, " + m.getName() + " still has no backing list");
        }
    }

    @Test
    public void testIteratingAViewWhileMutatingFails() {
        // The view shares the list's iterators, so fail-fast still applies: a write during iteration
        // must surface as ConcurrentModificationException rather than silently skip or revisit.
        this.message.addProperty(NavajoFactory.getInstance().createProperty(this.doc, "C", "string", "c", "", ""));
        assertThrows(ConcurrentModificationException.class, () -> {
            for (Property p : this.message.properties()) {
                this.message.removeProperty(p);
            }
        });

        // And the copy is the way to do it.
        for (Property p : this.message.getAllProperties()) {
            this.message.removeProperty(p);
        }
        assertTrue(this.message.properties().isEmpty());
    }
}
