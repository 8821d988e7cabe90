package com.priverix.navajo.document;

import java.util.Set;

/**
 * An operation of an entity: the HTTP method, the script that serves it and the scopes a caller
 * needs.
 */
public class Operation {

	private final String method;
	private final String script;
	private final Set<String> scopes;

	public Operation(String method, String script, Set<String> scopes) {
		this.method = method;
		this.script = script;
		this.scopes = scopes;
	}

	public String getMethod() {
		return method;
	}

	public String getScript() {
		return script;
	}

	public Set<String> getScopes() {
		return scopes;
	}
}
