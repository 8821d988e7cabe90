/*
 * Base of each trigger kind: a subclass decides when to fire and calls perform, which runs the
 * task's script through the script runner with the trigger's access. setTask and setAccess need to
 * come before perform, since perform uses both fields without a null check.
 */
package com.priverix.navajo.scheduler.triggers;

import java.io.Serializable;

import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.FatalException;
import com.priverix.navajo.server.ScriptRunner;

/**
 * When it fires, a trigger performs its task: the task's script, run with the access the trigger
 * was given.
 */
public abstract class Trigger implements Serializable {

	private static final long serialVersionUID = -2318517353016338236L;

	private final String tenant;
	private String script;
	/**
	 * Transient like access, so after deserialization both are null until set again.
	 */
	private transient ScriptRunner scriptRunner;
	private transient Access access;

	protected Trigger(String tenant) {
		this.tenant = tenant;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTask(String script, ScriptRunner scriptRunner) {
		this.script = script;
		this.scriptRunner = scriptRunner;
	}

	public void setAccess(Access access) {
		this.access = access;
	}

	public void perform() throws FatalException {
		access.setScript(script);
		scriptRunner.runOrDelayScript(access);
	}

	public abstract void activateTrigger();

	public abstract void removeTrigger();
}
