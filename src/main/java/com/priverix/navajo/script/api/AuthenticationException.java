package com.priverix.navajo.script.api;

/**
 * The caller could not be identified: Unauthorized.
 */
public class AuthenticationException extends AccessException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(Access.Status.Unauthorized, message);
	}
}
