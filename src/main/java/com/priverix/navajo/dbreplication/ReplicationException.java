/*
 * Checked exception of the replication setup, such as a table without a primary key.
 */
package com.priverix.navajo.dbreplication;

public class ReplicationException extends Exception {

	private static final long serialVersionUID = -4203345718835311208L;

	public ReplicationException(String message) {
		super(message);
	}

	public ReplicationException(Throwable cause) {
		super(cause);
	}
}
