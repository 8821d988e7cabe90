/*
 * Wraps one script name, set by the constructor and read through its getter.
 */
package com.priverix.navajo.util.legacy;

public class ScriptDefinition {

	private String scriptName;

	public ScriptDefinition ( String name ) {
		this.scriptName = name;
	}

	public String getScriptName() {
		return scriptName;
	}



}
