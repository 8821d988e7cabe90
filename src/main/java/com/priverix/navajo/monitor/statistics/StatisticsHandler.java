/*
 * Receives batches of pub/sub messages holding JSON records of service calls, workflow logs,
 * workflow events, audits and async messages. It stores them raw in an access MongoDB database and
 * folds call and workflow records into per-tenant daily counters in a metrics database. The query
 * methods hand requests to a StatisticsQuerier and render its documents as JSON strings, one of
 * them as a Google Charts data table. activate must run first: it opens both Mongo clients, seeds
 * the tenant set from existing metrics collection names and wires the querier, and deactivate
 * closes the clients. The write paths add each record's tenant to the shared tenant set, which
 * getGroups returns.
 */
package com.priverix.navajo.monitor.statistics;

import static com.priverix.navajo.server.statistics.StatisticsJsonProcessor.getFieldName;

import com.priverix.navajo.monitor.repository.StatisticsRepository;
import com.priverix.navajo.server.statistics.StatisticsJsonProcessor;
import com.priverix.pubsub.rx2.api.PubSubMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.DateTimeValue;
import com.google.visualization.datasource.datatable.value.ValueType;
import com.google.visualization.datasource.render.JsonRenderer;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class StatisticsHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(StatisticsHandler.class);
	
	/**
	 * Number of days, counted from the moment of writing, that getCacheUpdates puts in the
	 * "expire" field of each cached service counter.
	 */
	private static final int CACHEDTABLE_EXPIRE_IN_DAYS = 15;
	/**
	 * Filled by activate from collection names, then grown by every processing path with the
	 * tenant of each record it handles.
	 */
	private Set<String> tenants = new HashSet<>();
	private String metricsDatabase = "metrics";
	private String accessDatabase = "accessStore";
	private String name = null;
	private boolean defaultRetriever = false;
	/**
	 * Formats "lastcall" in table output, e.g. 5 March at 14:07 becomes "05-03 14:07", with no
	 * year.
	 */
	private SimpleDateFormat lastCallFormatter = new SimpleDateFormat("dd-MM HH:mm");
	
	private ObjectMapper mapper;
	private StatisticsRepository repo;
	private StatisticsQuerier statisticsQuerier;
	
	private MongoClient metricsMongo;
	private MongoClient accessMongo;
	/**
	 * Starts empty, so process(List) skips no script until setSkipAccessScripts supplies names.
	 */
	private Set<String> skipAccessScripts = new HashSet<>();

	

	/**
	 * Reads "name", "metricsDBUri", "accessDBUri" and the optional "defaultRetriever" from
	 * settings. Both clients must be created before getTenants runs, because it lists collections
	 * through metricsMongo. The repository passed to the querier is whatever
	 * setStatisticsRepository stored before this call.
	 */
	public void activate(Map<String, Object> settings) {
		this.name = (String) settings.get("name");
		String metricsDBUrl = (String) settings.get("metricsDBUri");
		String accessDBUrl = (String) settings.get("accessDBUri");
		
		metricsMongo = MongoClients.create(metricsDBUrl);
		accessMongo = MongoClients.create(accessDBUrl);
		
		if(settings.containsKey("defaultRetriever")) {
			// Only a value equal to the String "true" sets the flag; any other value, including a
			// Boolean, leaves it false.
			this.defaultRetriever = settings.get("defaultRetriever").equals("true");
		}
		
		mapper = new ObjectMapper();
		// Date values in every JSON response this class renders use this pattern, e.g. "yyyy-MM-dd
		// HH:mm:ss Z".
		mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"));
		
		// Collect all tenants
		this.tenants = getTenants();
		logger.info("Statistics handler tenants: {}", this.tenants);

		this.statisticsQuerier = new StatisticsQuerier();
		this.statisticsQuerier.setMetricsMongoClient(metricsMongo.getDatabase(metricsDatabase));
		this.statisticsQuerier.setAccessMongoClient(accessMongo.getDatabase(accessDatabase));
		this.statisticsQuerier.setStatisticsRepository(repo);
	}
	
	/**
	 * Closes both clients, so no query or process method can reach the databases afterwards.
	 */
	public void deactivate() {
		metricsMongo.close();
		accessMongo.close();
	}

	/**
	 * May be called before or after activate; after it, the new repository is also forwarded to
	 * the live querier.
	 */
	public void setStatisticsRepository(StatisticsRepository repo) {
		this.repo = repo;
		if(this.statisticsQuerier != null) {
			statisticsQuerier.setStatisticsRepository(repo);
		}
	}

	public void clearStatisticsRepository(StatisticsRepository repo) {
		this.repo = null;
	}

	/**
	 * Takes the text after the last dot of each collection whose name starts with "metrics.":
	 * "metrics.acme" gives "acme", and "metrics.workflow.acme" also gives "acme". Collections such
	 * as "cachedmetrics.acme" are not matched.
	 */
	private Set<String> getTenants() {
		Set<String> tnt = new HashSet<>();
		getMetricsDatabase().listCollectionNames()
			.forEach(collectionname -> {
				int lastDot = collectionname.lastIndexOf('.');
				if(collectionname.startsWith("metrics.") && lastDot > 0) {
					tnt.add(collectionname.substring(lastDot + 1, collectionname.length()));
				}
		});
		return tnt;
	}

	/**
	 * Resolves the database on every call from the client opened in activate, so it fails if
	 * activate has not run.
	 */
	public MongoDatabase getMetricsDatabase() {
		return metricsMongo.getDatabase(metricsDatabase);
	}
	public MongoDatabase getAccessDatabase() {
		return accessMongo.getDatabase(accessDatabase);
	}

	public String getName() {
		return name;
	}

	/**
	 * The key names the field that fills the first column of each table row.
	 */
	public String getTableData(String group, String key, String date) {

		List<Document> mongoResult = statisticsQuerier.getTableData(group, key, date);
		return convertMongoResultsToTableData(mongoResult, key);

	}

	/**
	 * The type decides both the querier method and the field read from each result document:
	 * "Calls" reads total, "Time" reads totaltime and "Exceptions" reads exceptions. The chart
	 * gets a date-time column and a numeric column labelled with the type.
	 */
	public String getGoogleChartDetailsData(String group, String key, String element, String type, Date startDate,
			Date endDate) {

		DataTable table = new DataTable();

		List<TableRow> rows = Lists.newArrayList();
		String actualKey = null;

		List<Document> mongoResult = null;

		if (type.equals("Calls")) {
			actualKey = "total";
			mongoResult = statisticsQuerier.getDetailDataTotal(group, key, element, startDate, endDate);
		} else if (type.equals("Time")) {
			actualKey = "totaltime";
			mongoResult = statisticsQuerier.getDetailDataTime(group, key, element, startDate, endDate);
		} else if (type.equals("Exceptions")) {
			actualKey = "exceptions";
			mongoResult = statisticsQuerier.getDetailDataExceptions(group, key, element, startDate, endDate);
		}

		ColumnDescription c0 = new ColumnDescription("col0", ValueType.DATETIME, "date");
		ColumnDescription c1 = new ColumnDescription("col1", ValueType.NUMBER, type);

		table.addColumn(c0);
		table.addColumn(c1);

		for (Document obj : mongoResult) {

			TableRow row = new TableRow();

			Calendar cal = Calendar.getInstance();
			// The stored date is split into calendar fields in the JVM's default time zone;
			// Calendar's month is zero-based and is passed on unchanged.
			cal.setTime(obj.getDate("date"));

			row.addCell(new TableCell(new DateTimeValue(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND))));

			// The chosen field must hold an Integer, since the cast fails for a Long or Double
			// value.
			row.addCell(new TableCell(((Integer) obj.get(actualKey)).intValue()));
			rows.add(row);
		}

		try {
			// A type mismatch is only logged, and the table is rendered anyway.
			table.addRows(rows);
		} catch (TypeMismatchException e) {
			logger.error("Error: ", e);
		}
		CharSequence charSequence = JsonRenderer.renderDataTable(table, true, true, false);
		return charSequence.toString();
	}
	
	/**
	 * Renames the querier's summary fields to display labels and removes the original keys. A
	 * missing source field puts null under its label, and avgtime is rounded to a whole number,
	 * e.g. 12.6 becomes 13.
	 */
	public String getDetailData(String group, String key, String element, Date startDate, Date endDate) {
		Document result = statisticsQuerier.getDetailData(group, key, element, startDate, endDate);
		
		result.put("calls (sum)", result.get("total"));
		result.put("exceptions (sum)", result.get("exceptions"));
		result.put("Total Time (sum)", result.get("sumtotaltime"));
		// avgtime must be a Double or absent; an Integer stored there would fail the cast.
		result.put("Total Time (avg)", Math.round((double)result.getOrDefault("avgtime", 0.0)));
		
		result.remove("total");
		result.remove("exceptions");
		result.remove("sumtotaltime");
		result.remove("avgtime");
		
		
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
		} catch (IOException e) {
			logger.warn("Exception on generating json of Table data!", e);
			// A serialization failure is logged and yields null instead of an exception.
			return null;
		}
	}
	

	public String getDetailUsageData(String group, String key, String element, Date startDate, Date endDate) {
		List<Document> mongoResult = statisticsQuerier.getDetailUsageData(group, key, element, startDate, endDate);
		String tableType = null;
		// The first column shows the other dimension: for a service key the rows are per user,
		// otherwise per service.
		if (key.equals("service")) {
			tableType = "user";
		} else {
			tableType = "service";
		}
		return convertMongoResultsToTableData(mongoResult, tableType);
	}

	/**
	 * Returns the full list with stored field names, unlike getAccessObject, which passes true as
	 * the last flag, keeps only the first document and renames its fields.
	 */
	public String queryAccessObject(String group, String accessId, String mode) throws IOException {
		List<Document> resultList = statisticsQuerier.getAccessObject(group, accessId, mode, false);

		return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(resultList);
	}

	public String getPerformanceTreeData(String group, String service, Date startDate, Date endDate, int sampleSize) throws IOException {

		Document performanceTreeData = statisticsQuerier.getPerformanceTreeData(group, service, startDate, endDate, sampleSize);
		
	    // Convert object to JSON string and return it
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(performanceTreeData);
		
	}
	
	
	public String queryFree(String group, Map<String, String[]> paramMap, Date startDate, Date endDate, boolean fullDoc, boolean fixNames) throws IOException {
		List<Document> resultList = new ArrayList<Document>();
		List<Document> tmpResultList = statisticsQuerier.getAccessObjects(group, paramMap, startDate, endDate, fullDoc);
		// With fixNames set, each document is rebuilt by fixFieldNames, which drops every key that
		// has no mapped name.
		if (fixNames) {
			for (Document aResult: tmpResultList) {
				resultList.add(fixFieldNames(aResult));
			}
		} else {
			resultList.addAll(tmpResultList);
		}
		// Convert object to JSON string and return it
		String res = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(resultList);
		// The patterns match a literal backslash followed by n or t in the rendered JSON and turn
		// it into a real line break or tab. The result is for reading, as raw line breaks inside
		// strings are not valid JSON.
		return res.replaceAll("\\\\n", "\n").replaceAll("\\\\t", "\t");
	}

	public String queryFreeWorkflow(String group, Map<String, String[]> paramMap, Date startDate, Date endDate) throws IOException {

		List<Document> resultList = new ArrayList<Document>();

        // Workflow documents are returned with their stored field names, and escape sequences are
        // left as they are.
        List<Document> tmpResultList = statisticsQuerier.getWorkflowObjects(group, paramMap, startDate, endDate);
        resultList.addAll(tmpResultList);

        // Convert object to JSON string and return it
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(resultList);
    }

	public String getAccessObject(String group, String accessId, String mode) throws IOException {

		List<Document> listResult = statisticsQuerier.getAccessObject(group, accessId, mode, true);
		// The querier must return at least one document; an empty list throws
		// NoSuchElementException here.
		Document result = listResult.iterator().next();
		result = fixFieldNames(result);
		String res = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
		return res.replaceAll("\\\\n", "\n").replaceAll("\\\\t", "\t");
	}

	public String getWorkflowObject(String group, String workflowid) throws IOException {

		// Unlike getAccessObject, no field renaming is applied; only the escape sequences are
		// expanded.
		Document result = statisticsQuerier.getWorkflowObject(group, workflowid);
		// Convert object to JSON string and return it
		String res = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
		return res.replaceAll("\\\\n", "\n").replaceAll("\\\\t", "\t");
	}

    public String getDeviatingData(String group, Date date, String key, Boolean recent, Boolean useCache) throws IOException {

        // The querier takes the opposite flag, so useCache true becomes false there. useCache must
        // not be null, as negating it unboxes the value.
        Map<String, List<Document>> results = statisticsQuerier.getDeviatingObjects(group, date, key, recent, !useCache);
		
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(results);
    }


	/*
	 * HELPER METHODS
	 */
	
	@SuppressWarnings("unchecked")
	private String convertMongoResultsToTableData(List<Document> mongoResult, String key) {
		// Builds one row per document: key value, total, then avgtime, sumtotaltime and
		// externalCalls only when present, then exceptions and, when present, the formatted
		// lastcall. Because the optional fields are skipped when absent, rows can differ in
		// length. For example {service:"a", total:3, exceptions:0} gives ["a",3,0]. The rows are
		// wrapped as {"data":[...]}.
		HashMap<String, Object> result = new HashMap<>();

		// Convert Mongo result
		List<List<Object>> datavalues = new ArrayList<>();
		for (Document mongoObj : mongoResult) {
			List<Object> row = new ArrayList<>();
			row.add(mongoObj.get(key));
			row.add(mongoObj.get("total"));

			if (mongoObj.containsKey("avgtime")) {
				row.add(mongoObj.get("avgtime"));
			}
			if (mongoObj.containsKey("sumtotaltime")) {
				row.add(mongoObj.get("sumtotaltime"));
			}
			if (mongoObj.containsKey("externalCalls")) {
				row.add(mongoObj.get("externalCalls"));
			}

			row.add(mongoObj.get("exceptions"));
			
			if (mongoObj.containsKey("lastcall")) {
				Date lastcall = (Date)mongoObj.get("lastcall");
				// A present but null lastcall still adds a null cell, so a row's length depends
				// only on which keys exist.
				if(lastcall != null) {
					row.add(lastCallFormatter.format(lastcall));
				}
				else {
					row.add(null);
				}
			}
			datavalues.add(row);
		}
		
		result.put("data", datavalues);
		
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
		} catch (IOException e) {
			logger.warn("Exception on generating json of Table data!", e);
			return null;
		}
		
	}
	

	// Used to determine if this is the default retriever
	public boolean isDefaultRetriever() {
		return this.defaultRetriever;
	}

	/**
	 * Handles one call record that is already a Document. Unlike processMetrics, it does not
	 * convert "created", so that field must already be a Date for getStatsIDObject's cast.
	 */
	public void process(Document obj) {

		// Skip processing of 'embryo' runs and runs without a user
		if (obj.get(getFieldName("rpcname")).equals("embryo") || obj.get(getFieldName("rpcuser")) == null) {
			logger.debug("Not processing this object: {}", obj);
			return;
		}
		// Skip processing of exit code 21, and of exit code 6 without a parent
		Object exitcode = obj.get(getFieldName("exitcode"));
		// Integer comparison: 21 skips the record, and 6 skips it only when no parent access id
		// key is present. A child call with exit code 6 is still counted.
		boolean skipProcessing = exitcode.equals(21);
		
		if(exitcode.equals(6)) {
			if(!obj.containsKey(getFieldName("parentaccessid"))) {
				skipProcessing = true;
			}
		}
		
		if (skipProcessing) {
			logger.debug("Skipping processing for {}: {}", obj.get(getFieldName("accessID")),
					obj.get(getFieldName("rpcname")));
			return;
		}

		String tenant = (String) obj.get(getFieldName("tenant"));
		this.tenants.add(tenant);

		// !!! Always write stats to user-service nodes in the database !!!
		final Document query = getUserServiceStatsIDObject(obj);
		// Passing null means the counters hold only this call's values, e.g. total 1.
		final Document update = getPerformanceStatsQueryObject(obj, null);

		MongoCollection<Document> collection = getMetricsDatabase().getCollection(getStatisticsCollectionName(tenant));
		// Upsert on the day, service and user: the first call of the day creates the counter
		// document, and later calls add to it through $inc.
		UpdateOneModel model = new UpdateOneModel(query, update, new UpdateOptions().upsert(true));

		List<WriteModel<Document>> updates = new ArrayList<>();
		updates.add(model);
		collection.bulkWrite(updates);

		// Update the cache db with same queries but without user, to create data for
		// service only cached data
		List<WriteModel<Document>> cachedUpdates = getCacheUpdates(obj);
		// A second, user-less counter per day and service goes to the tenant's cache collection.
		this.getMetricsDatabase().getCollection(getStatisticsCacheCollectionName(tenant)).bulkWrite(cachedUpdates);

	}

	/**
	 * The tenant is recorded even when the record is then rejected for a missing "started" field.
	 */
	public void processWorkflow(Document obj) {
		
		String tenant = (String)obj.get("tenant");
		this.tenants.add(tenant);
		
		if(obj.get("started") == null) {
			logger.warn("Workflow without 'started' field!");
			return;
		}
		
		final Document id = getWorkflowStatsIDObject(obj);
		final Document query = getWorkflowStatsQueryObject(obj);

		
		MongoCollection<Document> collection = getMetricsDatabase().getCollection(getStatisticsWorkflowCollectionName(tenant));
		UpdateOptions up = new UpdateOptions().upsert(true);
		// One upsert per workflow record adds 1 to total, and to exceptions on failure, for that
		// day and wName.
		collection.updateOne(id, query, up);

	}
	
	/**
	 * Truncates "created" to midnight in the default time zone, e.g. 14:37:12.500 becomes
	 * 00:00:00.000 of the same day, so every call of a day shares one counter document.
	 */
	private Document getStatsIDObject(Document obj) {
		Date objDate = (Date) obj.get(getFieldName("created"));
		final Calendar cal = Calendar.getInstance();
		cal.setTime(objDate);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return new Document("date", cal.getTime());
	}

	private Document getUserServiceStatsIDObject(Document obj) {
		final Document id = getStatsIDObject(obj);
		id.put("service", obj.get(getFieldName("rpcname")));
		id.put("user", obj.get(getFieldName("rpcuser")));
		return id;
	}

	private Document getServiceStatsIDObject(Document obj) {
		final Document id = getStatsIDObject(obj);
		id.put("service", obj.get(getFieldName("rpcname")));
		return id;
	}

	/**
	 * Builds a $inc of total, sumtotaltime, pt, exceptions and externalCalls plus a $set of
	 * lastcall. Given an earlier model for the same key in the batch, its increments are added in,
	 * so one upsert carries the sum. For example, an earlier total of 2 and sumtotaltime of 300
	 * plus a call taking 100 gives total 3 and sumtotaltime 400.
	 */
	private Document getPerformanceStatsQueryObject(Document obj, WriteModel<Document> myUpdate) {
		final Document update = new Document();
		final Document inc = new Document();
		int ex = 0;
		// A missing exception flag counts as no exception.
		if (obj.get(getFieldName("exception")) != null) {
			if ((boolean) obj.get(getFieldName("exception"))) {
				ex = 1;
			}
		}
		
		int currentCount = 1;
		// Start counters for ADD documents:
		int sumTotalTime = obj.getInteger(getFieldName("totaltime"));
		int processingTime =  obj.getInteger(getFieldName("processingtime"));
		int exceptions = ex;
		int extCalls = 0;
		// A call with no parent access id is counted as one external call.
		if(obj.getString(getFieldName("parentaccessid")) == null) {
			// If not child of another doc, then this is external
			extCalls = 1;
		}
		
		if (myUpdate != null) {
			// The earlier model is always one that processOps built with a Document update, so
			// these casts hold.
			UpdateOneModel<Document> existingUpdateModel = (UpdateOneModel<Document>)myUpdate;
			Document existingUpdate = (Document)((Document)existingUpdateModel.getUpdate()).get("$inc");
			currentCount += (int)existingUpdate.getInteger("total");
			sumTotalTime += existingUpdate.getInteger("sumtotaltime");
			processingTime += existingUpdate.getInteger("pt");
			exceptions += existingUpdate.getInteger("exceptions");
			extCalls += existingUpdate.getInteger("externalCalls"); 
			
		} 
		
		inc.put("total", currentCount);
		inc.put("sumtotaltime", sumTotalTime);
		inc.put("pt", processingTime);
		inc.put("exceptions", exceptions);
		inc.put("externalCalls", extCalls);
		
		update.put("$inc", inc);
		final Document set = new Document();
		// In a merged batch, lastcall ends up as the created time of the last message processed
		// for that key.
		set.put("lastcall", obj.get(getFieldName("created")));
		update.put("$set", set);
		return update;
	}
	
	/**
	 * started may be a Date or epoch millis. A null started cannot be cast to long, which is why
	 * processWorkflow returns early on it and processWorkflowLogs skips it.
	 */
	private Document getWorkflowStatsIDObject(Document obj) {
		final Object startedObj = obj.get("started");
		final Date started;
		if(startedObj instanceof Date) {
			started = (Date)startedObj;
		} else {
			// The cast needs a Long; an Integer value would throw ClassCastException.
			started = new Date((long)startedObj);
		}
		// Same midnight truncation as getStatsIDObject, so workflow counters are per day and
		// wName.
		final Calendar cal = Calendar.getInstance();
		cal.setTime(started);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		final Document id = new Document("date", cal.getTime());
		id.put("wName", obj.get("wName"));
		return id;
	}
	private Document getWorkflowStatsQueryObject(Document obj) {
		final Document query = new Document();
		final Document inc = new Document();
		int ex = 0;
		// Exit code 1 counts as success and any other code as an exception; a missing exitcode
		// throws on unboxing.
		if ((Integer) obj.get("exitcode") != 1) {
			ex = 1;
		}
		inc.put("total", 1);
		inc.put("exceptions", ex);
		query.put("$inc", inc);

		return query;
	}


	/**
	 * Keeps the source key order and uses StatisticsJsonProcessor.getFieldKey to rename each key;
	 * keys it maps to null are left out.
	 */
	private Document fixFieldNames(Document anObject) {
		Document result = new Document();
		anObject.keySet().forEach(key -> {
			   String newKey = StatisticsJsonProcessor.getFieldKey(key);
			    if (newKey != null) {
			    	result.put(newKey, anObject.get(key));
				}			   
			});
		return result;
	}

	
	/*
	 * ACCESS AND DEBUG COLLECTION NAMES
	 */

	
	public static String getAccessCollectionName() {
		return "navajo.finished";
	}

	public static String getDebugCollectionName() {
		return "navajo.debug";
	}
	
	/*
	 * TENANT DOCUMENTS COLLECTION NAMES
	 */

	public static String getStatisticsCollectionName(String group) {
		// Per-tenant counter collection, e.g. "metrics.acme" for tenant "acme".
		return "metrics." + group;
	}

	public static String getStatisticsCacheCollectionName(String group) {
		// The "cachedmetrics." prefix keeps these collections out of getTenants' scan.
		return "cachedmetrics." + group;
	}
	
	public static String getStatisticsWorkflowCollectionName(String group) {
		// Its name also starts with "metrics.", so getTenants reads the tenant from it as well.
		return "metrics.workflow." + group;
	}

	/*
	 * TABLES INCL LOGIC
	 */

	// Get all distinct tenants, as known in Statistics
	public Set<String> getGroups() {
		// Returns the live set rather than a copy, so callers see tenants added later.
		return this.tenants;
	}

	/**
	 * Parses and filters every message first, then writes. Calls sharing a tenant, day, service
	 * and user are merged into one upsert, while cache updates stay one per call.
	 */
	public void processMetrics(List<PubSubMessage> messages) {
		
		if(messages.isEmpty()) {
			return;
		}
		
		// Any failure, even parsing a single message, abandons the whole batch: nothing is written
		// yet when the loop throws, and the error is only logged.
		try {
			Map<String,Map<String,WriteModel<Document>>> userserviceops = new HashMap<>();
			Map<String,List<WriteModel<Document>>> cacheUpdates = new HashMap<>();
			for (PubSubMessage message : messages) {

				// First parse this string into a Document object:
				Document obj = Document.parse(new String(message.value()));

				// Skip processing of 'embryo' runs and runs without a user
				if (obj.get(getFieldName("rpcname")).equals("embryo") || obj.get(getFieldName("rpcuser")) == null) {
					logger.debug("Not processing this object: {}", obj);
					continue;
				}
				// Skip processing of exit code 21, and of exit code 6 without a parent
				Object exitcode = obj.get(getFieldName("exitcode"));
				boolean skipProcessing = exitcode.equals(21);
				
				if(exitcode.equals(6)) {
					if(!obj.containsKey(getFieldName("parentaccessid"))) {
						skipProcessing = true;
					}
				}
				
				if (skipProcessing) {
					logger.debug("Skipping processing for {}: {}", obj.getString(getFieldName("accessID")),
							obj.getString(getFieldName("rpcname")));
					continue;
				}
								
				// Convert the epoch millis into a date:
				Date date = new Date(obj.getLong(getFieldName("created")));
				// getStatsIDObject and getCacheUpdates expect a Date, so the epoch millis are
				// replaced before processOps.
				obj.put(getFieldName("created"), date);
				
				processOps(obj, userserviceops, cacheUpdates);
			}
			
			BulkWriteOptions bulkWriteOptions = new BulkWriteOptions();
			// Unordered writes let the server keep applying the other updates after one fails; the
			// failure still raises an exception afterwards.
			bulkWriteOptions.ordered(false);
			
			// Process the User-service metrics updates
			for(String tenant : userserviceops.keySet()) {
				MongoCollection<Document> collection = getMetricsDatabase().getCollection(getStatisticsCollectionName(tenant));
				if (userserviceops.get(tenant).size() > 0) {
					// Copies the merged models out of the map, since bulkWrite takes a list.
					List<WriteModel<Document>> list = new ArrayList<>(userserviceops.get(tenant).values());
					collection.bulkWrite(list, bulkWriteOptions);
				}
			}
			
			// Process the cache metrics updates:
			for(String tenant : cacheUpdates.keySet()) {
				if (cacheUpdates.get(tenant).size() > 0) {
					MongoCollection<Document> collection = getMetricsDatabase().getCollection(getStatisticsCacheCollectionName(tenant));
					collection.bulkWrite(cacheUpdates.get(tenant), bulkWriteOptions);
				}
			}

		} catch (Throwable t) {
			logger.error("Error on processing metrics!", t);
		}
	
	}

	/**
	 * Keys the counter by day, service and tenant without the user. The $set from
	 * getPerformanceStatsQueryObject is replaced by one that also sets "expire" to now plus
	 * CACHEDTABLE_EXPIRE_IN_DAYS and sets "key" to "service". "created" must already be a Date for
	 * getDate.
	 */
	private List<WriteModel<Document>> getCacheUpdates(Document obj) {
		List<WriteModel<Document>> result = new ArrayList<>();
		final Document serviceQuery = getServiceStatsIDObject(obj);
		String tenant = obj.getString(getFieldName("tenant"));
		serviceQuery.put("tenant", tenant);
		
		final Document update = getPerformanceStatsQueryObject(obj, null);
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, CACHEDTABLE_EXPIRE_IN_DAYS);
		final Document set = new Document();
		set.put("expire", cal.getTime());
		set.put("key", "service");
		set.put("lastcall", obj.getDate(getFieldName("created")));
		update.put("$set", set);
		
		result.add(new UpdateOneModel(serviceQuery, update, new UpdateOptions().upsert(true)));
		
		return result;
	}

	/**
	 * Adds one call's work to the per-tenant batch maps and creates each tenant's entry on first
	 * use.
	 */
	private void processOps(Document obj, Map<String, Map<String, WriteModel<Document>>> userserviceops, Map<String, List<WriteModel<Document>>> cacheUpdates) {
		String tenant = obj.getString(getFieldName("tenant"));
		this.tenants.add(tenant);

		// !!! Always write stats to user-service nodes in the database !!!
		final Document id = getUserServiceStatsIDObject(obj);
		// Two calls merge only when day, service and user all match.
		String key = getStatisticsKey(id);
		
		if (!userserviceops.containsKey(tenant)) {
			userserviceops.put(tenant, new HashMap<>());
		}
		
		Map<String, WriteModel<Document>> tenantOps = userserviceops.get(tenant);
		// The merged model replaces any earlier one under the same key, so only one upsert per key
		// reaches bulkWrite.
		Document query = getPerformanceStatsQueryObject(obj, tenantOps.get(key));
		tenantOps.put(key, new UpdateOneModel(id, query, new UpdateOptions().upsert(true)));
		
		
		if(!cacheUpdates.containsKey(tenant)) {
			cacheUpdates.put(tenant, new ArrayList<>());
		}
		// Cache updates are appended rather than merged, so n calls give n upserts on the same
		// cache document.
		cacheUpdates.get(tenant).addAll(getCacheUpdates(obj));


	}

	/**
	 * The key is the epoch millis of the day bucket followed by the service and then the user, each
	 * after a NUL character so that no two pairs give the same key. It decides which calls
	 * processOps merges into one update.
	 */
	private String getStatisticsKey(Document obj) {
		StringBuilder res = new StringBuilder();
		res.append(obj.getDate("date").getTime());
		// An absent service or user adds no segment.
		if(obj.containsKey("service")) {
			res.append('\0').append(obj.getString("service"));
		}
		if(obj.containsKey("user")) {
			res.append('\0').append(obj.getString("user"));
		}
		return res.toString();
	}

	/**
	 * Makes two passes, each parsing the messages afresh. The first pass stores access documents
	 * unless the environment disables it, and the second stores every message that carries input
	 * or output as a debug document.
	 */
	public void process(List<PubSubMessage> messages) {
		// Store the raw access documents
		
		if(messages.isEmpty()) {
			return;
		}
		
		try {
			// Fill Bulk operation with all insert logs
			List<WriteModel<Document>> ops = new ArrayList<>();
			
			boolean processAccessLog = true;
			// The variable name is used exactly as spelled; "true" in any letter case turns off
			// only the access pass.
			String skipenv = System.getenv("SKIP_ACCCESSLOG");
			if("true".equalsIgnoreCase(skipenv)) {
				processAccessLog = false;
			}
			
			if(processAccessLog) {

				for (PubSubMessage message : messages) {
					// First parse this string into a Document object:
					String msg = new String(message.value());
					Document obj = Document.parse(msg);
					
					// Scripts in skipAccessScripts are stored only when they ended in an
					// exception.
					if(skipAccessScripts.contains(obj.getString(getFieldName("rpcname")))) {
						// Unless exception, always skip processing:
						if(obj.get(getFieldName("exception")) == null || !obj.getBoolean(getFieldName("exception"))) {
							continue;
						}
					}
					
					// Convert the epoch millis into a date:
					Date date = new Date(obj.getLong(getFieldName("created")));
					obj.put(getFieldName("created"), date);
					ops.add(new InsertOneModel(obj));
				}
				
				if(!ops.isEmpty()) {
					// Writes to navajo.finished in the access database.
					MongoCollection<Document> collection = getAccessDatabase().getCollection(getAccessCollectionName());
					BulkWriteOptions op = new BulkWriteOptions();
					op.ordered(false);
					collection.bulkWrite(ops, op);
				}				
			}
			

			// Create operations log inserts:
			ops = new ArrayList<>();
			for (PubSubMessage message : messages) {
				// First parse this string into a Document object:
				String msg = new String(message.value());
				Document obj = Document.parse(msg);
				
				// Fill with only input / output debug documents
				if(obj.get(getFieldName("input")) != null || obj.get(getFieldName("output")) != null) {
					
					// Convert the epoch millis into a date
					Date date = new Date(obj.getLong(getFieldName("created")));
					obj.put(getFieldName("created"), date);
					ops.add(new InsertOneModel(obj));					
				}

			}
			if(!ops.isEmpty()) {
				BulkWriteOptions op = new BulkWriteOptions();
				op.ordered(false);
				MongoCollection<Document> debugcollection = getAccessDatabase().getCollection(getDebugCollectionName());
				debugcollection.bulkWrite(ops, op);
			}
		} catch (Throwable t) {
			// A failure in the debug pass leaves any access documents already written in place.
			logger.error("Exception on processing processing access objects!", t);
		}

	}

	/**
	 * Copies transfertime and clienttime onto the access document that matches both accessID and
	 * rpcname. With no upsert, a message whose access document is not stored yet changes nothing.
	 */
	public void processPiggyBackData(List<PubSubMessage> messages) {
		
		if(messages.isEmpty()) {
			return;
		}
		try {
			List<WriteModel<Document>> ops = new ArrayList<>();

			for (PubSubMessage message : messages) {

				// First parse this string into a Document object:
				String msg = new String(message.value());
				Document obj = Document.parse(msg);

				// Build the query Document to find the access object:
				Document query = new Document();
				query.put(getFieldName("accessID"), obj.getString(getFieldName("accessID")));
				query.put(getFieldName("rpcname"), obj.getString(getFieldName("rpcname")));

				// Build the update object:
				Document update = new Document();
				update.put(getFieldName("transfertime"), obj.getInteger(getFieldName("transfertime")));
				update.put(getFieldName("clienttime"), obj.getInteger(getFieldName("clienttime")));

				ops.add(new UpdateOneModel(query, new Document("$set", update)));
			}

			MongoCollection<Document> collection = getAccessDatabase().getCollection(getAccessCollectionName());
			BulkWriteOptions op = new BulkWriteOptions();
			op.ordered(false);
			
			if (ops.size() > 0) {
				collection.bulkWrite(ops, op);
			}
		} catch (Throwable t) {
			logger.error("Exception on processing processing piggyback objects!", t);
		}
	}

	/**
	 * Inserts every workflow log, then parses the messages again to build per-tenant workflow
	 * counters. In the second pass "started" is still epoch millis, which getWorkflowStatsIDObject
	 * accepts.
	 */
	public void processWorkflowLogs(List<PubSubMessage> messages) {
		
		if(messages.isEmpty()) {
			return;
		}
		
		try {
			// Accessstore - workflowlog
			List<WriteModel<Document>> ops = new ArrayList<>();
			for (PubSubMessage message : messages) {
				
				// First parse this string into a Document object:
				String msg = new String(message.value());
				Document obj = Document.parse(msg);
				
				// A record without "started" is still stored raw, but the metrics pass skips it.
				if(obj.containsKey("started")) {
					final Date date = new Date((long) obj.getLong("started"));
					obj.put("started", date);
				}
				ops.add(new InsertOneModel(obj));
			}
			
			if(!ops.isEmpty()) {
				MongoCollection<Document> collection = getAccessDatabase().getCollection("workflow.log");
				BulkWriteOptions op = new BulkWriteOptions();
				op.ordered(false);
				collection.bulkWrite(ops, op);				
			}
			
			// Process Metrics:
			Map<String, List<WriteModel<Document>>> metricsops = new HashMap<>();
			for (PubSubMessage message : messages) {
				
				// First parse this string into a Document object:
				String msg = new String(message.value());
				Document obj = Document.parse(msg);
				
				String tenant = (String)obj.get("tenant");
				this.tenants.add(tenant);
				
				if(obj.get("started") == null) {
					logger.warn("Workflow without 'started' field!");
					continue;
				}
				
				final Document id = getWorkflowStatsIDObject(obj);
				final Document query = getWorkflowStatsQueryObject(obj);

				List<WriteModel<Document>> tenantOps = metricsops.get(tenant);
				if(tenantOps == null) {
					tenantOps = new ArrayList<>();
				}
				// Workflow updates are not merged in memory: each record becomes its own upsert,
				// and $inc sums them on the server.
				tenantOps.add(new UpdateOneModel(id, query, new UpdateOptions().upsert(true)));
				metricsops.put(tenant, tenantOps);

			}
			
			BulkWriteOptions op = new BulkWriteOptions();
			op.ordered(false);
			for(String tenant : metricsops.keySet()) {
				final MongoCollection<Document> collection = getMetricsDatabase().getCollection(getStatisticsWorkflowCollectionName(tenant));
				if(metricsops.get(tenant).size() > 0) {
					collection.bulkWrite(metricsops.get(tenant), op);
				}
			}
		} catch (Throwable t) {
			logger.error("Exception on processing processing workflog logs!", t);
		}
	
	}

	/**
	 * Each event must carry "timestamp" as epoch millis; a missing value throws on unboxing and no
	 * event in the batch is stored.
	 */
	public void processWorkflowEvents(List<PubSubMessage> messages) {
		
		if(messages.isEmpty()) {
			return;
		}
		
		try {
			// Accessstore - workflow events
			List<WriteModel<Document>> ops = new ArrayList<>();
			for (PubSubMessage message : messages) {
				
				// First parse this string into a Document object:
				String msg = new String(message.value());
				Document obj = Document.parse(msg);
				
				final Date date = new Date((long) obj.getLong("timestamp"));
				obj.put("timestamp", date);
				
				ops.add(new InsertOneModel(obj));
			}
			if(!ops.isEmpty()) {
				MongoCollection<Document> collection = getAccessDatabase().getCollection("workflow.event");
				BulkWriteOptions op = new BulkWriteOptions();
				op.ordered(false);
				collection.bulkWrite(ops, op);				
			}
		} catch (Throwable t) {
			logger.error("Exception on processing processing workflog event objects!", t);
		}
		
	}

	/**
	 * As with workflow events, "timestamp" is required and converted to a Date before insertion
	 * into auditlog.
	 */
	public void processNavajoAudits(List<PubSubMessage> messages) {
		
		if(messages.isEmpty()) {
			return;
		}
		
		try {
			// Accessstore - auditlog
			List<WriteModel<Document>> ops = new ArrayList<>();

			for (PubSubMessage message : messages) {
				
				// First parse this string into a Document object:
				String msg = new String(message.value());
				Document obj = Document.parse(msg);
				
				final Date date = new Date((long) obj.getLong("timestamp"));
				obj.put("timestamp", date);

				ops.add(new InsertOneModel(obj));
			}
			if(!ops.isEmpty()) {
				MongoCollection<Document> collection = getAccessDatabase().getCollection("auditlog");
				BulkWriteOptions op = new BulkWriteOptions();
				op.ordered(false);
				collection.bulkWrite(ops, op);
			}
		} catch (Throwable t) {
			logger.error("Exception on processing processing auditlog objects!", t);
		}
		
	}
	
	/**
	 * Async messages carry their epoch millis in "ts", which is converted to a Date before
	 * insertion into navajo.async.
	 */
	public void processNavajoAsyncMessages(List<PubSubMessage> messages) {
		
		if(messages.isEmpty()) {
			return;
		}
		
		try {
			// Accessstore - async messages
			List<WriteModel<Document>> ops = new ArrayList<>();

			for (PubSubMessage message : messages) {
				
				// First parse this string into a Document object:
				String msg = new String(message.value());
				Document obj = Document.parse(msg);
				
				final Date date = new Date((long) obj.getLong("ts"));
				obj.put("ts", date);

				ops.add(new InsertOneModel(obj));
			}
			if(!ops.isEmpty()) {
				MongoCollection<Document> collection = getAccessDatabase().getCollection("navajo.async");
				BulkWriteOptions op = new BulkWriteOptions();
				op.ordered(false);
				collection.bulkWrite(ops, op);
			}
		} catch (Throwable t) {
			logger.error("Exception on processing processing auditlog objects!", t);
		}
	}
	
	public StatisticsQuerier getStatisticsQuerier() {
		return statisticsQuerier;
	}

	/**
	 * Replaces the set; process(List) checks it for every message.
	 */
	public void setSkipAccessScripts(Set<String> skipAccessScripts) {
		this.skipAccessScripts = skipAccessScripts;
	}

}
