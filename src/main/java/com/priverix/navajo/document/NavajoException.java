package com.priverix.navajo.document;

/**
 * A malformed document, or one that cannot be read or written.
 */
public class NavajoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NavajoException(String message) {
		super(message);
	}

	public NavajoException(String message, Throwable cause) {
		super(message, cause);
	}

	public NavajoException(Throwable cause) {
		super(cause);
	}
}
