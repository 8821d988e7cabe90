/*
 * Runs as a scheduled timer job that reads the previous day's per-service metrics from MongoDB for
 * every tenant the alerter reports, and hands three kinds of alert lists to the alerter for
 * mailing. One aggregation serves two callers: it sums exceptions and totals per service for a day
 * and keeps services with at least one exception. Without a prefix it feeds the threshold-filtered
 * failed list, and with each owner prefix it feeds that owner's exception list. Deviating services
 * come from the alerter's statistics querier and are merged across tenants by key, with each
 * document tagged with its tenant.
 */
package com.priverix.navajo.monitor.alert;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckExceptionsAndDeviatingTask extends TimerTask {

    private static final Logger logger = LoggerFactory.getLogger(CheckExceptionsAndDeviatingTask.class);

    private Alerter alerter;

    private ObjectMapper mapper;


    public CheckExceptionsAndDeviatingTask(Alerter alerter) {
        this.alerter = alerter;
        this.mapper = new ObjectMapper();
        // Dates written by this mapper use local date and time to the second followed by an RFC
        // 822 zone offset such as +0100.
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"));
    }


    /**
     * Called by the Timer, and the three mail steps run in order on one query date, so all reports
     * cover the same day. The catch-all keeps exceptions inside the task, since an exception
     * thrown out of a TimerTask ends the Timer's thread and cancels later runs. A failure here
     * still skips the remaining steps of this run.
     */
    @Override
    public void run() {

        try {      
            Date runDate = getQueryDate(new Date());        // yesterday (00:00:00)
            Set<String> tenants = alerter.getTenants();

            List<Document> failedServices = getFailingWebservices(runDate, tenants);
            alerter.mailFailedServices(failedServices, runDate);
            
            // Exception lists are queried once per owner prefix, so a service whose name starts
            // with two prefixes appears in both mails.
            for(String prefix : alerter.webserviceOwners.keySet()){ // one mail per webservice owner prefix
                List<Document> exceptionServices = getExceptionWebservices(runDate, tenants, prefix);
                alerter.mailExceptionServices(exceptionServices, prefix, runDate);
            }
            
            Map<String, List<Document>> deviatingServices = getDeviatingWebservices(runDate, tenants);
            alerter.mailDeviatingServices(deviatingServices, runDate);

        } catch(Exception e){
            logger.error("Exception on running alerter: ",e);
        }
    }


    /**
     * Truncates to local midnight and then steps back one day, so a run at 09:15 yields 00:00:00
     * of the previous day. The query matches this value exactly, so only documents stamped at that
     * midnight in the JVM's default time zone are found.
     */
    private Date getQueryDate(Date aDate){
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        // reset time fields to zero as all daily stats start at 00:00:00
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Done after zeroing so the shift applies to midnight; add rolls across month and year
        // boundaries.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        return cal.getTime();
    }


    /**
     * Each tenant's metrics sit in its own collection: tenant t1 reads metrics.t1.
     */
    private String getStatisticsCollectionName(String group){
        return new StringBuilder("metrics.").append(group).toString();
    }


    // for a certain tenant(used for mail title) and a certain prefix on the webservice names(used for deciding on the partner to send the mail to)
    private List<Document> getExceptionWebservices(Date runDate, Set<String> tenants, String prefix){
        List<Document> res = new ArrayList<Document>();
        for(String tenant : tenants){
            // Errors are caught per tenant, so a failing collection drops only that tenant's rows.
            // No thresholds apply here, so any matching service with one or more exceptions is
            // reported.
            try {
                List<Document> metrics = queryForFailedWebservices(runDate, tenant, prefix);
                for(Document metric : metrics){
                    metric.put("tenant", tenant);
                }
                res.addAll(metrics);
            } catch(Exception e){
                logger.error("Exception on retrieving failed webservices ({}) for {}: ",new Object[]{prefix, tenant, e});
            }
        }
        return res;
    }

    
    private Map<String, List<Document>> getDeviatingWebservices(Date date, Set<String> tenants){
        Map<String, List<Document>> res = new HashMap<String, List<Document>>();
        
        for(String tenant : tenants){
            try {            
                logger.info("getting deviating time webservices for: {}", tenant);
                Map<String, List<Document>> deviating = alerter.getStatisticsQuerier().getDeviatingObjects(tenant, date, "service", true, true);
                
                for(Map.Entry<String, List<Document>> entry : deviating.entrySet()){
                   String key = entry.getKey();
                   for(Document o : entry.getValue()){
                       o.put("tenant", tenant);
                   }
                   // Lists are merged by key across tenants: if t1 gives two documents for a key
                   // and t2 gives one, the merged list holds three, each tagged with its own
                   // tenant.
                   List<Document> resultList = res.get(key);
                   if(resultList == null){
                       resultList = new ArrayList<Document>();
                       
                   }
                   resultList.addAll(deviating.get(key));
                   res.put(key, resultList);
                }
            } catch(Exception e){
                logger.error("Exception on retrieving deviating time webservices for {}: ",tenant, e);
            }
        }
        return res;
    }


    private List<Document> queryForFailedWebservices(Date queryDate, String tenant, String prefix) {
        // aggregate: match on date (and service prefix), group exceptions and totals per service,
        // project those two fields and keep only services with exceptions
        
        List<Document> pipeline = new ArrayList<Document>();
        
        // Equality on date selects only the daily documents stamped exactly at the query midnight.
        Document matchPipe = new Document("date", queryDate);
        if(prefix != null){
            // Escaped with Pattern.quote and anchored with ^, so the prefix matches literally at
            // the start of the name: prefix ab.c does not match abxc.
            matchPipe.append("service", new Document("$regex", "^" + Pattern.quote(prefix)));  
        }
        
        
        // Groups by service name and sums across that day's documents: exceptions 2 and 3 with
        // totals 50 and 70 give exceptions 5 and total 120.
        Document groupPipe = new Document("_id","$"+"service");
        groupPipe.append("exceptions",new Document("$sum","$exceptions"));
        groupPipe.append("total",new Document("$sum","$total"));
        
        // The projection keeps _id implicitly next to the two sums.
        Document finalProject = new Document("exceptions", 1);
        finalProject.append("total",1);
        
        // Filters on the summed value after grouping, dropping services that had no exceptions
        // that day.
        Document matchPipe2 = new Document("exceptions", new Document("$gt",0)); 

        pipeline.add(new Document("$match",matchPipe));
        pipeline.add(new Document("$group",groupPipe));
        pipeline.add(new Document("$project",finalProject));
        pipeline.add(new Document("$match",matchPipe2));
        
        
        MongoCollection<Document> coll = alerter.getMetricsMongoDatabase().getCollection(getStatisticsCollectionName(tenant));
        AggregateIterable<Document> iterable = coll.aggregate(pipeline);
                
        List<Document> result = new ArrayList<Document>();
        
        iterable.forEach((Document document) -> {
            // Copies the grouping key, the service name, into a service field; _id also stays in
            // the document.
            document.put("service", document.get("_id"));
            result.add(document);
        });

        
        return result;
    }

    
    // for the metrics of a certain day
    private List<Document> getFailingWebservices(Date runDate, Set<String> tenants){
        List<Document> res = new ArrayList<Document>();
        for(String tenant : tenants){
            try {
                List<Document> metrics = queryForFailedWebservices(runDate, tenant, null);
                for(Document metric : metrics){
                    // The sums are read as Integer, and the percentage is exceptions divided by
                    // total, times 100.
                    Integer exceptions = (Integer) metric.get("exceptions");
                    Integer total = (Integer) metric.get("total");
                    Double failurePercentage = ((double)exceptions / (double)total) * 100.0d;
                    // Any one of three rules selects a row. With a percentage threshold of 20, 5
                    // exceptions out of 20 gives 25% with more than 10 calls, so it is reported. 3
                    // out of 3 gives 100%, above 99, so it is reported despite few calls. The
                    // count rule fires when exceptions exceed dailyMailExceptionsThreshold
                    // whatever the percentage. The threshold is cut to its integer part by
                    // intValue.
                    if(exceptions > alerter.dailyMailExceptionsThreshold
                        || (failurePercentage > alerter.dailyMailExceptionsPercentage.intValue() && total > 10) 
                        || failurePercentage > 99.0d) {   // either too many, or the failure percentage is too high with more than 10 requests, or it's failing almost all the time
                        // The computed percentage and the tenant are attached to each selected row
                        // handed to the failed-services mail.
                        metric.put("errorPercentage", failurePercentage);
                        metric.put("tenant", tenant);
                        res.add(metric);
                    }
                }
            } catch(Exception e){
                logger.error("Exception on retrieving failed webservices for {}: ",tenant, e);
            }
        }
        return res;
    }
    
}
