/*
 * Declares how activation tokens are kept per tenant: find by client and code, insert, delete, and
 * generate for a client's user.
 */
package com.priverix.oauth.api;

/**
 * The activation tokens per tenant.
 */
public interface ActivationTokenStore {

	public ActivationToken find(String tenant, Client client, String code);

	public void insert(String tenant, ActivationToken activationToken);

	public void delete(String tenant, ActivationToken activationToken);

	public ActivationToken generate(Client client, String username);
}
