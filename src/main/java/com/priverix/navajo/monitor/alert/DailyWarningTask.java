/*
 * Sends a daily email for each configured script-name prefix, listing yesterday's scripts that
 * raised exceptions, grouped by script and tenant. Each call to modified rebuilds the
 * prefix-to-recipient map and replaces the single-thread scheduler. The scheduled task walks the
 * map, aggregates the metrics.script collection for each prefix through the Mongo client given to
 * setMongoClient, and mails the result.
 */
package com.priverix.navajo.monitor.alert;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.server.impl.NavajoConfigComponent;
import com.priverix.navajo.tenant.TenantConfig;
import com.mongodb.client.MongoCollection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DailyWarningTask extends BaseWarningTask {

	private static final Logger logger = LoggerFactory.getLogger(DailyWarningTask.class);
	// replaced as a whole by each configuration, so a run iterates one of them
	private volatile Map<String, String> scriptOwners = new HashMap<>();

    @Override
    public void modified(Map<String, Object> settings) {

        // Does nothing unless the MONITOR_MASTER environment variable equals true, ignoring case,
        // so only that instance schedules and sends mails.
        if (!"true".equalsIgnoreCase(System.getenv("MONITOR_MASTER"))) {
		return;
	}
        
        super.modified(settings);        
		
		// The setting holds prefix:recipient pairs separated by semicolons. Each pair is split at
		// its first colon only, so later colons stay in the recipient, and a pair with no colon is
		// skipped, so "a:b;c" yields just a mapped to b.
		String users = getSetting(settings, "scriptOwners");
		Map<String, String> owners = new HashMap<>();
		
        if (users != null) {
            
            for (String tuple : users.split(";")) {
                String[] components = tuple.split(":", 2);
                
                if (components.length == 2) {
					owners.put(components[0], components[1]);
                }
            }
		}
		// The field is assigned only after the map is complete, so a running task sees either the
		// old map or the new one whole.
		scriptOwners = owners;

		int startHour = Integer.parseInt(getSetting(settings, "startHour", "0"));
        
        Calendar runAt = Calendar.getInstance();
        runAt.set(Calendar.HOUR_OF_DAY, startHour);
        runAt.set(Calendar.MINUTE, 0);
        
        // Example: startHour 6 at 08:15 gives today 06:00, which has passed, so the first run is
        // tomorrow at 06:00, an initial delay of about 21 hours 45 minutes.
        if (runAt.before(Calendar.getInstance())) 
			runAt.add(Calendar.DAY_OF_YEAR, 1);

        // stop the schedule of a previous configuration before starting a new one
        if (scheduler != null) {
            scheduler.shutdownNow();
        }

        // With a fixed delay, each later run starts 24 hours after the previous run ends, not at a
        // fixed clock time.
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleWithFixedDelay(new TimerTask() {
			
			@Override
			public void run() {
				// An exception skips the remaining owners for this run, but catching it keeps the
				// executor from cancelling later runs.
				try {
					for (Map.Entry<String, String> owner : scriptOwners.entrySet()) {
						mailExceptionScripts(owner.getKey(), owner.getValue(), queryForFailedScripts(owner.getKey()), getQueryDate());
					}
				} catch(Exception e) {
					logger.error("Exception on running daily warning task: ", e);
				}
			}
		}, runAt.getTimeInMillis() - new Date().getTime(), 1000 * 60 * 60 * 24, TimeUnit.MILLISECONDS);
    }
    
    private void mailExceptionScripts(String prefix, String email, List<Document> exceptionScripts, Date runDate) {

		// An empty result sends no mail and is only logged.
		if (exceptionScripts.isEmpty()) {
			logger.info("No failed scripts to email for {}!", prefix);
			return;
		}
        
        // Rows are ordered by script, then tenant, then exception count descending, which the
        // negated integer gives.
        Collections.sort(exceptionScripts, Comparator.comparing((Document doc) -> doc.getString("script"))
			.thenComparing(doc -> doc.getString("tenant"))
			.thenComparing(doc -> -1 * doc.getInteger("exceptions")));

		String contents = emailBody;
		
		StringBuilder body = new StringBuilder();

		body.append("<h3> Exception scripts for " + prefix + " - " + new SimpleDateFormat("EEEE dd MMM yyyy").format(runDate) + "</h3>");

		body.append("<ul style=\"list-style-type: none;\">");

		for (Document obj : exceptionScripts) {
			// Script and tenant are read from the group key in _id, which the projection keeps.
			String script = String.class.cast(Document.class.cast(obj.get("_id")).get("script"));
			String tenant = String.class.cast(Document.class.cast(obj.get("_id")).get("tenant"));
			Integer exceptions = (Integer) obj.get("exceptions");
			Integer total = (Integer) obj.get("total");
			
			body.append("<li><a style=\"color:inherit; cursor:pointer\" ");
			// The link passes yesterday's midnight to the script page as epoch milliseconds.
			body.append("href=\"" + baseUrl + "script.html?script=" + script + "&tenant=" + tenant + "&startDate=" + runDate.getTime() + "\" >");
			body.append(script + "</a>: " + total + " calls, " + exceptions + " exceptions (" + tenant + ")</li>");
		}

		body.append("</ul>");

		// The list appears in the mail only where the emailBody template contains the __BODY__
		// marker.
		contents = contents.replace("__BODY__", body.toString());
		
		String subject = "Navajo Monitor - exception scripts";
		
		if (NavajoConfigComponent.getInstance() != null) {
			subject += " (" + NavajoConfigComponent.getInstance().getDeployment() + ")";
		}
		
		subject += ": " + prefix;
		
		sendEmail(contents, subject, email);
	}

	/**
	 * Returns midnight at the start of yesterday in the default time zone. The query matches the
	 * date field exactly against this value.
	 */
	private Date getQueryDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		return cal.getTime();
	}

	/**
	 * Sums yesterday's counters per script and tenant and keeps only pairs with exceptions, of the
	 * scripts whose name starts with the prefix.
	 */
	private List<Document> queryForFailedScripts(String prefix) {

		List<Document> pipeline = new ArrayList<>();
		Document matchPipe = (new Document("date", getQueryDate()));
		
		// Pattern.quote makes characters in the prefix match literally at the start of the script
		// name.
		if (prefix != null)
			matchPipe.append("script", new Document("$regex", "^" + Pattern.quote(prefix)));
		
		// Sums exceptions and total over every row with the same script and tenant.
		Document groupPipe = new Document("_id", new Document("script", "$script").append("tenant", "$tenant"));
		groupPipe.append("exceptions", new Document("$sum", "$exceptions"));
		groupPipe.append("total", new Document("$sum", "$total"));

		Document finalProject = new Document("exceptions", 1);
		finalProject.append("total", 1);
		finalProject.append("script", "$_id.script");
		finalProject.append("tenant", "$_id.tenant");

		// This filter runs after grouping, so it keeps pairs whose summed exceptions are positive
		// and drops scripts that only succeeded.
		Document matchPipe2 = new Document("exceptions", new Document("$gt", 0));

		pipeline.add(new Document("$match", matchPipe));
		pipeline.add(new Document("$group", groupPipe));
		pipeline.add(new Document("$project", finalProject));
		pipeline.add(new Document("$match", matchPipe2));

		MongoCollection<Document> coll = mongoClient.getMongoDatabase().getCollection("metrics.script");
		return coll.aggregate(pipeline).into(new ArrayList<Document>());
    }
    
	public void setMongoClient(MongoClient mongoClient) {
		this.mongoClient = mongoClient;
	}

	public void setTenantConfig(TenantConfig tConfig) {
		this.tenantConfig = tConfig;
	}

	/**
	 * Clears the tenant config whichever instance is passed.
	 */
	public void clearTenantConfig(TenantConfig tConfig) {
		this.tenantConfig = null;
	}
}
