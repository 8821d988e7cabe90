package com.priverix.oauth.api;

/**
 * An OAuth scope of a tenant.
 */
public interface Scope {

	public String getId();
}
