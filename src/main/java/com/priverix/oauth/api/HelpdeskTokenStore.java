/*
 * Declares how helpdesk tokens are kept per tenant: find, insert, delete and generate.
 */
package com.priverix.oauth.api;

/**
 * The helpdesk tokens per tenant.
 */
public interface HelpdeskTokenStore {

	/**
	 * The lookup goes by the target username, not by a code.
	 */
	public HelpdeskToken find(String tenant, Client client, String targetUsername);

	public void insert(String tenant, HelpdeskToken helpdeskToken);

	public void delete(String tenant, HelpdeskToken helpdeskToken);

	public HelpdeskToken generate(Client client, String username, String targetUsername, String reason);
}
