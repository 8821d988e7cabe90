package com.priverix.navajo.dbreplication;

import static com.priverix.navajo.dbreplication.OracleStandInHelper.RUN;
import static com.priverix.navajo.dbreplication.OracleStandInHelper.await;
import static com.priverix.navajo.dbreplication.OracleStandInHelper.count;
import static com.priverix.navajo.dbreplication.OracleStandInHelper.sql;
import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Dictionary;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.priverix.navajo.it.NavajoRuntime;

/**
 * Table CLUB of the Oracle stand-in, replicated for tenant demo by the manager as
 * runtime/load/navajo.dbreplication-demo.cfg configures it.
 */
class ReplicationServiceIT {

	/**
	 * Looked up by name. restart() takes a different instance of this service after an update as
	 * the sign that the manager was replaced.
	 */
	private static final String COMMAND = "com.priverix.navajo.dbreplication.api.ReplicationCommand";

	@BeforeAll
	static void replicating() throws Exception {
		// The result is dropped; the call is made only so that the command service is looked up
		// before any test runs.
		NavajoRuntime.service(COMMAND);
	}

	@Test
	void eachChangeIsPublishedOnTheTablesTopic() throws Exception {
		assertEquals(1, count("select count(*) from user_triggers where trigger_name = 'CLUB_REPL_TRG'"));
		assertEquals(1, count("select count(*) from log_initialization where tablename = 'CLUB' and clientid = 'navajo'"));
		// The helper subscribes from the start of the topic, so messages of earlier runs also
		// arrive; the predicates below pick out this run's ids.
		Iterator<?> topic = OracleStandInHelper.subscribe("replication-it");
		// With RUN at, say, 1000123000, the two ids are 1000123101 and 1000123102. Both have ten
		// digits, so a substring test on "ID": plus the id cannot match a longer id.
		long id = RUN + 101;
		long gone = RUN + 102;
		sql("INSERT INTO CLUB VALUES (?, 'Club 101', 'HAARLEM')", id);
		sql("UPDATE CLUB SET CITY = 'DELFT' WHERE ID = ?", id);
		sql("INSERT INTO CLUB VALUES (?, 'Gone', 'DELFT')", gone);
		sql("DELETE FROM CLUB WHERE ID = ?", gone);
		// await matches the three predicates in order and skips every message in between, so
		// changes of other runs or other rows do not count.
		await(topic, m -> m.contains("\"operation\":\"INSERT\"") && m.contains("\"ID\":" + id) && m.contains("\"NAME\":\"Club 101\""),
				m -> m.contains("\"operation\":\"UPDATE\"") && m.contains("\"ID\":" + id) && m.contains("\"CITY\":\"DELFT\""),
				// the row was deleted before its insert was read: only the delete, with the key alone
				m -> m.contains("\"ID\":" + gone) && m.contains("\"operation\":\"DELETE\"") && m.contains("\"columns\":{\"ID\":" + gone + "}"));
	}

	@Test
	void cleanupRemovesTransactionsFetchedBeforeYesterday() throws Exception {
		// Both transaction ids carry RUN, so log rows left by earlier runs do not change the
		// counts below.
		String oldTx = "old-tx-" + RUN;
		String newTx = "new-tx-" + RUN;
		// SYSTIMESTAMP - 3 is three days back, older than the limit the test name gives. The
		// transaction's log row gets the same age.
		sql("INSERT INTO log_transactions (transactionid, clientid, tablename, timestamp) VALUES (?, 'navajo', 'CLUB', SYSTIMESTAMP - 3)", oldTx);
		sql("INSERT INTO CLUB_REPL_LOG (transactionid, operation, insdate, ID) VALUES (?, 'INSERT', SYSTIMESTAMP - 3, 900)", oldTx);
		sql("INSERT INTO log_transactions (transactionid, clientid, tablename, timestamp) VALUES (?, 'navajo', 'CLUB', SYSTIMESTAMP)", newTx);
		sql("INSERT INTO CLUB_REPL_LOG (transactionid, operation, insdate, ID) VALUES (?, 'INSERT', SYSTIMESTAMP, 901)", newTx);
		// Runs one cleanup, by reflection, on the current command service.
		call(NavajoRuntime.service(COMMAND), "cleanup");
		// The old transaction must be gone from both tables, while the fresh one stays in both.
		assertEquals(0, count("select count(*) from CLUB_REPL_LOG where transactionid = ?", oldTx));
		assertEquals(0, count("select count(*) from log_transactions where transactionid = ?", oldTx));
		assertEquals(1, count("select count(*) from CLUB_REPL_LOG where transactionid = ?", newTx));
		assertEquals(1, count("select count(*) from log_transactions where transactionid = ?", newTx));
	}

	@Test
	void theManagerAnswersOverJmx() throws Exception {
		MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
		ObjectName manager = new ObjectName("com.priverix.navajo.dbreplication:type=ReplicationServiceManager,name=\"demo-replication\"");
		// At start the manager works on one table, reported as tenant-table.
		assertEquals(Boolean.TRUE, jmx.getAttribute(manager, "Working"));
		assertEquals("demo-CLUB", jmx.getAttribute(manager, "ReplicatedTables"));

		// the manager restarted with one poll at its start and the next in ten minutes
		Object admin = NavajoRuntime.service("org.osgi.service.cm.ConfigurationAdmin");
		// The first configuration of the factory is taken. Its properties are later handed back to
		// update(), so each change below keeps the other settings.
		Object config = ((Object[]) call(admin, "listConfigurations", "(service.factoryPid=navajo.dbreplication)"))[0];
		@SuppressWarnings("unchecked")
		Dictionary<String, Object> settings = (Dictionary<String, Object>) call(config, "getProperties");
		// Ten minutes between polls: after the restarted manager's first poll, the two inserts
		// below stay unpublished, so the counters can be read while they stand still.
		settings.put("polltime", "600000");
		restart(config, settings, manager);
		sql("INSERT INTO CLUB VALUES (?, 'Club 401', 'LEIDEN')", RUN + 401);
		sql("INSERT INTO CLUB VALUES (?, 'Club 402', 'LEIDEN')", RUN + 402);
		// Each insert is its own transaction, so two transactions and two CLUB mutations are
		// waiting.
		assertEquals(2, jmx.getAttribute(manager, "TransactionsLeftCount"));
		assertEquals(2, jmx.getAttribute(manager, "CurrentTableMutationsLeftCount"));
		assertEquals("CLUB", jmx.getAttribute(manager, "CurrentTable"));

		// back to a poll a second: the restarted manager's first poll publishes both
		settings.put("polltime", "1000");
		restart(config, settings, manager);
		assertEquals(0, jmx.getAttribute(manager, "TransactionsLeftCount"));
		assertEquals(0, jmx.getAttribute(manager, "CurrentTableMutationsLeftCount"));
		assertEquals(0, jmx.getAttribute(manager, "MutationsLefForCurrentTransaction"));
		// The current transaction is the last one handled, the insert of RUN + 402, which the
		// count of its log row under that id confirms.
		assertEquals(1, count("select count(*) from CLUB_REPL_LOG where ID = ? and transactionid = ?", RUN + 402, jmx.getAttribute(manager, "CurrentTransactionId")));
		// Busy time is only required not to be negative.
		assertTrue((Integer) jmx.getAttribute(manager, "CurrentBusyTime") >= 0);

		// a second table: the count of the current table is its own, not the sum of both
		sql("CREATE TABLE IF NOT EXISTS TEAM (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(100))");
		// tables is a comma-separated list. TEAM is created first, so the restarted manager finds
		// it.
		settings.put("tables", "CLUB,TEAM");
		restart(config, settings, manager);
		sql("INSERT INTO TEAM VALUES (?, 'Team 1')", RUN + 1);
		// Checks up to 200 times, 100 ms apart (about 20 s), until the manager is on TEAM with no
		// transactions left. The asserts still run if this times out.
		for (int i = 0; i < 200 && !("TEAM".equals(jmx.getAttribute(manager, "CurrentTable")) && (Integer) jmx.getAttribute(manager, "TransactionsLeftCount") == 0); i++) {
			Thread.sleep(100);
		}
		assertEquals("TEAM", jmx.getAttribute(manager, "CurrentTable"));
		// Counts only TEAM's single insert.
		assertEquals(1, jmx.getAttribute(manager, "CurrentTableMutationCount"));
		// Restores the single-table setting, so the manager ends as it was configured at start.
		settings.put("tables", "CLUB");
		restart(config, settings, manager);
	}

	/**
	 * Updates the manager's settings and waits until the manager they make has started.
	 */
	private static void restart(Object config, Dictionary<String, Object> settings, ObjectName manager) throws Exception {
		// The instance before the update. The loop waits until the lookup gives another instance
		// and the MBean is registered again, up to 200 × 100 ms, and returns quietly on timeout.
		Object before = NavajoRuntime.service(COMMAND);
		call(config, "update", settings);
		for (int i = 0; i < 200 && (NavajoRuntime.service(COMMAND) == before || !ManagementFactory.getPlatformMBeanServer().isRegistered(manager)); i++) {
			Thread.sleep(100);
		}
	}
}
