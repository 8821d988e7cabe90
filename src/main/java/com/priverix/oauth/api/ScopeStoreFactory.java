package com.priverix.oauth.api;

/**
 * Holds the ScopeStore in use; its component sets it on activation and clears it on deactivation.
 */
public class ScopeStoreFactory {

	private static volatile ScopeStore instance;

	private ScopeStoreFactory() {
	}

	public static ScopeStore getInstance() {
		return instance;
	}

	public static void setInstance(ScopeStore instance) {
		ScopeStoreFactory.instance = instance;
	}
}
