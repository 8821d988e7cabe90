package com.priverix.oauth.api;

/**
 * Holds the SideChannel in use; its component sets it on activation and clears it on deactivation.
 */
public class SideChannelFactory {

	private static volatile SideChannel instance;

	private SideChannelFactory() {
	}

	public static SideChannel getInstance() {
		return instance;
	}

	public static void setInstance(SideChannel instance) {
		SideChannelFactory.instance = instance;
	}
}
