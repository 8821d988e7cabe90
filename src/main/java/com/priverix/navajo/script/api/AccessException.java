package com.priverix.navajo.script.api;

import com.priverix.navajo.script.api.Access.Status;

/**
 * A call that ends with the given status.
 */
public class AccessException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Status status;

	public AccessException(Status status) {
		super(status.name());
		this.status = status;
	}

	public AccessException(Status status, String message) {
		super(message);
		this.status = status;
	}

	public AccessException(Status status, Throwable cause) {
		super(cause);
		this.status = status;
	}

	public AccessException(Status status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * The status and the message, for a log line.
	 */
	public String getDetails() {
		return status + " (" + status.getCode() + "): " + getMessage();
	}
}
