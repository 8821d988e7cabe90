package com.priverix.navajo.scheduler.triggers;

/**
 * Makes the triggers of one kind: a task's trigger definition "PREFIX:DEFINITION" goes to the
 * factory registered under PREFIX.
 */
public interface UserDefinedTriggerFactory {

	public Trigger createTrigger(String definition, String tenant, String triggerId) throws IllegalTriggerException;

	public String getPrefix();
}
