/*
 * Early-warning Runnable: it computes today's midnight and a baseline start the configured number
 * of days earlier. For each tenant it aggregates metrics per service twice, once over the baseline
 * range for daily averages and once for today's totals. Services over the exception threshold are
 * enriched with commit data when a repository exists, and call spikes are judged against the
 * average times the ratio. All alerts go into two lists that are mailed in one call; any exception
 * is logged rather than thrown out of run.
 */
package com.priverix.navajo.monitor.alert;

import com.priverix.navajo.monitor.repository.StatisticsRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Alerter's early warning, run every few minutes: per tenant, the services that had more than
 * eWarningThresholdCheckExceptions exceptions today, and the services whose calls today are over
 * eWarningThresholdCheckCalls and over eWarningThresholdCallsAlertRatio times their daily average
 * of the eWarningCheckCheckCallsInterval days before.
 */
public class AlerterEarlyWarningTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(AlerterEarlyWarningTask.class);

	private final Alerter alerter;

	public AlerterEarlyWarningTask(Alerter alerter) {
		this.alerter = alerter;
	}

	@Override
	public void run() {
		try {
			// Midnight is taken in the JVM's default time zone.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date today = cal.getTime();
			// With an interval of 7 and today at midnight on the 10th, the baseline runs from
			// midnight on the 3rd up to, but not including, midnight on the 10th.
			cal.add(Calendar.DAY_OF_YEAR, -alerter.eWarningCheckCheckCallsInterval);
			Date baselineStart = cal.getTime();

			Map<String, List<Document>> alerts = new HashMap<>();
			alerts.put("exceptions", new ArrayList<>());
			alerts.put("calls", new ArrayList<>());
			StatisticsRepository repo = alerter.getStatisticsQuerier().getRepository();
			for (String tenant : alerter.getTenants()) {
				Map<String, Double> callsAvg = new HashMap<>();
				for (Document baseline : sumPerService(tenant, new Document("$gte", baselineStart).append("$lt", today))) {
					// Calls summed over the interval are divided by its days: 700 calls over 7
					// days give an average of 100.0.
					callsAvg.put(baseline.getString("_id"), baseline.getInteger("total") / (double) alerter.eWarningCheckCheckCallsInterval);
				}
				// Passing a Date rather than a range matches only metrics whose date equals
				// today's midnight exactly.
				for (Document todays : sumPerService(tenant, today)) {
					String service = todays.getString("_id");
					int exceptions = todays.getInteger("exceptions");
					int calls = todays.getInteger("total");
					// The threshold must be exceeded, not just reached.
					if (exceptions > alerter.eWarningThresholdCheckExceptions) {
						Document alert = new Document("service", service).append("tenant", tenant).append("exceptions", exceptions);
						if (repo != null) {
							repo.addCommitData(alert, "scripts/" + service + ".xml");
						}
						alerts.get("exceptions").add(alert);
					}
					// A service with no baseline gets an average of 0, so only the absolute
					// threshold applies. With a threshold of 50, a ratio of 3 and an average of
					// 100, 320 calls raise an alert and 250 do not.
					double avg = callsAvg.getOrDefault(service, 0.0);
					if (calls > alerter.eWarningThresholdCheckCalls && calls > avg * alerter.eWarningThresholdCallsAlertRatio) {
						alerts.get("calls").add(new Document("service", service).append("tenant", tenant).append("calls", calls).append("callsAvg", avg));
					}
				}
			}
			// The mail call is made even when both lists are empty.
			alerter.mailEarlyWarnings(alerts, today);
		} catch (Exception e) {
			logger.error("Exception on running early warning: ", e);
		}
	}

	/**
	 * Calls and exceptions per service of the tenant's metrics for the dates matching date.
	 */
	private List<Document> sumPerService(String tenant, Object date) {
		// The $match keeps the given date or range, and the $group sums total and exceptions per
		// service, with the service name in _id; each tenant has its own "metrics.<tenant>"
		// collection.
		List<Document> pipeline = Arrays.asList(new Document("$match", new Document("date", date)),
				new Document("$group", new Document("_id", "$service").append("total", new Document("$sum", "$total"))
						.append("exceptions", new Document("$sum", "$exceptions"))));
		return alerter.getMetricsMongoDatabase().getCollection("metrics." + tenant).aggregate(pipeline).into(new ArrayList<>());
	}
}
