package com.priverix.oauth.api;

/**
 * A user of a tenant.
 */
public interface User {

	public String getUsername();
}
