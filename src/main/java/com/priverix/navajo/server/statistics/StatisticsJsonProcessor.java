package com.priverix.navajo.server.statistics;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of the access JSON published when a script finishes, and the key each is stored
 * under. Keys equal the field names, except the debug documents: "input" is stored as "in" and
 * "output" as "out".
 */
public class StatisticsJsonProcessor {

	private static final String[] FIELDS = { "accessID", "parentaccessid", "rpcname", "rpcuser", "tenant", "instance",
			"hostname", "created", "exitcode", "exception", "totaltime", "processingtime", "transfertime", "clienttime",
			"input", "output" };

	private static final Map<String, String> keys = new HashMap<>();
	private static final Map<String, String> fields = new HashMap<>();

	static {
		for (String field : FIELDS) {
			keys.put(field, field);
		}
		keys.put("input", "in");
		keys.put("output", "out");
		keys.forEach((field, key) -> fields.put(key, field));
	}

	private StatisticsJsonProcessor() {
	}

	/**
	 * The key a field is stored under; an unknown field is its own key.
	 */
	public static String getFieldName(String field) {
		return keys.getOrDefault(field, field);
	}

	/**
	 * The field a stored key holds, or null when the key is not a field of the access JSON.
	 */
	public static String getFieldKey(String key) {
		return fields.get(key);
	}
}
