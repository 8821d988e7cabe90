package com.priverix.oauth.api;

/**
 * Holds the ClientStore in use; its component sets it on activation and clears it on deactivation.
 */
public class ClientStoreFactory {

	private static volatile ClientStore instance;

	private ClientStoreFactory() {
	}

	public static ClientStore getInstance() {
		return instance;
	}

	public static void setInstance(ClientStore instance) {
		ClientStoreFactory.instance = instance;
	}
}
