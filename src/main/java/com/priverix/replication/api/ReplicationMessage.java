package com.priverix.replication.api;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One row change of a replicated table: the table, the operation, the database transaction, the
 * names of the key columns and the column values (for a delete only the key).
 */
public class ReplicationMessage {

	public enum Operation {
		INSERT, UPDATE, DELETE, INITIAL
	}

	private final String table;
	private final Operation operation;
	private final String transactionId;
	private final List<String> primaryKeys;
	private final Map<String, Object> values;

	public ReplicationMessage(String table, Operation operation, String transactionId, List<String> primaryKeys, Map<String, Object> values) {
		this.table = table;
		this.operation = operation;
		this.transactionId = transactionId;
		this.primaryKeys = Collections.unmodifiableList(primaryKeys);
		this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
	}

	public String table() {
		return table;
	}

	public Operation operation() {
		return operation;
	}

	public String transactionId() {
		return transactionId;
	}

	public List<String> primaryKeys() {
		return primaryKeys;
	}

	public Map<String, Object> values() {
		return values;
	}

	public ReplicationMessage withOperation(Operation operation) {
		return new ReplicationMessage(table, operation, transactionId, primaryKeys, values);
	}

	/**
	 * The key values joined by commas: the message key on the topic.
	 */
	public String queueKey() {
		return primaryKeys.stream().map(key -> String.valueOf(values.get(key))).collect(Collectors.joining(","));
	}

	public byte[] toBytes(ReplicationMessageParser parser) {
		return parser.serialize(this);
	}

	public String toFlatString(ReplicationMessageParser parser) {
		return new String(toBytes(parser), StandardCharsets.UTF_8);
	}
}
