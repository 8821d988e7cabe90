package com.priverix.navajo.script.api;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The rule {@code getThread} makes statements about: which thread an accessing
 * object belongs to, captured where it was created. For a child that is the
 * thread creating it, which need not be the thread the parent was built on.
 */
public class TestAccessCreateChild {

    @Test
    public void testCreatingAChildFromAnotherThreadLeavesTheParentAlone() throws Exception {
        Access parent = new Access();
        Thread parentThread = parent.getThread();
        Assertions.assertSame(Thread.currentThread(), parentThread,
                "the constructor records the creating thread");

        // AtomicReference carries the values set on the other thread back to this one.
        AtomicReference<Access> child = new AtomicReference<>();
        AtomicReference<Thread> childThread = new AtomicReference<>();
        // The child is created on another thread so the thread it records can differ from the
        // parent's; on one thread both would record the same thread and the test could not tell
        // them apart.
        Thread other = new Thread(() -> {
            child.set(parent.createChild());
            childThread.set(Thread.currentThread());
        }, "other-thread");
        other.start();
        // The join has a 10 second limit, so a stuck thread shows up as a null child in the next
        // assertion rather than a hung test.
        other.join(10000);

        Assertions.assertNotNull(child.get(), "the child was created");
        Assertions.assertSame(childThread.get(), child.get().getThread(),
                "the child records the thread that created it");
        Assertions.assertSame(parentThread, parent.getThread(),
                "and the parent still records its own - creating a child must not relabel " +
                "the thread of the access it was created from");
    }

    @Test
    public void testTheChildInheritsTheIdentifyingFields() {
        Access parent = new Access();
        parent.setUsername("alice");
        parent.setTenant("tenantA");
        parent.setIpAddress("10.0.0.1");

        Access child = parent.createChild();

        Assertions.assertEquals("alice", child.getUsername());
        Assertions.assertEquals("tenantA", child.getTenant());
        Assertions.assertEquals("10.0.0.1", child.getIpAddress());
        // the link itself: the child points back at its parent but has an
        // id of its own
        Assertions.assertEquals(parent.getAccessId(), child.getParentAccessId(),
                "and points back at its parent");
        Assertions.assertNotEquals(parent.getAccessId(), child.getAccessId(),
                "with an id of its own");
    }

    @Test
    public void testAChildCreatedOnTheSameThreadRecordsThatThread() {
        Access parent = new Access();
        Access child = parent.createChild();
        // With no second thread involved, parent and child both record the current thread.
        Assertions.assertSame(Thread.currentThread(), child.getThread());
        Assertions.assertSame(Thread.currentThread(), parent.getThread());
    }
}
