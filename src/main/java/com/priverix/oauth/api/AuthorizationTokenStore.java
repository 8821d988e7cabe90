/*
 * Declares how authorization codes are kept per tenant: find by client and code, insert, and
 * delete.
 */
package com.priverix.oauth.api;

import java.util.Set;

/**
 * The authorization codes per tenant.
 */
public interface AuthorizationTokenStore {

	public AuthorizationToken find(String tenant, Client client, String code);

	public void insert(String tenant, AuthorizationToken authorizationToken);

	public void delete(String tenant, AuthorizationToken authorizationToken);

	/**
	 * Generation takes no tenant; it takes the client, the user, the starting scopes and the
	 * redirect URL.
	 */
	public AuthorizationToken generate(Client client, String username, Set<Scope> initScopes, String redirectURL);
}
