package com.priverix.oauth.api;

/**
 * The clients per tenant.
 */
public interface ClientStore {

	public Client find(String tenant, String clientId);
}
