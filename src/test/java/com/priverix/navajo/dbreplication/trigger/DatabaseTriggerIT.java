/*
 * Tests a scheduler task whose trigger fires on replicated changes of CLUB. It registers a script
 * that records the operation and club name it receives, adds task "it" to the scheduler's
 * configuration, and waits for the trigger service. It then inserts and updates a row through JDBC
 * and expects one recorded run per change, in order. The runs pass through a blocking queue, so
 * the test can wait for each script run with a timeout.
 */
package com.priverix.navajo.dbreplication.trigger;

import static com.priverix.navajo.dbreplication.OracleStandInHelper.RUN;
import static com.priverix.navajo.dbreplication.OracleStandInHelper.sql;
import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Dictionary;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.it.NavajoRuntime;

/**
 * A task with trigger "database:replication|CLUB" added to the scheduler's settings
 * (navajo.scheduler.tasks): its script runs once per change of the table.
 */
class DatabaseTriggerIT {

	@Test
	void theTaskRunsItsScriptPerChange() throws Exception {
		BlockingQueue<String> runs = new LinkedBlockingQueue<>();
		// The script reads the operation from message Replication and the NAME column from message
		// CLUB of its input, plus the user and tenant it runs as.
		NavajoRuntime.registerScript("test/ClubChangedIT", access -> {
			Object in = call(access, "getInDoc");
			Object operation = call(call(call(in, "getMessage", "Replication"), "getProperty", "Operation"), "getValue");
			Object name = call(call(call(in, "getMessage", "CLUB"), "getProperty", "NAME"), "getValue");
			runs.add(operation + " " + name + " as " + call(access, "getUsername") + " for " + call(access, "getTenant"));
		});
		Object configAdmin = NavajoRuntime.service("org.osgi.service.cm.ConfigurationAdmin");
		Object config = ((Object[]) call(configAdmin, "listConfigurations", "(service.pid=navajo.scheduler.tasks)"))[0];
		@SuppressWarnings("unchecked")
		Dictionary<String, Object> tasks = (Dictionary<String, Object>) call(config, "getProperties");
		// The three task.it.* keys describe one task; the wait below looks for a trigger service
		// with id=it.
		tasks.put("task.it.trigger", "database:replication|CLUB");
		tasks.put("task.it.script", "test/ClubChangedIT");
		tasks.put("task.it.tenant", "demo");
		call(config, "update", tasks);
		// Waits up to 100 × 100 ms for the trigger service; getServiceReferences returns null
		// while no service matches.
		for (int i = 0; i < 100 && NavajoRuntime.context().getServiceReferences(NavajoDatabaseTrigger.class.getName(), "(id=it)") == null; i++) {
			Thread.sleep(100);
		}
		long id = RUN + 301;
		sql("INSERT INTO CLUB VALUES (?, ?, 'GOUDA')", id, "Club " + id);
		// poll waits up to 20 s and returns null on timeout, which fails the assert. The script
		// must run as user _internal_ for tenant demo.
		assertEquals("INSERT Club " + id + " as _internal_ for demo", runs.poll(20, TimeUnit.SECONDS));
		sql("UPDATE CLUB SET NAME = ? WHERE ID = ?", "Club " + id + "b", id);
		assertEquals("UPDATE Club " + id + "b as _internal_ for demo", runs.poll(20, TimeUnit.SECONDS));
	}
}
