/*
 * Groups the task settings by id on activation. Whenever a factory registers for a prefix, it
 * creates and activates a trigger for each task whose definition carries that prefix, and keeps
 * them under the prefix until the factory deregisters. The script runner is bound on its own and
 * handed to each trigger as it is made, so triggers made while it is unbound get null.
 */
package com.priverix.navajo.scheduler.triggers.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.priverix.navajo.scheduler.triggers.IllegalTriggerException;
import com.priverix.navajo.scheduler.triggers.Trigger;
import com.priverix.navajo.scheduler.triggers.TriggerAndTaskCreator;
import com.priverix.navajo.scheduler.triggers.UserDefinedTriggerFactory;
import com.priverix.navajo.server.ScriptRunner;

/**
 * The tasks come from the settings: task.ID.trigger (PREFIX:DEFINITION), task.ID.script and
 * task.ID.tenant. When the factory for a prefix registers, its tasks' triggers are created and
 * activated; they are removed when it leaves.
 */
public class TriggerAndTaskCreatorImpl implements TriggerAndTaskCreator {

	private static final Logger logger = LoggerFactory.getLogger(TriggerAndTaskCreatorImpl.class);

	/**
	 * Task id to its settings: task.backup.script=x gives tasks["backup"]["script"]=x.
	 */
	private final Map<String, Map<String, Object>> tasks = new HashMap<>();
	private final Map<String, List<Trigger>> triggers = new HashMap<>();
	private ScriptRunner scriptRunner;

	public void activate(Map<String, Object> settings) {
		for (Map.Entry<String, Object> e : settings.entrySet()) {
			String[] key = e.getKey().split("\\.");
			// Only three-part keys count: task.a.b.c splits into four and is ignored, so a task id
			// cannot contain a dot.
			if (key.length == 3 && key[0].equals("task")) {
				tasks.computeIfAbsent(key[1], id -> new HashMap<>()).put(key[2], e.getValue());
			}
		}
	}

	public void setScriptRunner(ScriptRunner scriptRunner) {
		this.scriptRunner = scriptRunner;
	}

	public void clearScriptRunner(ScriptRunner scriptRunner) {
		this.scriptRunner = null;
	}

	@Override
	public synchronized void registerTrigger(String prefix, UserDefinedTriggerFactory factory) {
		List<Trigger> created = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> task : tasks.entrySet()) {
			String definition = (String) task.getValue().get("trigger");
			// The colon is required, so the prefix "time" does not take the definition "timer:5".
			if (definition == null || !definition.startsWith(prefix + ":")) {
				continue;
			}
			try {
				// The factory gets the definition without "PREFIX:": "time:5" passes "5".
				Trigger trigger = factory.createTrigger(definition.substring(prefix.length() + 1), (String) task.getValue().get("tenant"), task.getKey());
				trigger.setTask((String) task.getValue().get("script"), scriptRunner);
				trigger.activateTrigger();
				created.add(trigger);
			} catch (IllegalTriggerException e) {
				logger.error("Task {} not scheduled: ", task.getKey(), e);
			}
		}
		// The list is kept even when empty, so deregisterTrigger finds an entry for each
		// registered prefix.
		triggers.put(prefix, created);
	}

	@Override
	public synchronized void deregisterTrigger(String prefix) {
		List<Trigger> removed = triggers.remove(prefix);
		if (removed != null) {
			removed.forEach(Trigger::removeTrigger);
		}
	}
}
