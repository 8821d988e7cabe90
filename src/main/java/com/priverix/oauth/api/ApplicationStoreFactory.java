package com.priverix.oauth.api;

/**
 * Holds the ApplicationStore in use; its component sets it on activation and clears it on deactivation.
 */
public class ApplicationStoreFactory {

	private static volatile ApplicationStore instance;

	private ApplicationStoreFactory() {
	}

	public static ApplicationStore getInstance() {
		return instance;
	}

	public static void setInstance(ApplicationStore instance) {
		ApplicationStoreFactory.instance = instance;
	}
}
