/*
 * Thrown by a trigger factory for a definition it rejects; the task is then skipped.
 */
package com.priverix.navajo.scheduler.triggers;

public class IllegalTriggerException extends Exception {

	private static final long serialVersionUID = 6139841706183290461L;

	public IllegalTriggerException(String message) {
		super(message);
	}
}
