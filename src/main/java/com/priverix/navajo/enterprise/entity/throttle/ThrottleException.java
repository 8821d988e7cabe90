package com.priverix.navajo.enterprise.entity.throttle;

/**
 * A caller went over the request limit of an entity.
 */
public class ThrottleException extends Exception {

	private static final long serialVersionUID = 1L;

	public ThrottleException(String message) {
		super(message);
	}
}
