package com.priverix.navajo.dbreplication;

import static com.priverix.navajo.it.NavajoRuntime.call;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import com.priverix.navajo.it.NavajoRuntime;

/**
 * The replicated table CLUB in the Oracle stand-in (bin/services) and its topic in the broker
 * stand-in, as runtime/load/navajo.dbreplication-demo.cfg replicates it.
 */
public final class OracleStandInHelper {

	public static final String TOPIC = "demo-develop-replication-CLUB";

	private OracleStandInHelper() {
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:1521/repl", "NAVAJO", "navajo");
	}

	public static void sql(String... statements) throws SQLException {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	public static int count(String query) throws SQLException {
		try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(query)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * The messages of the topic from its beginning, as JSON text, through the TopicSubscriber.
	 */
	public static Iterator<?> subscribe(String group) throws Exception {
		Object subscriber = NavajoRuntime.service("com.priverix.pubsub.rx2.api.TopicSubscriber");
		return ((Iterable<?>) call(call(subscriber, "subscribe", TOPIC, group, true), "blockingIterable")).iterator();
	}

	/**
	 * Reads the topic until a message of each condition came, in that order.
	 */
	@SafeVarargs
	public static List<String> await(Iterator<?> batches, Predicate<String>... expected) throws Exception {
		List<String> found = new ArrayList<>();
		long until = System.currentTimeMillis() + 20000;
		while (found.size() < expected.length && System.currentTimeMillis() < until) {
			for (Object message : (List<?>) batches.next()) {
				String json = new String((byte[]) call(message, "value"), StandardCharsets.UTF_8);
				if (found.size() < expected.length && expected[found.size()].test(json)) {
					found.add(json);
				}
			}
		}
		if (found.size() < expected.length) {
			throw new AssertionError("only " + found);
		}
		return found;
	}
}
