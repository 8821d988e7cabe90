/*
 * Drives a StatisticsHandler directly against the test Mongo server, with no runtime or broker in
 * between. It clears the tenant ruleit, activates the handler with the same URI for both stores
 * and builds access messages as JSON. The first batch goes through process into accessStore
 * navajo.finished, and the second through processMetrics into metrics.ruleit. Each batch is
 * followed by a read-back of which ids or services were stored.
 */
package com.priverix.navajo.monitor.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.priverix.navajo.runtime.config.TestConfig;
import com.priverix.pubsub.rx2.api.PubSubMessage;
import com.priverix.pubsub.rx2.factory.impl.BasePubSubMessage;

/**
 * What the handler leaves out: skipped scripts unless they failed, and for the metrics embryo
 * runs, exit code 21 and exit code 6 without a parent.
 */
class StatisticsHandlerIT {

	/**
	 * The id is used both as the message key and as accessID, and both timestamps come from the
	 * clock at call time. The extra text is spliced in just before the closing brace, so it must
	 * be empty or begin with a comma.
	 */
	private static PubSubMessage access(String id, String script, String extra) {
		String json = "{\"accessID\": \"" + id + "\", \"rpcname\": \"" + script + "\", \"rpcuser\": \"ann\", \"tenant\": \"ruleit\", \"created\": "
				+ System.currentTimeMillis() + ", \"totaltime\": 10, \"processingtime\": 5" + extra + "}";
		return new BasePubSubMessage(id, json.getBytes(StandardCharsets.UTF_8), Optional.empty(), System.currentTimeMillis());
	}

	@Test
	void skippedAndIgnoredCalls() {
		String uri = TestConfig.MONGO_5_DEV_JUNIT.getValue();
		try (MongoClient mongo = MongoClients.create(uri)) {
			MongoDatabase accessStore = mongo.getDatabase("accessStore");
			// Deletes only the ruleit documents from navajo.finished and drops ruleit's metrics
			// collection, so records from an earlier run cannot satisfy the assertions.
			accessStore.getCollection("navajo.finished").deleteMany(new Document("tenant", "ruleit"));
			mongo.getDatabase("metrics").getCollection("metrics.ruleit").drop();
			StatisticsHandler handler = new StatisticsHandler();
			handler.activate(Map.of("name", "ruleit", "metricsDBUri", uri, "accessDBUri", uri));
			// Set after activate, so from here on ping is skipped unless the call failed: r1
			// (exception false) is left out and r2 (exception true) is kept.
			handler.setSkipAccessScripts(Set.of("ping"));
			handler.process(List.of(access("r1", "ping", ", \"exception\": false"), access("r2", "ping", ", \"exception\": true"), access("r3", "club/ClubGet", "")));
			// The find has no sort, so the expected order r2, r3 relies on the collection
			// returning documents in insertion order.
			assertEquals(List.of("r2", "r3"), accessStore.getCollection("navajo.finished").find(new Document("tenant", "ruleit"))
					.map(d -> d.getString("accessID")).into(new java.util.ArrayList<>()));

			handler.processMetrics(List.of(access("m1", "embryo", ", \"exitcode\": 1"), access("m2", "a", ", \"exitcode\": 21"),
					access("m3", "b", ", \"exitcode\": 6"), access("m4", "c", ", \"exitcode\": 6, \"parentaccessid\": \"m0\""), access("m5", "d", ", \"exitcode\": 1")));
			// Sorting by service fixes the order. m1 (script embryo), m2 (exit code 21) and m3
			// (exit code 6, no parent) leave no metrics, while m4 (exit code 6 with parent m0) and
			// m5 remain as c and d.
			assertEquals(List.of("c", "d"), mongo.getDatabase("metrics").getCollection("metrics.ruleit").find().sort(new Document("service", 1))
					.map(d -> d.getString("service")).into(new java.util.ArrayList<>()));
		}
	}
}
