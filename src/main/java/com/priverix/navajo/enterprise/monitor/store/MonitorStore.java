/*
 * Records each finished script call reported through an OSGi event into MongoDB, as an access log
 * document and as aggregated per-day usage counters. handleEvent takes the Access from the event,
 * filters out some calls, then passes it to addAccess and addMetrics. addAccess chooses between
 * the access.finished and access.debug collections according to accessLogLevel, and builds the
 * documents with getAccessDocument. addMetrics upserts daily counters per user and per script when
 * metricsLogLevel is FULL. Both levels are read from the component settings in modified, so
 * activate must run before any event is handled.
 */
package com.priverix.navajo.enterprise.monitor.store;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.MapStatistics;
import com.priverix.navajo.server.impl.NavajoConfigComponent;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.UpdateOptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.bson.Document;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class MonitorStore implements EventHandler {
	
	/**
	 * Names of the MongoDB collections written by this store, all reached through the injected
	 * mongoClient.
	 */
	public static final String COLLECTION_ACCESS_FINISHED = "access.finished";
	public static final String COLLECTION_ACCESS_DEBUG = "access.debug";
	public static final String COLLECTION_METRICS_USER = "metrics.user";
	public static final String COLLECTION_METRICS_SCRIPT = "metrics.script";
	
	public enum MetricsLogLevel {
		NONE, FULL
	}
	
	public enum AccessLogLevel {
		NONE, ERROR, FULL
	}
	
	/**
	 * Defaults used when the settings have no level, so access logging is on and metrics are off
	 * unless configured otherwise.
	 */
	public static final String DEFAULT_ACCESS_LOG_MODE = AccessLogLevel.FULL.toString();
	public static final String DEFAULT_METRICS_LOG_MODE = MetricsLogLevel.NONE.toString();
	
	/**
	 * Short field names used as keys in the access documents.
	 */
	public final static String CREATED = "ts";
	public final static String TENANT = "t";
	public final static String SCRIPT = "s";
	public final static String ACCESS_ID = "aid";
	public final static String AUTHORIZATION_TIME = "at";
	public final static String PRE_PROCESSING_TIME = "prpt";
	public final static String PROCESSING_TIME = "pt";
	public final static String POST_PROCESSING_TIME = "popt";
	public final static String PARENT_ACCESS_ID = "paid";
	public final static String USER = "u";
	public final static String EXCEPTION = "e";
	public final static String STACK_TRACE = "st";
	public final static String TOTAL_TIME = "tt";
	public final static String HOSTNAME = "h";
	public final static String STATUS_CODE = "sc";
	public final static String IP_ADDRESS = "ip";
	public final static String LOG = "log";
	public final static String CONSOLE_OUTPUT = "stdout";
	public final static String USER_AGENT = "ua";
	
	/**
	 * Keys for the per-map entries nested under MAP_STATISTICS.
	 */
	public final static String MAP_STATISTICS = "ms";
	public final static String MAP_NAME = "n";
	public final static String MAP_LEVEL = "lvl";
	public final static String MAP_LINE = "line";
	public final static String MAP_ARRAY = "arr";
	public final static String MAP_ELEMENT = "el";
	public final static String MAP_TOTAL_TIME = "mtt";
	
	public final static String IN_DOC = "in";
	public final static String OUT_DOC = "out";
	
	public final static String REQUEST_URL = "url";

	/**
	 * Upper-cased level names set by modified and compared against the enum names in addAccess and
	 * addMetrics.
	 */
	protected String accessLogLevel = null;
	protected String metricsLogLevel = null;

	private MongoClient mongoClient;
	
	public void activate(Map<String, Object> settings) {
		modified(settings);
	}
	
	public void deactivate() {
		accessLogLevel = null;
		metricsLogLevel = null;
	}
	
	/**
	 * Upper-casing lets a configured value such as "full" match the enum name "FULL"; any other
	 * unknown value matches no level.
	 */
	public void modified(Map<String, Object> settings) {
		accessLogLevel = getSetting(settings, "accessLogLevel", DEFAULT_ACCESS_LOG_MODE).toUpperCase();
		metricsLogLevel = getSetting(settings, "metricsLogLevel", DEFAULT_METRICS_LOG_MODE).toUpperCase();
	}
	
	@Override
	public void handleEvent(Event event) {
		// The event is expected to carry the Access under the "access" property.
		Access access = (Access) event.getProperty("access");
		// Skip unauthorized calls and top-level calls to unknown scripts
		if(access.getStatus() == Access.Status.Unauthorized) {
			return;
		}
		// A NotFound status is still logged when the call has a parent, so a failed nested call
		// stays visible under its caller.
		if(access.getStatus() == Access.Status.NotFound && access.getParentAccessId()==null) {
			return;
		}
		addAccess(access);
		addMetrics(access);
	}

	/* Access */

	private void addAccess(Access access) {
		// Add item to finished access collection
		if (accessLogLevel.equals(AccessLogLevel.FULL.toString())) {
			// Under FULL, only calls with an exception are written here, and they get the
			// non-debug document without a stack trace.
			if(access.getException() != null) {
				MongoCollection<Document> accessFinishedCollection = mongoClient.getMongoDatabase().getCollection(COLLECTION_ACCESS_FINISHED);

				accessFinishedCollection.insertOne(getAccessDocument(access, false));
			}
		}

		// Add item to access debug collection
		boolean debugScript = access.getCompiledScript() != null && (access.getCompiledScript().debugRequest() || access.getCompiledScript().debugResponse() || access.getCompiledScript().isDebugAll());
		// ERROR and FULL both write here for an exception or for a script flagged for debugging,
		// using the debug document.
		if (!accessLogLevel.equals(AccessLogLevel.NONE.toString()) && (access.getException() != null || debugScript)) {
			MongoCollection<Document> accessDebugCollection = mongoClient.getMongoDatabase().getCollection(COLLECTION_ACCESS_DEBUG);
			
			accessDebugCollection.insertOne(getAccessDocument(access, true));
		}
	}
	
	/**
	 * With isDebug true the document also gets the stack trace and both the request and response
	 * documents.
	 */
	private Document getAccessDocument(Access access, boolean isDebug) {
		Document document = new Document();
		
		// Converts the epoch-millisecond creation time into a Date, which the driver stores as a
		// BSON date.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(access.getCreated());
		
		document.put(CREATED, cal.getTime());
		document.put(ACCESS_ID, access.getAccessId());
		document.put(HOSTNAME, access.getHostName());
		document.put(SCRIPT, access.getScript());
		document.put(USER, access.getUsername());
		document.put(TENANT, access.getTenant());
		document.put(TOTAL_TIME, access.getTotaltime());
		document.put(AUTHORIZATION_TIME, access.getAuthorizationTime());
		document.put(PRE_PROCESSING_TIME, access.getPreProcessingTime());
		document.put(PROCESSING_TIME, access.getProcessingTime());
		document.put(POST_PROCESSING_TIME, access.getPostProcessingTime());
		document.put(IP_ADDRESS, access.getIpAddress());
		// A null status is stored as code 0.
		document.put(STATUS_CODE, access.getStatus() == null ? 0 : access.getStatus().getCode());
		if(access.getException() != null) {
			if (isDebug) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter (sw);
				access.getException().printStackTrace(pw);
				document.put(STACK_TRACE, sw.toString());
			}
			
			// Produces, for example, "IOException: timeout", or just "IOException" when the
			// message is null or empty.
			String exception = access.getException().getClass().getSimpleName();
			String exceptionMessage = access.getException().getMessage();
			if(exceptionMessage != null && !exceptionMessage.isEmpty()) {
				exception += ": " + exceptionMessage;
			}
			
			document.put(EXCEPTION, exception);
		}
		// Optional fields are added only when present, so their keys are absent rather than null.
		if (access.getScriptLogging() != null) {
			document.put(LOG, access.getScriptLogging());
		}
		if (access.getConsoleOutput() != null) {
			document.put(CONSOLE_OUTPUT, access.getConsoleOutput());
		}
		if (access.getParentAccessId() != null) {
			document.put(PARENT_ACCESS_ID, access.getParentAccessId());
		}
		if (access.getUserAgent() != null) {
			document.put(USER_AGENT, access.getUserAgent());
		}
		if(access.getRequestUrl() != null) {
			document.put(REQUEST_URL, access.getRequestUrl());
		}
		
		// Each map becomes one sub-document; arr is stored only when true and el only when
		// non-zero, to keep entries small.
		if(access.getMapStatistics() != null && !access.getMapStatistics().isEmpty()) {
			ArrayList<Document> mapStatisticsDocuments = new ArrayList<Document>();
			for(MapStatistics mapStatistics : access.getMapStatistics()) {
				Document statistics = new Document();
				
				statistics.put(MAP_NAME, mapStatistics.mapName);
				statistics.put(MAP_LEVEL, mapStatistics.levelId);
				statistics.put(MAP_TOTAL_TIME, mapStatistics.totalTime);
				statistics.put(MAP_LINE, mapStatistics.linenr);
				if(mapStatistics.isArrayElement) {
					statistics.put(MAP_ARRAY, mapStatistics.isArrayElement);
				}
				if(mapStatistics.elementCount != 0) {
					statistics.put(MAP_ELEMENT, mapStatistics.elementCount);
				}
				
				mapStatisticsDocuments.add(statistics);
			}

			document.put(MAP_STATISTICS, mapStatisticsDocuments);
		}
		
		// A non-debug document still carries the request or response when the compiled script asks
		// to debug that side.
		boolean debugScriptRequest = access.getCompiledScript() != null && access.getCompiledScript().debugRequest();
		boolean debugScriptResponse = access.getCompiledScript() != null && access.getCompiledScript().debugResponse();
		if(isDebug || debugScriptRequest || debugScriptResponse) {
			// The in document goes in for debug output or for debugRequest, and the out document
			// for debug output or for debugResponse.
			if(access.getInDoc() != null && (isDebug || debugScriptRequest)) {
				StringWriter writer = new StringWriter();
				access.getInDoc().write(writer);
				document.put(IN_DOC, writer.toString());
			}
			if(access.getOutDoc() != null && (isDebug || debugScriptResponse)) {
				StringWriter writer = new StringWriter();
				access.getOutDoc().write(writer);
				document.put(OUT_DOC, writer.toString());
			}
		}
		
		return document;
	}
	
	/* Metrics */
	
	private void addMetrics(Access access) {
		// Any level other than FULL disables metrics.
		if (!metricsLogLevel.equals(MetricsLogLevel.FULL.toString())) {
			return;
		}
		
		MongoCollection<Document> metricsUserCollection = mongoClient.getMongoDatabase().getCollection(COLLECTION_METRICS_USER);

		// Set to upsert to indicate to update or insert if document does not exist
		UpdateOptions options = new UpdateOptions().upsert(true);
		// With upsert the first call of a day creates the counter document from the query fields
		// plus the $inc values, and later calls increment it.
		metricsUserCollection.updateOne(getQueryUserDocument(access, true), getUpdateDocument(access), options);
		
		MongoCollection<Document> metricsScriptCollection = mongoClient.getMongoDatabase().getCollection(COLLECTION_METRICS_SCRIPT);

		// Set to upsert to indicate to update or insert if document does not exist
		options = new UpdateOptions().upsert(true);
		// Same update as above, but the query has no user, so one document per script and tenant
		// per day sums over all users.
		metricsScriptCollection.updateOne(getQueryUserDocument(access, false), getUpdateDocument(access), options);
	}
	
	/**
	 * Builds the match key for a daily counter: date, script and tenant, plus user when isUser is
	 * true.
	 */
	private Document getQueryUserDocument(Access access, boolean isUser) {
		Document document = new Document();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(access.getCreated());
		// Truncates to local midnight in the default time zone, for example 14:37:05.250 becomes
		// 00:00:00.000 of that day.
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		
		document.put("date", cal.getTime());
		document.put("script", access.getScript());
		document.put("tenant", access.getTenant());
		if(isUser) {
			document.put("user", access.getUsername());
		}
		
		return document;
	}

	/**
	 * Builds $inc counters plus a $set of the last call time.
	 */
	private Document getUpdateDocument(Access access) {
		Document subUpdate = new Document();
		// total counts calls, so sumtotaltime divided by total gives the mean time per call.
		subUpdate.put("total", 1);
		subUpdate.put("sumtotaltime", access.getTotaltime());
		subUpdate.put("pt", access.getProcessingTime());
		// exceptions adds 1 only for a failed call, and externalCalls adds 1 only for a top-level
		// call without a parent.
		subUpdate.put("exceptions", access.getException() == null ? 0 : 1);
		subUpdate.put("externalCalls", access.getParentAccessId() == null ? 1 : 0);

		Document update = new Document();
		update.put("$inc", subUpdate);
		
		Document subSet = new Document();
		subSet.put("lastcall", new Date(access.getCreated()));
		update.put("$set", subSet);

		return update;
	}

	/**
	 * A deployment-prefixed key such as "test/accessLogLevel" wins over the plain key; otherwise
	 * the plain key is used.
	 */
	protected String getSetting(Map<String, Object> settings, String settingKey, String defaultValue) {
		String key = settingKey;
		if(settings.containsKey(NavajoConfigComponent.getInstance().getDeployment() + "/" + settingKey)) {
			key = NavajoConfigComponent.getInstance().getDeployment() + "/" + settingKey;
		}
		// With a default, the value is converted with toString; without one, an absent key gives
		// null.
		return defaultValue != null ? settings.getOrDefault(key, defaultValue).toString() : (String) settings.get(key);
	}
	
	public void setMongoClient(MongoClient mongoClient) {
		this.mongoClient = mongoClient;
	}
}
