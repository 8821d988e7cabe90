package com.priverix.replication.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priverix.replication.api.ReplicationMessage;
import com.priverix.replication.api.ReplicationMessageParser;

/**
 * A replication message as one JSON object: table, operation, transactionid, key (the key column
 * names) and columns (name to value).
 */
public class JSONReplicationMessageParserImpl implements ReplicationMessageParser {

	/**
	 * One mapper is shared by every call; Jackson's ObjectMapper may be used from several threads
	 * once it is set up.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	@Override
	public ReplicationMessage parseBytes(Optional<String> source, byte[] data) {
		try {
			// Reading into a LinkedHashMap keeps the fields in their JSON order, and the nested
			// columns object is handed on to ReplicationMessage, which copies it into a
			// LinkedHashMap of its own.
			Map<String, Object> json = mapper.readValue(data, new TypeReference<LinkedHashMap<String, Object>>() {
			});
			@SuppressWarnings("unchecked")
			List<String> key = (List<String>) json.get("key");
			@SuppressWarnings("unchecked")
			Map<String, Object> columns = (Map<String, Object>) json.get("columns");
			// Operation.valueOf throws IllegalArgumentException for an unknown name, or
			// NullPointerException when "operation" is missing; neither is an IOException, so
			// neither is wrapped below.
			return new ReplicationMessage((String) json.get("table"), ReplicationMessage.Operation.valueOf((String) json.get("operation")),
					(String) json.get("transactionid"), key, columns);
		} catch (IOException e) {
			// With a source the text names it, for example Optional.of("orders") gives "Not a
			// replication message from orders"; with an empty source it ends after "message".
			throw new UncheckedIOException("Not a replication message" + source.map(s -> " from " + s).orElse(""), e);
		}
	}

	@Override
	public byte[] serialize(ReplicationMessage message) {
		// A LinkedHashMap writes the fields in this order: table, operation, transactionid, key,
		// columns.
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("table", message.table());
		// The operation is written by name(), which is the form parseBytes reads back with
		// valueOf.
		json.put("operation", message.operation().name());
		json.put("transactionid", message.transactionId());
		json.put("key", message.primaryKeys());
		json.put("columns", message.values());
		try {
			return mapper.writeValueAsBytes(json);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
