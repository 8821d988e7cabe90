/*
 * Drives the running program over HTTP. Before the tests it stores a second user's access token in
 * Mongo, waits for the monitor API, creates a club entity and reads it as two users, and sends one
 * request that fails type checking. It then waits until the monitor's asynchronous handling shows
 * the second user. The first test queries the monitor API's commands on those calls, including a
 * record that is its own parent and two requests answered with 500. The second test changes
 * settings through ConfigurationAdmin to trigger early-warning mails, first for demo and then for
 * a tenant added for the test, and restores the tenant list and metrics afterwards.
 */
package com.priverix.navajo.monitor.servlet;

import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.priverix.navajo.it.NavajoRuntime;
import com.priverix.navajo.monitor.MailBox;
import com.priverix.navajo.runtime.config.TestConfig;

/**
 * Entity calls of two users on two scripts of the example deployment, one of them failing, stored
 * by MonitorStore (datasource monitor) and read back through the monitor API at /monitor/api; the
 * early warning then mails the failing script.
 */
class MonitorApiServletIT {

	/**
	 * One day is 86400000 ms; TODAY is today's local midnight in epoch ms.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private static final long TODAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

	/**
	 * Sends any method with an optional body. With a token it adds the demo tenant header and a
	 * bearer Authorization header; without one, as in all monitor API calls here, it sends
	 * neither.
	 */
	private static HttpResponse<String> http(String method, String url, String token, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + NavajoRuntime.PORT + url))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (token != null) {
			request.header("X-Navajo-Tenant", "demo").header("Authorization", "Bearer " + token);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * GET on the monitor API that fails the test unless the answer is 200.
	 */
	private static String api(String query) throws Exception {
		HttpResponse<String> r = http("GET", "/monitor/api?" + query, null, null);
		assertEquals(200, r.statusCode(), query + ": " + r.body());
		return r.body();
	}

	@BeforeAll
	static void callsOfTwoUsers() throws Exception {
		NavajoRuntime.service("com.priverix.navajo.enterprise.entity.EntityManager");
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			// Stores a token for user second of client demo-client, valid for one day, so requests
			// carrying second-token authenticate as that user.
			mongo.getDatabase("oauth_demo").getCollection("AccessToken").insertOne(new Document("clientid", "demo-client").append("code", "second-token")
					.append("username", "second").append("scope", List.of("read", "write")).append("expire", new Date(System.currentTimeMillis() + DAY)));
		}
		// Waits up to 5 s (50 tries of 100 ms) for the monitor API to answer 200.
		for (int i = 0; i < 50 && http("GET", "/monitor/api?cmd=tenants", null, null).statusCode() != 200; i++) {
			Thread.sleep(100);
		}
		// Takes the new entity's numeric Id from the pretty-printed JSON; (?s) lets .* span lines.
		// If nothing matches, the whole body is kept and the GET below fails.
		String id = http("POST", "/entity/club/Club", "demo-token", "{\"Name\":\"Monitored\",\"City\":\"EDE\"}").body().replaceAll("(?s).*\"Id\" : (\\d+).*", "$1");
		assertEquals(200, http("GET", "/entity/club/Club?Id=" + id, "demo-token", null).statusCode());
		assertEquals(200, http("GET", "/entity/club/Club?Id=" + id, "second-token", null).statusCode());
		// A non-numeric Id is rejected with 400; this is the failed call that the exception
		// queries and the early warning look for.
		assertEquals(400, http("POST", "/entity/club/Club", "second-token", "{\"Id\":\"not a number\"}").statusCode());
		// Polls up to 10 s until today's user table lists the second user.
		for (int i = 0; i < 100 && !api("cmd=table&tenant=demo&user=true&date=" + LocalDate.now()).contains("second"); i++) {
			Thread.sleep(100); // the events are handled asynchronously
		}
	}

	@Test
	void metricsAndAccessesAnswerEveryCommand() throws Exception {
		assertEquals("[ \"demo\" ]", api("cmd=tenants").trim());
		String scripts = api("cmd=table&tenant=demo&date=" + LocalDate.now());
		assertTrue(scripts.contains("\"club.Club-POST\"") && scripts.contains("\"club.Club-GET\""), scripts);
		String users = api("cmd=table&tenant=demo&user=true&date=" + LocalDate.now());
		assertTrue(users.contains("\"demo\"") && users.contains("\"second\""), users);
		// From yesterday's midnight to tomorrow's midnight in ms, so today's calls fall inside the
		// range.
		String range = "&start=" + (TODAY - DAY) + "&end=" + (TODAY + DAY);
		String detail = api("cmd=detail&tenant=demo&element=club.Club-POST&type=Exceptions" + range);
		// The exceptions series must hold a positive whole number written with .0, such as 1.0.
		assertTrue(detail.contains("\"label\":\"Exceptions\"") && detail.matches("(?s).*\\{\"v\":[1-9][0-9]*\\.0\\}.*"), detail);
		String usage = api("cmd=detailusagedata&tenant=demo&element=club.Club-GET" + range);
		assertTrue(usage.contains("\"demo\"") && usage.contains("\"second\""), usage);
		String tree = api("cmd=performanceTree&tenant=demo&script=club.Club-POST&sample=10" + range);
		assertTrue(tree.contains("\"script\" : \"club.Club-POST\""), tree);
		// a record that names itself as its parent is not descended into again
		String loop = "loop-" + System.nanoTime();
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			mongo.getDatabase("monitor").getCollection("access.finished").insertOne(new Document("aid", loop).append("paid", loop).append("t", "demo")
					.append("s", loop).append("ts", new Date()).append("pt", 5));
		}
		// The self-parented record is counted exactly once.
		assertTrue(api("cmd=performanceTree&tenant=demo&script=" + loop + "&sample=10" + range).contains("\"calls\" : 1"));

		// start=0 reaches back to the epoch and end is tomorrow's midnight; the second query
		// leaves both out and must still find the failure.
		HttpResponse<String> failed = http("POST", "/monitor/api?cmd=query&tenant=demo&exception=true&start=0&end=" + (TODAY + DAY), null, "");
		assertTrue(failed.body().contains("\"e\" : \"AccessException: Property Id: 'not a number' is not of type integer\""), failed.body());
		String noEnd = http("POST", "/monitor/api?cmd=query&tenant=demo&exception=true", null, "").body();
		assertTrue(noEnd.contains("is not of type integer"), noEnd);
		// Takes the failed call's access id; debug mode fetches that access, which must show the
		// user second.
		String accessId = failed.body().replaceAll("(?s).*\"aid\" : \"([^\"]+)\".*", "$1");
		String debug = http("POST", "/monitor/api?cmd=query&tenant=demo&databasemode=debug&accessId=" + accessId, null, "").body();
		assertTrue(debug.contains("\"u\" : \"second\""), debug);
		HttpResponse<String> download = http("GET", "/monitor/api?cmd=download&tenant=demo&databasemode=debug&id=" + accessId, null, null);
		// The download names its attachment after the access id, and the file holds the
		// exception's stack trace.
		assertEquals("attachment;filename=access" + accessId + ".txt", download.headers().firstValue("Content-Disposition").orElse(null));
		assertTrue(download.body().contains("\"st\" : \"com.priverix.navajo.script.api.AccessException"), download.body());

		// A missing cmd and an unknown cmd are both answered with 500.
		assertEquals(500, http("GET", "/monitor/api?tenant=demo", null, null).statusCode());
		assertEquals(500, http("GET", "/monitor/api?cmd=nonsense&tenant=demo", null, null).statusCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	void theEarlyWarningMailsTheFailingScript() throws Exception {
		// a new setting makes the task run again now, on the calls above
		Object admin = NavajoRuntime.service("org.osgi.service.cm.ConfigurationAdmin");
		// call picks the two-argument getConfiguration, whose second argument is null; the
		// dictionary read back holds the current settings, so other keys keep their values on
		// update.
		Object configuration = call(admin, "getConfiguration", "navajo.monitor.early", null);
		Dictionary<String, Object> settings = (Dictionary<String, Object>) call(configuration, "getProperties");
		settings.put("runtimeThreshold", "999");
		// Handing the changed dictionary to update delivers the new settings to the component.
		call(configuration, "update", settings);

		// The mail for demo must list the POST script that failed during setup.
		String mail = MailBox.await("ops@navajo.example", "early warning alert", "club.Club-POST</a>");
		assertTrue(mail.contains("Early warnings for demo"), mail);

		// a second tenant whose script of the same name fails too gets its own warning
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			// Today's metric for demo2: both of its 2 calls failed.
			mongo.getDatabase("monitor").getCollection("metrics.script").insertOne(new Document("date", new Date(TODAY)).append("tenant", "demo2")
					.append("script", "club.Club-POST").append("total", 2).append("exceptions", 2).append("sumtotaltime", 10));
		}
		Object tenants = call(admin, "getConfiguration", "navajo.tenants", null);
		Dictionary<String, Object> tenantSettings = (Dictionary<String, Object>) call(tenants, "getProperties");
		// Adding demo2 to the tenant list brings it into the early warning.
		tenantSettings.put("tenants", "demo,demo2");
		call(tenants, "update", tenantSettings);
		try {
			MailBox.await("ops@navajo.example", "Early warnings for demo2", "club.Club-POST</a>");
		} finally {
			// Restores the tenant list and waits up to 10 s until the API no longer lists demo2,
			// then deletes demo2's metrics, so later tests see only demo.
			tenantSettings.put("tenants", "demo");
			call(tenants, "update", tenantSettings);
			for (int i = 0; i < 100 && http("GET", "/monitor/api?cmd=tenants", null, null).body().contains("demo2"); i++) {
				Thread.sleep(100);
			}
			try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
				mongo.getDatabase("monitor").getCollection("metrics.script").deleteMany(new Document("tenant", "demo2"));
			}
		}
	}
}
