/*
 * Runs the whole statistics path inside the running program. It publishes one message on each
 * topic through the runtime's TopicPublisher, waits until the StatisticsHandler has written them
 * to Mongo, then queries the HTTP routes. Publishing happens once in @BeforeAll, and both tests
 * poll Mongo before asserting, because storage happens asynchronously after publish returns. The
 * tests share that data, and since their order is not fixed, each one waits for the records it
 * needs.
 */
package com.priverix.navajo.monitor.statistics;

import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.priverix.navajo.it.NavajoRuntime;
import com.priverix.navajo.runtime.config.TestConfig;

/**
 * Messages published on the topics of deployment "develop" through the broker stand-in, stored
 * by the StatisticsHandler (databases accessStore and metrics) and read back through the
 * statistics API at /monitor/statistics.
 */
class StatisticsPipelineIT {

	/**
	 * A single timestamp shared by every published record, so all of them fall on the same day.
	 */
	private static final long NOW = System.currentTimeMillis();
	/**
	 * Midnight at the start of today in the system default zone, as epoch milliseconds; it is the
	 * start of the date ranges sent to the routes.
	 */
	private static final long TODAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

	private static void publish(String topic, String json) throws Exception {
		// Looks up the service by interface name and calls it reflectively through
		// NavajoRuntime.call. The topic gets the suffix -develop for the deployment, and every
		// message uses the fixed key "key".
		Object publisher = NavajoRuntime.service("com.priverix.pubsub.rx2.api.TopicPublisher");
		call(publisher, "publish", topic + "-develop", "key", json.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Polls up to 100 times with 100 ms pauses, so about 10 s, and returns the first match. On
	 * timeout it fails with the collection and query in the message.
	 */
	private static Document await(MongoDatabase db, String collection, Document query) throws Exception {
		for (int i = 0; i < 100; i++) {
			Document found = db.getCollection(collection).find(query).first();
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing in " + collection + " for " + query.toJson());
	}

	private static String http(String method, String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + NavajoRuntime.PORT + "/monitor/statistics" + path));
		// A non-null form makes this a form-encoded POST; with form null the builder's default GET
		// is sent.
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		HttpResponse<String> r = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test, with the path and the response body in the
		// message.
		assertEquals(200, r.statusCode(), path + ": " + r.body());
		return r.body();
	}

	@BeforeAll
	static void publishOnEveryTopic() throws Exception {
		NavajoRuntime.service("com.priverix.navajo.monitor.statistics.StatisticsHandler");
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			// Drops all of accessStore but only the two statsit metrics collections, so that await
			// cannot be satisfied by records from a previous run.
			mongo.getDatabase("accessStore").drop();
			mongo.getDatabase("metrics").getCollection("metrics.statsit").drop();
			mongo.getDatabase("metrics").getCollection("metrics.workflow.statsit").drop();
		}
		// Written with single quotes for readability; publish receives them after replace turns
		// them into double quotes. acc-1 is a top-level call that succeeded. acc-2 names acc-1 as
		// parent, failed with an exception and carries an error message in its out document.
		String access = "{'accessID': 'acc-1', 'rpcname': 'club/ClubGet', 'rpcuser': 'ann', 'tenant': 'statsit', 'instance': 'node1', 'hostname': 'host1', "
				+ "'created': " + NOW + ", 'exitcode': 1, 'exception': false, 'totaltime': 120, 'processingtime': 90}";
		String child = "{'accessID': 'acc-2', 'parentaccessid': 'acc-1', 'rpcname': 'club/ClubPost', 'rpcuser': 'ann', 'tenant': 'statsit', "
				+ "'created': " + NOW + ", 'exitcode': 4, 'exception': true, 'totaltime': 30, 'processingtime': 20, 'out': {'error': {'message': 'no club'}}}";
		publish("NAVAJO-FINISHED", access.replace('\'', '"'));
		publish("NAVAJO-FINISHED", child.replace('\'', '"'));
		// one without started, in the same batch: it is stored, and the other is still counted
		publish("NAVAJO-WORKFLOW-LOG", "{\"tenant\": \"statsit\", \"wName\": \"renewal\", \"wId\": \"wf-2\", \"exitcode\": 4, \"exception\": \"timeout\"}");
		publish("NAVAJO-WORKFLOW-LOG", "{\"tenant\": \"statsit\", \"wName\": \"signup\", \"wId\": \"wf-1\", \"started\": " + NOW + ", \"exitcode\": 1}");
		publish("NAVAJO-WORKFLOW-EVENT", "{\"wId\": \"wf-1\", \"event\": \"started\", \"timestamp\": " + NOW + "}");
		publish("NAVAJO-AUDIT", "{\"tenant\": \"statsit\", \"user\": \"ann\", \"action\": \"login\", \"timestamp\": " + NOW + "}");
		publish("NAVAJO-ASYNC", "{\"tenant\": \"statsit\", \"ref\": \"async-1\", \"ts\": " + NOW + "}");
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			// If acc-1 does not arrive within the wait, this throws out of @BeforeAll and every
			// test in the class fails.
			await(mongo.getDatabase("accessStore"), "navajo.finished", new Document("accessID", "acc-1"));
		}
		// the timings come after the call is stored: they update its record
		publish("NAVAJO-PIGGYBACK", "{\"accessID\": \"acc-1\", \"rpcname\": \"club/ClubGet\", \"transfertime\": 12, \"clienttime\": 30}");
	}

	@Test
	void eachTopicLandsInItsCollection() throws Exception {
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			MongoDatabase accessStore = mongo.getDatabase("accessStore");
			MongoDatabase metrics = mongo.getDatabase("metrics");
			// Matching on transfertime 12 as well proves that the piggyback message updated the
			// stored acc-1 rather than adding a second record.
			assertNotNull(await(accessStore, "navajo.finished", new Document("accessID", "acc-1").append("transfertime", 12)));
			// The failed child acc-2 is also kept in navajo.debug, with its nested out document
			// intact.
			Document debug = await(accessStore, "navajo.debug", new Document("accessID", "acc-2"));
			assertEquals("no club", debug.get("out", Document.class).get("error", Document.class).getString("message"));
			Document post = await(metrics, "metrics.statsit", new Document("service", "club/ClubPost"));
			// acc-2's exception true is counted once under its own service, club/ClubPost.
			assertEquals(1, post.getInteger("exceptions"));
			assertEquals(0, post.getInteger("externalCalls"));
			// The signup workflow, which has a started time, is counted once in the workflow
			// metrics.
			assertEquals(1, await(metrics, "metrics.workflow.statsit", new Document("wName", "signup")).getInteger("total"));
			// started was published as epoch milliseconds and comes back as a BSON date, which the
			// driver reads as java.util.Date.
			assertTrue(await(accessStore, "workflow.log", new Document("wId", "wf-1")).get("started") instanceof java.util.Date);
			assertNotNull(await(accessStore, "workflow.event", new Document("wId", "wf-1")));
			assertNotNull(await(accessStore, "auditlog", new Document("action", "login")));
			assertNotNull(await(accessStore, "navajo.async", new Document("ref", "async-1")));
		}
	}

	@Test
	void theRoutesAnswerForThatData() throws Exception {
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			// Waits for the two records that arrive last. @BeforeAll only waited for acc-1, and
			// this test may run before eachTopicLandsInItsCollection.
			await(mongo.getDatabase("accessStore"), "navajo.finished", new Document("accessID", "acc-1").append("transfertime", 12));
			await(mongo.getDatabase("metrics"), "metrics.workflow.statsit", new Document("wName", "signup"));
		}
		// A range from the start of today to one millisecond later, for service club/ClubGet; the
		// element is URL-encoded because of its slash.
		String range = "start=" + TODAY + "&end=" + (TODAY + 1) + "&element=" + URLEncoder.encode("club/ClubGet", StandardCharsets.UTF_8);
		assertTrue(http("GET", "/handlers", null).contains("\"statsit\""));
		assertTrue(http("GET", "/table/statsit/service?date=" + LocalDate.now(), null).contains("club/ClubGet"));
		assertTrue(http("GET", "/detail/statsit/service?type=Calls&" + range, null).contains("\"Calls\""));
		// The sum is 1 because only acc-1 ran club/ClubGet; the child acc-2 is counted under
		// club/ClubPost.
		assertTrue(http("GET", "/detaildata/statsit/service?" + range, null).contains("\"calls (sum)\" : 1"));
		assertTrue(http("GET", "/detailusagedata/statsit/service?" + range, null).contains("ann"));
		// The child service appears in ClubGet's tree because acc-2 names acc-1 as its
		// parentaccessid.
		assertTrue(http("GET", "/performanceTree/statsit?service=club/ClubGet&sample=10&start=" + TODAY + "&end=" + (TODAY + 1), null).contains("club/ClubPost"));
		assertTrue(http("POST", "/query", "handler=statsit&mode=exception").contains("no club"));
		assertTrue(http("POST", "/query", "handler=statsit&accessId=acc-1&mode=accessChildren").contains("acc-2"));
		assertTrue(http("POST", "/querywf", "handler=statsit&workflow=signup").contains("wf-1"));
		// an exception text without a colon: the row still gets its id
		String renewal = http("POST", "/querywf", "handler=statsit&workflow=renewal");
		// The row for renewal carries an "id" field and does not expose Mongo's "_id".
		assertTrue(renewal.contains("\"id\"") && !renewal.contains("\"_id\""), renewal);
		// a past day without metrics: an empty table
		assertTrue(http("GET", "/table/statsit/service?date=" + LocalDate.now().minusDays(400), null).contains("[ ]"));
		String download = http("GET", "/downloadaccess/statsit?id=acc-1&mode=finished", null);
		// The downloaded finished record includes the piggybacked transfertime, so the route reads
		// the updated document.
		assertTrue(download.contains("\"transfertime\" : 12"), download);
	}
}
