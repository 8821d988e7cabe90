package com.priverix.navajo.script.api;

/**
 * A script adapter: load(access), then the script's setters and getters, then store(); kill()
 * instead of store() when the script fails.
 */
public interface Mappable {

	public void load(Access access) throws MappableException, UserException, AccessException;

	public void store() throws MappableException, UserException, AccessException;

	public void kill();
}
