package com.priverix.navajo.monitor.alert;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.priverix.navajo.mongo.client.MongoClientImpl;
import com.priverix.navajo.monitor.MailBox;
import com.priverix.navajo.resource.mail.MailResource;
import com.priverix.navajo.runtime.config.TestConfig;
import com.priverix.navajo.server.NavajoConfig;

/**
 * The daily warning's run, as its schedule makes it at startHour, on yesterday's metrics: a mail
 * to the owner of the "club" scripts listing the one that failed, through the SMTP stand-in.
 * (MONITOR_MASTER=true in the build's test environment.)
 */
class DailyWarningTaskIT {

	@Test
	void theOwnerGetsYesterdaysFailingScripts() throws Exception {
		MongoClientImpl mongo = new MongoClientImpl(TestConfig.MONGO_5_DEV_JUNIT.getValue(), "monitor_daily");
		mongo.getMongoDatabase().drop();
		// Zeroing the hour, minute, second and millisecond fields gives yesterday's local
		// midnight; the test relies on the task querying that exact date.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		for (int field : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND }) {
			yesterday.set(field, 0);
		}
		Date day = yesterday.getTime();
		// POST failed twice in 3 calls; GET had 5 clean calls and must stay out of the mail.
		mongo.getMongoDatabase().getCollection("metrics.script").insertMany(List.of(
				new Document("date", day).append("script", "club.Club-POST").append("tenant", "demo").append("total", 3).append("exceptions", 2),
				new Document("date", day).append("script", "club.Club-GET").append("tenant", "demo").append("total", 5).append("exceptions", 0)));
		MailResource mail = new MailResource();
		mail.activate(Map.of("name", "monitor_mail", "host", "127.0.0.1", "port", "2525"));

		DailyWarningTask task = new DailyWarningTask();
		// Only the root path and the deployment are given; everything else comes from NavajoConfig
		// itself.
		task.setNavajoConfig(new NavajoConfig() {
			@Override
			public String getRootPath() {
				return ".";
			}

			@Override
			public String getDeployment() {
				return "test";
			}
		});
		task.setMongoClient(mongo);
		// scriptOwners joins the club script prefix and its owner's address with a colon.
		task.activate(Map.of("baseUrl", "http://127.0.0.1:8181/monitor/", "sender", "monitor@navajo.example",
				"scriptOwners", "club:owner-daily@navajo.example", "startHour", "6"));
		try {
			Method query = DailyWarningTask.class.getDeclaredMethod("queryForFailedScripts", String.class);
			Method date = DailyWarningTask.class.getDeclaredMethod("getQueryDate");
			Method send = DailyWarningTask.class.getDeclaredMethod("mailExceptionScripts", String.class, String.class, List.class, Date.class);
			for (Method m : new Method[] { query, date, send }) {
				m.setAccessible(true);
			}
			// The failed club scripts from the query and the query date go into a single mail to
			// the owner.
			send.invoke(task, "club", "owner-daily@navajo.example", query.invoke(task, "club"), date.invoke(task));
		} finally {
			task.deactivate();
			mail.deactivate();
			mongo.getMongoDatabase().drop();
			mongo.deactivate();
		}
		// The POST script is listed with its 3 calls, 2 exceptions and its tenant.
		String received = MailBox.await("owner-daily@navajo.example", "club.Club-POST</a>: 3 calls, 2 exceptions (demo)");
		assertFalse(received.contains("club.Club-GET"), received);
	}
}
