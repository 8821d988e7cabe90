/*
 * Every five minutes, this task reads today's per-script metrics for each tenant from MongoDB. It
 * keeps the scripts whose calls, exceptions, exception ratio or average runtime reach a configured
 * threshold, and emails each tenant an HTML list of them. modified loads the thresholds and
 * restarts a one-thread scheduler. Each run calls checkTenant and then mailEarlyWarnings for every
 * tenant. knownScripts and previousRunDate carry over between runs, so a tenant/script pair is not
 * mailed again until the run date moves to a later day.
 */
package com.priverix.navajo.monitor.alert;

import com.priverix.navajo.server.impl.NavajoConfigComponent;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EarlyWarningTask extends BaseWarningTask {

    private static final Logger logger = LoggerFactory.getLogger(EarlyWarningTask.class);

    /**
     * Thresholds are used twice: the aggregation's final $match selects with >=, while style
     * colours a value red only when it is strictly >.
     */
    private long callsThreshold;
    private long exceptionsThreshold;
    private long runtimeThreshold;
    private float exceptionsPerCallThreshold;
    private String emailRecipients;

    // Save raised alert scripts
    private List<String> knownScripts = new ArrayList<>();
    // We store the last date for the alerts. If the date changes, the knownScripts will be reset
    // This way every day all email alerts will be resent once
    private Date previousRunDate = new Date();

    @Override
    public void modified(Map<String, Object> settings) {

        // TODO: We should do this gracefully, but for now doing this.
        if (!"true".equalsIgnoreCase(System.getenv("MONITOR_MASTER"))) {
            return;
        }

        super.modified(settings);

        // The defaults are strings parsed like user values; a non-numeric setting throws
        // NumberFormatException here, before the old scheduler is replaced.
        this.exceptionsThreshold = Long.parseLong(super.getSetting(settings, "exceptionsThreshold", "50"));
        this.callsThreshold = Long.parseLong(super.getSetting(settings, "callsThreshold", "10000"));
        this.runtimeThreshold = Long.parseLong(super.getSetting(settings, "runtimeThreshold", "1000"));
        this.exceptionsPerCallThreshold = Float.parseFloat(super.getSetting(settings, "exceptionsPerCallThreshold", "0.1"));
        this.emailRecipients = super.getSetting(settings, "emailTo");

        // The previous scheduler is shut down first so that a settings change does not leave two
        // schedules running; shutdown lets a run already in progress finish.
        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = Executors.newScheduledThreadPool(1);
        // Run the alert service every five minutes
        scheduler.scheduleWithFixedDelay(new TimerTask() {
            @Override
            public void run() {
                logger.info("Going to run early warning detection");
                // Catching here keeps the schedule alive, because an exception escaping run would
                // cancel all later executions; one failing tenant skips the remaining tenants for
                // that round only.
                try {
                    for (String tenant : tenantConfig.getTenants()) {
                        mailEarlyWarnings(tenant, checkTenant(tenant), getQueryDateToday());
                    }
                } catch (Exception e) {
                    logger.error("Error in running EarlyWarning: ", e);
                }
                logger.info("Finished running early warning detection");
            }
        }, 0, 300, TimeUnit.SECONDS);

    }

    /*
     * An email will be send even it contains only one early warning alert
     */
    private void mailEarlyWarnings(String tenant, List<Document> alerts, Date runDate) {

        // runDate is today's midnight and previousRunDate starts at creation time, so the list is
        // first cleared on the day after start. knownScripts holds tenant/script pairs.
        if (runDate.after(previousRunDate)) {
            knownScripts.clear();
        }
        previousRunDate = runDate;

        // Filter out the scripts that are already alerted
        alerts = alerts.stream().filter(document -> !knownScripts.contains(tenant + "/" + document.get("script"))).collect(Collectors.toList());

        if (alerts.isEmpty()) {
            logger.info("No early warning alerts to email for tenant " + tenant + "!");
            return;
        }

        // The emailBody template receives the generated list in place of its __BODY__ placeholder.
        String contents = emailBody;
        StringBuilder body = new StringBuilder();
        if (!alerts.isEmpty()) {
            body.append("<h3>Early warnings for " + tenant +" </h3>");
            body.append("<ul style=\"list-style-type: none;\">");
            for (Document alert : alerts) {
                String script = (String) alert.get("script");
                // Save known script
                knownScripts.add(tenant + "/" + script);
                // These casts rely on checkTenant's output: avgtime has been replaced by a Long
                // there, and exceptionsPerCall comes from $divide as a double.
                Integer exceptions = (Integer) alert.get("exceptions");
                Integer calls = (Integer) alert.get("total");
                Double exceptionsPerCall = (Double) alert.get("exceptionsPerCall");
                Long avgTime = (Long) alert.get("avgtime");
                body.append("<li><a style=\"color:inherit; cursor:pointer\" ");
                // startDate is the epoch millis of today's local midnight, the same day the
                // metrics were queried for.
                body.append("href=\"" + baseUrl + "script.html?script=" + script + "&tenant=" + tenant + "&startDate=" + runDate.getTime() + "\" >");
                // A value equal to its threshold is selected but shown green: 50 exceptions
                // against a threshold of 50 passes $gte, yet 50 > 50 is false.
                body.append(String.format("%s</a>: %s, %s, %s, %s</li>",
                        script,
                        style("%d calls", calls, calls > callsThreshold),
                        style("%d exceptions", exceptions, exceptions > exceptionsThreshold),
                        style("ratio: %.4f", exceptionsPerCall, exceptionsPerCall > exceptionsPerCallThreshold),
                        style("avg: %d ms", avgTime, avgTime > runtimeThreshold)
                ));
            }
            body.append("</ul>");
        }
        contents = contents.replace("__BODY__", body.toString());
        String subject = "Navajo Monitor - early warning alert";
        // The deployment name is added to the subject only when the config singleton exists.
        if (NavajoConfigComponent.getInstance() != null) {
            subject += " (" + NavajoConfigComponent.getInstance().getDeployment() + ")";
        }
        subject += ": " + tenant;
        sendEmail(contents, subject, emailRecipients);
    }

    /*
     * Style with colour
     */
    private String style(String format, Object arg, boolean isError) {
        // For example, style("%d calls", 12000, true) yields the count in bold dark red, and false
        // yields it in green.
        if (isError) {
            // Style ERROR
            return "<span style=\"color: #880000;\"><b>" + String.format(format, arg) + "</b></span>";
        } else {
            // Style NORMAL
            return "<span style=\"color: #008800;\">" + String.format(format, arg) + "</span>";
        }
    }

    /*
     * Check if the scripts of a tenant need to launch email alerts
     */
    private List<Document> checkTenant(String tenant) {

        // The stages run in this order: match today's tenant rows, keep the metric fields, sum
        // them per script, derive averages, then keep the out-of-limit scripts.
        ArrayList<Document> pipeline = new ArrayList<>();

        // This matches only documents whose date equals exactly today's local midnight as computed
        // by getQueryDateToday.
        Document matchPipe = new Document("date", getQueryDateToday());
        matchPipe.append("tenant", tenant);

        Document projectPipe = new Document();
        projectPipe.append("total", 1);
        projectPipe.append("script", 1);
        projectPipe.append("exceptions", 1);
        projectPipe.append("sumtotaltime", 1);
        projectPipe.append("externalCalls", 1);
        projectPipe.append("lastcall", 1);


        // Grouping on $script turns the script name into _id; $last takes lastcall from whichever
        // document reaches the group last, since nothing sorts first.
        Document groupPipe = new Document("_id", "$script");
        groupPipe.append("exceptions", new Document("$sum", "$exceptions"));
        groupPipe.append("total", new Document("$sum", "$total"));
        groupPipe.append("externalCalls", new Document("$sum", "$externalCalls"));
        groupPipe.append("sumtotaltime", new Document("$sum", "$sumtotaltime"));
        groupPipe.append("lastcall", new Document("$last", "$lastcall"));

        Document finalProjectPipe = new Document();
        // A group whose summed total is 0 makes $divide raise an error, which fails the whole
        // aggregation.
        finalProjectPipe.append("avgtime", new Document("$divide", Arrays.asList("$sumtotaltime", "$total")));
        finalProjectPipe.append("exceptionsPerCall", new Document("$divide", Arrays.asList("$exceptions", "$total")));
        finalProjectPipe.append("sumtotaltime", 1);
        finalProjectPipe.append("exceptions", 1);
        finalProjectPipe.append("total", 1);
        finalProjectPipe.append("externalCalls", 1);
        finalProjectPipe.append("lastcall", 1);

        // We only want to find those which are performing outside our limits
        Document finalMatchPipe = new Document();

        ArrayList<Document> finalMatchPipeElements = new ArrayList<>();
        // Under $or, any single metric is enough: a script with 12000 calls and no exceptions
        // qualifies through total alone.
        finalMatchPipeElements.add(new Document("exceptions", new Document("$gte", exceptionsThreshold)));
        finalMatchPipeElements.add(new Document("total", new Document("$gte", callsThreshold)));
        finalMatchPipeElements.add(new Document("exceptionsPerCall", new Document("$gte", exceptionsPerCallThreshold)));
        finalMatchPipeElements.add(new Document("avgtime", new Document("$gte", runtimeThreshold)));

        finalMatchPipe.append("$or", finalMatchPipeElements);

        pipeline.add(new Document("$match", matchPipe));
        pipeline.add(new Document("$project", projectPipe));
        pipeline.add(new Document("$group", groupPipe));
        pipeline.add(new Document("$project", finalProjectPipe));
        pipeline.add(new Document("$match", finalMatchPipe));

        MongoCollection<Document> collection = mongoClient.getMongoDatabase().getCollection("metrics.script");
        // allowDiskUse lets the group stage spill to disk when many scripts exceed the memory
        // limit.
        AggregateIterable<Document> out = collection.aggregate(pipeline).allowDiskUse(true);

        List<Document> result = new ArrayList<>();

        // into fills result and returns it, so the forEach edits the returned documents: _id is
        // copied to script, and avgtime is rounded to a long, e.g. 1234.5 becomes 1235.
        out.into(result).forEach(document -> {
            document.put("script", document.get("_id"));
            document.put("avgtime", (long) Math.round(document.getDouble("avgtime")));
        });

        return result;
    }

    /**
     * The result is today's midnight in the JVM default time zone; it serves both as the database
     * date key and as the run date for resetting knownScripts.
     */
    private Date getQueryDateToday() {
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);

        // reset hour, minutes, seconds and millis can we can query on the database date
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }
}
