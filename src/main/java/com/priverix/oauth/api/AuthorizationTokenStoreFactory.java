package com.priverix.oauth.api;

/**
 * Holds the AuthorizationTokenStore in use; its component sets it on activation and clears it on deactivation.
 */
public class AuthorizationTokenStoreFactory {

	private static volatile AuthorizationTokenStore instance;

	private AuthorizationTokenStoreFactory() {
	}

	public static AuthorizationTokenStore getInstance() {
		return instance;
	}

	public static void setInstance(AuthorizationTokenStore instance) {
		AuthorizationTokenStoreFactory.instance = instance;
	}
}
