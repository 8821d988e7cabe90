package com.priverix.navajo.script.api;

/**
 * An error a script reports to its caller, with the script's own code.
 */
public class UserException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public UserException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
