/*
 * Unit tests of DatabaseTable and DatabaseTransaction against an in-memory HSQLDB in Oracle syntax
 * mode. Each test gets a fresh schema SA holding the following: table MEMBER; the three log tables
 * whose DDL DatabaseTable generates; one MEMBER row; and two logged transactions for client c1.
 * The first transaction, tx1, inserted id 1 two days ago; the second, tx2, deleted id 2 one day
 * ago; c1 was initialized a day and a half ago. The tests run the generated queries through JDBC
 * and bind their parameters by position.
 */
package com.priverix.navajo.dbreplication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.priverix.replication.api.ReplicationMessage;

/**
 * The log tables and queries of a replicated table, in HSQLDB's Oracle syntax mode (in memory;
 * the schema named after the user, as in Oracle).
 */
class TestDatabaseTable {

	private Connection conn;
	private DatabaseTable table;

	@BeforeEach
	void logTables() throws Exception {
		// drop() removes the schema after each test, so the next setup can create it again in the
		// same named in-memory database.
		conn = DriverManager.getConnection("jdbc:hsqldb:mem:tables;sql.syntax_ora=true", "SA", "");
		Statement st = conn.createStatement();
		st.execute("CREATE SCHEMA SA AUTHORIZATION DBA");
		st.execute("SET SCHEMA SA");
		st.execute("CREATE TABLE MEMBER (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(50), SECRET VARCHAR2(50))");
		// Built from the table's metadata on this connection, so MEMBER must exist before this
		// call.
		table = DatabaseTable.createReplicatedDatabaseTable(conn, "MEMBER", "ds", "t1");
		// Creates the initialization log, then the transaction log, then the table's own log.
		for (String ddl : new String[] { table.createInitializationLogTableDDL(), table.createTransactionLogTableDDL(), table.createLogTableDDL() }) {
			st.execute(ddl);
		}
		st.execute("INSERT INTO MEMBER VALUES (1, 'Ann', 'x')");
		// Log rows are positional: transaction id, operation, insert date, then the key column ID.
		// SYSTIMESTAMP - 2 is two days back.
		st.execute("INSERT INTO MEMBER_REPL_LOG VALUES ('tx1', 'INSERT', SYSTIMESTAMP - 2, 1)");
		st.execute("INSERT INTO MEMBER_REPL_LOG VALUES ('tx2', 'DELETE', SYSTIMESTAMP - 1, 2)");
		// c1's initialization, 1.5 days back, falls between tx1 (2 days back) and tx2 (1 day
		// back); the ignoreHistory case relies on this.
		st.execute("INSERT INTO log_initialization VALUES (SYSTIMESTAMP - 1.5, 'MEMBER', 'c1')");
	}

	@AfterEach
	void drop() throws Exception {
		conn.createStatement().execute("DROP SCHEMA SA CASCADE");
		conn.close();
	}

	/**
	 * Runs the oldest-transaction query for client c1 and returns the transaction ids in
	 * result-set order.
	 */
	private List<String> transactions(boolean ignoreHistory) throws Exception {
		PreparedStatement ps = conn.prepareStatement(table.getOldestTransactionId(ignoreHistory));
		ps.setString(1, "c1");
		List<String> result = new ArrayList<>();
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			result.add(rs.getString("transactionid"));
		}
		return result;
	}

	private DatabaseTransaction fetch(String transactionId) throws Exception {
		// Parameter 1 is the client and parameter 2 the transaction. The full transaction is built
		// from the first row. "secret" is passed in the last argument, and the assertions below
		// show SECRET left out of the values.
		PreparedStatement ps = conn.prepareStatement(table.createTransactionFetchQuery(true, false));
		ps.setString(1, "c1");
		ps.setString(2, transactionId);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		return DatabaseTransaction.createFullTransaction(rs, table, transactionId, "c1", "", List.of("secret"));
	}

	@Test
	void aTableWithoutPrimaryKeyIsRefused() throws Exception {
		conn.createStatement().execute("CREATE TABLE NOKEY (NAME VARCHAR2(10))");
		assertThrows(ReplicationException.class, () -> DatabaseTable.createReplicatedDatabaseTable(conn, "nokey", "ds", "t1"));
	}

	@Test
	void transactionsAreReadOldestFirstUntilTheClientFetchedThem() throws Exception {
		assertEquals(List.of("tx1", "tx2"), transactions(false));
		// ignoring the history: only what came after the client's initialization
		assertEquals(List.of("tx2"), transactions(true));
		// Marks tx1 as fetched for c1 at the current time. Here the transaction comes first and
		// the client second.
		PreparedStatement fetched = conn.prepareStatement(table.createTransactionFetchedQuery());
		fetched.setString(1, "tx1");
		fetched.setString(2, "c1");
		fetched.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
		fetched.executeUpdate();
		// Once marked fetched, tx1 is left out even when history is included.
		assertEquals(List.of("tx2"), transactions(false));
	}

	@Test
	void aChangeCarriesTheRowOrOnlyTheKeyOfAGoneRow() throws Exception {
		DatabaseTransaction insert = fetch("tx1");
		assertTrue(insert.hasData());
		ReplicationMessage message = insert.createReplicationMessage();
		assertEquals(ReplicationMessage.Operation.INSERT, message.operation());
		// ID comes back as a BigDecimal from NUMBER(10), and SECRET is absent.
		assertEquals(Map.of("ID", new java.math.BigDecimal(1), "NAME", "Ann"), message.values());
		assertEquals("1", insert.getQueueKey());
		DatabaseTransaction delete = fetch("tx2");
		// Id 2 was never in MEMBER, so the delete has no row data, and its message holds only the
		// key taken from the log.
		assertFalse(delete.hasData());
		assertEquals(ReplicationMessage.Operation.DELETE, delete.getOperation());
		assertEquals(Map.of("ID", new java.math.BigDecimal(2)), delete.createReplicationMessage().values());
	}
}
