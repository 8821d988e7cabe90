package com.priverix.navajo.dbreplication;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A replicated table and the Oracle SQL of its replication: the log tables, the trigger that logs
 * each row change (operation, transaction and key) in the table's log table, the indexes, and the
 * queries that read the changes a client has not fetched yet.
 */
public class DatabaseTable {

	private final String name;
	private final String tenant;
	private final List<String> keyColumns;
	private final Map<String, String> keyTypes;

	private DatabaseTable(String name, String tenant, List<String> keyColumns, Map<String, String> keyTypes) {
		this.name = name;
		this.tenant = tenant;
		this.keyColumns = keyColumns;
		this.keyTypes = keyTypes;
	}

	/**
	 * Reads the primary key of the table; a table without one cannot be replicated.
	 */
	public static DatabaseTable createReplicatedDatabaseTable(Connection conn, String table, String datasource, String tenant) throws SQLException, ReplicationException {
		DatabaseMetaData metaData = conn.getMetaData();
		Map<String, String> types = new HashMap<>();
		try (ResultSet rs = metaData.getColumns(null, metaData.getUserName(), table.toUpperCase(), null)) {
			while (rs.next()) {
				types.put(rs.getString("COLUMN_NAME"), columnType(rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")));
			}
		}
		Map<Integer, String> keys = new TreeMap<>();
		try (ResultSet rs = metaData.getPrimaryKeys(null, metaData.getUserName(), table.toUpperCase())) {
			while (rs.next()) {
				keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
		}
		if (keys.isEmpty()) {
			throw new ReplicationException("No primary key found for table: " + table);
		}
		return new DatabaseTable(table, tenant, new ArrayList<>(keys.values()), types);
	}

	private static String columnType(String type, int size, int digits) {
		if (type.contains("CHAR")) {
			return type + "(" + size + ")";
		}
		if ((type.equals("NUMBER") || type.equals("DECIMAL") || type.equals("NUMERIC")) && size > 0) {
			return type + "(" + size + "," + digits + ")";
		}
		return type;
	}

	public String getName() {
		return name;
	}

	public String getTenant() {
		return tenant;
	}

	public List<String> getKeyColumns() {
		return keyColumns;
	}

	public String getLogTableName() {
		return name.toUpperCase() + "_REPL_LOG";
	}

	public String getTriggerName() {
		return name.toUpperCase() + "_REPL_TRG";
	}

	public String getDeprecatedTriggerName() {
		return name.toUpperCase() + "_TRIGGER";
	}

	public String getIndexName() {
		return name.toUpperCase() + "_REPL_TNX_INDX";
	}

	public String getDeprecatedIndexName() {
		return name.toUpperCase() + "_LOG_INDX";
	}

	public String createInitializationLogTableDDL() {
		return "CREATE TABLE log_initialization ( initdate TIMESTAMP, tablename VARCHAR2(128), clientid VARCHAR2(128) )";
	}

	public String createTransactionLogTableDDL() {
		return "CREATE TABLE log_transactions ( transactionid VARCHAR2(64), clientid VARCHAR2(128), tablename VARCHAR2(128), timestamp TIMESTAMP )";
	}

	public String createLogTableDDL() {
		String keys = keyColumns.stream().map(k -> k + " " + keyTypes.get(k)).collect(Collectors.joining(", "));
		return "CREATE TABLE " + getLogTableName() + " ( transactionid VARCHAR2(64), operation VARCHAR2(10), insdate TIMESTAMP, " + keys + " )";
	}

	/**
	 * After each row change: one log row with the transaction, the operation and the key (the
	 * old key for a delete).
	 */
	public String createTriggerDDL(Connection conn) {
		StringBuilder ddl = new StringBuilder();
		ddl.append("CREATE OR REPLACE TRIGGER ").append(getTriggerName()).append(" AFTER INSERT OR UPDATE OR DELETE ON ").append(name.toUpperCase())
				.append(" FOR EACH ROW\nBEGIN\n");
		appendLogInsert(ddl, "INSERTING", "INSERT", ":NEW.");
		appendLogInsert(ddl, "UPDATING", "UPDATE", ":NEW.");
		appendLogInsert(ddl, "DELETING", "DELETE", ":OLD.");
		return ddl.append("END;").toString();
	}

	private void appendLogInsert(StringBuilder ddl, String condition, String operation, String row) {
		ddl.append("IF ").append(condition).append(" THEN INSERT INTO ").append(getLogTableName()).append(" (transactionid, operation, insdate, ")
				.append(String.join(", ", keyColumns)).append(") VALUES (DBMS_TRANSACTION.LOCAL_TRANSACTION_ID(TRUE), '").append(operation)
				.append("', SYSTIMESTAMP, ").append(keyColumns.stream().map(k -> row + k).collect(Collectors.joining(", "))).append("); END IF;\n");
	}

	public String createIndexDDLLogTransactions() {
		return "CREATE INDEX log_transactions_indx ON log_transactions (transactionid, clientid, tablename)";
	}

	public String createIndexDDLTnxId() {
		return "CREATE INDEX " + getIndexName() + " ON " + getLogTableName() + " (transactionid)";
	}

	public String createIndexDDLInsdate() {
		return "CREATE INDEX " + name.toUpperCase() + "_REPL_INS_INDX ON " + getLogTableName() + " (insdate)";
	}

	/**
	 * Parameters: transaction id, client id, timestamp. Marks the transaction fetched by the client.
	 */
	public String createTransactionFetchedQuery() {
		return "INSERT INTO log_transactions (transactionid, clientid, timestamp, tablename) VALUES (?, ?, ?, '" + name + "')";
	}

	private String notFetched(String clientId) {
		return "NOT EXISTS (SELECT 1 FROM log_transactions f WHERE f.transactionid = l.transactionid AND f.tablename = '" + name + "' AND f.clientid = "
				+ clientId + ")";
	}

	/**
	 * Parameter: client id. The transactions of the table the client has not fetched, oldest
	 * first; ignoring the history, only those since the client's initialization.
	 */
	public String getOldestTransactionId(boolean ignoreTransactionHistory) {
		if (ignoreTransactionHistory) {
			return "SELECT l.transactionid FROM " + getLogTableName() + " l, log_initialization i WHERE i.clientid = ? AND i.tablename = '" + name
					+ "' AND l.insdate >= i.initdate AND " + notFetched("i.clientid") + " GROUP BY l.transactionid ORDER BY MIN(l.insdate)";
		}
		return "SELECT l.transactionid FROM " + getLogTableName() + " l WHERE " + notFetched("?") + " GROUP BY l.transactionid ORDER BY MIN(l.insdate)";
	}

	/**
	 * Parameter: client id. The changes logged for the table that the client has not fetched.
	 */
	public String createNotFetchedQuery() {
		return "SELECT l.transactionid FROM " + getLogTableName() + " l WHERE " + notFetched("?");
	}

	/**
	 * Parameters: client id, transaction id (and the client id again, ignoring the history). One
	 * row per logged change: its operation, the logged key and the table's current row, if any.
	 */
	public String createTransactionFetchQuery(boolean hasTransactionId, boolean ignoreTransactionHistory) {
		StringBuilder query = new StringBuilder("SELECT l.operation AS repl_operation");
		for (String key : keyColumns) {
			query.append(", l.").append(key).append(" AS repl_key_").append(key);
		}
		query.append(", t.* FROM ").append(getLogTableName()).append(" l LEFT OUTER JOIN ").append(name.toUpperCase()).append(" t ON ");
		query.append(keyColumns.stream().map(k -> "t." + k + " = l." + k).collect(Collectors.joining(" AND ")));
		query.append(" WHERE ").append(notFetched("?")).append(" AND ");
		query.append(hasTransactionId ? "l.transactionid = ?" : "(l.transactionid IS NULL OR l.transactionid = ?)");
		if (ignoreTransactionHistory) {
			query.append(" AND l.insdate >= (SELECT MAX(initdate) FROM log_initialization WHERE clientid = ? AND tablename = '").append(name).append("')");
		}
		return query.append(" ORDER BY l.insdate").toString();
	}
}
