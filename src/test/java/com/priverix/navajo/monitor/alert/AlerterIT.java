/*
 * Seeds tenant alertit's metrics collection in the Mongo test database and runs each Alerter task
 * once by hand on a StatisticsHandler over that database. It then reads the resulting mails
 * through MailBox. The alerter helper builds an Alerter with both daily and early-warning settings
 * and is also used by DeviatingScriptsIT. A second Alerter leaves the daily thresholds out, to
 * show their defaults at work.
 */
package com.priverix.navajo.monitor.alert;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.priverix.navajo.monitor.MailBox;
import com.priverix.navajo.monitor.statistics.StatisticsHandler;
import com.priverix.navajo.runtime.config.TestConfig;

/**
 * The Alerter's daily and early-warning runs, as its schedule makes them, on the metrics of
 * tenant alertit: mails through the SMTP stand-in (MONITOR_MASTER=true in the build's test
 * environment). Its deviating part: DeviatingScriptsIT.
 */
class AlerterIT {

	/**
	 * Local midnight of today plus offset days; for -1 this is the start of yesterday.
	 */
	private static Date day(int offset) {
		return Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private static Document metric(int day, String service, int total, int exceptions) {
		return new Document("date", day(day)).append("service", service).append("user", "ann").append("total", total).append("exceptions", exceptions);
	}

	/**
	 * The Alerter on the handler, as its component settings make it, mailing to the recipient.
	 */
	static Alerter alerter(StatisticsHandler handler, String emailTo) {
		Alerter alerter = new Alerter();
		alerter.setStatisticsHandler(handler);
		// Settings are passed as strings, as component settings arrive; the two maps are merged
		// into one mutable map.
		Map<String, Object> settings = new HashMap<>(Map.of("startHour", "6", "hostname", "127.0.0.1:2525", "emailTo", emailTo,
				"baseURL", "http://127.0.0.1:8181/monitor/", "dailyMailExceptionsPercentage", "50", "dailyMailExceptionsThreshold", "2"));
		settings.putAll(Map.of("eWarningThresholdCheckCalls", "40", "eWarningThresholdCheckExceptions", "10", "eWarningThresholdCallsAlertRatio", "3",
				"eWarningCheckCheckCallsInterval", "6"));
		alerter.activate(settings);
		return alerter;
	}

	@Test
	void dailyAndEarlyWarningMails() throws Exception {
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			MongoCollection<Document> metrics = mongo.getDatabase("metrics").getCollection("metrics.alertit");
			metrics.drop();
			// Yesterday: ClubPost has 3 exceptions in 4 calls and ClubGet 20 clean calls. Two days
			// ago: ClubDelete has 12 calls. Today: ClubDelete has 50 calls with 12 exceptions, and
			// ClubGet has 20.
			metrics.insertMany(List.of(metric(-1, "club/ClubPost", 4, 3), metric(-1, "club/ClubGet", 20, 0), metric(-2, "club/ClubDelete", 12, 0),
					metric(0, "club/ClubDelete", 50, 12), metric(0, "club/ClubGet", 20, 0)));
		}
		StatisticsHandler handler = new StatisticsHandler();
		String uri = TestConfig.MONGO_5_DEV_JUNIT.getValue();
		handler.activate(Map.of("name", "alertit", "metricsDBUri", uri, "accessDBUri", uri));
		Alerter alerter = alerter(handler, "alerts-it@navajo.example");
		try {
			// Runs the tasks' bodies directly instead of waiting for their schedule; deactivate in
			// finally stops the alerter even if a run throws.
			new CheckExceptionsAndDeviatingTask(alerter).run();
			new AlerterEarlyWarningTask(alerter).run();
		} finally {
			alerter.deactivate();
		}
		// ClubPost's 3 of 4 is 75 %, above the 50 % set here, with 3 exceptions against a
		// threshold of 2, so it is listed as 3/4. ClubGet, without exceptions, must be absent.
		String daily = MailBox.await("alerts-it@navajo.example", "Failing scripts", "club/ClubPost</a>: 3/4");
		assertFalse(daily.contains("club/ClubGet"), daily);
		// Today's ClubDelete is reported with its 12 exceptions and with 50 calls against an
		// average of 2; ClubGet's clean calls raise nothing.
		String early = MailBox.await("alerts-it@navajo.example", "early warning", "club/ClubDelete</a>: 12 exceptions", "club/ClubDelete</a>: 50 calls (2 avg.)");
		assertFalse(early.contains("club/ClubGet"), early);

		// without the daily mail's numbers their defaults apply (50 %, 50 exceptions): ClubPost's 3 of 4 is no failure
		Alerter defaults = new Alerter();
		defaults.setStatisticsHandler(handler);
		defaults.activate(Map.of("startHour", "6", "hostname", "127.0.0.1:2525", "emailTo", "defaults-it@navajo.example", "baseURL", "http://127.0.0.1:8181/monitor/"));
		try {
			new CheckExceptionsAndDeviatingTask(defaults).run();
		} finally {
			defaults.deactivate();
		}
		// The defaults run still mails its own recipient a failing-scripts report, and that report
		// must not name ClubPost.
		String none = MailBox.await("defaults-it@navajo.example", "Failing scripts");
		assertFalse(none.contains("club/ClubPost"), none);
	}
}
