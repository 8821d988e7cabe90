package com.priverix.oauth.api;

/**
 * Holds the AccessTokenStore in use; its component sets it on activation and clears it on deactivation.
 */
public class AccessTokenStoreFactory {

	private static volatile AccessTokenStore instance;

	private AccessTokenStoreFactory() {
	}

	public static AccessTokenStore getInstance() {
		return instance;
	}

	public static void setInstance(AccessTokenStore instance) {
		AccessTokenStoreFactory.instance = instance;
	}
}
