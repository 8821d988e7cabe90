package com.priverix.oauth.api;

/**
 * Holds the RefreshTokenStore in use; its component sets it on activation and clears it on deactivation.
 */
public class RefreshTokenStoreFactory {

	private static volatile RefreshTokenStore instance;

	private RefreshTokenStoreFactory() {
	}

	public static RefreshTokenStore getInstance() {
		return instance;
	}

	public static void setInstance(RefreshTokenStore instance) {
		RefreshTokenStoreFactory.instance = instance;
	}
}
