/*
 * Declares the per-tenant user operations: lookup by name or by client, registration, password
 * change, activation, and granting or removing an application.
 */
package com.priverix.oauth.api;

import java.util.List;

/**
 * The users per tenant.
 */
public interface UserStore {

	public User find(String tenant, String username);

	public List<User> findUsers(String tenant, Client client);

	/**
	 * Both this method and updatePassword take a parameter named hashedPassword.
	 */
	public void register(String tenant, String username, String hashedPassword, Client client);

	public void updatePassword(String tenant, User user, String hashedPassword);

	/**
	 * Activation takes the token, not the user.
	 */
	public void activate(String tenant, ActivationToken token);

	public void addApplication(String tenant, User user, String applicationId);

	public void removeApplication(String tenant, User user, String applicationId);
}
