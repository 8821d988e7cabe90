/*
 * Serves monitoring data from MongoDB over HTTP. It reads per-access records from "access.debug"
 * or "access.finished", and daily aggregates from "metrics.user" or "metrics.script". service
 * routes cmd=download to a plain-text attachment, POST requests to handlePost (an access-id lookup
 * or a filtered query), and everything else to handleGet, which switches on cmd. All handlers
 * share the injected MongoClient and TenantConfig and the ObjectMapper configured in activate.
 * Neither injected field is null-checked, so the setters must run before any request. Results
 * become pretty-printed JSON, a positional row table, or a Google Visualization DataTable rendered
 * as JSON.
 */
package com.priverix.navajo.monitor.servlet;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.tenant.TenantConfig;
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
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorApiServlet extends HttpServlet {

	private static final long serialVersionUID = 3632780687933913392L;
	private static final Logger logger = LoggerFactory.getLogger(MonitorApiServlet.class);
	/**
	 * Cap applied by getAllResults to every find it runs; matches beyond this count are not
	 * returned. The performance-tree queries do not go through getAllResults and are not bound by
	 * it.
	 */
	private static final int MONGO_RESULTS_LIMIT = 10000;

	private TenantConfig tenantConfig;
	private MongoClient mongoClient;
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * Formats lastcall for table rows in the JVM default zone, dropping the year: a local time of
	 * 5 March 14:07 becomes "05-03 14:07".
	 */
	private static final DateTimeFormatter lastCallFormatter = DateTimeFormatter.ofPattern("dd-MM HH:mm").withZone(ZoneId.systemDefault());
	

	public void activate() {
		logger.info("Activated MonitorApiServlet");
		// Gives the mapper a text pattern for java.util.Date values, such as "ts" in access
		// documents, so they are written as strings instead of numeric timestamps. Until activate
		// runs, the mapper's default date handling applies.
		this.mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"));
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Checked before the HTTP method, so a download works with any method and skips the CORS
		// header and JSON content type set below.
		if(getParameterOrElse(request, "cmd", "").equals("download")) {
			handleDownload(request, response);
			return;
		}
		String data = null;
		if (request.getMethod().equals("POST")) {
			// Turns the real newlines and tabs that getAccessObject and queryFree put back, and
			// the pretty-printer's line breaks, into spaces, so a POST reply is a single line.
			data = handlePost(request).replace("\n", " ").replace("\r", " ").replace("\t", " ");
		} else {
			try {
				data = handleGet(request);
			} catch (ParseException e) {
				// Wrapped so a malformed "date" parameter leaves service as an IOException,
				// matching its signature.
				throw new IOException(e);
			}
		}

		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(200);

		// A null from convertMongoResultsToTableData is printed as the text "null".
		response.getWriter().println(data);
		response.getWriter().close();
	}

	/**
	 * Writes every stored field of the access documents for one id as a UTF-8 text attachment
	 * named "access" plus the trimmed id plus ".txt". If the id is absent, StringBuilder appends
	 * "null" to the name.
	 */
	private void handleDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final String tenant = request.getParameter("tenant");
		List<String> results = new ArrayList<String>();

		response.setContentType("text/plain");
		response.setStatus(200);

		String accessId = request.getParameter("id");
		if(accessId!=null) {
			accessId = accessId.trim();
		}
		final String databaseMode = request.getParameter("databasemode");
		final String accessMode = request.getParameter("accessmode");

		response.setHeader("Content-Disposition","attachment;filename=" + new StringBuilder("access").append(accessId).append(".txt"));
		// downloadMode=true makes getAccessObjectDocuments query by "aid" even for accessChildren,
		// clear the projection so every field is returned, and skip the parent/child recursion.
		results.add(getAccessObject(tenant, accessId, databaseMode, accessMode, true));

		logger.info("Download request - writing reply");
		ServletOutputStream outputStream = response.getOutputStream();
		// results holds exactly one string. It is copied to the stream in 1024-byte chunks of its
		// UTF-8 encoding.
		for(String aResult : results) {
			InputStream input = new ByteArrayInputStream(aResult.getBytes("UTF8"));
			int read;
			byte[] bytes = new byte[1024];
			while ((read = input.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
		}
		outputStream.flush();
		outputStream.close();
	}
	
	/**
	 * Falls back only when the parameter is absent. A parameter sent as an empty string comes back
	 * as "".
	 */
	private String getParameterOrElse(HttpServletRequest request, String key, String elseValue) {
		String parameter = request.getParameter(key);
		if(parameter==null) {
			return elseValue;
		}
		return parameter;
	}

	/**
	 * Dispatches GET commands. All parameters are parsed before the switch, so a non-numeric
	 * start, end or sample throws NumberFormatException even for "tenants", which needs none of
	 * them. start and end are epoch milliseconds and default to 0, the epoch. date is parsed in
	 * the default zone and defaults to midnight of 2022-01-01.
	 */
	private String handleGet(HttpServletRequest request) throws IOException, ParseException {
		final String tenant = request.getParameter("tenant");
		final String cmd = request.getParameter("cmd");
		final boolean isUser = "true".equals(request.getParameter("user"));

		final Date date = new SimpleDateFormat("yyyy-MM-dd").parse(getParameterOrElse(request, "date", "2022-01-01"));

		final Date startDate = new Date(Long.parseLong(getParameterOrElse(request, "start", "0")));
		final Date endDate = new Date(Long.parseLong(getParameterOrElse(request, "end", "0")));
		final String element = request.getParameter("element"); // used for the detailed statistics
		final String type = request.getParameter("type"); // used for the detailed statistics

		final String script = request.getParameter("script"); // used for performance tree (filter)
		final int sample = Integer.parseInt(getParameterOrElse(request, "sample", "0"));
		
		// String.valueOf turns a missing cmd into "null" so the switch does not throw; that value
		// reaches the default branch.
		switch (String.valueOf(cmd)) {
			case "tenants" : return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(tenantConfig.getTenants());
			case "table" : return getTableData(tenant, isUser, date);
			case "detail" : return getGoogleChartDetailsData(tenant, isUser, element, type, startDate, endDate);
			case "detailusagedata" : return getDetailUsageData(tenant, isUser, element, startDate, endDate);
			case "performanceTree" : return getPerformanceTreeData(tenant, script, startDate, endDate, sample);
			default : throw new IOException("unknown or missing command: " + cmd);
		}
	}
	
	/**
	 * Handles POST queries. A missing or empty tenant yields an empty reply with no error. A
	 * missing end leaves endDate null, so queryAccessObjects sets only a lower "ts" bound.
	 */
	private String handlePost(HttpServletRequest request) throws IOException {
		// For post functionality we can take request parameters as we want. So no date needed etc.

		final String tenant = request.getParameter("tenant"); // just to be sure tenant is provided in query
		if (tenant == null || tenant.equals("")) {
			return "";
		}

		final String cmd = request.getParameter("cmd");
		String accessId = request.getParameter("accessId"); // optional
		if(accessId!=null) {
			accessId = accessId.trim();
		}
		final String databaseMode = request.getParameter("databasemode"); // optional, can be 'debug' or 'finished'
		final String accessMode = request.getParameter("accessmode"); // optional, can be 'accessParents' or 'accessChildren'
		final Date startDate = new Date(Long.parseLong(getParameterOrElse(request, "start", "0")));
		// without an end the query has no upper bound
		final Date endDate = request.getParameter("end") == null ? null : new Date(Long.parseLong(request.getParameter("end")));

		switch (String.valueOf(cmd)) {
			// When an accessId is given, the lookup is by id and all filter parameters are
			// ignored; otherwise queryFree filters by the request parameters. fullDoc is always
			// false here, so the projection applies.
			case "query" : return accessId != null ? getAccessObject(tenant, accessId, databaseMode, accessMode, false) : queryFree(tenant, request.getParameterMap(), databaseMode, startDate, endDate, false);
			default: throw new IOException("unknown or missing command: " + cmd);
		}
	}

	/**
	 * After pretty-printing, each escaped "\n" or "\t" (a backslash and a letter in the JSON text)
	 * becomes a real newline or tab, so multi-line values such as stack traces read as lines. For
	 * example, the JSON text "a\nb" is emitted with a line break between a and b.
	 */
	private String getAccessObject(String tenant, String accessId, String databaseMode, String accessMode, boolean downloadMode) throws IOException {
		List<Document> listResult = getAccessObjectDocuments(tenant, accessId, databaseMode, accessMode, downloadMode);
		String res = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(listResult);
		return res.replaceAll("\\\\n", "\n").replaceAll("\\\\t", "\t");
	}
	
	/**
	 * Collects access documents for one id. accessChildren queries by "paid", then recurses on
	 * each result's "aid", gathering all descendants. accessParents queries by "aid", adds "paid"
	 * to the projection, then recurses on each result's "paid", walking up the ancestors. Any
	 * other mode does a single lookup by "aid". Each level's own documents come before those found
	 * below it, and recursion ends when a level's query returns nothing.
	 */
	private List<Document> getAccessObjectDocuments(String tenant, String accessId, String databaseMode, String accessMode, boolean downloadMode) {
		Document queryObj = new Document();
		Document filterObj = new Document();
		String collectionName = null;

		if ("accessChildren".equals(accessMode) && !downloadMode) {
			queryObj.put("paid", accessId);
		} else {
			queryObj.put("aid", accessId);
		}
		queryObj.put("t", tenant);

		// "_id" is not excluded, so MongoDB returns it along with these fields; queryAccessObjects
		// excludes it.
		filterObj.put("ts", 1);
		filterObj.put("s", 1);
		filterObj.put("u", 1);
		filterObj.put("h", 1);
		filterObj.put("t", 1);
		filterObj.put("aid", 1);
		filterObj.put("sc", 1);
		filterObj.put("tt", 1);
		filterObj.put("e", 1);
		if ("accessParents".equals(accessMode)) {
			filterObj.put("paid", 1);
		}

		if ("debug".equals(databaseMode)) {
			collectionName = "access.debug";
			if (downloadMode) {
				filterObj.put("in", 1);
				filterObj.put("out", 1);
			}
		} else {
			collectionName = "access.finished";
		}

		// An empty projection makes MongoDB return whole documents.
		if (downloadMode) {
			// Show full document to the user and no parent/child aid subcalls.
			// Parent/Child relation is already included in the data.
			filterObj = new Document();
		}
		// An empty sort document leaves MongoDB's natural order; each recursion level is limited
		// separately by MONGO_RESULTS_LIMIT.
		final List<Document> sumResult = getAllResults(queryObj, filterObj, mongoClient.getMongoDatabase().getCollection(collectionName), new Document());

		List<Document> childrenRecursiveResult = new ArrayList<>();
		
		if (("accessChildren".equals(accessMode) || "accessParents".equals(accessMode)) && !downloadMode) {
			for (Document obj : sumResult) {
				String childAccessId = null;
				if ("accessChildren".equals(accessMode)) {
					childAccessId = (String) obj.get("aid");
				} else {
					childAccessId = (String) obj.get("paid");
				}
				// A document that names itself as the next id would repeat the same query without
				// end, so it is logged and skipped.
				if (accessId.equals(childAccessId)) {
					logger.warn("Found access object with identical access_id and parent_access_id: {}", accessId);
					continue;
				}
				childrenRecursiveResult.addAll(getAccessObjectDocuments(tenant, childAccessId, databaseMode, accessMode, downloadMode));
			}
		}
		sumResult.addAll(childrenRecursiveResult);
		// Ensures every returned document has an "e" key, "" when the record had none, so output
		// rows have a uniform shape.
		for (Document document : sumResult) {
			if (!document.containsKey("e")) {
				document.put("e", "");
			}
		}
		return sumResult;
	}


	/**
	 * Runs the filtered query and serializes it with the same escape-sequence expansion as
	 * getAccessObject.
	 */
	private String queryFree(String tenant, Map<String, String[]> paramMap, String databaseMode, Date startDate, Date endDate, boolean fullDoc) throws IOException {
		List<Document> resultList = new ArrayList<Document>();
		List<Document> tmpResultList = queryAccessObjects(tenant, paramMap, databaseMode, startDate, endDate, fullDoc);

		resultList.addAll(tmpResultList);

		String res =  mapper.writerWithDefaultPrettyPrinter().writeValueAsString(resultList);
		return res.replaceAll("\\\\n", "\n").replaceAll("\\\\t","\t");
	}

	/**
	 * Builds a find query from the first value of the "script", "user", "host" and "exception"
	 * parameters; an empty value means no filter on that field. The tenant filter is always set.
	 * Timestamps are matched with an inclusive start and an exclusive end when both are given.
	 */
	private List<Document> queryAccessObjects(String tenant, Map<String, String[]> paramMap, String databaseMode, Date startDate, Date endDate, boolean fullDoc) {
		Document queryObj = new Document();
		Document filterObj = new Document();
		String collectionName = null;

		if (paramMap.get("script") != null &&  !paramMap.get("script")[0].equals("")) {
			queryObj.put("s", paramMap.get("script")[0]);
		}
		if(startDate != null ) {
			if( endDate != null) {
				queryObj.put("ts",new Document("$gte", startDate).append("$lt", endDate));
			} else {
				queryObj.put("ts",new Document("$gte", startDate));
			}
		} else if( endDate != null ) {
			queryObj.put("ts",new Document("$lte", endDate));
		}
		queryObj.put("t", tenant);

		if (paramMap.get("user") != null &&  !paramMap.get("user")[0].equals("")) {
			queryObj.put("u", paramMap.get("user")[0]);
		}
		if (paramMap.get("host") != null &&  !paramMap.get("host")[0].equals("")) {
			queryObj.put("h", paramMap.get("host")[0]);
		}
		if (paramMap.get("exception") != null &&  !paramMap.get("exception")[0].equals("")) {
			// Boolean.valueOf is true only for "true" ignoring case. exception=true keeps records
			// that have an "e" field; any other non-empty value, such as "yes", keeps those
			// without one.
			queryObj.put("e", new Document("$exists", Boolean.valueOf(paramMap.get("exception")[0])));
		}
		
		filterObj.put("ts", 1);
		filterObj.put("s", 1);
		filterObj.put("u", 1);
		filterObj.put("h", 1);
		filterObj.put("t", 1);
		filterObj.put("aid", 1);
		filterObj.put("sc", 1);
		filterObj.put("tt", 1);
		filterObj.put("e", 1);
		// Excludes the ObjectId so only the listed fields appear in the reply.
		filterObj.put("_id", 0);

		if ("debug".equals(databaseMode)) {
			collectionName = "access.debug";
		} else {
			collectionName = "access.finished";
		}

		if (fullDoc) {
			// Show full document to the user
			filterObj = new Document();
		}
		
		final List<Document> sumResult = getAllResults(queryObj, filterObj, mongoClient.getMongoDatabase().getCollection(collectionName), new Document());
		
		// Runs after the query, so records matched by exception=false still show an "e" key, set
		// to "".
		for (Document document : sumResult) {
			if (!document.containsKey("e")) {
				document.put("e", "");
			}
		}
		
		return sumResult;
	}
	
	/**
	 * Projection, sort and limit only configure the FindIterable; the query runs when into copies
	 * the matches into the list, at most MONGO_RESULTS_LIMIT of them.
	 */
	private List<Document> getAllResults(Document query, Document filter, MongoCollection<Document> collection, Document sort) {
		List<Document> result = new ArrayList<>();
		FindIterable<Document> iterable = collection.find(query);
		iterable.projection(filter);
		iterable.sort(sort);
		iterable.limit(MONGO_RESULTS_LIMIT);
		iterable.into(result);
		return result;
	}

	/**
	 * Aggregates one day's metrics per script or per user. $match needs "date" to equal the exact
	 * Date parsed in handleGet, plus the tenant when given. $group sums calls, exceptions and
	 * external calls and keeps the latest lastcall. For scripts it also sums time and derives
	 * avgtime. Example: two script documents with total 3 and 5 and sumtotaltime 300 and 500 give
	 * total 8, sumtotaltime 800 and avgtime 100.0, which is later rounded to 100.
	 */
	private String getTableData(String tenant, boolean isUser, Date date) {
		List<Document> pipeline = new ArrayList<Document>();
		Document matchPipe = new Document("date", date);
		if (tenant != null) {
			matchPipe.append("tenant", tenant);
		}
		Document projectPipe = new Document();
		projectPipe.append("total",1);
		projectPipe.append(getFieldName(isUser),1);
		projectPipe.append("exceptions",1);
		projectPipe.append("sumtotaltime",1);
		projectPipe.append("externalCalls", 1);
		projectPipe.append("lastcall", 1);
		

		Document groupPipe = new Document("_id", "$"+getFieldName(isUser));
		groupPipe.append("exceptions", new Document("$sum", "$exceptions"));
		groupPipe.append("total", new Document("$sum", "$total"));
		groupPipe.append("externalCalls", new Document("$sum", "$externalCalls"));
		// Only script metrics are summed for time, so user rows carry no avgtime or sumtotaltime
		// columns.
		if( ! isUser) {
			groupPipe.append("sumtotaltime", new Document("$sum","$sumtotaltime"));
		}
		
		groupPipe.append("lastcall", new Document("$max","$lastcall"));

		Document finalProject = new Document();
		if(! isUser) {
			// The computed avgtime sits next to inclusions; MongoDB keeps "_id" unless excluded,
			// so the group key survives into the results.
			finalProject.append("avgtime",new Document("$divide",Arrays.asList("$sumtotaltime","$total")));
			finalProject.append("sumtotaltime",1);
		}
		finalProject.append("exceptions",1);
		finalProject.append("total",1);
		finalProject.append("externalCalls", 1);
		finalProject.append("lastcall", 1);

		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$project", projectPipe));
		pipeline.add(new Document("$group", groupPipe));
		pipeline.add(new Document("$project", finalProject));

		MongoCollection<Document> coll = mongoClient.getMongoDatabase().getCollection(isUser ? "metrics.user" : "metrics.script");
		AggregateIterable<Document> out = coll.aggregate(pipeline).allowDiskUse(true);

		List<Document> result = new ArrayList<>();
		out.into(result);
		result.forEach((final Document document) -> {
			// Rename to keyname
			document.put(getFieldName(isUser), document.get("_id"));
			if (!isUser) {
				// $divide yields a double. Math.round turns it into a long, so 99.6 becomes 100.
				document.put("avgtime", Math.round(document.getDouble("avgtime")));
			}
		});
		return convertMongoResultsToTableData(result, getFieldName(isUser));
	}

	/**
	 * Turns aggregated documents into {"data": [[...], ...]} with one positional row per document,
	 * in this order: key, total, then avgtime, sumtotaltime and externalCalls when present, then
	 * exceptions and the formatted lastcall when present. Row width depends on which keys exist,
	 * so script rows such as ["X", 8, 100, 800, 2, 1, "05-03 14:07"] differ from user rows. If
	 * serialization fails, the failure is logged and null is returned.
	 */
	private String convertMongoResultsToTableData(List<Document> mongoResult, String key) {
	    HashMap<String,Object> result = new HashMap<>();
	    List<List<Object>> datavalues = new ArrayList<>();
	    
	    for(Document mongoObj : mongoResult) {
	        List<Object> row = new ArrayList<>();
	        row.add(mongoObj.get(key));
	        row.add(mongoObj.get("total"));
	        if(mongoObj.containsKey("avgtime")) {
	            row.add(mongoObj.get("avgtime"));
	        }
	        if(mongoObj.containsKey("sumtotaltime")) {
	            row.add(mongoObj.get("sumtotaltime"));
	        }
	        
	        if(mongoObj.containsKey("externalCalls")) {
	        	row.add(mongoObj.get("externalCalls"));
	        }
	        
	        row.add(mongoObj.get("exceptions"));
	        if(mongoObj.containsKey("lastcall")) {
	        	// lastcall comes from $max over stored dates, or from getDetailUsageData, so it is
	        	// a Date or null.
	        	Date lastcall = (Date) mongoObj.get("lastcall");
	        	if(lastcall!=null) {
	        		row.add(lastCallFormatter.format(lastcall.toInstant()));
	        	} else {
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
	
	

	/**
	 * Builds a two-column chart table (datetime, number) with one row per date bucket. type
	 * chooses the aggregation and the key read from each bucket, and it must be "Calls", "Time" or
	 * "Exceptions", otherwise mongoResult stays null. The table is rendered with the visualization
	 * library's JSON renderer.
	 */
	private String getGoogleChartDetailsData(String tenant, boolean isUser, String element, String type, Date startDate, Date endDate) {
		DataTable table = new DataTable();
		List<TableRow> rows = Lists.newArrayList();

		String actualKey = null;
		List<Document> mongoResult = null;
		if (type.equals("Calls")) {
			actualKey = "total";
			mongoResult = getDetailDataTotal(tenant, isUser, element, startDate, endDate);
		} else if (type.equals("Time")) {
			actualKey = "totaltime";
			mongoResult = getDetailDataTime(tenant, isUser, element, startDate, endDate);
		} else if (type.equals("Exceptions")) {
			actualKey = "exceptions";
			mongoResult = getDetailDataExceptions(tenant, isUser, element, startDate, endDate);
		}
		
		ColumnDescription c0 = new ColumnDescription("col0", ValueType.DATETIME, "date");
		ColumnDescription c1 = new ColumnDescription("col1", ValueType.NUMBER, type);
		table.addColumn(c0);
		table.addColumn(c1);

		TableRow row;
		Calendar cal;
		for (Document obj : mongoResult) {
			row = new TableRow();
			// Calendar splits each bucket date into fields in the JVM default zone. Calendar.MONTH
			// is zero-based and is passed to DateTimeValue as is.
			cal = Calendar.getInstance();
			cal.setTime(obj.getDate("date"));
			row.addCell(new TableCell(new DateTimeValue(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND))));
			// The value is cast to Integer. This is why getDetailDataTime converts its rounded
			// average to int.
			row.addCell(new TableCell(((Integer) obj.get(actualKey)).intValue()));
			rows.add(row);
		}

		try {
			// A type mismatch is only logged, and the table is still rendered with whatever rows
			// it holds.
			table.addRows(rows);
		} catch (TypeMismatchException e) {
			logger.error("Error: ",e);
		}

		CharSequence charSequence = JsonRenderer.renderDataTable(table, true, true, false);
		return charSequence.toString();
	}

	/**
	 * Sums "total" per date bucket for one script or user within [startDate, endDate), sorted by
	 * date ascending.
	 */
	private List<Document> getDetailDataTotal(String tenant, boolean isUser, String element, Date startDate, Date endDate) {
		List<Document> pipeline = new ArrayList<Document>();
		Document matchPipe = new Document("date", new Document("$gte", startDate).append("$lt", endDate));
		matchPipe.append("tenant", tenant);
		matchPipe.append(getFieldName(isUser), element);

		Document projectPipe = new Document();
		projectPipe.append("total",1);
		projectPipe.append("date",1);
		projectPipe.append(getFieldName(isUser), 1);

		Document groupPipe = new Document("_id", "$date");
		groupPipe.append("total", new Document("$sum", "$total"));

		Document sortPipe = new Document("_id", 1);

		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$project", projectPipe));
		pipeline.add(new Document("$group", groupPipe));
		pipeline.add(new Document("$sort", sortPipe));

		MongoCollection<Document> coll = mongoClient.getMongoDatabase().getCollection(isUser ? "metrics.user" : "metrics.script");
		AggregateIterable<Document> out = coll.aggregate(pipeline).allowDiskUse(true);

		List<Document> result = new ArrayList<>();
		// The chart loop reads getDate("date"), so the group key in "_id" is copied back into
		// "date".
		out.into(result).forEach(new Consumer<Document>() {
			@Override
			public void accept(Document t) {
				t.put("date", t.get("_id"));
			}
		});
		return result;
	}

	/**
	 * Computes a call-weighted average time per date bucket: the summed sumtotaltime divided by
	 * the summed total. Example: a day with (total 2, sumtotaltime 50) and (total 3, sumtotaltime
	 * 100) gives 150 / 5 = 30.0.
	 */
	private List<Document> getDetailDataTime(String tenant, boolean isUser, String property, Date startDate, Date endDate) {
		List<Document> pipeline = new ArrayList<Document>();
		Document matchPipe = new Document("date", new Document("$gte", startDate).append("$lt", endDate));
		matchPipe.append("tenant", tenant);
		matchPipe.append(getFieldName(isUser), property);

		Document projectPipe = new Document();
		projectPipe.append("sumtotaltime", 1);
		projectPipe.append("date",1);
		projectPipe.append("total",1);
		projectPipe.append(getFieldName(isUser),1);

		Document groupPipe = new Document("_id", "$date");
		groupPipe.append("total", new Document("$sum", "$total"));
		groupPipe.append("sumtotaltime", new Document("$sum", "$sumtotaltime"));

		Document sortPipe = new Document("_id", 1);

		Document finalProject = new Document("totaltime",new Document("$divide",Arrays.asList("$sumtotaltime","$total")));

		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$project", projectPipe));
		pipeline.add(new Document("$group", groupPipe));
		// The projection keeps only totaltime and "_id", which is enough for the following $sort
		// on "_id".
		pipeline.add(new Document("$project", finalProject));
		pipeline.add(new Document("$sort", sortPipe));

		MongoCollection<Document> coll = mongoClient.getMongoDatabase().getCollection(isUser ? "metrics.user" : "metrics.script");
		AggregateIterable<Document> out = coll.aggregate(pipeline).allowDiskUse(true);

		List<Document> result = new ArrayList<>();
		out.into(result).forEach(new Consumer<Document>() {
			@Override
			public void accept(Document t) {
				t.put("date", t.get("_id"));
				// Math.round on a Double returns a long; the int cast matches the Integer cast in
				// getGoogleChartDetailsData.
				t.put("totaltime", (int) Math.round(((Double) t.get("totaltime"))));
			}
		});
		return result;
	}

	/**
	 * Sums "exceptions" per date bucket, in the same shape as getDetailDataTotal.
	 */
	private List<Document> getDetailDataExceptions(String tenant, boolean isUser, String property, Date startDate, Date endDate) {
		List<Document> pipeline = new ArrayList<Document>();
		Document matchPipe = new Document("date", new Document("$gte", startDate).append("$lt", endDate));
		matchPipe.append("tenant", tenant);
		matchPipe.append(getFieldName(isUser), property);

		Document projectPipe = new Document();
		projectPipe.append("exceptions", 1);
		projectPipe.append("date",1);
		projectPipe.append(getFieldName(isUser),1);

		Document groupPipe = new Document("_id", "$date");
		groupPipe.append("exceptions", new Document("$sum", "$exceptions"));

		Document sortPipe = new Document("_id", 1);

		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$project", projectPipe));
		pipeline.add(new Document("$group", groupPipe));
		pipeline.add(new Document("$sort", sortPipe));

		MongoCollection<Document> coll = mongoClient.getMongoDatabase().getCollection(isUser ? "metrics.user" : "metrics.script");
		AggregateIterable<Document> out = coll.aggregate(pipeline).allowDiskUse(true);
		List<Document> result = new ArrayList<>();
		out.into(result).forEach(new Consumer<Document>() {
			@Override
			public void accept(Document t) {
				t.put("date", t.get("_id"));
			}
		});
		return result;
	}

	/**
	 * A tree node that is itself a Document, so the mapper writes it as a map with "script",
	 * "children", "sumProcTime" and, once counted, "calls".
	 */
	private class PerformanceTreeElem extends Document {

		private static final long serialVersionUID = -505775247366443822L;

		public PerformanceTreeElem(String script) {
			this.put("script", script);
			this.put("children", new ArrayList<Document>());
			this.put("sumProcTime", Long.valueOf(0));
		}

		public void incrementCalls() {
			// "calls" is absent until the first increment, so a null count starts from 0.
			Integer calls = getInteger("calls");
			if (calls == null) {
				calls = 0;
			}
			put("calls", ++calls);
		}

		public void incrementProcTime(long procTime) {
			// The constructor stores a Long 0, so getLong always finds a Long to add to.
			Long sumProcTime = getLong("sumProcTime");
			sumProcTime += procTime;
			put("sumProcTime", sumProcTime);
		}

		/**
		 * Merges a node into this node's children by script name. A sibling with the same script
		 * gets one more call and the new node's processing time, and is returned so the caller
		 * descends into the merged node. Otherwise the new node is appended and returned. Example:
		 * two calls to script B under A with pt 10 and 30 yield one child B with calls 2 and
		 * sumProcTime 40.
		 */
		public PerformanceTreeElem updateChild(PerformanceTreeElem newChild) {
			PerformanceTreeElem result = null;
			@SuppressWarnings("unchecked")
			List<Document> children = (List<Document>) this.get("children");
			for (Document aChild : children) {
				if (!aChild.get("script").equals(newChild.getString("script"))) {
					// only continue when script is the same
					continue;
				}
				// children only receives PerformanceTreeElem instances through updateChild, so the
				// cast holds.
				PerformanceTreeElem myChild = (PerformanceTreeElem) aChild;
				myChild.incrementCalls();
				myChild.incrementProcTime(newChild.getLong("sumProcTime"));
				result = myChild;

				break;
			}

			if (result == null) {
				children.add(newChild);
				result = newChild;
			}
			return result;
		}
	}

	/**
	 * Builds a call tree for one script. Both dates are widened to whole days in the default zone.
	 * Up to sampleSize top-level records for the tenant and script are read from
	 * "access.finished", and each adds one call and its "pt" to the root. Each record's children
	 * are then merged in by "paid". The default sample of 0 passes limit(0), which MongoDB treats
	 * as no limit.
	 */
	private String getPerformanceTreeData(String tenant, String script, Date startDate, Date endDate, int sampleSize) throws  IOException{
		final Date queryStartDate = getQueryStartDate(startDate);
		final Date queryEndDate = getQueryEndDate(endDate);

		Document topLevelQuery = new Document();
		topLevelQuery.put("t", tenant);
		topLevelQuery.put("s", script);
		topLevelQuery.put("ts",new Document("$gte", queryStartDate).append("$lt", queryEndDate));

		Document filter = new Document();
		filter.put("aid", true); // Access id, needed for finding the children
		filter.put("pt", true); // processing time
		filter.put("s", true);

		MongoCollection<Document> coll = mongoClient.getMongoDatabase().getCollection("access.finished");

		FindIterable<Document> out = coll.find(topLevelQuery).limit(sampleSize).projection(filter);

		final PerformanceTreeElem rootDoc = new PerformanceTreeElem(script);

		out.forEach(new Consumer<Document>() {

			@Override
			public void accept(Document t) {
				rootDoc.incrementCalls();
				// "pt" is read as an Integer and widened to long for the running sum.
				rootDoc.incrementProcTime(t.getInteger("pt"));
				String accessId = t.getString("aid");
				getPerformanceTreeDataChildren(accessId, rootDoc);
			}

		});

		return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootDoc);
	}

	/**
	 * Adds every record whose "paid" is accessId under elem, then recurses with each record's own
	 * "aid". The query matches on "paid" alone, with no tenant, time or result limit.
	 */
	private void getPerformanceTreeDataChildren(String accessId, final PerformanceTreeElem elem) {
		Document query = new Document();
		query.put("paid", accessId);

		Document filter = new Document();
		filter.put("aid", true); // Access id, needed for finding the children
		filter.put("pt", true); // processing time
		filter.put("s", true);

		MongoCollection<Document> coll = mongoClient.getMongoDatabase().getCollection("access.finished");

		FindIterable<Document> out = coll.find(query).projection(filter);
		List<Document> result = new ArrayList<>();
		out.into(result);

		if (result.size() < 1) {
			return; // No children
		}

		result.forEach(new Consumer<Document>() {

			@Override
			public void accept(Document t) {
				if (t.getString("aid").equals(accessId)) {
					// Its own parent: not descended into again
					logger.warn("Duplicate?");
					return;
				}

				PerformanceTreeElem child = new PerformanceTreeElem(t.getString("s"));
				child.incrementCalls();
				child.incrementProcTime(t.getInteger("pt"));
				// The returned node may be an existing sibling with the same script, so the deeper
				// levels of repeated calls accumulate under one node.
				child = elem.updateChild(child);
				// This local shadows the parameter, so the recursive call receives the child's id.
				String accessId = t.getString("aid");
				getPerformanceTreeDataChildren(accessId, child);
			}
		});
	}
	 
	/**
	 * Names the metrics field for the chosen dimension; callers pass !isUser to get the other
	 * dimension.
	 */
	private String getFieldName(boolean isUser) {
		return isUser ? "user" : "script";
	}
	
	/**
	 * Breaks one user's or script's usage down by the other dimension over whole days, always
	 * reading "metrics.user". Per key it sums total, exceptions and externalCalls and keeps the
	 * latest lastcall. It reports, under "sumtotaltime", the unweighted mean of the daily
	 * averages. Example: days with (total 4, sumtotaltime 100) and (total 1, sumtotaltime 5) give
	 * averages 25 and 5, so sumtotaltime is 15 and total is 5.
	 */
	private String getDetailUsageData(String tenant, boolean isUser, String element, Date startDate, Date endDate) {
		Date queryStartDate = getQueryStartDate(startDate);
		Date queryEndDate = getQueryEndDate(endDate);

		Document queryObj = new Document();
		Document filterObj = new Document();
		Document sortObj = new Document();

		queryObj.put("date", new Document("$gte", queryStartDate).append("$lt", queryEndDate));
		queryObj.put("tenant", tenant);
		queryObj.put(getFieldName(isUser), element);

		filterObj.put("total", 1);
		filterObj.put("exceptions", 1);
		filterObj.put("sumtotaltime", 1);
		filterObj.put("lastcall", 1);
		filterObj.put("externalCalls", 1);
		filterObj.put(getFieldName(!isUser), 1);

		final List<Document> sumResult = getAllResults(queryObj, filterObj, mongoClient.getMongoDatabase().getCollection("metrics.user"), sortObj);

		Map<String, Document> finalResult = new HashMap<>();
		for (Document obj : sumResult) {
			String keyValue = (String) obj.get(getFieldName(!isUser));
			final Document currentRes;
			if (finalResult.get(keyValue) != null) {
				currentRes = finalResult.get(keyValue);
			} else {
				currentRes = new Document();
				currentRes.put("total", 0);
				currentRes.put("exceptions", 0);
				currentRes.put("avgtotaltimesum", 0);
				currentRes.put("count", 0);
				currentRes.put("externalCalls", 0);
				currentRes.put("lastcall", null);
			}

			// Integer division truncates, so sumtotaltime 7 over total 2 gives 3.
			Integer avgToday = obj.getInteger("sumtotaltime") / obj.getInteger("total");
			currentRes.put("total", currentRes.getInteger("total") + (obj.getInteger("total")));
			// Records without externalCalls count as 0.
			currentRes.put("externalCalls", currentRes.getInteger("externalCalls") + (obj.getInteger("externalCalls", 0)));
			currentRes.put("exceptions", currentRes.getInteger("exceptions") + obj.getInteger("exceptions"));
			currentRes.put("avgtotaltimesum", currentRes.getInteger("avgtotaltimesum") + avgToday);
			currentRes.put("count", currentRes.getInteger("count") + 1);
			// Stored so convertMongoResultsToTableData can read the key column.
			currentRes.put(getFieldName(!isUser), obj.get(getFieldName(!isUser)));

			final Date previousLastCall = (Date) currentRes.get("lastcall");
			final Date newLastCall = (Date) obj.get("lastcall");
			// Keeps the later of the two dates, and a null never replaces an earlier value.
			if (newLastCall != null && (previousLastCall == null || previousLastCall.before(newLastCall))) {
				currentRes.put("lastcall", newLastCall);
			}

			finalResult.put(keyValue, currentRes);
		}

		for (Document obj : finalResult.values()) {
			// Integer mean of the daily averages; count is at least 1 for every entry. The helper
			// keys are then removed so they do not reach the output.
			obj.put("sumtotaltime", (Integer) obj.get("avgtotaltimesum") / (Integer) obj.get("count"));
			obj.remove("avgtotaltimesum");
			obj.remove("count");
		}

		return convertMongoResultsToTableData(new ArrayList<>(finalResult.values()), getFieldName(!isUser));
	}

	/**
	 * Returns midnight of the given day in the default zone, e.g. 5 March 14:07 becomes 5 March
	 * 00:00.
	 */
	private Date getQueryStartDate(Date aDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(aDate);

		cal.set(Calendar.HOUR_OF_DAY, 0); // clear would not reset the hour of day!
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	private Date getQueryEndDate(Date aDate) {
		// If aDate lies after midnight of its own day, the end date
		// becomes the following midnight; otherwise that midnight
		// itself is used.
		Calendar cal = Calendar.getInstance();
		cal.setTime(aDate);
		long now = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0); // clear would not reset the hour of day!
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// Example: 5 March 14:07 gives 6 March 00:00, while exactly 5 March 00:00:00.000 stays as
		// it is. With the exclusive "$lt" bound, the end day is therefore fully included.
		if ((now - cal.getTimeInMillis()) > 0) {
			// Use tomorrow's midnight
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return cal.getTime();
	}

	public void setTenantConfig(TenantConfig tenantConfig) {
		this.tenantConfig = tenantConfig;
	}

	public void clearTenantConfig(TenantConfig tenantConfig) {
		// The argument is ignored and the field is nulled, so the "tenants" command has no config
		// to read until setTenantConfig runs again.
		this.tenantConfig = null;
	}

	public void setMongoClient(MongoClient mongoClient) {
		this.mongoClient = mongoClient;
	}

	public MongoClient getMongoClient() {
		return this.mongoClient;
	}

}
