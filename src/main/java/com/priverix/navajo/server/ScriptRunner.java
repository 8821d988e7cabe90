package com.priverix.navajo.server;

import java.util.Set;

import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.FatalException;

/**
 * Runs the script an access names, filling its out document, status and timings.
 */
public interface ScriptRunner {

	/**
	 * Throws when the script is unknown or fails; the access then holds the status and the
	 * exception.
	 */
	public void runOrDelayScript(Access access) throws FatalException;

	/**
	 * The accesses running now.
	 */
	public Set<Access> getAccessSet();
}
