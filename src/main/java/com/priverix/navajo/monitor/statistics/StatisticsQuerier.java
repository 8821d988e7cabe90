/*
 * Answers monitoring queries over two MongoDB databases: one holds per-group daily metrics, table
 * caches and stored deviation results, the other holds per-request and workflow logs. Most public
 * methods build a match/project/group pipeline or a projected find, then reshape the returned
 * documents in Java, for example copying _id into a named field or turning numeric exit codes into
 * labels. Per-day table rows are read from a cache collection first and written back on a miss,
 * except for the current day. Deviation detection runs a map-reduce baseline over a prior 30-day
 * window, scores one day of each entry against it, and upserts the outcome so later calls can read
 * it without recomputing. Both databases and the repository come in through setters and must be
 * set before any query; the constructor only loads the map-reduce JavaScript sources.
 */
package com.priverix.navajo.monitor.statistics;

import com.priverix.navajo.monitor.repository.StatisticsRepository;
import com.priverix.navajo.server.statistics.StatisticsJsonProcessor;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MapReduceIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request state beyond the injected databases, the repository and the four JavaScript
 * sources; results are returned as driver Document objects, so callers get mutable maps whose
 * field names come from the pipelines and lookups built here.
 */
public class StatisticsQuerier {

	/**
	 * Added to the moment of writing to form the expire field of each cached table row; a row
	 * cached at 10:00 gets expire 12:00.
	 */
	private static final int CACHEDTABLE_EXPIRE_IN_HOURS = 2;

	private static final String NAVAJO_FINISHED = "navajo.finished";

	private static final String NAVAJO_STARTED = "navajo.started";

	private static final String NAVAJO_DEBUG = "navajo.debug";

	private static final int DEV_RECENT_IN_DAYS = 5;

	/**
	 * Cap on documents returned by getAllResults and getWorkflowTableData; matches beyond the
	 * first 10000 are not returned.
	 */
	private static final int MONGO_RESULTS_LIMIT = 10000;

	/**
	 * A day with fewer calls than this gets a calls deviation of 0, so checkDeviatingCallsIn never
	 * reports it.
	 */
	private static final int DEV_MIN_SERVICE_COUNT = 100;

	/**
	 * Below this many exceptions the exception deviation is forced to 0; checkDeviatingTimeIn also
	 * uses it as the minimum number of calls in a day for a time deviation.
	 */
	private static final int DEV_MIN_EXCEPTION_COUNT = 10;

	/**
	 * Average processing times under this many milliseconds force a time deviation of 0.
	 */
	private static final int DEV_MIN_SERVICE_TIME_MS = 50;

	/**
	 * Length in days of the baseline window; getStatisticsBaseLine starts the window this many
	 * days before the checked date.
	 */
	private static final int DEV_DAYS_TO_COMPARE = 30;

	/**
	 * Deviation thresholds, all compared strictly: a time deviation is reported above 4 (3 when
	 * recent), an exception deviation above 4 (2 when recent), and a calls deviation above 6 in
	 * both modes.
	 */
	private static final int DEV_MIN_DEV = 4;

	private static final int DEV_RECENT_MIN_DEV = 3;

	private static final int DEV_MIN_EX_DEV = 4;

	private static final int DEV_RECENT_EX_MIN_DEV = 2;

	private static final int CALLS_DEV_MIN_DEV = 6;

	private static final int CALLS_DEV_RECENT_MIN_DEV = 6;

	/**
	 * Orders deviation result documents by value.dev from largest to smallest; each compared
	 * document must hold a value subdocument whose dev is a Double, as the check methods build
	 * them.
	 */
	public class StatisticsDeviatingComparator implements Comparator<Document> {
		
		@Override
		public int compare(Document obj1, Document obj2) {
			Double val1 = (Double) ((Document) obj1.get("value")).get("dev");
			Double val2 = (Double) ((Document) obj2.get("value")).get("dev");

			// Negating the natural comparison reverses the order, e.g. devs 2.5 and 7.1 sort as
			// 7.1 then 2.5.
			return -Double.compare(val1, val2);
		}
	}

	
	private static final Logger logger = LoggerFactory.getLogger(StatisticsQuerier.class);
	
	/**
	 * Holds the metrics.<group> and metrics.workflow.<group> collections, the table cache
	 * collections and deviating; null until setMetricsMongoClient is called.
	 */
	private MongoDatabase metricsMongoDatabase;
	/**
	 * Holds the request log collections and workflow.log; null until setAccessMongoClient is
	 * called.
	 */
	private MongoDatabase accessMongoDatabase;
	/**
	 * Supplies recently changed files and commit data for recent deviation checks; set through
	 * setStatisticsRepository.
	 */
	private StatisticsRepository repo;
	
	/**
	 * JavaScript map, reduce and finalize sources for the baseline map-reduce, read once in the
	 * constructor; a source that cannot be read is held as an empty string.
	 */
	private String mapFunctionService;
	private String mapFunctionUser;
	private String reduceFunction;
	private String finalFunction;
	
	/**
	 * The resource names are relative, so getResource resolves them against this class's package
	 * on the classpath.
	 */
	public StatisticsQuerier() {
		this.mapFunctionService = getFileContents("mapservice.js");
		this.mapFunctionUser = getFileContents("mapuser.js");
		this.reduceFunction = getFileContents("reduce.js");
		this.finalFunction = getFileContents("final.js");
	}

	/**
	 * Aggregates one day's rows of the group's statistics collection per value of key into total,
	 * exceptions, externalCalls and lastcall, plus sumtotaltime and a rounded avgtime for every
	 * key except user.
	 */
	private List<Document> getTableData(String group, String key, Date date) {
		MongoDatabase db = this.metricsMongoDatabase;
		List<Document> pipeline = new ArrayList<Document>();
		// Exact equality on date, so only rows stored at precisely that instant match; the public
		// overload passes local midnight.
		Document matchPipe = new Document("date", date);
		Document projectPipe = new Document();
		projectPipe.append("total", 1);
		projectPipe.append(key, 1);
		projectPipe.append("exceptions", 1);
		projectPipe.append("sumtotaltime", 1);
		projectPipe.append("externalCalls", 1);
		projectPipe.append("lastcall", 1);

		// One output row per distinct value of the key field, with that value in _id.
		Document groupPipe = new Document("_id", "$" + key);
		groupPipe.append("exceptions", new Document("$sum", "$exceptions"));
		groupPipe.append("total", new Document("$sum", "$total"));
		groupPipe.append("externalCalls", new Document("$sum", "$externalCalls"));
		// User rows skip sumtotaltime here and avgtime in the final projection, so they carry only
		// counts and lastcall.
		if (!key.equals("user")) {
			groupPipe.append("sumtotaltime",
					new Document("$sum", "$sumtotaltime"));
		}
		// $last takes lastcall from the final document the group receives in pipeline order; no
		// stage sorts before it.
		groupPipe.append("lastcall", new Document("$last", "$lastcall"));

		Document finalProject = new Document();
		if (!key.equals("user")) {
			// avgtime is sumtotaltime / total per group, e.g. 1500 ms over 6 calls gives 250.0; it
			// becomes a rounded Long below.
			finalProject.append("avgtime", new Document("$divide",
					Arrays.asList("$sumtotaltime", "$total")));
			finalProject.append("sumtotaltime", Integer.valueOf(1));
		}
		finalProject.append("exceptions", Integer.valueOf(1));
		finalProject.append("total", Integer.valueOf(1));
		finalProject.append("externalCalls", Integer.valueOf(1));
		finalProject.append("lastcall", Integer.valueOf(1));

		// Match runs first so the projection and grouping only see that day's rows.
		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$project", projectPipe));
		pipeline.add(new Document("$group", groupPipe));
		pipeline.add(new Document("$project", finalProject));

		MongoCollection<Document> coll = db.getCollection(StatisticsHandler
				.getStatisticsCollectionName(group));
		// allowDiskUse lets the group stage spill to temporary files when it exceeds the server's
		// in-memory limit.
		AggregateIterable<Document> out = coll.aggregate(pipeline).allowDiskUse(true);

		List<Document> result = new ArrayList<Document>();
		// into fills result and returns that same list, so forEach edits the documents that are
		// returned; _id is copied under the key name so a row grouped by service also has a
		// service field.
		out.into(result).forEach((Consumer<Document>) (Document document) -> {
			document.put(key, document.get("_id"));
			if (!key.equals("user")) {
				// Rounds the double average to the nearest whole number, e.g. 249.6 becomes 250.
				document.put("avgtime", Long.valueOf(Math.round(document
						.getDouble("avgtime").doubleValue())));
			}
		});
		return result;
	}

	/**
	 * Public entry for one day's table: it resolves the day, sends workflow requests to
	 * getWorkflowTableData, and otherwise serves cached rows or aggregates and caches them.
	 */
	public List<Document> getTableData(String group, String key, String date) {
		Date eqDate;
		try {
			// A yyyy-MM-dd day string plus T00:00 parses to local midnight of that day; any
			// unparsable string falls back to midnight of the current day.
			eqDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(date + "T00:00");
		} catch (ParseException e) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			eqDate = cal.getTime();
		}

		// Workflow rows come straight from the workflow collection and bypass both aggregation and
		// cache.
		if (key.equals("workflow")) {
			return getWorkflowTableData(group, eqDate);
		}

		// An empty cache result counts as a miss, so a past day with no rows is aggregated again
		// on every call, and updateCachedTableData writes nothing for it.
		List<Document> results = getCachedTableData(group, key, eqDate);

		if (results.isEmpty()) {
			results = getTableData(group, key, eqDate);
			// Today's rows are returned but not stored; see updateCachedTableData.
			updateCachedTableData(group, key, eqDate, results);
		}

		return results;
	}

	/**
	 * Reads cached rows for one day and key from the group's cache collection, projecting the same
	 * fields the aggregation produced.
	 */
	private List<Document> getCachedTableData(String group, String key, Date date) {
		Document query = new Document("date", date);
		query.put("key", key);

		Document project = new Document();
		project.append(key, 1);
		project.append("exceptions", 1);
		project.append("total", 1);
		project.append("externalCalls", 1);
		project.append("lastcall", 1);

		if (!key.equals("user")) {
			project.append("sumtotaltime", 1);
		}

		String collection = StatisticsHandler.getStatisticsCacheCollectionName(group);

		List<Document> result = new ArrayList<Document>();

		// into materialises the rows and the lambda rewrites them in place. avgtime is not
		// projected, so it is recomputed from the stored totals, parsed through toString so any
		// numeric BSON type works; sumtotaltime 1500 and total 6 give 250. _id is returned by
		// default and is the cache row's own id, while the grouped value sits under the key field.
		this.metricsMongoDatabase.getCollection(collection).find(query).projection(project).into(result).forEach((Consumer<Document>) (Document document) -> {
			if (!key.equals("user")) {
				double sumtotaltime = Double.parseDouble(document.get("sumtotaltime").toString());
				double total = Double.parseDouble(document.get("total").toString());
				document.put("avgtime", Long.valueOf(Math.round(sumtotaltime / total)));
			}
		});

		return result;
	}

	/**
	 * Update cached table data
	 * 
	 * @param group
	 * @param key
	 * @param date
	 * @param result
	 */
	private void updateCachedTableData(String group, String key, Date date, List<Document> result) {
		// Adds freshly aggregated rows for one past day to the cache collection as new documents
		// tagged with key, date and expire. Rows are inserted, not upserted. cal starts as the
		// current time; it is used first to detect today and then as the base of the expiry.
		Calendar cal = Calendar.getInstance();
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(date);

		// Don't cache data from today
		if (cal.get(Calendar.DAY_OF_YEAR) == calDate.get(Calendar.DAY_OF_YEAR)) {
			logger.debug("Not caching today!");
			return;
		}

		// Cached entries expire two hours from now
		cal.add(Calendar.HOUR_OF_DAY, CACHEDTABLE_EXPIRE_IN_HOURS);

		// Each row is shallow-copied, so the caller's list keeps its _id and gains no cache
		// fields; dropping _id lets the server assign a fresh one to each inserted copy.
		List<WriteModel<Document>> updates = new ArrayList<>();

		for (Document d : result) {
			Document copy = new Document(d);
			copy.put("key", key);
			copy.remove("_id");
			copy.put("expire", cal.getTime());
			copy.put("date", date);
			updates.add(new InsertOneModel<Document>(copy));
		}

		MongoCollection<Document> coll = this.metricsMongoDatabase
				.getCollection(StatisticsHandler
						.getStatisticsCacheCollectionName(group));
		// Unordered, so one failing insert does not stop the remaining ones from being attempted.
		BulkWriteOptions options = new BulkWriteOptions().ordered(false);
		// The driver rejects bulkWrite with an empty list, so nothing is sent for an empty result.
		if (!updates.isEmpty()) {
			coll.bulkWrite(updates, options);
		}
	}

	/**
	 * Reads per-workflow rows for one exact date with a plain find, projecting total, wName and
	 * exceptions (plus _id by default) and capping at MONGO_RESULTS_LIMIT; no aggregation or cache
	 * is involved.
	 */
	private List<Document> getWorkflowTableData(String group, Date eqDate) {
		final List<Document> result = new ArrayList<Document>();
		MongoDatabase db = this.metricsMongoDatabase;
		final Document query = new Document();
		query.put("date", eqDate);

		Document filter = new Document();
		filter.append("total", Integer.valueOf(1));
		filter.append("wName", Integer.valueOf(1));
		filter.append("exceptions", Integer.valueOf(1));

		MongoCollection<Document> coll = db
				.getCollection(getStatisticsWorkflowCollectionName(group));
		FindIterable<Document> iterable = coll.find(query);
		iterable.projection(filter);
		iterable.limit(MONGO_RESULTS_LIMIT);
		// wName is copied to workflow so the caller finds the name under the same field it asked
		// for as key.
		iterable.forEach(new Consumer<Document>() {
			@Override
			public void accept(Document document) {
				document.put("workflow", document.get("wName"));
				result.add(document);
			}
		});
		return result;
	}

	/**
	 * Sums one element's rows over whole days and returns a single document with total,
	 * exceptions, sumtotaltime, sumprocessingtime and their per-call averages avgtime and
	 * avgproctime. The start is floored to midnight, and the end is raised to the next midnight
	 * unless it already is one.
	 */
	public Document getDetailData(String group, String key, String element,
			Date startDate, Date endDate) {
		MongoDatabase db = this.metricsMongoDatabase;
		List<Document> pipeline = new ArrayList<Document>();

		// With an end of start + 1 ms, as checkDeviatingTimeIn passes, a start at midnight gives
		// the window from that midnight to the next, one full day.
		Date queryStartDate = getQueryStartDate(startDate);
		Date queryEndDate = getQueryEndDate(endDate);

		Document matchPipe = new Document("date", new Document("$gte",
				queryStartDate).append("$lt", queryEndDate));
		matchPipe.append(key, element);

		Document projectPipe = new Document();
		projectPipe.append("total", 1);
		projectPipe.append(key, 1);
		projectPipe.append("exceptions", 1);
		projectPipe.append("sumtotaltime", 1);
		projectPipe.append("pt", 1);

		// A constant _id puts every matched row into a single group.
		Document groupPipe = new Document("_id", "res");
		groupPipe.append("exceptions", new Document("$sum", "$exceptions"));
		groupPipe.append("total", new Document("$sum", "$total"));
		groupPipe.append("sumtotaltime", new Document("$sum", "$sumtotaltime"));
		groupPipe.append("sumprocessingtime", new Document("$sum", "$pt"));

		// Example: sumtotaltime 900, pt sum 600 and total 3 give avgtime 300.0 and avgproctime
		// 200.0.
		Document finalProject = new Document("avgtime", new Document("$divide",
				Arrays.asList("$sumtotaltime", "$total")));
		finalProject.append(
				"avgproctime",
				new Document("$divide", Arrays
						.asList("$sumprocessingtime", "$total")));
		finalProject.append("exceptions", Integer.valueOf(1));
		finalProject.append("total", Integer.valueOf(1));
		finalProject.append("sumtotaltime", Integer.valueOf(1));
		finalProject.append("sumprocessingtime", Integer.valueOf(1));

		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$project", projectPipe));
		pipeline.add(new Document("$group", groupPipe));
		pipeline.add(new Document("$project", finalProject));

		MongoCollection<Document> coll = db.getCollection(getStatisticsCollectionName(group));
		AggregateIterable<Document> out = coll.aggregate(pipeline).allowDiskUse(true);

		// first is null when no row matches; an empty Document is returned instead, which the
		// deviation checks detect by its empty key set.
		Document res = out.first();
		if (res == null) {
			return new Document();
		} else {
			return res;
		}
	}

	/**
	 * Same window and match as getDetailData, but only total and exceptions are summed; the calls
	 * and exceptions checks use it.
	 */
	public Document getTotalsData(String group, String key, String element,
			Date startDate, Date endDate) {
		MongoDatabase db = this.metricsMongoDatabase;
		List<Document> pipeline = new ArrayList<Document>();

		Date queryStartDate = getQueryStartDate(startDate);
		Date queryEndDate = getQueryEndDate(endDate);

		Document matchPipe = new Document("date", new Document("$gte",
				queryStartDate).append("$lt", queryEndDate));
		matchPipe.append(key, element);

		Document projectPipe = new Document();
		projectPipe.append("total", 1);
		projectPipe.append(key, 1);
		projectPipe.append("exceptions", 1);

		// With no final projection the result keeps _id res beside total and exceptions.
		Document groupPipe = new Document("_id", "res");
		groupPipe.append("exceptions", new Document("$sum", "$exceptions"));
		groupPipe.append("total", new Document("$sum", "$total"));

		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$project", projectPipe));
		pipeline.add(new Document("$group", groupPipe));

		MongoCollection<Document> coll = db.getCollection(getStatisticsCollectionName(group));
		AggregateIterable<Document> out = coll.aggregate(pipeline).allowDiskUse(true);

		Document res = out.first();
		if (res == null) {
			return new Document();
		} else {
			return res;
		}
	}


	/**
	 * Gathers the element's raw daily rows in the window and merges them in Java per value of the
	 * other dimension. total, exceptions and externalCalls are summed, lastcall keeps the latest,
	 * and sumtotaltime becomes the mean of each row's own average.
	 */
	public List<Document> getDetailUsageData(String group, String key,
			String element, Date startDate, Date endDate) {
		Date queryStartDate = getQueryStartDate(startDate);
		Date queryEndDate = getQueryEndDate(endDate);

		Document queryObj = new Document();
		Document filterObj = new Document();
		Document sortObj = new Document();

		queryObj.put("date", new Document("$gte", queryStartDate).append("$lt",
				queryEndDate));
		queryObj.put(key, element);
		filterObj.put("total", Integer.valueOf(1));
		filterObj.put("exceptions", Integer.valueOf(1));
		filterObj.put("sumtotaltime", Integer.valueOf(1));
		filterObj.put("lastcall", Integer.valueOf(1));
		filterObj.put("externalCalls", Integer.valueOf(1));

		// A service is split per user, and any other key is split per service.
		String queryKey = "";
		if (key.equals("service")) {
			queryKey = "user";
		} else {
			queryKey = "service";
		}

		filterObj.put(queryKey, Integer.valueOf(1));

		// Raw daily rows, capped at MONGO_RESULTS_LIMIT by getAllResults; the empty sort document
		// imposes no order.
		List<Document> sumResult = getAllResults(queryObj, filterObj,
				getStatisticsCollectionName(group), sortObj, this.metricsMongoDatabase);

		// One accumulator per counterpart value; a row lacking the field has a null keyValue, and
		// HashMap groups all such rows under the null key.
		Map<String, Document> finalResult = new HashMap<String, Document>();
		for (Document obj : sumResult) {

			Document currentRes = null;
			String keyValue = (String) obj.get(queryKey);
			if (finalResult.get(keyValue) != null) {
				currentRes = finalResult.get(keyValue);

			} else {
				// avgtotaltimesum and count build a mean of per-row averages, which the final loop
				// turns into sumtotaltime.
				currentRes = new Document();
				currentRes.put("total", Integer.valueOf(0));
				currentRes.put("exceptions", Integer.valueOf(0));
				currentRes.put("avgtotaltimesum", Integer.valueOf(0));
				currentRes.put("count", Integer.valueOf(0));
				currentRes.put("externalCalls", Integer.valueOf(0));
				currentRes.put("lastcall", null);
			}

			// Per-row mean time by integer division, e.g. 1000 ms over 3 calls gives 333.
			Integer avgToday = Integer.valueOf(obj.getInteger("sumtotaltime")
					.intValue()
					/ obj.getInteger("total").intValue());

			currentRes.put(
					"total",
					Integer.valueOf(currentRes.getInteger("total").intValue()
							+ obj.getInteger("total").intValue()));

			// The default of 0 lets rows without externalCalls add nothing.
			currentRes.put(
					"externalCalls",
					Integer.valueOf(currentRes.getInteger("externalCalls")
							.intValue()
							+ obj.getInteger("externalCalls", 0)));
			
			currentRes.put(
					"exceptions",
					Integer.valueOf(currentRes.getInteger("exceptions")
							.intValue()
							+ obj.getInteger("exceptions").intValue()));

			currentRes.put("avgtotaltimesum", Integer.valueOf(currentRes
					.getInteger("avgtotaltimesum").intValue()
					+ avgToday.intValue()));
			currentRes.put("count",
					Integer.valueOf(currentRes.getInteger("count").intValue()
							+ 1));
			currentRes.put(queryKey, obj.get(queryKey));

			// Keeps the latest lastcall seen; a row with no lastcall leaves the stored value as it
			// is.
			Date previousLastCall = (Date) currentRes.get("lastcall");
			Date newLastCall = (Date) obj.get("lastcall");
			if ((newLastCall != null)
					&& ((previousLastCall == null) || previousLastCall
							.before(newLastCall))) {
				currentRes.put("lastcall", newLastCall);
			}

			finalResult.put(keyValue, currentRes);
		}

		// Replaces the helper fields with the mean of the per-row averages, stored under
		// sumtotaltime. Averages 333 and 200 give avgtotaltimesum 533, count 2 and sumtotaltime
		// 266 by integer division, so the field holds an average, not a sum.
		for (Document obj : finalResult.values()) {
			obj.put(
					"sumtotaltime",
					Integer.valueOf(((Integer) obj.get("avgtotaltimesum"))
							.intValue() / ((Integer) obj.get("count")).intValue()));
			obj.remove("avgtotaltimesum");
			obj.remove("count");
		}
		// Taken from HashMap values, so the rows come back in no defined order.
		return new ArrayList<Document>(finalResult.values());
	}

	/**
	 * Builds a call tree for one service from the finished request log. Sampled top-level calls in
	 * the window feed the root's calls and sumProcTime, and each call's descendants, found through
	 * parentaccessid, are merged under it by rpc name.
	 */
	public Document getPerformanceTreeData(String group, String service,
			Date startDate, Date endDate, int sampleSize) {
		MongoDatabase db = this.accessMongoDatabase;
		Date queryStartDate = getQueryStartDate(startDate);
		Date queryEndDate = getQueryEndDate(endDate);

		Document topLevelQuery = new Document();
		topLevelQuery.put(StatisticsJsonProcessor.getFieldName("rpcname"),
				service);
		topLevelQuery
				.put(StatisticsJsonProcessor.getFieldName("created"),
						new Document("$gte", queryStartDate).append("$lt",
								queryEndDate));

		Document filter = new Document();
		// Projections use Boolean true, which the server treats like 1.
		filter.put(StatisticsJsonProcessor.getFieldName("accessID"), Boolean.valueOf(true));
		filter.put(StatisticsJsonProcessor.getFieldName("processingtime"), Boolean.valueOf(true));
		filter.put(StatisticsJsonProcessor.getFieldName("rpcname"), Boolean.valueOf(true));

		MongoCollection<Document> coll = db.getCollection(NAVAJO_FINISHED);
		// limit(sampleSize) bounds only the top-level calls; the child lookups below have no
		// limit. A sampleSize of 0 means no limit to the server.
		FindIterable<Document> out = coll.find(topLevelQuery).limit(sampleSize)
				.projection(filter);

		final PerformanceTreeElem rootDoc = new PerformanceTreeElem(service);
		// Each sampled call adds one call and its processing time to the root, then its children
		// are attached beneath it depth first.
		out.forEach(new Consumer<Document>() {

			@Override
			public void accept(Document t) {
				rootDoc.incrementCalls();
				rootDoc.incrementProcTime(t.getInteger(StatisticsJsonProcessor
						.getFieldName("processingtime")).intValue());

				String accessId = t.getString(StatisticsJsonProcessor
						.getFieldName("accessID"));
				getPerformanceTreeDataChildren(accessId, rootDoc);
			}
		});
		return rootDoc;
	}

	/**
	 * Tree node stored as a Document, so the finished tree can be returned as it is. It keeps
	 * rpcName, a children list and a Long sumProcTime, and gains an Integer calls after the first
	 * increment.
	 */
	private class PerformanceTreeElem extends Document {

		private static final long serialVersionUID = -505775247366443822L;

		public PerformanceTreeElem(String rpcName) {
			put("rpcName", rpcName);
			put("children", new ArrayList<Document>());
			put("sumProcTime", Long.valueOf(0L));
		}

		public void incrementCalls() {
			// calls is absent until the first increment, so the first call stores 1.
			Integer calls = getInteger("calls");
			if (calls == null) {
				calls = new Integer(0);
			}
			calls = Integer.valueOf(calls.intValue() + 1);
			put("calls", calls);
		}

		public void incrementProcTime(long procTime) {
			// sumProcTime exists from the constructor on, so it can be read as a Long directly.
			Long sumProcTime = getLong("sumProcTime");
			sumProcTime = Long.valueOf(sumProcTime.longValue() + procTime);
			put("sumProcTime", sumProcTime);
		}

		@SuppressWarnings("unchecked")
		public PerformanceTreeElem updateChild(PerformanceTreeElem newChild) {
			PerformanceTreeElem result = null;
			List<Document> children = (List<Document>) get("children");
			for (Document aChild : children) {
				if (aChild.get("rpcName").equals(
						newChild.getString("rpcName"))) {
					PerformanceTreeElem myChild = (PerformanceTreeElem) aChild;
					myChild.incrementCalls();
					myChild.incrementProcTime(newChild.getLong("sumProcTime")
							.longValue());
					result = myChild;
					break;
				}
			}
			if (result == null) {
				children.add(newChild);
				result = newChild;
			}
			return result;
		}
	}

	/**
	 * Finds every finished entry whose parentaccessid is accessId, with no limit. Each becomes a
	 * one-call child with its processing time, is merged into elem, and is recursed into with its
	 * own accessID, so recursion depth follows the depth of the call chain.
	 */
	private void getPerformanceTreeDataChildren(String accessId,
			PerformanceTreeElem elem) {
		MongoDatabase db = this.accessMongoDatabase;

		Document query = new Document();
		query.put(StatisticsJsonProcessor.getFieldName("parentaccessid"),
				accessId);

		Document filter = new Document();
		filter.put(StatisticsJsonProcessor.getFieldName("accessID"), Boolean.valueOf(true));
		filter.put(StatisticsJsonProcessor.getFieldName("processingtime"), Boolean.valueOf(true));
		filter.put(StatisticsJsonProcessor.getFieldName("rpcname"), Boolean.valueOf(true));

		MongoCollection<Document> coll = db.getCollection(NAVAJO_FINISHED);
		FindIterable<Document> out = coll.find(query).projection(filter);

		final List<Document> result = new ArrayList<Document>();
		// Children are read into a list before any recursion starts, and an empty list ends this
		// branch.
		out.into(result);

		if (result.size() < 1) {
			return;
		}

		result.forEach(new Consumer<Document>() {

			@Override
			public void accept(Document t) {
				// A child whose rpcname equals its parent node's name is only logged; it is not
				// added, and its own children are not visited.
				if (t.getString(
						StatisticsJsonProcessor.getFieldName("rpcname")).equals(
						elem.getString("rpcName"))) {
					logger.warn("Duplicate?");
				} else {
					PerformanceTreeElem child = new PerformanceTreeElem(t
							.getString(StatisticsJsonProcessor
									.getFieldName("rpcname")));
					child.incrementCalls();
					child.incrementProcTime(t
							.getInteger(
									StatisticsJsonProcessor
											.getFieldName("processingtime"))
							.intValue());

					// updateChild may return an existing sibling with the same name, so recursion
					// continues under the merged node and the subtrees of repeated calls merge
					// too.
					child = elem.updateChild(child);

					String accessId = t.getString(StatisticsJsonProcessor
							.getFieldName("accessID"));
					getPerformanceTreeDataChildren(accessId, child);
				}
			}
		});
	}

	/**
	 * Returns list with all info for specific accessId
	 * 
	 * @param tenant
	 * @param accessId
	 * @param mode
	 * @param downloadMode
	 * 
	 * @return
	 */
	public List<Document> getAccessObject(String tenant, String accessId, String mode, boolean downloadMode) {
		// Returns request log rows for one id within the tenant. In accessChildren and
		// accessParents modes it recurses, down through all descendants or up through all
		// ancestors, and in download mode it returns whole documents instead.
		Document queryObj = new Document();
		Document filterObj = new Document();

		String collectionName = null;

		// In children mode outside download, the id is looked up as a parent, so the results are
		// its direct children; every other case looks up the entry itself.
		if(mode.equals("accessChildren") && !downloadMode) {
			queryObj.put(StatisticsJsonProcessor.getFieldName("parentaccessid"), accessId);
		} else {
			queryObj.put(StatisticsJsonProcessor.getFieldName("accessID"), accessId);
		}
		queryObj.put(StatisticsJsonProcessor.getFieldName("tenant"), tenant);
		filterObj.put(StatisticsJsonProcessor.getFieldName("created"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("rpcname"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("rpcuser"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("hostname"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("instance"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("accessID"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("exitcode"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("totaltime"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("exception"), Integer.valueOf(1));

		// Parent mode needs parentaccessid in each row to climb one level further.
		if(mode.equals("accessParents")) {
			filterObj.put(StatisticsJsonProcessor.getFieldName("parentaccessid"), Integer.valueOf(1));
		}

		// exception reads the debug log and adds the error message, started reads the started log
		// without exception and totaltime, and any other mode reads the finished log.
		if(mode.equals("exception")) {
			collectionName = NAVAJO_DEBUG;
			filterObj.put("out.error.message", Integer.valueOf(1));
		} else if(mode.equals("started")) {
			collectionName = NAVAJO_STARTED;
			filterObj.remove(StatisticsJsonProcessor.getFieldName("exception"));
			filterObj.remove(StatisticsJsonProcessor.getFieldName("totaltime"));
		} else {
			collectionName = NAVAJO_FINISHED;
		}

		// Download mode clears the projection after the collection is chosen, so full documents
		// come from the mode's collection.
		if(downloadMode) {
			filterObj = new Document();
		}

		List<Document> sumResult = getAllResults(queryObj, filterObj, collectionName, new Document(), this.accessMongoDatabase);
		List<Document> childrenRecursiveResult = new ArrayList<>();

		for (Document obj : sumResult) {
			// Exit codes become labels before the error message is extracted.
			replaceExitCode(obj);
			obj.put("errorMsg", "");
			if(obj.containsKey("out")) {
				Document out = (Document) obj.get("out");
				// no error: an empty one, so errorMsg stays empty and out is still removed
				Document errorObj = out == null || out.get("error") == null ? new Document() : (Document) out.get("error");
				String msg = (String) errorObj.get("message");
				if(msg != null) {
					// Line breaks and tabs become spaces so the message fits on one line: a
					// carriage return followed by a newline turns into six spaces, because the
					// newline becomes two spaces first and the carriage return then becomes four.
					msg = msg.replace("\n", "  ")
							 .replace("\r", "    ")
							 .replace("\t", "    ");
					obj.put("errorMsg", msg);
				}else {
					obj.put("errorMsg", "");
				}
				// out is dropped so only the flattened errorMsg reaches the caller.
				obj.remove("out");
			}
		}

		// Outside download mode each row leads to one more call: in children mode with the row's
		// accessID, which finds its children, and in parents mode with its parentaccessid, which
		// finds the parent row. The recursion stops where a query matches nothing.
		if(mode.equals("accessChildren") || mode.equals("accessParents")) {
			if(!downloadMode) {
				for(Document obj : sumResult) {
					String childAccessId = null;
					
					if(mode.equals("accessChildren")) {
						childAccessId = (String) obj.get(StatisticsJsonProcessor.getFieldName("accessID"));
					} else {
						childAccessId = (String) obj.get(StatisticsJsonProcessor.getFieldName("parentaccessid"));
					}
					
					// A row that is its own parent would repeat the same query without end, so it
					// is logged and not followed.
					if (accessId.equals(childAccessId)) {
						logger.warn("Found access object with identical access_id and parent_access_id: {}",accessId);
						continue;
					}
					
					childrenRecursiveResult.addAll(getAccessObject(
							tenant, childAccessId, mode, downloadMode));
				}
			} else {
				// In download mode there is no recursion; if the first row has exception true, the
				// whole result is replaced by the same id's documents from the debug log.
				Document found = sumResult.isEmpty() ? null : sumResult.iterator().next();
				if(found != null && found.get(StatisticsJsonProcessor.getFieldName("exception")).equals(true)){
					sumResult = getAccessObject(tenant, accessId, "exception", downloadMode);
				}
			}
		}

		// Rows found by recursion follow the rows they were reached from.
		sumResult.addAll(childrenRecursiveResult);
		return sumResult;
	}

	/**
	 * Fetches one workflow.log document by its ObjectId with all fields. new ObjectId throws
	 * IllegalArgumentException for a string that is not a valid id, and null is returned when
	 * nothing matches.
	 */
	public Document getWorkflowObject(String group, String workflowid) {
		Document query = new Document();
		query.put("_id", new ObjectId(workflowid));

		List<Document> sumResult = getAllResults(query, new Document(),
				"workflow.log", new Document(), this.accessMongoDatabase);

		if (sumResult.size() > 0) {
			return sumResult.iterator().next();
		} else {
			return null;
		}
	}

	public List<Document> getAccessObjects(String tenant,
			Map<String, String[]> paramMap, Date startDate, Date endDate, boolean fullDoc) {
		Document queryObj = new Document();
		Document filterObj = new Document();

		// The mode parameter's first value picks the collection below; all other parameters are
		// optional.
		String mode = paramMap.get("mode")[0];
		// Each optional filter applies only when its parameter exists and its first value is
		// non-empty; any further values are ignored.
		if ((paramMap.get("service") != null)
				&& (!paramMap.get("service")[0].equals(""))) {
			queryObj.put(StatisticsJsonProcessor.getFieldName("rpcname"), paramMap.get("service")[0]);
		}
		// Both bounds give the half-open range from start up to end. A lone start gives created >=
		// start, a lone end gives created <= end, and with neither there is no date filter.
		if (startDate != null) {
			if (endDate != null) {
				queryObj.put(StatisticsJsonProcessor.getFieldName("created"), new Document("$gte", startDate).append("$lt", endDate));
			} else {
				queryObj.put(StatisticsJsonProcessor.getFieldName("created"), new Document("$gte", startDate));
			}
		} else {
			if (endDate != null) {
				queryObj.put(StatisticsJsonProcessor.getFieldName("created"), new Document("$lte", endDate));
			}
		}

		queryObj.put(StatisticsJsonProcessor.getFieldName("tenant"), tenant);
		if ((paramMap.get("user") != null)
				&& (!paramMap.get("user")[0].equals(""))) {
			queryObj.put(StatisticsJsonProcessor.getFieldName("rpcuser"), paramMap.get("user")[0]);
		}

		if ((paramMap.get("host") != null)
				&& (!paramMap.get("host")[0].equals(""))) {
			queryObj.put(StatisticsJsonProcessor.getFieldName("hostname"), paramMap.get("host")[0]);
		}
		if ((paramMap.get("container") != null)
				&& (!paramMap.get("container")[0].equals(""))) {
			queryObj.put(StatisticsJsonProcessor.getFieldName("instance"), paramMap.get("container")[0]);
		}

		if ((paramMap.get("exception") != null)
				&& (!paramMap.get("exception")[0].equals(""))) {
			// Boolean.valueOf yields true only for the text true in any case, so any other
			// non-empty value filters for exception false.
			queryObj.put(StatisticsJsonProcessor.getFieldName("exception"),
					Boolean.valueOf(paramMap.get("exception")[0]));
		}

		filterObj.put(StatisticsJsonProcessor.getFieldName("created"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("rpcname"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("rpcuser"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("hostname"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("instance"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("accessID"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("exitcode"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("totaltime"), Integer.valueOf(1));
		filterObj.put(StatisticsJsonProcessor.getFieldName("exception"), Boolean.valueOf(true));
		// _id is excluded here, unlike in getAccessObject.
		filterObj.put("_id", Integer.valueOf(0));

		String collectionName = null;
		if(mode.equals("exception")) {
			collectionName = NAVAJO_DEBUG;
			filterObj.put("out.error.message", Integer.valueOf(1));
		} else if(mode.equals("started")) {
			collectionName = NAVAJO_STARTED;
			filterObj.remove(StatisticsJsonProcessor.getFieldName("exception"));
			filterObj.remove(StatisticsJsonProcessor.getFieldName("totaltime"));
		} else {
			collectionName = NAVAJO_FINISHED;
		}

		// fullDoc clears the projection, so _id and out come back in full; out is still flattened
		// below.
		if(fullDoc) {
			filterObj = new Document();
		}

		List<Document> sumResult = getAllResults(queryObj, filterObj, collectionName, new Document(), this.accessMongoDatabase);

		for (Document obj : sumResult) {
			obj.put("errorMsg", "");
			if(obj.containsKey("out")) {
				Document out = (Document) obj.get("out");
				// no error: an empty one, so errorMsg stays empty and out is still removed
				Document errorObj = out == null || out.get("error") == null ? new Document() : (Document) out.get("error");

				String msg = "";
				/* Error objects with columns carry their message
				 * in columns.message.Value.
				 */
				if(errorObj.containsKey("columns")) {
					Document columns = (Document) errorObj.get("columns");
					msg = ((Document) columns.get("message")).getString("Value");
				}else {
					msg = (String) errorObj.get("message");
				}
				
				// Same whitespace flattening as in getAccessObject.
				if(msg != null) {
					msg = msg.replace("\n", "  ")
							 .replace("\r","    ")
							 .replace("\t", "    ");
					obj.put("errorMsg", msg);
				}else {
					obj.put("errorMsg", "");
				}
				obj.remove("out");
			}
			replaceExitCode(obj);
		}
		return sumResult;
	}

	/**
	 * Lists workflow.log entries for a tenant, with an optional started range and optional
	 * workflow, wfId, host and container filters. The exception text is shortened to errorMsg, and
	 * the id is exposed as a string.
	 */
	public List<Document> getWorkflowObjects(String tenant,
			Map<String, String[]> paramMap, Date startDate, Date endDate) {
		MongoDatabase db = this.accessMongoDatabase;
		Document query = new Document();
		query.put("tenant", tenant);

		// Unlike getAccessObjects, the date bounds filter the started field.
		if (startDate != null) {
			if (endDate != null) {
				query.put("started",
						new Document("$gte", startDate).append("$lt", endDate));
			} else {
				query.put("started", new Document("$gte", startDate));
			}
		} else {
			if (endDate != null) {
				query.put("started", new Document("$lte", endDate));
			}
		}

		if ((paramMap.get("workflow") != null)
				&& (!paramMap.get("workflow")[0].equals(""))) {
			query.put("wName", paramMap.get("workflow")[0]);
		}
		if ((paramMap.get("wfId") != null) && (!paramMap.get("wfId")[0].equals(""))) {
			query.put("wId", paramMap.get("wfId")[0]);
		}
		if ((paramMap.get("host") != null) && (!paramMap.get("host")[0].equals(""))) {
			query.put("host", paramMap.get("host")[0]);
		}
		if ((paramMap.get("container") != null) && (!paramMap.get("container")[0].equals(""))) {
			query.put("instance", paramMap.get("container")[0]);
		}

		Document filterObj = new Document();
		filterObj.put("started", Integer.valueOf(1));
		filterObj.put("wName", Integer.valueOf(1));
		filterObj.put("wId", Integer.valueOf(1));
		filterObj.put("exitcode", Integer.valueOf(1));
		filterObj.put("host", Integer.valueOf(1));
		filterObj.put("instance", Integer.valueOf(1));
		filterObj.put("exception", Integer.valueOf(1));

		List<Document> result = getAllResults(query, filterObj, "workflow.log", new Document(), db);

		for (Document obj : result) {
			obj.put("errorMsg", "");
			if (obj.containsKey("exception")) {
				// Splits at the first colon only. With a non-empty prefix, errorMsg is the first
				// line after the colon: IOException: disk full, followed by a newline and a stack
				// line, gives " disk full" with its leading space, and exception is dropped.
				// Otherwise exception stays and errorMsg remains empty.
				String[] excep = obj.getString("exception").split(":", 2);
				if ((excep.length >= 2) && (!excep[0].equals(""))) {
					int lineEnd = excep[1].indexOf("\n");
					obj.put("errorMsg", lineEnd >= 0 ? excep[1].substring(0, lineEnd) : excep[1]);
					obj.remove("exception");
				}
			}
			// The ObjectId is exposed as its hex string under id, and _id is removed.
			obj.put("id", obj.get("_id").toString());
			obj.remove("_id");
			replaceExitCode(obj);
		}
		return result;
	}

	/**
	 * Replaces a numeric exit code with a label in place; the code is read under the field name
	 * from StatisticsJsonProcessor and, when absent there, under plain exitcode.
	 */
	private void replaceExitCode(Document obj) {
		Integer code = (Integer) obj.get(StatisticsJsonProcessor.getFieldName("exitcode"));
		if(code == null) {
			code = (Integer) obj.get("exitcode");
		}

		// Codes 0, 1 and 5 are written under both the mapped name and plain exitcode, while 2, 3,
		// 4 and 6 are written only under the mapped name; any other code leaves the document
		// unchanged.
		if(code.equals(0)) {
			obj.put(StatisticsJsonProcessor.getFieldName("exitcode"), "unknown");
			obj.put("exitcode", "unknown");
		}
		if(code.equals(1)) {
			obj.put(StatisticsJsonProcessor.getFieldName("exitcode"), "normal");
			obj.put("exitcode", "normal");
		}
		if(code.equals(2)) {
			obj.put(StatisticsJsonProcessor.getFieldName("exitcode"), "validation");
		}
		if(code.equals(3)) {
			obj.put(StatisticsJsonProcessor.getFieldName("exitcode"), "break");
		}
		if(code.equals(4)) {
			obj.put(StatisticsJsonProcessor.getFieldName("exitcode"), "userexception");
		}
		if(code.equals(5)) {
			obj.put(StatisticsJsonProcessor.getFieldName("exitcode"), "exception");
			obj.put("exitcode", "exception");
		}
		if(code.equals(6)) {
			obj.put(StatisticsJsonProcessor.getFieldName("exitcode"), "noscript");
		}
	}

	/**
	 * Per-day call totals for one element between the exact startDate and endDate, with no
	 * rounding to midnight: one row per stored date, in ascending order, with date copied from
	 * _id.
	 */
	public List<Document> getDetailDataTotal(String group, String key,
			String element, Date startDate, Date endDate) {
		MongoDatabase db = this.metricsMongoDatabase;
		List<Document> pipeline = new ArrayList<Document>();

		Document matchPipe = new Document("date", new Document("$gte",
				startDate).append("$lt", endDate));
		matchPipe.append(key, element);

		Document projectPipe = new Document();
		projectPipe.append("total", 1);
		projectPipe.append("date", 1);
		projectPipe.append(key, 1);

		Document groupPipe = new Document("_id", "$date");
		groupPipe.append("total", new Document("$sum", "$total"));

		// After grouping, _id holds the date, so sorting on it returns the days in ascending
		// order.
		Document sortPipe = new Document("_id", Integer.valueOf(1));

		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$project", projectPipe));
		pipeline.add(new Document("$group", groupPipe));
		pipeline.add(new Document("$sort", sortPipe));

		MongoCollection<Document> coll = db.getCollection(getStatisticsCollectionName(group));
		AggregateIterable<Document> out = coll.aggregate(pipeline).allowDiskUse(true);
		final List<Document> result = new ArrayList<Document>();

		out.into(result).forEach(new Consumer<Document>() {

			@Override
			public void accept(Document t) {
				t.put("date", t.get("_id"));
			}
		});
		return result;
	}

	/**
	 * Per-day average time for one element in the exact window: total and sumtotaltime are summed
	 * per date and divided, then rounded in Java.
	 */
	public List<Document> getDetailDataTime(String group, String key,
			String property, Date startDate, Date endDate) {
		MongoDatabase db = this.metricsMongoDatabase;
		List<Document> pipeline = new ArrayList<Document>();

		Document matchPipe = new Document("date", new Document("$gte",
				startDate).append("$lt", endDate));
		matchPipe.append(key, property);

		Document projectPipe = new Document();
		projectPipe.append("sumtotaltime", 1);
		projectPipe.append("date", 1);
		projectPipe.append("total", 1);
		projectPipe.append(key, 1);

		Document groupPipe = new Document("_id", "$date");
		groupPipe.append("total", new Document("$sum", "$total"));
		groupPipe.append("sumtotaltime", new Document("$sum", "$sumtotaltime"));

		Document sortPipe = new Document("_id", Integer.valueOf(1));

		// The final projection keeps only totaltime and the default _id, so the later sort on _id
		// still works.
		Document finalProject = new Document("totaltime", new Document(
				"$divide", Arrays.asList("$sumtotaltime", "$total")));

		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$project", projectPipe));
		pipeline.add(new Document("$group", groupPipe));
		pipeline.add(new Document("$project", finalProject));
		pipeline.add(new Document("$sort", sortPipe));

		MongoCollection<Document> coll = db
				.getCollection(getStatisticsCollectionName(group));
		AggregateIterable<Document> out = coll.aggregate(pipeline)
				.allowDiskUse(true);
		final List<Document> result = new ArrayList<Document>();

		out.into(result).forEach(new Consumer<Document>() {

			@Override
			public void accept(Document t) {
				t.put("date", t.get("_id"));
				// Rounds the mean to an Integer, e.g. 1001 ms over 4 calls gives 250.25 and then
				// 250.
				t.put("totaltime", Integer.valueOf((int) Math.round(((Double) t
						.get("totaltime")).doubleValue())));
			}
		});
		return result;
	}

	/**
	 * Per-day exception sums for one element in the exact window, ascending by date, with date
	 * copied from _id.
	 */
	public List<Document> getDetailDataExceptions(String group, String key,
			String property, Date startDate, Date endDate) {
		MongoDatabase db = this.metricsMongoDatabase;
		List<Document> pipeline = new ArrayList<Document>();

		Document matchPipe = new Document("date", new Document("$gte",
				startDate).append("$lt", endDate));
		matchPipe.append(key, property);

		Document projectPipe = new Document();
		projectPipe.append("exceptions", 1);
		projectPipe.append("date", 1);
		projectPipe.append(key, 1);

		Document groupPipe = new Document("_id", "$date");
		groupPipe.append("exceptions", new Document("$sum", "$exceptions"));

		Document sortPipe = new Document("_id", Integer.valueOf(1));

		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$project", projectPipe));
		pipeline.add(new Document("$group", groupPipe));
		pipeline.add(new Document("$sort", sortPipe));

		MongoCollection<Document> coll = db
				.getCollection(getStatisticsCollectionName(group));
		AggregateIterable<Document> out = coll.aggregate(pipeline)
				.allowDiskUse(true);

		final List<Document> result = new ArrayList<Document>();

		out.into(result).forEach(new Consumer<Document>() {

			@Override
			public void accept(Document t) {
				t.put("date", t.get("_id"));
			}
		});
		return result;
	}

	/**
	 * Returns deviation lists under time, exceptions and calls, each sorted by dev from largest to
	 * smallest. With buildCache false they come from the deviating collection; otherwise they are
	 * computed and stored there.
	 */
	public Map<String, List<Document>> getDeviatingObjects(String group,
			Date date, String key, Boolean recent, Boolean buildCache) {
		Map<String, List<Document>> results = null;

		Set<String> changedScripts = null;
		// Only in recent build mode is the baseline narrowed to changed files, asking the
		// repository with from set to date + 1 day and to set to date − 4 days. Otherwise
		// changedScripts stays null and every entry is checked.
		if (recent && buildCache) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DAY_OF_YEAR, 1);
			Date queryFromDate = cal.getTime();
			cal.add(Calendar.DAY_OF_YEAR, -5);
			Date queryToDate = cal.getTime();

			changedScripts = this.repo.getRecentlyChangedFiles(
					queryFromDate, queryToDate);
		}
		results = getDeviatingScripts(group, changedScripts, date, key, recent, buildCache);

		Comparator<Document> comparator = new StatisticsDeviatingComparator();

		// Sorting happens after retrieval, so cached and freshly built lists come back in the same
		// order.
		for (List<Document> list : results.values()) {
			Collections.sort(list, comparator);
		}

		return results;
	}

	/**
	 * Baseline statistics come from the tenant's metrics collection, mapped per key, for dates
	 * strictly after date-30 days and strictly before date-1 day. For a date on day 31, that is
	 * days 2 to 29. A map-reduce failure is logged, and null is returned.
	 */
	private List<Document> getStatisticsBaseLine(Date date, String group, String key,
			Set<String> changedScripts) {

		// Each result document has the service or user as _id and a value subdocument, from which
		// the checks read countavg, exavg, exstddev, timeavg and timestddev.
		List<Document> resultList = new ArrayList<Document>();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Date toQueryDate = cal.getTime();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, -StatisticsQuerier.DEV_DAYS_TO_COMPARE);
		Date fromQueryDate = cal.getTime();

		MongoCollection<Document> coll = this.metricsMongoDatabase
				.getCollection(getStatisticsCollectionName(group));
		Document query = new Document();
		query.append("date", new Document("$gt", fromQueryDate).append("$lt",
				toQueryDate));

		// When a change set is given, only rows whose service is in it are mapped, even when key
		// is user.
		if (changedScripts != null) {
			query.append("service", new Document("$in", changedScripts));
		}

		MapReduceIterable<Document> mapReduce = null;

		// The service and user map functions differ; reduce and finalize are shared.
		if (key.equals("service")) {
			mapReduce = coll.mapReduce(mapFunctionService, reduceFunction);
		} else {
			mapReduce = coll.mapReduce(mapFunctionUser, reduceFunction);
		}
		mapReduce.filter(query);

		mapReduce.finalizeFunction(finalFunction);

		try {
			// The map-reduce runs when into iterates it, so server errors surface here.
			mapReduce.into(resultList);
		} catch (Exception e) {
			logger.error("Exception on getting deviating scripts {}", e);
			return null;
		}
		return resultList;
	}

	/**
	 * Either reads the stored result, or computes a fresh one from the baseline and stores it. The
	 * time, exceptions and calls lists are created on the first baseline entry, so an empty
	 * baseline yields an empty map, which is still stored.
	 */
	private Map<String, List<Document>> getDeviatingScripts(String group,
			Set<String> changedScripts, Date date, String key, Boolean recent,
			Boolean buildCache) {
		if (!buildCache)
			return getCachedDeviatingScript(group, key, recent, date);

		Map<String, List<Document>> results = new HashMap<String, List<Document>>();

		List<Document> statistics = getStatisticsBaseLine(date, group, key,
				changedScripts);
		// without a baseline nothing is compared, and the stored result stays
		if (statistics == null) {
			return results;
		}

		// For each baseline entry the checks run in the order time, exceptions, calls, and each
		// writes value, mean, dev and possibly stddev into the same value subdocument, so a calls
		// result carries whatever stddev the earlier checks left there. If any step throws, the
		// error is logged and the lists built so far are returned without being stored.
		try {
			for (Document statisticsObj : statistics) {
				List<Document> currentDevTimeList = (List<Document>) results
						.get("time");
				if (currentDevTimeList == null) {
					currentDevTimeList = new ArrayList<Document>();
				}
				Document timeDev = checkDeviatingTimeIn(
						statisticsObj, group, key, date, recent.booleanValue());
				if (timeDev != null) {
					currentDevTimeList.add(timeDev);
				}
				results.put("time", currentDevTimeList);

				List<Document> currentDevExList = (List<Document>) results
						.get("exceptions");
				if (currentDevExList == null) {
					currentDevExList = new ArrayList<Document>();
				}
				Document exDev = checkDeviatingExceptionsIn(
						statisticsObj, group, key, date, recent.booleanValue());
				if (exDev != null) {
					currentDevExList.add(exDev);
				}
				results.put("exceptions", currentDevExList);

				List<Document> currentDevCallsList = (List<Document>) results
						.get("calls");
				if (currentDevCallsList == null) {
					currentDevCallsList = new ArrayList<Document>();
				}
				Document callsDev = checkDeviatingCallsIn(
						statisticsObj, group, key, date, recent.booleanValue());
				if (callsDev != null) {
					currentDevCallsList.add(callsDev);
				}
				results.put("calls", currentDevCallsList);
			}

			// Stored only after every baseline entry has been checked.
			cacheDeviatingServices(group, date, key, recent, results);

		} catch (Exception e) {
			logger.error("Exception on processing deviating scripts {}", e);
		}

		return results;
	}

	/**
	 * Reads the stored result for an exact match on group, key, recent and date, so date must
	 * equal the instant used when the result was built. Without a match an empty map is returned.
	 */
	private Map<String, List<Document>> getCachedDeviatingScript(String group,
			String key, Boolean recent, Date date) {
		Document query = new Document();
		query.put("group", group);
		query.put("key", key);
		query.put("recent", recent);
		query.put("date", date);

		List<Document> cached = getAllResults(query, new Document(), "deviating", new Document(), this.metricsMongoDatabase);

		// Only the first matching document is used; its objects field holds the map that
		// cacheDeviatingServices stored.
		Iterator iterator = cached.iterator();
		while (iterator.hasNext()) {
			Document dbo = (Document) iterator.next();
			return (Map<String, List<Document>>) dbo.get("objects");
		}
		return new HashMap<String, List<Document>>();
	}

	/**
	 * Upserts one document per combination of group, recent, key and date, holding the whole
	 * result map under objects; failures are logged and not passed on.
	 */
	private void cacheDeviatingServices(String group, Date date, String key,
			Boolean recent, Map<String, List<Document>> results) {
		Document query = new Document();
		query.put("group", group);
		query.put("recent", recent);
		query.put("key", key);
		query.put("date", date);

		Document object = new Document();
		// $set replaces the whole objects field, so a rebuild overwrites the earlier result for
		// the same combination.
		object.put("$set", new Document("objects", results));

		try {
			MongoCollection<Document> collection = metricsMongoDatabase.getCollection("deviating");
			UpdateOptions up = new UpdateOptions().upsert(true);
			collection.updateOne(query, object, up);

		} catch (Exception e) {
			logger.error("Exception on storing deviating objects: ", e);
		}
	}

	/**
	 * Compares the day's call count with the baseline mean countavg as a scaled ratio rather than
	 * a z-score. It returns a result document with the key value and value, mean, stddev and dev,
	 * or null when that day has no data or the deviation is too small.
	 */
	private Document checkDeviatingCallsIn(Document statisticsObj,
			String group, String key, Date date, boolean recent) {
		Document resultingMessage = new Document();

		Document existingStats = (Document) statisticsObj.get("value");
		Document today = getTotalsData(group, key,
				(String) statisticsObj.get("_id"), date, new Date(date.getTime()+1));
		if (today.keySet().size() > 0) {
			Double dev = Double.valueOf(0.0D);
			Double countToday = Double
					.valueOf(((Integer) today.get("total")).doubleValue());
			Double avgCount = (Double) existingStats.get("countavg");
			// dev = (today / countavg − 1) × 10, e.g. 300 calls against a mean of 100 give 20,
			// above the threshold of 6.
			dev = Double.valueOf((countToday.doubleValue() / avgCount.doubleValue() - 1.0D) * 10.0D);
			if (countToday.doubleValue() < DEV_MIN_SERVICE_COUNT)
				dev = Double.valueOf(0.0D);
			// These writes go into the baseline entry's value document, which all three checks
			// share.
			existingStats.put("value", countToday);
			existingStats.put("mean", existingStats.get("countavg"));
			existingStats.put("dev", dev);
			if (((recent) && (dev.doubleValue() > CALLS_DEV_RECENT_MIN_DEV)) || ((!recent) && (dev.doubleValue() > CALLS_DEV_MIN_DEV))) {
				Document valueObj = new Document();
				valueObj.put("value", existingStats.get("value"));
				valueObj.put("mean", existingStats.get("mean"));
				valueObj.put("stddev", existingStats.get("stddev"));
				valueObj.put("dev", existingStats.get("dev"));
				resultingMessage.put(key, statisticsObj.get("_id"));
				resultingMessage.put("value", valueObj);
				// Recent service results get commit data for that service's script path, added by
				// the repository.
				if ((recent) && (key.equals("service"))) {
					this.repo.addCommitData(resultingMessage,
							"scripts/" + (String) statisticsObj.get("_id")
									+ ".xml");
				}
				return resultingMessage;
			}
		}
		return null;
	}

	/**
	 * Scores the day's exception count as a z-score against the baseline exavg and exstddev,
	 * returning a result document that also carries the day's calls and countavg, or null.
	 */
	private Document checkDeviatingExceptionsIn(Document statisticsObj,
			String group, String key, Date date, boolean recent) {
		Document resultingMessage = new Document();

		Document existingStats = (Document) statisticsObj.get("value");
		// With date at midnight, date + 1000 ms rounds up to the next midnight in getQueryEndDate,
		// so the window is that one day.
		Document today = getTotalsData(group, key,
				(String) statisticsObj.get("_id"), date, new Date(date.getTime()+1000));
		if (today.keySet().size() > 0) {
			Double dev = Double.valueOf(0.0D);
			Double exceptionsToday = Double
					.valueOf(((Integer) today.get("exceptions")).doubleValue());
			Double avgExceptions = (Double) existingStats.get("exavg");
			Double stddevExceptions = (Double) existingStats.get("exstddev");

			// Example: 30 exceptions with mean 10 and stddev 5 give 4.0, which passes the recent
			// threshold of 2 but not the normal threshold of 4.
			dev = Double.valueOf((exceptionsToday.doubleValue() - avgExceptions.doubleValue()) / stddevExceptions.doubleValue());
			// Double division by zero yields Infinity or NaN instead of throwing, so the
			// zero-stddev case is replaced by 0 after the division.
			if (stddevExceptions.doubleValue() == 0.0D)
				dev = Double.valueOf(0.0D);
			if (exceptionsToday.doubleValue() < DEV_MIN_EXCEPTION_COUNT)
				dev = Double.valueOf(0.0D);

			existingStats.put("value", exceptionsToday);
			existingStats.put("mean", existingStats.get("exavg"));
			existingStats.put("stddev", existingStats.get("exstddev"));
			existingStats.put("dev", dev);

			if (((recent) && (dev.doubleValue() > DEV_RECENT_EX_MIN_DEV)) || ((!recent) && (dev.doubleValue() > DEV_MIN_EX_DEV))) {
				Document valueObj = new Document();
				valueObj.put("value", existingStats.get("value"));
				valueObj.put("mean", existingStats.get("mean"));
				valueObj.put("stddev", existingStats.get("stddev"));
				valueObj.put("dev", existingStats.get("dev"));
				valueObj.put("callstoday", today.get("total"));
				valueObj.put("callsavg", existingStats.get("countavg"));
				resultingMessage.put(key, statisticsObj.get("_id"));
				resultingMessage.put("value", valueObj);
				if ((recent) && (key.equals("service"))) {
					this.repo.addCommitData(resultingMessage,
							"scripts/" + (String) statisticsObj.get("_id")
									+ ".xml");
				}
				return resultingMessage;
			}
		}
		return null;
	}

	/**
	 * Scores the day's average processing time as a z-score against timeavg and timestddev,
	 * returning a result document shaped like the exceptions check's, or null.
	 */
	private Document checkDeviatingTimeIn(Document statisticsObj,
			String group, String key, Date date, boolean recent) {
		Document resultingMessage = new Document();
		Document existingStats = (Document) statisticsObj.get("value");
		Document today = getDetailData(group, key,
				(String) statisticsObj.get("_id"), date, new Date(date.getTime()+1));
		if (today.keySet().size() > 0) {
			Double dev = Double.valueOf(0.0D);
			// Uses the per-call average of the pt field (avgproctime), not avgtime.
			Double timeToday = (Double) today.get("avgproctime");
			Double avgTime = (Double) existingStats.get("timeavg");
			Double stddevTime = (Double) existingStats.get("timestddev");

			// Example: avgproctime 400 against mean 200 and stddev 40 gives 5.0, above both 4 and
			// 3.
			dev = Double.valueOf((timeToday.doubleValue() - avgTime.doubleValue()) / stddevTime.doubleValue());
			if (stddevTime.doubleValue() == 0.0D)
				dev = Double.valueOf(0.0D);
			if (timeToday.doubleValue() < DEV_MIN_SERVICE_TIME_MS)
				dev = Double.valueOf(0.0D);

			// Fewer than DEV_MIN_EXCEPTION_COUNT calls that day also zero the deviation.
			int callsToday = ((Integer) today.get("total")).intValue();
			if (callsToday < DEV_MIN_EXCEPTION_COUNT) {
				dev = Double.valueOf(0.0D);
			}

			existingStats.put("value", timeToday);
			existingStats.put("mean", existingStats.get("timeavg"));
			existingStats.put("stddev", existingStats.get("timestddev"));
			existingStats.put("dev", dev);

			if (((recent) && (dev.doubleValue() > DEV_RECENT_MIN_DEV)) || ((!recent) && (dev.doubleValue() > DEV_MIN_DEV))) {
				Document valueObj = new Document();
				valueObj.put("value", existingStats.get("value"));
				valueObj.put("mean", existingStats.get("mean"));
				valueObj.put("stddev", existingStats.get("stddev"));
				valueObj.put("dev", existingStats.get("dev"));
				valueObj.put("callstoday", today.get("total"));
				valueObj.put("callsavg", existingStats.get("countavg"));
				resultingMessage.put(key, statisticsObj.get("_id"));
				resultingMessage.put("value", valueObj);
				if ((recent) && (key.equals("service"))) {
					this.repo.addCommitData(resultingMessage,
							"scripts/" + (String) statisticsObj.get("_id")
									+ ".xml");
				}
				return resultingMessage;
			}
		}
		return null;
	}

	/**
	 * Floors to local midnight of the given day, e.g. 14:30 becomes 00:00 of that day.
	 */
	private Date getQueryStartDate(Date aDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(aDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Raises to the next local midnight unless the time already is midnight: 00:00:00.000 stays,
	 * while 00:00:00.001 becomes the following midnight.
	 */
	private Date getQueryEndDate(Date aDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(aDate);
		long now = cal.getTimeInMillis();

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// now is the given date's own instant, not the clock; any time past midnight moves the end
		// to the next day.
		if (now - cal.getTimeInMillis() > 0L) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return cal.getTime();
	}

	/**
	 * Must be called before any metrics query or cache access.
	 */
	public void setMetricsMongoClient(MongoDatabase mongoDatabase) {
		this.metricsMongoDatabase = mongoDatabase;
	}

	/**
	 * Must be called before any request log or workflow.log query.
	 */
	public void setAccessMongoClient(MongoDatabase mongoDatabase) {
		this.accessMongoDatabase = mongoDatabase;
	}

	/**
	 * Shared find helper: applies the projection and sort as given, where empty documents add no
	 * restriction, caps at MONGO_RESULTS_LIMIT and loads every match into a list.
	 */
	protected List<Document> getAllResults(Document query, Document filter,
			String collection, Document sort, MongoDatabase db) {
		List<Document> result = new ArrayList<Document>();

		FindIterable<Document> iterable = db.getCollection(collection).find(query);
		
		System.out.println(iterable.toString());
		
		iterable.projection(filter);
		iterable.sort(sort);
		iterable.limit(MONGO_RESULTS_LIMIT);

		iterable.into(result);
		return result;
	}

	public void setStatisticsRepository(StatisticsRepository repo) {
		this.repo = repo;
	}

	/**
	 * Group t1 gives metrics.t1; the cache collection names come from StatisticsHandler instead.
	 */
	public String getStatisticsCollectionName(String group) {
		return "metrics." + group;
	}

	/**
	 * Group t1 gives metrics.workflow.t1.
	 */
	public String getStatisticsWorkflowCollectionName(String group) {
		return "metrics.workflow." + group;
	}

	/**
	 * Reads a classpath resource next to this class as UTF-8 text; an IOException is printed and
	 * yields an empty string.
	 */
	private String getFileContents(String filename) {
		try {
			URL url = getClass().getResource(filename);
			try (InputStream in = url.openStream()) {
				return IOUtils.toString(in, "utf-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public StatisticsRepository getRepository() {
		return repo;
	}
}
