package com.priverix.navajo.dbreplication;

import static com.priverix.navajo.it.NavajoRuntime.call;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

	/**
	 * The base of the ids this test run inserts, unique to the run while the stand-in lives: ten
	 * digits each, so that no id of another run starts with one of this run's.
	 */
	public static final long RUN = 1_000_000_000L + System.currentTimeMillis() / 1000 % 1_000_000 * 1000;

	private OracleStandInHelper() {
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:1521/repl", "NAVAJO", "navajo");
	}

	private static PreparedStatement prepare(Connection c, String statement, Object... parameters) throws SQLException {
		PreparedStatement ps = c.prepareStatement(statement);
		for (int i = 0; i < parameters.length; i++) {
			ps.setObject(i + 1, parameters[i]);
		}
		return ps;
	}

	public static void sql(String statement, Object... parameters) throws SQLException {
		try (Connection c = connect(); PreparedStatement ps = prepare(c, statement, parameters)) {
			ps.execute();
		}
	}

	public static int count(String query, Object... parameters) throws SQLException {
		try (Connection c = connect(); PreparedStatement ps = prepare(c, query, parameters); ResultSet rs = ps.executeQuery()) {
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
