package com.priverix.oauth.api;

/**
 * Holds the HelpdeskTokenStore in use; its component sets it on activation and clears it on deactivation.
 */
public class HelpdeskTokenStoreFactory {

	private static volatile HelpdeskTokenStore instance;

	private HelpdeskTokenStoreFactory() {
	}

	public static HelpdeskTokenStore getInstance() {
		return instance;
	}

	public static void setInstance(HelpdeskTokenStore instance) {
		HelpdeskTokenStoreFactory.instance = instance;
	}
}
