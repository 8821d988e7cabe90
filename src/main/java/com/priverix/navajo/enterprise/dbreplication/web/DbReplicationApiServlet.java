/*
 * Serves HTTP GET requests that start, list and cancel bulk replication loads. Commands register
 * under "/tenant/source/table" paths through addReplicationCommand. A GET whose path matches one
 * or more commands and carries a "publish" parameter runs them on a pool thread: each command's
 * transactions become INITIAL pub/sub messages fed into that command's publish endpoint. A running
 * load is tracked under a short id in cancellableSubscriptions and subscriptionStart until it
 * completes, is cancelled, or is found disposed at the start of a later GET. activate or modified
 * must run before the first GET so that the pool exists.
 */
package com.priverix.navajo.enterprise.dbreplication.web;

import com.priverix.navajo.dbreplication.api.ReplicationCommand;
import com.priverix.pubsub.rx2.api.PubSubMessage;
import com.priverix.pubsub.rx2.factory.impl.BasePubSubMessage;
import com.priverix.replication.api.ReplicationMessage;
import com.priverix.replication.api.ReplicationMessageParser;

import io.reactivex.disposables.Disposable;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbReplicationApiServlet extends HttpServlet {

	private static final Logger logger = LoggerFactory.getLogger(DbReplicationApiServlet.class);

	private static final long serialVersionUID = 825374933867670402L;

	/**
	 * Keyed by "/tenant/source/table"; registering a second command with the same path replaces
	 * the first.
	 */
	private final Map<String,ReplicationCommand> commands = new ConcurrentHashMap<>();
	/**
	 * Created by modified and set to null by deactivate, so it must be non-null whenever a GET
	 * reaches executeCommand.
	 */
	private ThreadPoolExecutor postThreadPool = null;

	/**
	 * Keyed by ids such as "orders--a1b2c"; every add and remove here is paired with the same key
	 * in subscriptionStart.
	 */
	private final Map<String, DisposableSubscriber<PubSubMessage>> cancellableSubscriptions = new ConcurrentHashMap<>();
	private final Map<String, Long> subscriptionStart = new ConcurrentHashMap<>();
	/**
	 * Holds only commands registered with a tenant, and is read only to list tenants when a
	 * request has no path.
	 */
	private final Map<String,Set<ReplicationCommand>> tenantReplications = new ConcurrentHashMap<>();

	/**
	 * Maps a query name to its text, e.g. setting "query.full" is stored under "full"; filled by
	 * modified.
	 */
	private final Map<String,String> predefinedQueries = new HashMap<>();

	private ReplicationMessageParser replicationMessageParser;

	public void setReplicationMessageParser(ReplicationMessageParser replicationMessageParser) {
		this.replicationMessageParser = replicationMessageParser;
	}

	public void clearReplicationMessageParser(ReplicationMessageParser replicationMessageParser) {
		this.replicationMessageParser = null;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Only IOException is caught here and answered with status 501.
		try {
			// Clean up disposed subscriptions
			List<String> toBeDeleted = new ArrayList<>();
			// Subscribers already disposed by the flow or by the endpoint are swept out first, so
			// list and cancel do not see them.
			for(Entry<String, DisposableSubscriber<PubSubMessage>> e : cancellableSubscriptions.entrySet()) {
				Disposable value = e.getValue();
				if(value.isDisposed()) {
					toBeDeleted.add(e.getKey());
				}
			}
			
			for(String uuid : toBeDeleted) {
				cancellableSubscriptions.remove(uuid);
				subscriptionStart.remove(uuid);
			}

			
			String publish = req.getParameter("publish");
			Map<String,String> parameters = parseParams(req);

			// Print active processes
			if(req.getParameter("list") != null) {
				printActiveProcesses(resp);
				return;
			}

			// Cancel running subscription
			if(req.getParameter("cancel") != null) {
				resp.setContentType("text/plain");
				cancel(req.getParameter("cancel"), resp);
				return;
			}

			// Checked before the path, so a request carrying "all" never runs a command.
			if(req.getParameter("all")!=null){
				resp.getWriter().write("'all' repl disabled!");
				return;
			}
			
			String pathInfo = req.getPathInfo();

			// Without a path the response only names the tenants that have registered commands.
			if(pathInfo == null) {
				resp.getWriter().write("Missing path.\n Available tenants");
				for (String key : tenantReplications.keySet()) {
					resp.getWriter().write(""+key+"\n");
				}
				return;
			}
			
			// The request goes asynchronous here, and the pool task in executeCommand must
			// complete it.
			executeCommand(req.startAsync(), resp, publish, parameters, pathInfo);
		} catch (IOException e) {
			logger.error("Error: ", e);
			try {
				resp.sendError(501,"issue executing replication commands");
			} catch (Exception e1) {
				logger.error("Error: ", e1);
			}
		}
	}

	private void executeCommand(AsyncContext async, HttpServletResponse resp, String publish, Map<String, String> parameters,
			String pathInfo) throws IOException {
		List<ReplicationCommand> parsedCommands = commandsForPath(pathInfo);
		// This count is written on the request thread before dispatch, so the answer starts with
		// it even when it is zero.
		resp.getWriter().write("Matched commands: "+parsedCommands.size());
		// the answer stays open until the pool task completes it, however long the load takes
		async.setTimeout(0);
		postThreadPool.execute(()->{
			
				try {
					// The finally block still calls async.complete on this early return and on
					// every return below.
					if(parsedCommands.isEmpty()) {
						resp.getWriter().write("No matched commands for "+pathInfo);
						return;
					}
					
					if(parameters.containsKey("predefquery")) {
						// The parameter holds a query name, which is replaced in the map by its
						// text, e.g. predefquery=full becomes the text of setting "query.full".
						String query = predefinedQueries.get(parameters.get("predefquery"));
						if(query == null) {
							resp.getWriter().write("No matched predef query");
							return;
						}
						
						logger.info("Going to use predefined query: {}", query);
						parameters.put("predefquery", query);
					}
					
					for(ReplicationCommand rc : parsedCommands) {
						// Only the presence of "publish" is tested; without it each matched
						// command writes "Missing action" and nothing starts.
						if(publish != null) {
							resp.getWriter().write("Matched commands: "+rc.describe());
							String uuid = rc.describeShort()+"--"+UUID.randomUUID().toString().substring(0,5);
							DisposableSubscriber<PubSubMessage> subs = publishReplication(rc, parameters, publish, uuid);
							subscriptionStart.put(uuid, System.currentTimeMillis());
							cancellableSubscriptions.put(uuid,subs);
							resp.getWriter().write("In progress. Cancel with: replication?cancel="+uuid);
						} else {
							resp.getWriter().write("Missing action");
						}
					}
				} catch (IOException e) {
					logger.error("Error: ", e);
				} finally {
					async.complete();
				}

		});
	}

	private void printActiveProcesses(HttpServletResponse resp) throws IOException {
		resp.setContentType("text/html");
		resp.getWriter().write("<html><head/><body><h1>Running exports:</h1><ul>");
		for (Entry<String,DisposableSubscriber<PubSubMessage>> e : cancellableSubscriptions.entrySet()) {
			// The start time comes from subscriptionStart under the same key, and each entry gets
			// a link back to this servlet's cancel parameter.
			resp.getWriter().write("<li>" + e.getKey() + " running since: " + new Date(subscriptionStart.get(e.getKey())) + " <a href=\"?cancel=" + e.getKey() + "\">cancel</a></li>");					
		}
		resp.getWriter().write("</body></html>");
	}

	private void cancel(String parameter, HttpServletResponse resp) throws IOException {
		// An unknown or already finished id only produces "Subscription not found!".
		Disposable sub = cancellableSubscriptions.get(parameter);
		if(sub == null) {
			resp.getWriter().write("Subscription not found!");
		} else {
			sub.dispose();
			cancellableSubscriptions.remove(parameter);
			subscriptionStart.remove(parameter);
			resp.getWriter().write("Operation cancelled!");
		}
	}

	private Map<String,String> parseParams(HttpServletRequest req){
		Map<String, String> result = new HashMap<>();
		Enumeration<String> names = req.getParameterNames();
		while(names.hasMoreElements()) {
			String name = names.nextElement();
			// "publish" is kept out, so the parameters handed to commands hold only the remaining
			// request parameters.
			if("publish".equals(name)) continue;
			result.put(name, req.getParameter(name));
		}
		
		return result;
	}

	
	
	private List<ReplicationCommand> commandsForPath(String pathInfo) {
		List<ReplicationCommand> elements = new ArrayList<>();
		// Every registered path is tested, so a request using "*" or an empty segment can match
		// several commands.
		commands.entrySet().stream().filter(e->matchesPath(e.getKey(),pathInfo)).map(e->e.getValue()).forEach(e->elements.add(e));
	
		return elements;
	}

	private boolean matchesPath(String command, String pathInfo) {
		// path info has a / at the begin, like: /tenant/datasource/table
		String[] pathInfoParts = pathInfo.substring(1).split("/");
		String[] commandParts = command.substring(1).split("/");
		if(pathInfoParts.length != commandParts.length) {
			logger.info("Not matching length: {} vs. {}",pathInfoParts.length,commandParts.length);
			return false;
		}
		if(!"".equals(pathInfoParts[0]) && !"*".equals(pathInfoParts[0]) && !commandParts[0].equals(pathInfoParts[0])) {
			logger.info("Not matching tenant: {} vs.  {}",pathInfoParts[0],commandParts[0]);
			return false;
		}
		if(!"".equals(pathInfoParts[1]) && !"*".equals(pathInfoParts[1]) && !commandParts[1].equals(pathInfoParts[1])) {
			logger.info("Not matching datasource: {} vs.  {}",pathInfoParts[1],commandParts[1]);
			return false;
		}
		if(!"".equals(pathInfoParts[2]) && !"*".equals(pathInfoParts[2]) && !commandParts[2].equals(pathInfoParts[2])) {
			logger.info("Not matching table: {} vs. {}",pathInfoParts[2],commandParts[2]);
			return false;
		}
		logger.info("Matched: {} matches: {}",pathInfo,command);
		return true;
	}
	
	private DisposableSubscriber<PubSubMessage> publishReplication(ReplicationCommand rc, Map<String, String> parameters, String publish, String uuid) {
		// The copy drops "all", "publish" and "tenant" but keeps "predefquery", which holds the
		// resolved query text.
		Map<String, String> copy = new HashMap<>(parameters);
		copy.remove("all");
		copy.remove("publish");
		copy.remove("tenant");
		long start = System.currentTimeMillis();
		AtomicLong messagesProcessed = new AtomicLong();
		// Each transaction becomes a message under its queue key, carrying the INITIAL replication
		// message serialized with the current parser and the current time; it is counted, logged
		// and added to the command's post counter. subscribeWith returns the endpoint, and the
		// cast lets cancel dispose it.
		DisposableSubscriber<PubSubMessage> subs = (DisposableSubscriber<PubSubMessage>) rc.createTransactions(copy)
				.map(item -> new BasePubSubMessage(item.getQueueKey(), item.createReplicationMessage().withOperation(ReplicationMessage.Operation.INITIAL).toBytes(replicationMessageParser),Optional.empty(),System.currentTimeMillis()))
				.doOnNext(item -> writeLog(item, messagesProcessed))
				.doOnNext(item -> rc.increasePostCounter())
				.doOnComplete(() -> writeCompleted(uuid, start, messagesProcessed))
				.subscribeWith(rc.createPublishEndPoint(rc.getTopic()));
		
		return subs;
	}

	private void writeCompleted(String uuid, long start, AtomicLong messagesProcessed) {
		long count = messagesProcessed.get();
		long diff = (System.currentTimeMillis() - start);
		// The rate is count divided by elapsed milliseconds in float arithmetic, so a zero elapsed
		// time gives Infinity, or NaN for zero messages.
		logger.info("Total Messages processed: {} time spent: {} rate: {} kb/s",count, diff, (float) count/diff);
		// Completion removes the entry itself, so a finished load leaves the list without needing
		// the GET sweep.
		cancellableSubscriptions.remove(uuid);
		subscriptionStart.remove(uuid);
	}

	private void writeLog(PubSubMessage msg, AtomicLong messagesProcessed) {
		long count = messagesProcessed.incrementAndGet();
		// Log a sample message every 10000 messages
		if(count%10000 == 0) {
			ReplicationMessage mm = replicationMessageParser.parseBytes(Optional.empty(), msg.value());
			logger.info("ReplicationMessage at thread: {} message: {}", Thread.currentThread().getName(),mm.toFlatString(replicationMessageParser));
		}
	}	

	
	
	public void addReplicationCommand(ReplicationCommand replicationCommand, Map<String, Object> settings) {
		String tenant = (String)settings.get("tenant");
		// A command without a tenant is stored under "//source/table" and is not added to
		// tenantReplications.
		if (tenant == null) {
			tenant = "";
		} else {
			Set<ReplicationCommand> currentSet = tenantReplications.get(tenant);
			if(currentSet==null) {
				currentSet = new HashSet<>();
				tenantReplications.put(tenant, currentSet);
			}
			currentSet.add(replicationCommand);
		}
		String table = (String)settings.get("table");
		String source = (String)settings.get("source");
		// A missing source or table becomes the text "null" in the path; removeReplicationCommand
		// builds the same path to remove it.
		String path = "/"+tenant+"/"+source+"/"+table;
		commands.put(path, replicationCommand);
	}

	public void removeReplicationCommand(ReplicationCommand replicationCommand, Map<String, Object> settings) {
		String tenant = (String)settings.get("tenant");
		if (tenant == null) {
			tenant = "";
		}
		String table = (String)settings.get("table");
		String source = (String)settings.get("source");
		String path = "/"+tenant+"/"+source+"/"+table;
		commands.remove(path);
		// The tenant entry is dropped only when this command was in the set and the set is now
		// empty; returning null removes the key.
		tenantReplications.computeIfPresent(tenant, (t, set) -> set.remove(replicationCommand) && set.isEmpty() ? null : set);
	}

	public void activate(Map<String, Object> settings) {
		modified(settings);
	}

	public void deactivate() {
		// shutdown lets queued tasks finish but refuses new ones.
		postThreadPool.shutdown();
		postThreadPool = null;
	}

	public void modified(Map<String, Object> settings) {
		// Queries are added or overwritten, never removed, so names dropped from the settings stay
		// usable.
		for (String key: settings.keySet()) {
			if( ! key.startsWith("query.")) {
				continue;
			}
			predefinedQueries.put(key.substring(6,key.length()), (String) settings.get(key));
		}
		
		// Each call installs a new pool. With an unbounded queue, tasks wait for the 5 core
		// threads instead of raising the count toward 10, and idle core threads end after 60
		// seconds.
		postThreadPool = new ThreadPoolExecutor(5, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
		postThreadPool.allowCoreThreadTimeOut(true);
	}

}
