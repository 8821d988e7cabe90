/*
 * Drives the replication HTTP API for tenant demo and watches a message topic for the rows each
 * load publishes. Each test inserts CLUB rows with ids RUN plus a small number, subscribes to a
 * topic, starts a load over HTTP, and awaits a message naming that id with operation INITIAL.
 * Refused requests also answer 200, so their bodies carry the outcome.
 */
package com.priverix.navajo.enterprise.dbreplication.web;

import static com.priverix.navajo.dbreplication.OracleStandInHelper.RUN;
import static com.priverix.navajo.dbreplication.OracleStandInHelper.await;
import static com.priverix.navajo.dbreplication.OracleStandInHelper.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.priverix.navajo.dbreplication.OracleStandInHelper;
import com.priverix.navajo.it.NavajoRuntime;

/**
 * The replication API at /replication (runtime/load/navajo.dbreplication.api.cfg) on table CLUB
 * of tenant demo, datasource replication.
 */
class DbReplicationApiServletIT {

	/**
	 * Every call, refusals included, must answer 200; the path is the assertion message, and the
	 * body is returned for the caller to inspect.
	 */
	private static String get(String path) throws Exception {
		var response = NavajoRuntime.get("/replication" + path);
		assertEquals(200, response.statusCode(), path);
		return response.body();
	}

	@BeforeAll
	static void replicating() throws Exception {
		NavajoRuntime.service("com.priverix.navajo.dbreplication.api.ReplicationCommand");
		sql("INSERT INTO CLUB VALUES (?, 'Club 201', 'ZWOLLE')", RUN + 201);
	}

	@Test
	void initialLoadIsListedAndCancelled() throws Exception {
		// Subscribing before the load starts keeps the load's first messages from being published
		// before anyone listens.
		Iterator<?> topic = OracleStandInHelper.subscribe("replication-api-it");
		String started = get("/demo/replication/CLUB?publish=true");
		assertTrue(started.startsWith("Matched commands: 1"), started);
		// The uuid is all text after "cancel=", whose length is 7; the body must end with the
		// uuid.
		String uuid = started.substring(started.indexOf("cancel=") + 7);
		await(topic, m -> m.contains("\"operation\":\"INITIAL\"") && m.contains("\"ID\":" + (RUN + 201)));
		assertTrue(get("?list=true").contains("<li>" + uuid + " running since"));
		assertEquals("Operation cancelled!", get("?cancel=" + uuid));
		// The first cancel removed the subscription, so a second cancel of the same uuid finds
		// nothing.
		assertEquals("Subscription not found!", get("?cancel=" + uuid));

		// the other parameters are conditions on their columns, all of them
		sql("INSERT INTO CLUB VALUES (?, 'Club 204', 'ZWOLLE')", RUN + 204);
		// Club%20204 decodes to "Club 204", so this load must match on both CITY and NAME.
		assertTrue(get("/demo/replication/CLUB?publish=true&CITY=ZWOLLE&NAME=Club%20204").contains("In progress"));
		await(topic, m -> m.contains("\"operation\":\"INITIAL\"") && m.contains("\"ID\":" + (RUN + 204)));
	}

	@Test
	void predefinedQueryLoadsItsRowsOnly() throws Exception {
		sql("INSERT INTO CLUB VALUES (?, 'Club 202', 'ASSEN')", RUN + 202);
		Iterator<?> topic = OracleStandInHelper.subscribe("replication-predef-it");
		// The asterisks leave tenant and datasource open; bycity takes its city from the seasonid
		// parameter.
		assertTrue(get("/*/*/CLUB?publish=true&predefquery=bycity&seasonid=ASSEN").contains("In progress"));
		await(topic, m -> m.contains("\"operation\":\"INITIAL\"") && m.contains("\"ID\":" + (RUN + 202)) && m.contains("\"CITY\":\"ASSEN\""));
		assertTrue(get("/demo/replication/CLUB?publish=true&predefquery=nothing").endsWith("No matched predef query"));

		// The city begins with an apostrophe and is passed as a bind value; the request below
		// sends it URL-encoded as %27.
		sql("INSERT INTO CLUB VALUES (?, 'Club 203', ?)", RUN + 203, "'s-Hertogenbosch");
		assertTrue(get("/*/*/CLUB?publish=true&predefquery=bycity&seasonid=%27s-Hertogenbosch").contains("In progress"));
		await(topic, m -> m.contains("\"operation\":\"INITIAL\"") && m.contains("\"ID\":" + (RUN + 203)));
		// A predefined query without its seasonid value still starts a load.
		assertTrue(get("/demo/replication/CLUB?publish=true&predefquery=bycity").contains("In progress"), "without a seasonid");
	}

	@Test
	void otherRoutesAnswerWithoutLoading() throws Exception {
		// The count and the message are joined with no separator, so the whole body is compared.
		assertEquals("Matched commands: 0No matched commands for /other/replication/CLUB", get("/other/replication/CLUB?publish=true"));
		assertEquals("Matched commands: 1Missing action", get("/demo/replication/CLUB"));
		assertEquals("'all' repl disabled!", get("/demo/replication/CLUB?all=true"));
		// The root path lists the tenants, and the body must end with "demo" and a newline.
		assertTrue(get("").contains("Available tenants") && get("").endsWith("demo\n"));
	}
}
