package com.priverix.navajo.script.api;

/**
 * The caller may not do this: Forbidden.
 */
public class AuthorizationException extends AccessException {

	private static final long serialVersionUID = 1L;

	public AuthorizationException(String message) {
		super(Access.Status.Forbidden, message);
	}
}
