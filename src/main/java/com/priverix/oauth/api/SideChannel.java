package com.priverix.oauth.api;

/**
 * Delivers links and notices to a user outside the OAuth flow.
 */
public interface SideChannel {

	public void secureTransferPasswordResetLink(Client client, String username, String passwordResetLink);

	public void secureTransferActivationLink(Client client, String username, String activationLink);

	public void secureInformRegistrationAttempt(Client client, String username);
}
