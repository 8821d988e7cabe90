/*
 * Declares how refresh tokens are kept per tenant: find by client and code, insert, delete, and
 * generate from an access token.
 */
package com.priverix.oauth.api;

/**
 * The refresh tokens per tenant.
 */
public interface RefreshTokenStore {

	public RefreshToken find(String tenant, Client client, String refreshTokenCode);

	public void insert(String tenant, RefreshToken refreshToken);

	public void delete(String tenant, RefreshToken refreshToken);

	/**
	 * This delete takes an access token, matching generate, which makes a refresh token from one.
	 */
	public void delete(String tenant, AccessToken accessToken);

	public RefreshToken generate(Client client, AccessToken accessToken);
}
