package com.priverix.oauth.api;

/**
 * The scopes per tenant.
 */
public interface ScopeStore {

	public Scope getScope(String tenant, String id);
}
