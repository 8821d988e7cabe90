package com.priverix.navajo.script.api;

/**
 * A runnable script, registered as a service with its name in the property "script.name"
 * (tenant-independent, e.g. "sidechannel/SendPasswordResetLink").
 */
public interface CompiledScript {

	public static final String SCRIPT_NAME = "script.name";

	/**
	 * Reads the access's in document and fills its out document.
	 */
	public void run(Access access) throws Exception;

	public boolean debugRequest();

	public boolean debugResponse();

	public boolean isDebugAll();
}
