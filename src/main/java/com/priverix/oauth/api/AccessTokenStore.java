/*
 * Declares how access tokens are kept per tenant: find, insert and delete by code, delete for a
 * client's user, and six ways to generate one, from an authorization code, a refresh token, or a
 * client, user and scopes.
 */
package com.priverix.oauth.api;

import java.util.Set;

/**
 * The access tokens per tenant.
 */
public interface AccessTokenStore {

	public AccessToken find(String tenant, String code);

	public void insert(String tenant, AccessToken token);

	public void delete(String tenant, String code);

	public void delete(Client client, String username);

	public AccessToken generate(Client client, AuthorizationToken authorizationToken);

	public AccessToken generate(Client client, RefreshToken refreshToken);

	public AccessToken generate(Client client, String username, Set<Scope> initScopes);

	/**
	 * This overload and the next take the same parameter types, with the ttl and the starting
	 * scopes in opposite order.
	 */
	public AccessToken generate(Client client, String username, String code, long ttl, Set<Scope> initScopes);

	public AccessToken generate(Client client, String username, String code, Set<Scope> initScopes, long ttl);

	public AccessToken generate(Client client, String username, String code, long ttl);
}
