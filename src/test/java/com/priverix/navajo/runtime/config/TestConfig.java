package com.priverix.navajo.runtime.config;

/**
 * Servers the integration tests use, from system properties (set by the build).
 */
public enum TestConfig {

	/**
	 * The Mongo server: the stand-in that bin/services starts.
	 */
	MONGO_5_DEV_JUNIT("navajo.test.mongo.uri", "mongodb://127.0.0.1:27017");

	private final String property;
	private final String fallback;

	TestConfig(String property, String fallback) {
		this.property = property;
		this.fallback = fallback;
	}

	public String getValue() {
		return System.getProperty(property, fallback);
	}
}
