package com.priverix.oauth.api;

/**
 * Holds the PasswordResetTokenStore in use; its component sets it on activation and clears it on deactivation.
 */
public class PasswordResetTokenStoreFactory {

	private static volatile PasswordResetTokenStore instance;

	private PasswordResetTokenStoreFactory() {
	}

	public static PasswordResetTokenStore getInstance() {
		return instance;
	}

	public static void setInstance(PasswordResetTokenStore instance) {
		PasswordResetTokenStoreFactory.instance = instance;
	}
}
