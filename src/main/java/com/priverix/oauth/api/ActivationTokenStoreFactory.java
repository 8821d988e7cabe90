package com.priverix.oauth.api;

/**
 * Holds the ActivationTokenStore in use; its component sets it on activation and clears it on deactivation.
 */
public class ActivationTokenStoreFactory {

	private static volatile ActivationTokenStore instance;

	private ActivationTokenStoreFactory() {
	}

	public static ActivationTokenStore getInstance() {
		return instance;
	}

	public static void setInstance(ActivationTokenStore instance) {
		ActivationTokenStoreFactory.instance = instance;
	}
}
