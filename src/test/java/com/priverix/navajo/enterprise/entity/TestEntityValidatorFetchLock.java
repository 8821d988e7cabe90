/*
 * Tests how EntityValidator.cleanAndValidateInDoc, handling a PUT on "my.Thing", runs the entity's
 * GET script through a ScriptRunner. RecordingScriptRunner is that runner: in runOrDelayScript it
 * records whether the calling thread holds the monitor of the Access it was handed, and gives that
 * Access an out-doc. It then starts an AfterScriptStandIn thread that synchronizes on the same
 * Access. The tests use this to check three things: the monitor is already held while the script
 * runs, it is released once cleanAndValidateInDoc returns, and the fetched document ends up in the
 * "entity-server-version" attribute.
 */
package com.priverix.navajo.enterprise.entity;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.server.ScriptRunner;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TestEntityValidatorFetchLock {

    private static final String ENTITY = "my.Thing";
    /**
     * The script name of the GET operation in the definition built by setUp.
     */
    private static final String GET_SCRIPT = "my/ThingGet";

    private EntityManager manager;
    private Entity entity;

    @BeforeEach
    public void setUp() throws Exception {
        this.manager = new EntityManager();
        this.manager.activate(null);

        NavajoFactory f = NavajoFactory.getInstance();
        Navajo definition = f.createNavajo();
        Message thing = f.createMessage(definition, "Thing");
        Property id =
                f.createProperty(definition, "Id", "integer", "", "", "");
        // Only Id carries a key, and Name is a plain string property.
        id.setKey("id=main");
        thing.addProperty(id);
        thing.addProperty(f.createProperty(definition, "Name", "string", "", "", ""));
        definition.addMessage(thing);

        // A GET to fetch the current server state, and a PUT to save it.
        definition.addOperation(f.createOperation(definition, "GET", GET_SCRIPT,
                Collections.emptySet(), "get"));
        definition.addOperation(f.createOperation(definition, "PUT", "my/ThingPut",
                Collections.emptySet(), "put"));

        // Built but not registered with the manager; every test passes it straight to
        // cleanAndValidateInDoc.
        this.entity = new Entity(ENTITY, definition);
    }

    @AfterEach
    public void tearDown() {
        this.entity = null;
        this.manager.deactivate();
        this.manager = null;
        NavajoFactory.resetImplementation();
    }

    /**
     * A PUT body with Id 1 and Name "x", the same values the runner returns when emptyResult is
     * false.
     */
    private static Navajo putRequest() {
        NavajoFactory f = NavajoFactory.getInstance();
        Navajo in = f.createNavajo();
        Message thing = f.createMessage(in, "Thing");
        thing.addProperty(f.createProperty(in, "Id", "integer", "1", "", ""));
        thing.addProperty(f.createProperty(in, "Name", "string", "x", "", ""));
        in.addMessage(thing);
        return in;
    }

    /**
     * Stands in for the queued afterScript copy: a daemon thread that tries to enter the
     * given monitor and records once it has got in.
     */
    private static final class AfterScriptStandIn {
        private final Thread thread;
        private final AtomicBoolean entered =
                new AtomicBoolean();
        /**
         * Counted before the synchronized block is tried, so it shows that the thread has run, not
         * that it got the monitor.
         */
        private final CountDownLatch started =
                new CountDownLatch(1);

        AfterScriptStandIn(Object monitor) {
            this.thread = new Thread(() -> {
                this.started.countDown();
                synchronized (monitor) {
                    // Set only while the monitor is held, so a true value proves the thread got
                    // past the current owner.
                    this.entered.set(true);
                }
            }, "afterScript-stand-in");
            // A daemon thread, so one that stays blocked on the monitor can't keep the JVM alive
            // after the tests.
            this.thread.setDaemon(true);
            this.thread.start();
        }

        boolean isRunning() throws InterruptedException {
            // Returns false if the thread hasn't started within 5 seconds.
            return this.started.await(5, TimeUnit.SECONDS);
        }

        boolean hasEntered() {return this.entered.get();}

        void joinQuietly() throws InterruptedException {
            // Gives up after 5 seconds without an error, so callers must check hasEntered
            // afterwards.
            this.thread.join(5000);
        }
    }

    /**
     * Records whether the child Access monitor is held when the script runs, gives the child
     * a GET result, and starts a stand-in for the queued afterScript copy on that Access.
     */
    private class RecordingScriptRunner implements ScriptRunner {

        final AtomicBoolean heldLockDuringScript =
                new AtomicBoolean();
        /**
         * Holds the last AfterScriptStandIn started by runOrDelayScript, and stays null until the
         * script has run.
         */
        final AtomicReference<AfterScriptStandIn> standIn =
                new AtomicReference<>();
        /**
         * When true, the returned out-doc has no Thing message.
         */
        private final boolean emptyResult;

        RecordingScriptRunner(boolean emptyResult) {
            this.emptyResult = emptyResult;
        }

        @Override
        public void runOrDelayScript(Access access) {
            // holdsLock checks only the calling thread, which is the thread that called
            // runOrDelayScript.
            this.heldLockDuringScript.set(Thread.holdsLock(access));
            NavajoFactory f = NavajoFactory.getInstance();
            Navajo out = f.createNavajo();
            if (!this.emptyResult) {
                Message thing = f.createMessage(out, "Thing");
                thing.addProperty(f.createProperty(out, "Id", "integer", "1", "", ""));
                thing.addProperty(f.createProperty(out, "Name", "string", "x", "", ""));
                out.addMessage(thing);
            }
            access.setOutDoc(out);
            // Started after the out-doc is set; its synchronized block can complete only once
            // every holder of this Access's monitor has let it go.
            this.standIn.set(new AfterScriptStandIn(access));
        }

        /**
         * The remaining ScriptRunner methods return fixed values, so only runOrDelayScript affects
         * the tests.
         */
        public File getTempDir() {
            return new File(System.getProperty("java.io.tmpdir"));
        }

        @Override
        public Set<Access> getAccessSet() {return Collections.emptySet();}

        public int getRateWindowSize() {return 0;}

        public boolean isBusy() {return false;}

        public long getRequestCount() {return 0;}

        public float getRequestRate() {return 0;}

        public String getApplicationId() {return "test";}

        public String getApplicationGroup() {return "test";}

        public String getThreadName(Access a) {return "test";}

        public boolean isAvailable(String resourceId) {return true;}

        public int getWaitingTime(String resourceId) {return 0;}

        public int getHealth(String resourceId) {return 100;}

        public void setHealth(String resourceId, int h) {}
    }

    /**
     * The GET script must run with the child Access monitor already held.
     */
    @Test
    public void testTheGetScriptRunsWithTheChildMonitorHeld() throws Exception {
        Access access = new Access();
        access.setInDoc(putRequest());

        RecordingScriptRunner runner = new RecordingScriptRunner(false);
        // Passes the entity's PUT operation, the recording runner and null as the last argument.
        EntityValidator.cleanAndValidateInDoc(this.entity, "0", this.entity.getOperation("PUT"),
                access, runner, null);

        Assertions.assertTrue(runner.heldLockDuringScript.get(),
                "the child Access monitor must already be held when runOrDelayScript dispatches afterScript - "
                        + "taking it afterwards still lets the queued copy run against an uncleaned document");
    }

    @Test
    public void testTheAfterScriptCopyIsShutOutUntilCleaningIsDone() throws Exception {
        Access access = new Access();
        access.setInDoc(putRequest());

        RecordingScriptRunner runner = new RecordingScriptRunner(false);
        EntityValidator.cleanAndValidateInDoc(this.entity, "0", this.entity.getOperation("PUT"),
                access, runner, null);

        // The runner ran on this thread, so the thread it started is already blocked on the Access
        // or has passed it.
        AfterScriptStandIn standIn = runner.standIn.get();
        Assertions.assertNotNull(standIn, "the GET script ran and queued its afterScript");
        standIn.joinQuietly();
        // The join waits up to 5 seconds, and entered can only be true if cleanAndValidateInDoc
        // released the monitor on its way out.
        Assertions.assertTrue(standIn.hasEntered(),
                "and it gets in once cleanAndValidateInDoc has let go");
    }

    /**
     * Asks, from inside the GET script run by {@code cleanAndValidateInDoc()}, whether the
     * stand-in has already got hold of the child Access monitor.
     */
    @Test
    public void testStandInCannotEnterWhileTheRequestThreadIsInside() throws Exception {
        AtomicReference<Boolean> enteredWhileInside =
                new AtomicReference<>();
        Access access = new Access();
        access.setInDoc(putRequest());

        RecordingScriptRunner runner = new RecordingScriptRunner(false) {
            @Override
            public void runOrDelayScript(Access childAccess) {
                super.runOrDelayScript(childAccess);
                try {
                    // Give the stand-in time to try the monitor.
                    AfterScriptStandIn s = this.standIn.get();
                    // isRunning only shows the thread has started; the 300 ms sleep gives it time
                    // to reach the monitor while this call is still in progress.
                    Assertions.assertTrue(s.isRunning(), "stand-in thread started");
                    Thread.sleep(300);
                    enteredWhileInside.set(s.hasEntered());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };

        EntityValidator.cleanAndValidateInDoc(this.entity, "0", this.entity.getOperation("PUT"),
                access, runner, null);

        // Compared with Boolean.FALSE, so a null left behind because the override never ran also
        // fails.
        Assertions.assertEquals(Boolean.FALSE, enteredWhileInside.get(),
                "the afterScript copy must not reach the document while the request thread is still cleaning and etagging it");
    }

    /**
     * The attribute {@code entity-server-version} must hold the document returned by the GET script.
     */
    @Test
    public void testEntityServerVersionHoldsTheFetchedDocument() throws Exception {
        Access access = new Access();
        access.setInDoc(putRequest());

        EntityValidator.cleanAndValidateInDoc(this.entity, "0", this.entity.getOperation("PUT"),
                access, new RecordingScriptRunner(false), null);

        // Read from the attribute map of the Access that was passed to cleanAndValidateInDoc.
        Object stored = access.getAttributes().get("entity-server-version");
        Assertions.assertNotNull(stored, "entity-server-version was unconditionally null");
        Assertions.assertTrue(stored instanceof Navajo);
        // The runner's out-doc is the only document here that contains a Thing message, so finding
        // one shows the attribute holds the GET result.
        Assertions.assertNotNull(((Navajo) stored).getMessage("Thing"),
                "and it is the fetched GET result, not the parent's empty out-doc");
    }
}
