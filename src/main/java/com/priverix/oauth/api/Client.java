package com.priverix.oauth.api;

/**
 * An OAuth client of a tenant, and the token lifetimes it grants.
 */
public interface Client {

	public String getClientId();

	public String getTenant();

	public String getApplicationId();

	public long getAccessTokenTTL();

	public long getRefreshTokenTTL();

	public long getAuthorizationTokenTTL();
}
