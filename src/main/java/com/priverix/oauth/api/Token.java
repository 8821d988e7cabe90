package com.priverix.oauth.api;

import java.util.Set;

/**
 * A code issued to a client, for a user and scopes, until it expires.
 */
public interface Token {

	public String getCode();

	public String getClientId();

	public Set<Scope> getScopes();

	public String getUsername();

	public boolean isExpired();
}
