/*
 * Turns one row of a replication query into a change with its operation, transaction and column
 * values, and builds the ReplicationMessage that carries it to a topic. createFullTransaction
 * reads a row of the log joined with the table and falls back to the logged key when the table row
 * is gone. createInitialData reads a plain table row as an insert without transaction. Columns
 * whose label starts with REPL_ and those on the ignore list are left out of the values.
 */
package com.priverix.navajo.dbreplication;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.priverix.navajo.dbreplication.api.NavajoReplicationMessage;
import com.priverix.replication.api.ReplicationMessage;

/**
 * One change of a replicated table read from the database: its operation and the row's columns.
 */
public class DatabaseTransaction implements NavajoReplicationMessage {

	private static final String LOG_PREFIX = "REPL_";

	private final DatabaseTable table;
	private final String transactionId;
	private final ReplicationMessage.Operation operation;
	private final Map<String, Object> values;
	private final boolean hasData;

	private DatabaseTransaction(DatabaseTable table, String transactionId, ReplicationMessage.Operation operation, Map<String, Object> values, boolean hasData) {
		this.table = table;
		this.transactionId = transactionId;
		this.operation = operation;
		this.values = values;
		this.hasData = hasData;
	}

	/**
	 * A row of DatabaseTable.createTransactionFetchQuery: without the table's row (deleted since)
	 * only the logged key is kept.
	 */
	public static DatabaseTransaction createFullTransaction(ResultSet in, DatabaseTable table, String transactionId, String clientId, String query,
			List<String> ignoreList) throws SQLException {
		// valueOf needs the logged operation text to equal an enum constant's name exactly, or it
		// throws IllegalArgumentException.
		ReplicationMessage.Operation operation = ReplicationMessage.Operation.valueOf(in.getString(LOG_PREFIX + "operation"));
		Map<String, Object> values = readColumns(in, ignoreList);
		// A null first key column means the outer join found no current row, for example when the
		// row was deleted after the change was logged.
		boolean hasData = values.get(table.getKeyColumns().get(0)) != null;
		if (!hasData) {
			values.clear();
			for (String key : table.getKeyColumns()) {
				values.put(key, in.getObject(LOG_PREFIX + "key_" + key));
			}
		}
		return new DatabaseTransaction(table, transactionId, operation, values, hasData);
	}

	/**
	 * A row of the table itself, as it is now.
	 */
	public static DatabaseTransaction createInitialData(ResultSet in, DatabaseTable table, List<String> ignoreList) throws SQLException {
		return new DatabaseTransaction(table, null, ReplicationMessage.Operation.INSERT, readColumns(in, ignoreList), true);
	}

	private static Map<String, Object> readColumns(ResultSet in, List<String> ignoreList) throws SQLException {
		Map<String, Object> values = new LinkedHashMap<>();
		ResultSetMetaData metaData = in.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			String column = metaData.getColumnLabel(i);
			// Skips the log's repl_operation and repl_key_ columns in whatever case the driver
			// reports labels; ignored columns are also matched without regard to case.
			if (column.toUpperCase().startsWith(LOG_PREFIX) || ignoreList.stream().anyMatch(column::equalsIgnoreCase)) {
				continue;
			}
			values.put(column, in.getObject(i));
		}
		return values;
	}

	public boolean hasData() {
		return hasData;
	}

	public ReplicationMessage.Operation getOperation() {
		return operation;
	}

	@Override
	public String getQueueKey() {
		// Builds a whole message just to take its queue key.
		return createReplicationMessage().queueKey();
	}

	@Override
	public ReplicationMessage createReplicationMessage() {
		return new ReplicationMessage(table.getName(), operation, transactionId, table.getKeyColumns(), values);
	}
}
