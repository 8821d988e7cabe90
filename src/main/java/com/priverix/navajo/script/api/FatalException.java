package com.priverix.navajo.script.api;

/**
 * A script could not be run.
 */
public class FatalException extends Exception {

	private static final long serialVersionUID = 1L;

	public FatalException(String message) {
		super(message);
	}

	public FatalException(String message, Throwable cause) {
		super(message, cause);
	}
}
