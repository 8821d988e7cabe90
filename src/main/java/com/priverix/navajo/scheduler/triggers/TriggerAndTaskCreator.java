package com.priverix.navajo.scheduler.triggers;

/**
 * Creates the triggers of the configured tasks with the factory registered for their prefix.
 */
public interface TriggerAndTaskCreator {

	public void registerTrigger(String prefix, UserDefinedTriggerFactory factory);

	public void deregisterTrigger(String prefix);
}
