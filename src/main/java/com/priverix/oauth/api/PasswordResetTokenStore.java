/*
 * Declares how password reset tokens are kept per tenant: find by client and code, insert, delete,
 * and generate for a client's user.
 */
package com.priverix.oauth.api;

/**
 * The password reset tokens per tenant.
 */
public interface PasswordResetTokenStore {

	public PasswordResetToken find(String tenant, Client client, String code);

	public void insert(String tenant, PasswordResetToken passwordResetToken);

	public void delete(String tenant, PasswordResetToken passwordResetToken);

	public PasswordResetToken generate(Client client, String username);
}
