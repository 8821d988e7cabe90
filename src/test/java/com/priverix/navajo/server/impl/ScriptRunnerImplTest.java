/*
 * Exercises ScriptRunnerImpl without a container. Compiled scripts are added and removed with
 * settings that carry their name under CompiledScript.SCRIPT_NAME, and runOrDelayScript looks up
 * the script named in the Access. The tests check that a missing or failing script is reported as
 * FatalException, while the Access keeps the status and the cause.
 */
package com.priverix.navajo.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AuthorizationException;
import com.priverix.navajo.script.api.CompiledScript;
import com.priverix.navajo.script.api.FatalException;

class ScriptRunnerImplTest {

	private static CompiledScript script(Exception failure) {
		// The script does nothing when failure is null and otherwise throws it from run; all debug
		// flags are false.
		return new CompiledScript() {
			@Override
			public void run(Access access) throws Exception {
				if (failure != null) {
					throw failure;
				}
			}

			@Override
			public boolean debugRequest() {
				return false;
			}

			@Override
			public boolean debugResponse() {
				return false;
			}

			@Override
			public boolean isDebugAll() {
				return false;
			}
		};
	}

	@Test
	void unknownScriptIsNotFoundAndReleased() {
		ScriptRunnerImpl runner = new ScriptRunnerImpl();
		Access access = new Access();
		access.setScript("no/Such");
		// Looking up an unknown name throws before anything runs.
		assertThrows(FatalException.class, () -> runner.runOrDelayScript(access));
		assertEquals(Access.Status.NotFound, access.getStatus());
		assertTrue(access.isFinished());
		// Even on failure the Access is finished and removed from the runner's set, so it is not
		// left behind.
		assertTrue(runner.getAccessSet().isEmpty());
	}

	@Test
	void failingScriptKeepsItsStatusAndException() {
		ScriptRunnerImpl runner = new ScriptRunnerImpl();
		AuthorizationException denied = new AuthorizationException("no");
		runner.addCompiledScript(script(denied), Map.of(CompiledScript.SCRIPT_NAME, "a/Denied"));
		runner.addCompiledScript(script(new IllegalStateException("boom")), Map.of(CompiledScript.SCRIPT_NAME, "a/Broken"));

		Access a = new Access();
		a.setScript("a/Denied");
		assertThrows(FatalException.class, () -> runner.runOrDelayScript(a));
		// An AuthorizationException gives status Forbidden, and the Access keeps the very
		// exception object.
		assertEquals(Access.Status.Forbidden, a.getStatus());
		assertSame(denied, a.getException());

		Access b = new Access();
		b.setScript("a/Broken");
		assertThrows(FatalException.class, () -> runner.runOrDelayScript(b));
		// The IllegalStateException, which is not an authorization failure, gives ServerError
		// instead.
		assertEquals(Access.Status.ServerError, b.getStatus());
	}

	@Test
	void removedScriptNoLongerRuns() throws Exception {
		ScriptRunnerImpl runner = new ScriptRunnerImpl();
		CompiledScript ok = script(null);
		Map<String, Object> settings = Map.of(CompiledScript.SCRIPT_NAME, "a/Ok");
		runner.addCompiledScript(ok, settings);
		Access a = new Access();
		a.setScript("a/Ok");
		runner.runOrDelayScript(a);
		assertEquals(Access.Status.Ok, a.getStatus());
		// A successful run records on the Access the compiled script that ran.
		assertSame(ok, a.getCompiledScript());

		// Removal is given the same settings map that was used to add the script; after that, a/Ok
		// is not found, like an unknown name.
		runner.removeCompiledScript(ok, settings);
		Access b = new Access();
		b.setScript("a/Ok");
		assertThrows(FatalException.class, () -> runner.runOrDelayScript(b));
	}
}
