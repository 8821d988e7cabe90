package com.priverix.navajo.enterprise.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.Operation;
import com.priverix.navajo.document.Property;

/**
 * An entity of the REST API, e.g. "club.Member", from its definition document: the entity message
 * (named after the last part of the entity name; version N as "Name.N"), its operations and, in an
 * optional message "__caching__", the Cache-Control directives of its answers.
 */
public class Entity {

	private static final String CACHING_MESSAGE = "__caching__";

	private volatile String entityName;
	private final Navajo definition;

	public Entity(String name, Navajo definition) {
		this.entityName = name;
		this.definition = definition;
	}

	public String getName() {
		return entityName;
	}

	/**
	 * The part of the name after its last dot.
	 */
	public String getMessageName() {
		String name = entityName;
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * The definition of the entity message of that version ("0" is the unversioned one).
	 */
	public Message getMessage(String version) {
		String name = getMessageName();
		for (Message m : definition.getAllMessages()) {
			if (m.getName().equals("0".equals(version) ? name : name + "." + version)) {
				return m;
			}
		}
		return null;
	}

	public Set<String> getVersions() {
		Set<String> versions = new TreeSet<>();
		String name = getMessageName();
		for (Message m : definition.getAllMessages()) {
			if (m.getName().equals(name)) {
				versions.add("0");
			} else if (m.getName().startsWith(name + ".")) {
				versions.add(m.getName().substring(name.length() + 1));
			}
		}
		return versions;
	}

	/**
	 * The operations by HTTP method.
	 */
	public Map<String, Operation> getOperations() {
		Map<String, Operation> operations = new LinkedHashMap<>();
		for (Operation o : definition.getAllOperations()) {
			operations.put(o.getMethod(), o);
		}
		return operations;
	}

	public Operation getOperation(String method) {
		return getOperations().get(method);
	}

	/**
	 * Directive to value ("" for a directive without one), e.g. public, max-age=60.
	 */
	public Map<String, String> getCaching() {
		Map<String, String> caching = new LinkedHashMap<>();
		Message m = definition.getMessage(CACHING_MESSAGE);
		if (m != null) {
			for (Property p : m.properties()) {
				caching.put(p.getName(), p.getValue() == null ? "" : p.getValue());
			}
		}
		return caching;
	}
}
