/*
 * Checks that ScriptRunnerImpl.finishAccess, given an access and the name its pool thread had
 * before, puts that name back on the thread and takes the access out of the runner's active set,
 * whether the script listener is absent, returns normally or throws. Each test gets a fresh runner
 * and a thread renamed in setUp, installs a listener by reflection, calls finishAccess and then
 * inspects the thread name, the listener's call count and getAccessSet(). tearDown puts back the
 * name the thread had before setUp, so the renaming does not leak into later tests run on the same
 * thread.
 */
package com.priverix.navajo.server.impl;

import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.server.enterprise.scheduler.ScriptListenerRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * {@code ScriptRunnerImpl.finishAccess} must restore the pool thread's name and
 * release the access even when the afterScript hook is missing or throws.
 */
public class TestScriptRunnerFinishAccess {

    /**
     * The name finishAccess is asked to restore; it differs from the name setUp gives the thread,
     * so a name left unchanged fails the equality checks.
     */
    private static final String ORIGINAL_THREAD_NAME = "pool-worker-7";

    private ScriptRunnerImpl runner;
    private String nameBefore;

    /**
     * Writes the private scriptListener field so a test can install null or a proxy; it needs
     * runner to exist already, so call it only after setUp.
     */
    private void setScriptListener(ScriptListenerRegistry listener) throws Exception {
        final Field f = ScriptRunnerImpl.class.getDeclaredField("scriptListener");
        f.setAccessible(true);
        f.set(runner, listener);
    }

    /** A ScriptListenerRegistry that counts its afterScript calls - and can throw. */
    private ScriptListenerRegistry listener(final AtomicInteger calls, final boolean throwing) {
        // The count is incremented before the throw, so the throwing tests can still prove the
        // hook was reached (calls equals 1).
        InvocationHandler handler = (proxy, method, args) -> {
            if ("afterScript".equals(method.getName())) {
                calls.incrementAndGet();
                if (throwing) {
                    throw new IllegalStateException("listener bundle is going away");
                }
                return Boolean.TRUE;
            }
            // Anything else the interface grows is not this test's concern.
            Class<?> returnType = method.getReturnType();
            if (returnType == boolean.class) {
                return Boolean.FALSE;
            }
            return null;
        };
        return (ScriptListenerRegistry) Proxy.newProxyInstance(
                ScriptListenerRegistry.class.getClassLoader(),
                new Class<?>[] { ScriptListenerRegistry.class },
                handler);
    }

    @BeforeEach
    public void setUp() {
        runner = new ScriptRunnerImpl();
        nameBefore = Thread.currentThread().getName();
        // Stands in for the name a finished request leaves on the thread; restoration is proven by
        // this name being replaced with ORIGINAL_THREAD_NAME.
        Thread.currentThread().setName("navajo/some-dead-access-id");
    }

    @AfterEach
    public void tearDown() {
        Thread.currentThread().setName(nameBefore);
        runner = null;
    }

    @Test
    public void testAnUnboundListenerDoesNotTakeTheWindUpDownWithIt() throws Exception {
        setScriptListener(null);
        Access access = new Access();

        Assertions.assertDoesNotThrow(() -> runner.finishAccess(access, ORIGINAL_THREAD_NAME));
        Assertions.assertEquals(ORIGINAL_THREAD_NAME, Thread.currentThread().getName(),
                "the thread name must be restored, or this pool thread carries a dead request's access id for the rest of its life");
        Assertions.assertTrue(access.isFinished());
    }

    @Test
    public void testAThrowingListenerDoesNotTakeTheWindUpDownWithIt() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        setScriptListener(listener(calls, true));
        Access access = new Access();

        Assertions.assertDoesNotThrow(() -> runner.finishAccess(access, ORIGINAL_THREAD_NAME));
        Assertions.assertEquals(1, calls.get(), "the hook was called");
        Assertions.assertEquals(ORIGINAL_THREAD_NAME, Thread.currentThread().getName(),
                "and the thread name is still restored");
    }

    @Test
    public void testTheHookRunsAndTheAccessIsReleasedOnTheHappyPath() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        setScriptListener(listener(calls, false));
        Access access = new Access();
        // Without adding the access first, the later check that it is absent from the set would
        // pass whether or not finishAccess removed anything.
        runner.getAccessSet().add(access);

        runner.finishAccess(access, ORIGINAL_THREAD_NAME);

        Assertions.assertEquals(1, calls.get());
        Assertions.assertFalse(runner.getAccessSet().contains(access), "the access is removed from the active set");
        Assertions.assertEquals(ORIGINAL_THREAD_NAME, Thread.currentThread().getName());
    }

    @Test
    public void testTheAccessIsReleasedEvenWhenTheHookThrows() throws Exception {
        setScriptListener(listener(new AtomicInteger(), true));
        Access access = new Access();
        runner.getAccessSet().add(access);

        runner.finishAccess(access, ORIGINAL_THREAD_NAME);

        Assertions.assertFalse(runner.getAccessSet().contains(access));
    }

    @Test
    public void testANullOriginalNameLeavesTheThreadNameAlone() throws Exception {
        setScriptListener(null);
        // Captured after setUp's rename, so this is the request-style name, which must survive a
        // null original name.
        final String current = Thread.currentThread().getName();
        runner.finishAccess(new Access(), null);
        Assertions.assertEquals(current, Thread.currentThread().getName());
    }
}
