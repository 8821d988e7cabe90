package com.priverix.navajo.enterprise.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Operation;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.FatalException;
import com.priverix.navajo.server.ScriptRunner;

/**
 * Cleans the documents of an entity call against the entity's definition (what the definition does
 * not have is removed), checks the request's values against their types, and, for PUT and
 * DELETE, fetches the stored version with the GET operation for the If-Match check.
 */
public final class EntityValidator {

	private EntityValidator() {
	}

	/**
	 * The stored version fetched for a PUT or DELETE, as the attribute of the access.
	 */
	public static final String SERVER_VERSION = "entity-server-version";

	public static void cleanAndValidateInDoc(Entity entity, String version, Operation operation, Access access, ScriptRunner runner,
			String ifMatchEtag) throws AccessException {
		clean(entity, access.getInDoc(), "request", true, version);
		String method = operation.getMethod();
		Operation get = entity.getOperation("GET");
		if (get != null && ("PUT".equals(method) || "DELETE".equals(method))) {
			fetchServerVersion(entity, version, get, access, runner, ifMatchEtag);
		}
	}

	public static void cleanAndValidateOutDoc(Entity entity, String version, Access access) throws AccessException {
		clean(entity, access.getOutDoc(), "response", false, version);
	}

	/**
	 * Runs the GET script for the keys of the request on a child access, holding its monitor
	 * until the answer is cleaned and its etag made, so that nothing else works on that answer in
	 * between.
	 */
	private static void fetchServerVersion(Entity entity, String version, Operation get, Access access, ScriptRunner runner,
			String ifMatchEtag) throws AccessException {
		Access child = access.createChild();
		child.setScript(get.getScript());
		child.setInDoc(keys(entity, version, access.getInDoc()));
		synchronized (child) {
			try {
				runner.runOrDelayScript(child);
			} catch (FatalException e) {
				if (e.getCause() instanceof AccessException) {
					throw (AccessException) e.getCause();
				}
				throw new AccessException(Access.Status.ServerError, e);
			}
			Navajo server = child.getOutDoc();
			clean(entity, server, "response", false, version);
			Message stored = server.getMessage(entity.getMessageName());
			if (stored == null) {
				throw new AccessException(Access.Status.NotFound, entity.getName() + " not found");
			}
			String etag = stored.generateEtag();
			access.getAttributes().put(SERVER_VERSION, server);
			if (ifMatchEtag != null && !ifMatchEtag.equals(etag)) {
				throw new AccessException(Access.Status.EtagMismatch);
			}
		}
	}

	/**
	 * A request of the entity message with only the properties its definition marks as key (all
	 * of them when it marks none).
	 */
	private static Navajo keys(Entity entity, String version, Navajo request) {
		NavajoFactory f = NavajoFactory.getInstance();
		Navajo keys = f.createNavajo();
		Message definition = entity.getMessage(version);
		boolean keyed = definition.properties().stream().anyMatch(p -> p.getKey() != null);
		Message key = keys.addMessage(f.createMessage(keys, entity.getMessageName()));
		for (Property p : request.getMessage(entity.getMessageName()).properties()) {
			if (!keyed || definition.getProperty(p.getName()).getKey() != null) {
				key.addProperty(p.copy(keys));
			}
		}
		return keys;
	}

	/**
	 * Keeps only the entity's own message, masked by its definition; with validate the values
	 * are checked against their types (a bad request, or for a response a server error).
	 */
	private static void clean(Entity entity, Navajo doc, String type, boolean validate, String version) throws AccessException {
		Message definition = entity.getMessage(version);
		if (definition == null) {
			throw new AccessException(Access.Status.UnknownVersion, entity.getName() + " has no version " + version);
		}
		for (Message m : doc.getAllMessages()) {
			if (!m.getName().equals(entity.getMessageName()) || !maskMessage(m, definition)) {
				doc.removeMessage(m);
			}
		}
		Message cleaned = doc.getMessage(entity.getMessageName());
		if (validate && cleaned != null) {
			List<Exception> problems = checkTypes(cleaned, definition);
			if (!problems.isEmpty()) {
				throw new AccessException("request".equals(type) ? Access.Status.BadRequest : Access.Status.ServerError,
						problems.stream().map(Exception::getMessage).collect(Collectors.joining("; ")));
			}
		}
	}

	/**
	 * Removes from the message what its definition does not have; false when one is an array and
	 * the other is not.
	 */
	private static boolean maskMessage(Message m, Message definition) {
		if (m.isArrayMessage() != definition.isArrayMessage()) {
			return false;
		}
		if (m.isArrayMessage()) {
			Message elementDefinition = definition.getDefinitionMessage() != null ? definition.getDefinitionMessage() : definition;
			for (Message element : m.getAllMessages()) {
				maskElement(element, elementDefinition);
			}
		} else {
			maskElement(m, definition);
		}
		return true;
	}

	private static void maskElement(Message m, Message definition) {
		for (Property p : m.getAllProperties()) {
			if (definition.getProperty(p.getName()) == null) {
				m.removeProperty(p);
			}
		}
		for (Message sub : m.getAllMessages()) {
			Message subDefinition = definition.getMessage(sub.getName());
			if (subDefinition == null || !maskMessage(sub, subDefinition)) {
				m.removeMessage(sub);
			}
		}
	}

	/**
	 * The problems of a message against its definition: values not of their property's type and
	 * sub messages the definition does not have.
	 */
	public static List<Exception> checkTypes(Message input, Message definition) {
		List<Exception> problems = new ArrayList<>();
		for (Property p : input.properties()) {
			Property defined = definition.getProperty(p.getName());
			if (defined != null && p.getValue() != null && !p.getValue().isEmpty()) {
				Property probe = defined.clone();
				probe.setValue(p.getValue());
				if (probe.getTypedValue() == null) {
					problems.add(new IllegalArgumentException(
							"Property " + p.getName() + ": '" + p.getValue() + "' is not of type " + defined.getType()));
				}
			}
		}
		for (Message sub : input.messages()) {
			Message subDefinition = definition.getMessage(sub.getName());
			if (subDefinition == null) {
				problems.add(new IllegalArgumentException("Message " + sub.getName() + " is not defined in entity " + definition.getName()));
			} else if (!sub.isArrayMessage()) {
				problems.addAll(checkTypes(sub, subDefinition));
			}
		}
		return problems;
	}
}
