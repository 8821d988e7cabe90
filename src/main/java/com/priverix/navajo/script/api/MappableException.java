/*
 * Thrown by an adapter's load or store when it fails, optionally wrapping the cause, as MailMap
 * does for a failed send.
 */
package com.priverix.navajo.script.api;

/**
 * An adapter failed.
 */
public class MappableException extends Exception {

	private static final long serialVersionUID = 1L;

	public MappableException(String message) {
		super(message);
	}

	public MappableException(String message, Throwable cause) {
		super(message, cause);
	}
}
