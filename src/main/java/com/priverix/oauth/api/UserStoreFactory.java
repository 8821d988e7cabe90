package com.priverix.oauth.api;

/**
 * Holds the UserStore in use; its component sets it on activation and clears it on deactivation.
 */
public class UserStoreFactory {

	private static volatile UserStore instance;

	private UserStoreFactory() {
	}

	public static UserStore getInstance() {
		return instance;
	}

	public static void setInstance(UserStore instance) {
		UserStoreFactory.instance = instance;
	}
}
