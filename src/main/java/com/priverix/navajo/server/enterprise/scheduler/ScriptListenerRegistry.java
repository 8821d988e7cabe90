package com.priverix.navajo.server.enterprise.scheduler;

import com.priverix.navajo.script.api.Access;

/**
 * Told of every finished script call (for tasks that follow a script).
 */
public interface ScriptListenerRegistry {

	/**
	 * Returns whether a listener took the call.
	 */
	public boolean afterScript(Access access);
}
