/*
 * Publishes finished-call events for tenant deviatit through the runtime's TopicPublisher, so the
 * running StatisticsHandler stores them as metrics. The tests then check that the
 * deviating-scripts HTTP route and an Alerter run both single out the slowed script. The second
 * test builds a temporary git repository holding both scripts, with a commit two days ago, which
 * GitStatisticsRepository reads so the mail can carry the change message. Both tests rely on
 * publishCalls having filled the metrics first.
 */
package com.priverix.navajo.monitor.alert;

import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.priverix.navajo.it.NavajoRuntime;
import com.priverix.navajo.monitor.MailBox;
import com.priverix.navajo.monitor.repository.GitStatisticsRepository;
import com.priverix.navajo.monitor.statistics.StatisticsHandler;
import com.priverix.navajo.runtime.config.TestConfig;
import com.priverix.navajo.server.NavajoConfig;

/**
 * Calls of tenant deviatit published on the finished topic through the broker stand-in: a week of
 * baseline (days -9 to -3, one call a day of 100 or 110 ms for club/ClubSlow and club/ClubSteady),
 * then yesterday ten calls each, club/ClubSlow taking 400 ms. The baseline is the mapReduce of
 * the Mongo stand-in.
 */
class DeviatingScriptsIT {

	private static final String TENANT = "deviatit";
	/**
	 * Counter that gives each published event a distinct accessID; it keeps growing across the
	 * whole class.
	 */
	private static int calls;

	/**
	 * Noon, local zone, of today plus day, in epoch milliseconds; a midday time keeps the call on
	 * that date.
	 */
	private static long at(int day) {
		return LocalDate.now().plusDays(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static void publish(String service, int day, int time) throws Exception {
		// Written with single quotes and turned into JSON by replacing them with double quotes, so
		// no value here may itself contain a quote.
		String json = "{'accessID': 'dev-" + (++calls) + "', 'rpcname': '" + service + "', 'rpcuser': 'ann', 'tenant': '" + TENANT + "', 'created': "
				+ at(day) + ", 'exitcode': 1, 'exception': false, 'totaltime': " + time + ", 'processingtime': " + time + "}";
		Object publisher = NavajoRuntime.service("com.priverix.pubsub.rx2.api.TopicPublisher");
		// The publisher's type is not on the test class path, so it is found by type name and
		// called reflectively.
		call(publisher, "publish", "NAVAJO-FINISHED-develop", "key", json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	@BeforeAll
	static void publishCalls() throws Exception {
		// Waits for the runtime's StatisticsHandler, so events are published only once it is
		// registered.
		NavajoRuntime.service("com.priverix.navajo.monitor.statistics.StatisticsHandler");
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			MongoCollection<Document> metrics = mongo.getDatabase("metrics").getCollection("metrics." + TENANT);
			metrics.drop();
			// Seven baseline days with one call per script each. Even days (-8, -6, -4) take 100
			// ms; odd days take 110 ms, since for example -9 % 2 is -1.
			for (int day = -9; day <= -3; day++) {
				publish("club/ClubSlow", day, day % 2 == 0 ? 100 : 110);
				publish("club/ClubSteady", day, day % 2 == 0 ? 100 : 110);
			}
			for (int i = 0; i < 10; i++) {
				publish("club/ClubSlow", -1, 400);
				publish("club/ClubSteady", -1, 100);
			}
			Date yesterday = Date.from(LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
			// Waits up to 10 s until both scripts have yesterday's metric with total 10, the sign
			// that asynchronous handling has caught up.
			for (int i = 0; i < 100 && metrics.countDocuments(new Document("date", yesterday).append("total", 10)) < 2; i++) {
				Thread.sleep(100);
			}
			// 7 baseline days plus yesterday, for 2 scripts, give 16 documents, one per script per
			// day.
			assertEquals(16, metrics.countDocuments());
		}
	}

	@Test
	void theDeviatingRouteListsTheSlowScript() throws Exception {
		HttpResponse<String> r = NavajoRuntime.get("/monitor/statistics/deviating/" + TENANT + "/service?date=" + at(-1) + "&usecache=false");
		assertEquals(200, r.statusCode(), r.body());
		// ClubSlow's 400 ms against a baseline of 100 to 110 ms is listed; ClubSteady's 100 ms is
		// not.
		assertTrue(r.body().contains("\"service\" : \"club/ClubSlow\""), r.body());
		assertFalse(r.body().contains("club/ClubSteady"), r.body());
	}

	@Test
	void theAlertersDailyRunMailsTheRecentlyChangedSlowScript() throws Exception {
		// The temporary folder serves as the program's root path, with the scripts under
		// scripts/club.
		Path root = Files.createTempDirectory("scripts");
		Files.createDirectories(root.resolve("scripts/club"));
		Files.writeString(root.resolve("scripts/club/ClubSlow.xml"), "<tsl/>");
		Files.writeString(root.resolve("scripts/club/ClubSteady.xml"), "<tsl/>");
		// Git's raw date form: epoch seconds and a zone offset, here two days ago at noon.
		String date = at(-2) / 1000 + " +0000";
		// Author and committer dates are both set, so the commit is dated two days back. Its
		// message must reach the mail as written, dollar sign included.
		ProcessBuilder git = new ProcessBuilder("sh", "-c", "git init -q && git add . && git -c user.name=ann -c user.email=ann@navajo.example commit -q -m 'slower, fee $5'")
				.directory(root.toFile()).inheritIO();
		git.environment().putAll(Map.of("GIT_AUTHOR_DATE", date, "GIT_COMMITTER_DATE", date));
		assertEquals(0, git.start().waitFor());

		StatisticsHandler handler = new StatisticsHandler();
		String uri = TestConfig.MONGO_5_DEV_JUNIT.getValue();
		handler.activate(Map.of("name", TENANT, "metricsDBUri", uri, "accessDBUri", uri));
		GitStatisticsRepository repository = new GitStatisticsRepository();
		repository.setNavajoConfig(new NavajoConfig() {
			@Override
			public String getRootPath() {
				return root.toString();
			}

			@Override
			public String getDeployment() {
				return "develop";
			}
		});
		handler.setStatisticsRepository(repository);
		// Same settings as in AlerterIT; only the recipient differs.
		Alerter alerter = AlerterIT.alerter(handler, "deviating-it@navajo.example");
		try {
			new CheckExceptionsAndDeviatingTask(alerter).run();
		} finally {
			alerter.deactivate();
		}
		// The mail must name ClubSlow and carry the commit message, and must leave ClubSteady out.
		String mail = MailBox.await("deviating-it@navajo.example", "Deviating scripts", "Deviating Time", "club/ClubSlow", "slower, fee $5");
		assertFalse(mail.contains("club/ClubSteady"), mail);
	}
}
