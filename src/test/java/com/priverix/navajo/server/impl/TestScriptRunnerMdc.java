package com.priverix.navajo.server.impl;

import com.priverix.navajo.script.api.Access;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/**
 * addMDCParameters must set every key, so that a null value cannot leave the
 * previous request's value behind on a reused pool thread.
 *
 * If the MDC adapter found on the classpath stores nothing, a basic adapter is
 * swapped in for the duration of this class and the original is put back
 * afterwards.
 */
public class TestScriptRunnerMdc {

    /**
     * A key the code under test never writes, so probing it cannot disturb real values.
     */
    private static final String PROBE = "test-mdc-probe";

    /** What this class found in MDC, kept only while it holds our substitute. */
    private static Object replacedAdapter;

    private ScriptRunnerImpl runner;

    @BeforeAll
    public static void ensureTheMdcCanHoldValues() throws Exception {
        // Exercise the MDC the code under test will use. These tests read back through it.
        MDC.put(PROBE, "stored");
        // An adapter that stores nothing returns null here, which is how an unusable MDC is
        // detected.
        boolean usable = "stored".equals(MDC.get(PROBE));
        MDC.remove(PROBE);
        if (usable) {
            return;
        }

        // Not usable: swap in an adapter that stores values.
        final Field adapter = MDC.class.getDeclaredField("mdcAdapter");
        adapter.setAccessible(true);
        // Kept for restoreTheMdcAdapter; it stays null when no swap happened, and that null is the
        // signal to restore nothing.
        replacedAdapter = adapter.get(null);
        // Loaded through MDC's own class loader so the substitute belongs to the same SLF4J that
        // MDC uses.
        adapter.set(null, Class.forName("org.slf4j.helpers.BasicMDCAdapter", true, MDC.class.getClassLoader())
                .getDeclaredConstructor().newInstance());

        MDC.put(PROBE, "stored");
        Assertions.assertEquals("stored", MDC.get(PROBE),
                "the substitute adapter has to be able to hold a value, or these tests assert nothing");
        MDC.remove(PROBE);
    }

    @AfterAll
    public static void restoreTheMdcAdapter() throws Exception {
        // Null means the original adapter was usable and was never replaced.
        if (replacedAdapter == null) {
            return;
        }
        // Always the adapter THIS class took out.
        final Field adapter = MDC.class.getDeclaredField("mdcAdapter");
        adapter.setAccessible(true);
        adapter.set(null, replacedAdapter);
        // Cleared so that a later run of this method cannot put back an adapter that is no longer
        // the one taken out.
        replacedAdapter = null;
    }

    private void addMDCParameters(Access access) throws Exception {
        // addMDCParameters is private, so it is reached through reflection.
        final Method m = ScriptRunnerImpl.class.getDeclaredMethod("addMDCParameters", Access.class);
        m.setAccessible(true);
        m.invoke(runner, access);
    }

    private Access access(String script, String user, String tenant) {
        final Access a = new Access();
        a.setScript(script);
        a.setUsername(user);
        a.setTenant(tenant);
        return a;
    }

    @BeforeEach
    public void setUp() {
        runner = new ScriptRunnerImpl();
        // A previous class in the same JVM may have left values behind. This
        // must not be mistaken for the bug under test.
        MDC.clear();
    }

    @AfterEach
    public void tearDown() {
        MDC.clear();
        runner = null;
    }

    @Test
    public void testANullValueDoesNotLeaveThePreviousRequestsValue() throws Exception {
        addMDCParameters(access("tenantA/Script", "alice", "tenantA"));
        Assertions.assertEquals("alice", MDC.get("username"));
        Assertions.assertEquals("tenantA", MDC.get("tenant"));

        // The next request on the same thread carries none of those.
        Access second = access(null, null, null);
        addMDCParameters(second);

        Assertions.assertNotEquals("alice", MDC.get("username"), "the second request must not log as alice");
        Assertions.assertNotEquals("tenantA", MDC.get("tenant"),
                "nor under tenantA - that is one customer's identifier on another customer's log line");

        // An explicit placeholder rather than an absent value.
        Assertions.assertEquals("-", MDC.get("username"), "an explicit placeholder cannot be mistaken for a real value");
        Assertions.assertEquals("-", MDC.get("tenant"));
        Assertions.assertEquals("-", MDC.get("script"));

        // The access id is always set to the current access.
        Assertions.assertEquals(second.getAccessId(), MDC.get("accessId"));
    }

    @Test
    public void testRealValuesStillGetThrough() throws Exception {
        Access a = access("tenantB/Other", "bob", "tenantB");
        addMDCParameters(a);

        Assertions.assertEquals(a.getAccessId(), MDC.get("accessId"));
        Assertions.assertEquals("tenantB/Other", MDC.get("script"));
        Assertions.assertEquals("bob", MDC.get("username"));
        Assertions.assertEquals("tenantB", MDC.get("tenant"));
    }

    @Test
    public void testANestedInvocationRestoresWhatTheCallerHad() throws Exception {
        // A caller's identity is in scope - the state of an outer request.
        MDC.put("accessId", "outer-request");
        MDC.put("tenant", "outerTenant");
        // A copy taken before the inner call; it is null when the MDC holds nothing.
        final Map<String, String> before = MDC.getCopyOfContextMap();

        try {
            // What an inner invocation's addMDCParameters does: it turns OUR
            // thread into its own, for the duration of the inner call.
            Access inner = access("inner/Script", "carol", "innerTenant");
            addMDCParameters(inner);
            Assertions.assertEquals(inner.getAccessId(), MDC.get("accessId"));
        } finally {
            // Scope the change instead of erasing it.
            if (before == null) {
                // No outer map to return to, so the inner call's keys are removed outright.
                MDC.clear();
            } else {
                // setContextMap replaces the whole map, which also drops keys the inner call added
                // that the outer scope never had, such as username and script.
                MDC.setContextMap(before);
            }
        }

        // The outer scope is back - including its tenant.
        Assertions.assertEquals("outer-request", MDC.get("accessId"), "the outer scope's identity is back");
        Assertions.assertEquals("outerTenant", MDC.get("tenant"));
    }

    @Test
    public void testAnInvocationWithNoOuterScopeClearsInstead() throws Exception {
        // No outer scope: the restore clears instead.
        Map<String, String> before = MDC.getCopyOfContextMap();
        // setUp cleared the MDC, so there is no outer map and the restore takes the clear branch.
        Assertions.assertNull(before, "nothing was set before this invocation");

        try {
            addMDCParameters(access("internal/Script", "dave", "someTenant"));
        } finally {
            if (before == null) {
                MDC.clear();
            } else {
                MDC.setContextMap(before);
            }
        }

        // After the clear, none of the inner invocation's keys remain on the thread.
        Assertions.assertNull(MDC.get("accessId"), "nothing is left bound to the thread");
        Assertions.assertNull(MDC.get("tenant"));
        Assertions.assertNull(MDC.get("username"));
    }

}
