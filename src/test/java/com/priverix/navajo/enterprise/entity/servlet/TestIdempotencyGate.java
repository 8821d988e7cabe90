/*
 * Tests the idempotency gate of EntityMethodInvocation by building an invocation around
 * dynamic-proxy stubs of the servlet response and async context, plus a scripted idempotency
 * manager. The response stub records headers and status into fields that are recreated before each
 * test, so assertions read exactly what the gate wrote. The scripted manager hands out queued
 * stored results in call order and counts its getStoredResult and markInProgress calls. Together
 * these let the tests check the reads before and after the lock, replay of a stored result, a
 * refused lock, and the rule for releasing a held lock.
 */
package com.priverix.navajo.enterprise.entity.servlet;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.enterprise.entity.idempotency.IdemPotencyManager;
import com.priverix.navajo.enterprise.entity.idempotency.IdemPotencyResult;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests for {@link EntityMethodInvocation#beginIdempotentRequest}: what a request with an
 * Idempotency-Key does to the response headers and when it takes the in-progress lock.
 */
public class TestIdempotencyGate {

  private static final String ENTITY = "my.Thing";
  private static final String KEY = "idem-key-1";

  /**
   * Created per test by build and cleared in tearDown, so no test sees another test's invocation.
   */
  private EntityMethodInvocation invocation;

  // headers and the status code recorded by the response stub
  private Map<String, String> headers;
  /**
   * Holds the last status passed to setStatus; it stays 0 when setStatus was never called.
   */
  private AtomicInteger statusSet;

  /** An HttpServletResponse that records setHeader/addHeader/setStatus and returns defaults for anything else. */
  private HttpServletResponse responseStub() {
    // The handler reads the headers and statusSet fields at call time, so the stub always writes
    // into the current test's map and counter.
    InvocationHandler h = (proxy, method, args) -> {
      switch (method.getName()) {
        // setHeader and addHeader both overwrite one map entry, so a second addHeader for the same
        // name replaces the first value instead of appending.
        case "setHeader":
        case "addHeader":
          headers.put((String) args[0], String.valueOf(args[1]));
          return null;
        case "getHeader":
          // Reading back from the same map lets code that checks a header it set see that value.
          return headers.get(args[0]);
        case "setStatus":
          statusSet.set((Integer) args[0]);
          return null;
        // The response always reports itself as uncommitted.
        case "isCommitted":
          return false;
        default:
          // anything else returns the default value of its return type
          Class<?> t = method.getReturnType();
          // A proxy may not return null for a primitive return type, because unboxing it throws
          // NullPointerException, so these primitive types get zero or false.
          if (t == boolean.class) return false;
          if (t == int.class) return 0;
          if (t == long.class) return 0L;
          return null;
      }
    };
    // The proxy is defined in the interface's own class loader and implements only
    // HttpServletResponse.
    return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, h);
  }

  private AsyncContext asyncContextStub(HttpServletResponse response) {
    InvocationHandler h = (proxy, method, args) -> {
      // Hands out the recording response, so anything the invocation writes through its async
      // context lands in headers and statusSet.
      if ("getResponse".equals(method.getName()))
        return response;
      Class<?> t = method.getReturnType();
      if (t == boolean.class) return false;
      if (t == long.class) return 0L;
      return null;
    };
    return (AsyncContext) Proxy.newProxyInstance(AsyncContext.class.getClassLoader(),
        new Class<?>[] { AsyncContext.class }, h);
  }

  /** An IdemPotencyManager that answers from a script instead of a real store. */
  private static class ScriptedManager implements IdemPotencyManager {

    // answers to getStoredResult, in call order. The gate calls it once before taking the lock and
    // once after, and the second one has to be allowed to find what a competing request left behind,
    // so these default to nothing but can tell the two calls apart.
    private final List<IdemPotencyResult> storedResultAnswers = new ArrayList<>();
    /**
     * Granted by default; refuseLock turns markInProgress into a refusal.
     */
    private boolean lockGranted = true;
    private int getStoredResultCalls = 0;
    private int markInProgressCalls = 0;

    ScriptedManager answerStoredResult(IdemPotencyResult... answers) {
      for (IdemPotencyResult a : answers)
        storedResultAnswers.add(a);
      return this;
    }

    private IdemPotencyResult nextAnswer() {
      // getStoredResult increments the counter before this runs, so call n reads index n - 1. With
      // answers (null, r): the first call gets null, the second gets r, and a third call is past
      // the end and gets null.
      int index = getStoredResultCalls - 1;
      return index < storedResultAnswers.size() ? storedResultAnswers.get(index) : null;
    }

    ScriptedManager refuseLock() {
      this.lockGranted = false;
      return this;
    }

    @Override
    public IdemPotencyResult getStoredResult(Access access, String entityName, String idempotencyKey) {
      getStoredResultCalls++;
      return nextAnswer();
    }

    @Override
    public boolean storeResult(Access access, String entityName, String idempotencyKey, IdemPotencyResult result) {
      // Storing always reports success and isInProgress always reports false, so only the
      // stored-result answers and the lock decide a test's outcome.
      return true;
    }

    @Override
    public boolean isInProgress(Access access, String entityName, String idempotencyKey) {
      return false;
    }

    @Override
    public boolean markInProgress(Access access, String entityName, String idempotencyKey) {
      markInProgressCalls++;
      return lockGranted;
    }

    @Override
    public void clearInProgress(Access access, String entityName, String idempotencyKey) {
    }

    @Override
    public void cleanup() {
    }
  }

  /**
   * A stored result wraps an empty document with status Ok, the given ETag and the current time.
   */
  private IdemPotencyResult storedResult(String etag) {
    Navajo result = NavajoFactory.getInstance().createNavajo();
    return new IdemPotencyResult(result, Access.Status.Ok, etag, System.currentTimeMillis());
  }

  private void build(IdemPotencyManager manager) {
    // Only the async context and the manager are supplied; every other constructor argument is
    // null.
    invocation = new EntityMethodInvocation(asyncContextStub(responseStub()), null, null, null, null, manager);
  }

  @BeforeEach
  public void setUp() {
    headers = new HashMap<>();
    statusSet = new AtomicInteger();
  }

  @AfterEach
  public void tearDown() {
    invocation = null;
    // storedResult creates documents through the factory, so the factory is reset after each test.
    NavajoFactory.resetImplementation();
  }

  @Test
  public void testAFirstRequestProceedsAndHoldsTheLock() throws Exception {
    ScriptedManager manager = new ScriptedManager();
    build(manager);

    // Both stored-result reads return null here, and markInProgress grants the lock.
    Assertions.assertEquals(EntityMethodInvocation.Idempotency.PROCEED,
        invocation.beginIdempotentRequest(ENTITY, KEY));
    Assertions.assertTrue(invocation.isIdempotencyLockAcquired(),
        "the lock is held, so the caller's finally will release it");

    // no stored result, so the lock gets taken, and the stored result is read once more
    // because a competing request may have completed while this one was taking it.
    Assertions.assertEquals(2, manager.getStoredResultCalls,
        "the stored result is read before and after taking the lock");
  }

  @Test
  public void testACompletedKeyIsReplayedWithoutTakingTheLock() throws Exception {
    // The first read already finds a result, so the gate replays it before any attempt to take the
    // lock.
    ScriptedManager manager = new ScriptedManager().answerStoredResult(storedResult("etag-1"));
    build(manager);

    Assertions.assertEquals(EntityMethodInvocation.Idempotency.REPLAYED,
        invocation.beginIdempotentRequest(ENTITY, KEY));
    Assertions.assertEquals("true", headers.get("Idempotent-Replayed"));
    Assertions.assertEquals("etag-1", headers.get("ETag"));
    Assertions.assertEquals(200, statusSet.get());

    Assertions.assertEquals(0, manager.markInProgressCalls, "no need to take a lock for a request that is already answered");
    Assertions.assertFalse(invocation.isIdempotencyLockAcquired());
  }

  @Test
  public void testAKeyThatCompletesWhileTheLockIsBeingTakenIsReplayed() throws Exception {
    // A null first answer and a result on the second read simulate a competing request that
    // finishes between the check and the lock.
    ScriptedManager manager = new ScriptedManager().answerStoredResult(null, storedResult("etag-raced"));
    build(manager);

    Assertions.assertEquals(EntityMethodInvocation.Idempotency.REPLAYED,
        invocation.beginIdempotentRequest(ENTITY, KEY),
        "the competing request's result must be replayed, not the operation re-run");
    Assertions.assertEquals("true", headers.get("Idempotent-Replayed"));
    Assertions.assertEquals("etag-raced", headers.get("ETag"));
    Assertions.assertTrue(invocation.isIdempotencyLockAcquired(),
        "the lock was taken, so the caller's finally must still release it");
    Assertions.assertFalse(invocation.isOperationMayHaveRun(), "and nothing ran, which is what lets the finally release it");
    Assertions.assertEquals(2, manager.getStoredResultCalls, "it is the second read that catches this");
  }

  @Test
  public void testTakingTheLockDoesNotMarkTheOperationAsRun() throws Exception {
    ScriptedManager manager = new ScriptedManager();
    build(manager);

    Assertions.assertEquals(EntityMethodInvocation.Idempotency.PROCEED,
        invocation.beginIdempotentRequest(ENTITY, KEY));
    Assertions.assertFalse(invocation.isOperationMayHaveRun());
  }

  @Test
  public void testAHeldLockIsReleasedUnlessTheOperationMayHaveRun() {
    // The three cases show that a held lock is kept only when the operation may have run and no
    // result was recorded.
    Assertions.assertTrue(EntityMethodInvocation.clearsIdempotencyLock(false, false),
        "refused before the script ran: nothing is in progress and nothing needs replaying");

    Assertions.assertTrue(EntityMethodInvocation.clearsIdempotencyLock(true, true),
        "ran and recorded: a retry replays the stored result");

    Assertions.assertFalse(EntityMethodInvocation.clearsIdempotencyLock(false, true),
        "may have run and nothing recorded it: the lock has to expire on its own rather than admit a duplicate execution");
  }

  @Test
  public void testAHeldLockIsAConflictWithRetryAfter() {
    // No stored answers are queued, so both reads return null and only the refused markInProgress
    // leads to the conflict.
    ScriptedManager manager = new ScriptedManager().refuseLock();
    build(manager);

    AccessException thrown = Assertions.assertThrows(AccessException.class,
        () -> invocation.beginIdempotentRequest(ENTITY, KEY));
    Assertions.assertEquals(Access.Status.Conflict, thrown.getStatus());
    // The gate sets Retry-After to 2 on a conflict; the stub stores it as a string.
    Assertions.assertEquals("2", headers.get("Retry-After"));
    Assertions.assertFalse(invocation.isIdempotencyLockAcquired(),
        "a refused lock must not be recorded as held, or the finally would release somebody else's lock");
  }
}
