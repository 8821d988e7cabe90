package com.priverix.oauth.api;

/**
 * The applications per tenant.
 */
public interface ApplicationStore {

	public Application find(String tenant, String applicationId);
}
