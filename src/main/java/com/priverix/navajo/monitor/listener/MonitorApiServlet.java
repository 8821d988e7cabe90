/*
 * Serves a JSON and file-download HTTP API over a StatisticsHandler. The first path segment picks
 * the operation and the second names the group, while POST queries take the group from the handler
 * parameter. Paths containing download write plain-text attachments straight to the output stream.
 * Other requests get the handler's string back as a JSON body with an open CORS header. Time
 * ranges arrive as epoch-millisecond parameters converted to Date, and the handler is injected
 * through setStatisticsHandler and must be set before requests reach it.
 */
package com.priverix.navajo.monitor.listener;

import com.priverix.navajo.monitor.statistics.StatisticsHandler;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorApiServlet extends HttpServlet{
    
    private static final long serialVersionUID = 3632780687933913392L;

    private static final Logger logger = LoggerFactory.getLogger(MonitorApiServlet.class);

    /**
     * Used only to pretty-print the list of handler groups.
     */
    private ObjectMapper mapper = new ObjectMapper();
    TypeReference<HashMap<String,Object>> mapTypeRef = new TypeReference<HashMap<String,Object>>(){};
    
    private StatisticsHandler handler;
    
    public void activate(){
        logger.info("Activated MonitorApiServlet");
    }
    
    /**
     * Download routes are checked first because they write their own headers and byte stream,
     * while the rest share the JSON write below. Any method other than POST, such as PUT or
     * DELETE, goes to handleGet.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        String data = null;
        
        if(request.getPathInfo().contains("download")) {
            handleDownload(request, response);
            return;
        }
        
        if(request.getMethod().equals("POST")) {
            data = handlePost(request);
        }
        else {
            data = handleGet(request);
        }

      
        // Lets scripts from any origin read these responses in a browser.
        response.setHeader("Access-Control-Allow-Origin", "*"); 
        response.setContentType("application/json;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        response.getWriter().println(data);
        response.getWriter().close();
       
    }
    
    private void handleDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        // the /download specific stuff
        String path = request.getPathInfo();
        // Strips the leading slash and then splits, so /downloadwf/g1 gives downloadwf and g1 with
        // group g1; /download alone leaves group null.
        path = path.substring(1, path.length());
        String[] pathParts = path.split("/");
        String group = null;
        if (pathParts.length > 1) {
            group = pathParts[1];
        }
        response.setContentType("text/plain");
        response.setStatus(HttpServletResponse.SC_OK);
        
        // Without a group the reply is an empty 200 text/plain response.
        if(group == null || group.equals("")) {
            return;
        }
        
        List<String> results = new ArrayList<>();
        
        if(request.getMethod().equals("POST")) { // /download - posted form
            
            // Headers are set before the body is written, since they cannot change once output is
            // committed.
            response.setHeader("Content-Disposition", "attachment; filename=\"queryresults.txt\"");
            
            // An empty accessId counts as absent and falls through to the free query.
            if(request.getParameter("accessId") != null && !request.getParameter("accessId").equals("")) {
                String accessId = request.getParameter("accessId");
                String mode = request.getParameter("mode");
                results.add(handler.getAccessObject(group, accessId, mode));
            } else {
                Date startDate = null;
                Date endDate = null;
                // start and end are optional epoch millis: a missing one stays null, and a
                // non-numeric one makes parseLong throw NumberFormatException.
                if (request.getParameter("start") != null) {
                    Long startL = Long.parseLong(request.getParameter("start"));
                    startDate = new Date(startL);
                }
                if (request.getParameter("end") != null) {
                    Long endL = Long.parseLong(request.getParameter("end"));
                    endDate = new Date(endL);
                }
                // Download free queries pass true for both trailing flags, while the JSON query
                // endpoint passes false for both.
                results.add(handler.queryFree(group, request.getParameterMap(), startDate, endDate, true, true));
            }
            
        } else { // /download - get data
                  
            // Any other GET first segment, such as download or downloadaccess, is served as an
            // access-object download.
            if(pathParts[0].equals("downloadwf")) {
                String workflowid = request.getParameter("id");
                // The file name embeds the id as given, so id 42 gives workflow42.txt.
                response.setHeader("Content-Disposition", new StringBuilder("attachment;filename=workflow").append(workflowid).append(".txt").toString());
                results.add(handler.getWorkflowObject(group, workflowid));
                
            } else { //downloadaccess                
                String accessId = request.getParameter("id");
                String mode = request.getParameter("mode");
                response.setHeader("Content-Disposition", new StringBuilder("attachment;filename=access").append(accessId).append(".txt").toString());
                results.add(handler.getAccessObject(group, accessId, mode));
            }
        }
        
        logger.info("Download request - writing reply");
        
        ServletOutputStream outputStream = response.getOutputStream(); 
        
        for(String aResult : results) {
            // Each result is encoded as UTF-8 and copied in 1 KB chunks, and results are written
            // back to back with no separator.
            InputStream input = new ByteArrayInputStream(aResult.getBytes("UTF8"));

            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = input.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            
        }
        outputStream.flush();
        outputStream.close();
    }
    
    
    private String handleGet(HttpServletRequest request) throws IOException {
           
        
        String data = "";
        // the following are all for get requests

        String path = request.getPathInfo();

        // Parsed the same way as downloads: /table/g1/k yields table, g1 and k. The operations
        // below read their key from the third segment, so those paths need three segments.
        path = path.substring(1, path.length());
        
        String[] pathParts = path.split("/");
        String group = null;
        if (pathParts.length > 1) {
            group = pathParts[1];
        }
        
        // Only the handlers listing works without a group; every other operation returns an empty
        // string, which service still writes as the body.
        if(group == null || group.equals("")) {
            if(!pathParts[0].equals("handlers")) {
                return "";
            }
        }

        // The date parameter is passed on as a raw string, not parsed here.
        if(pathParts[0].equals("table")) {
            String date = request.getParameter("date");
            String key = pathParts[2];
            data = handler.getTableData(group, key, date);

        } 
        else if (pathParts[0].equals("handlers")) {
            // Lists every group mapped to false, pretty-printed, for example {"g1" : false}.
            Map<String, Boolean> handlersList = new HashMap<String, Boolean>();
            for(String aGroup : handler.getGroups()) {
                handlersList.put(aGroup, false);
            }
            data = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(handlersList);
            return data;
            
        }
        else if(pathParts[0].equals("detail")) {
       

          /*
           * CHART REQUESTS
           */

            Long startL = Long.parseLong(request.getParameter("start"));
            Long endL = Long.parseLong(request.getParameter("end"));
            String key = pathParts[2];
            String element = request.getParameter("element");
            String type = request.getParameter("type");
            
            // start and end are required here, because a missing one makes parseLong throw before
            // the dates are built.
            Date startDate = new Date(startL);
            Date endDate = new Date(endL);
            
            data = handler.getGoogleChartDetailsData(group, key, element, type, startDate, endDate);
       
        }
        else if(pathParts[0].equals("detaildata")) {
            
            Long startL = Long.parseLong(request.getParameter("start"));
            Long endL = Long.parseLong(request.getParameter("end"));
            String key = pathParts[2];
            String element = request.getParameter("element");
            
            Date startDate = new Date(startL);
            Date endDate = new Date(endL);
            
            data = handler.getDetailData(group, key, element, startDate, endDate);
        }
        else if(pathParts[0].equals("performanceTree")) {
            String service = request.getParameter("service");
            Long startL = Long.parseLong(request.getParameter("start"));
            Long endL = Long.parseLong(request.getParameter("end"));
            // sample must also be present and numeric, or parseInt throws.
            Integer sample = Integer.parseInt(request.getParameter("sample"));
            Date startDate = new Date(startL);
            Date endDate = new Date(endL);
            data = handler.getPerformanceTreeData(group,service,startDate,endDate,sample);
            
        } else if(pathParts[0].equals("detailusagedata")) {
            
            Long startL = Long.parseLong(request.getParameter("start"));
            Long endL = Long.parseLong(request.getParameter("end"));
            String key = pathParts[2];
            String element = request.getParameter("element");
            
            Date startDate = new Date(startL);
            Date endDate = new Date(endL);
            
            data = handler.getDetailUsageData(group, key, element, startDate, endDate);
            
        } else if(pathParts[0].equals("deviating")) {

            // expects date (millis), recent and usecache parameters
            Long startL = Long.parseLong(request.getParameter("date"));
            Date date = new Date(startL);

            String key = pathParts[2];
            // Boolean.valueOf yields true only for "true" in any letter case; missing or other
            // values give false.
            Boolean recent = Boolean.valueOf(request.getParameter("recent"));
            Boolean useCache = Boolean.valueOf(request.getParameter("usecache"));
            data = handler.getDeviatingData(group,date,key, recent, useCache);
        }
        
        // Unknown operations fall through and return the empty string.
        return data;
        
    }
    
    private String handlePost(HttpServletRequest request) throws IOException {
        // The group comes from the handler form parameter, not from the path.
        String group = request.getParameter("handler");

        String data = "";
        
        if(group == null || group.equals("")) {
            return "";
        }

        // the following are all for post requests
        
        Date startDate = null;
        Date endDate = null;

        
        // Routing is by path suffix: querywf runs the workflow query, query runs the access or
        // free query, and any other suffix returns an empty string.
        if(request.getPathInfo().endsWith("querywf")) {
            
            if (request.getParameter("start") != null) {
                Long startL = Long.parseLong(request.getParameter("start"));
                startDate = new Date(startL);
            }
            if (request.getParameter("end") != null) {
                Long endL = Long.parseLong(request.getParameter("end"));
                endDate = new Date(endL);
            }
            
            // Passes the whole parameter map on, so the handler sees every form field, including
            // handler, start and end.
            data = handler.queryFreeWorkflow(group, request.getParameterMap(), startDate, endDate);
          
        } 
        
        else if(request.getPathInfo().endsWith("query")) {
            // A present accessId, even a blank one, selects the access lookup, and it is trimmed
            // of surrounding whitespace first.
            if(request.getParameter("accessId") != null) {
                String accessId = request.getParameter("accessId").trim();
                String mode = request.getParameter("mode");
                data = handler.queryAccessObject(group, accessId, mode);
            } else {

                if (request.getParameter("start") != null) {
                    Long startL = Long.parseLong(request.getParameter("start"));
                    startDate = new Date(startL);
                }
                if (request.getParameter("end") != null) {
                    Long endL = Long.parseLong(request.getParameter("end"));
                    endDate = new Date(endL);
                }
                data = handler.queryFree(group, request.getParameterMap(), startDate, endDate, false, false);
            }
        }
        return data;

    }
   
    public void setStatisticsHandler(StatisticsHandler handler) {
        this.handler = handler;
    }
    
    /**
     * Clears the handler whichever instance is passed.
     */
    public void clearStatisticsHandler(StatisticsHandler handler) {
        this.handler = null;
    }
    
}
