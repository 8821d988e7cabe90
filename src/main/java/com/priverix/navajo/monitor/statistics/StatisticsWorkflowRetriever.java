/*
 * Tails a workflow log collection in MongoDB with a tailable-await cursor on a background thread
 * and passes each document to the handler's processWorkflow. The database comes from a MongoClient
 * looked up by name among the data sources bound through addDataSource. A main thread reads
 * documents and records the last _id in memory. An update thread saves that id to the
 * lastProcessedId collection every 60 seconds, so a restart resumes from it.
 */
package com.priverix.navajo.monitor.statistics;

import com.priverix.navajo.mongo.client.MongoClient;
import com.mongodb.CursorType;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.UpdateOptions;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsWorkflowRetriever {

	private static final Logger logger = LoggerFactory.getLogger(StatisticsWorkflowRetriever.class);

	private static final String LAST_PROCESSED_ID = "lastProcessedId";
	
	/**
	 * Bound clients keyed by the name setting of each data source; the client in use is the entry
	 * whose key equals datasourceName.
	 */
	private Map<String,MongoClient> dataSources = new HashMap<>();
	private StatisticsHandler handler;
	private String name = null;
	/**
	 * Read from the dataSourceName setting; getMongoClient returns null until a data source with
	 * this name is bound.
	 */
	private String datasourceName = null;
	private String collectionName = "workflow.log";
	private ObjectId lastId;

	private volatile boolean keepRunning;

	private volatile Thread mainThread;
	private volatile Thread updateThread;
	
	
	public void activate(Map<String, Object> settings) throws Exception {
		if ("true".equals(System.getenv("DEVELOP_MODE"))) {
			logger.warn("Disabled StatisticsWorkflowRetriever service since we are in develop_mode");
			return;
		}
		logger.info("Activating StatisticsWorkflowRetriever");
		name = (String) settings.get("name");
		datasourceName = (String) settings.get("dataSourceName");

		keepRunning = true;
		createThread();
		mainThread.start();
		updateThread.start();
	}
	
	public void deactivate() {
		logger.info("Deactivating StatisticsWorkflowRetriever");
		updateLastObjectId();
		keepRunning = false;
		try {
			if ( updateThread != null ) {
				updateThread.interrupt();
				updateThread = null;
			}
			if ( mainThread != null ) {
				mainThread.interrupt();
				mainThread = null;
			}
		} catch (Exception e) {
			logger.error("Exception in shutting down StatisticsWorkflowRetriever threads: {}", e);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setStatisticsHandler(StatisticsHandler handler) {
		this.handler = handler;
	}
	
	public void clearStatisticsHandler(StatisticsHandler client) {
		this.handler = null;
	}
	
	public void addDataSource(MongoClient client, Map<String, Object> settings) {
		dataSources.put((String) settings.get("name"), client);
	}
	
	public void removeDataSource(MongoClient client, Map<String, Object> settings) {
		// Saves the position first, while the client it is written through is still in the map.
		updateLastObjectId();
		dataSources.remove((String) settings.get("name"));
	}
	
	private ObjectId getLastObjectId(MongoClient client) {
		if ( lastId != null ) {
			return lastId;
		}
		// The marker is the document with wf = 1 in lastProcessedId, read through the client that
		// doRun passes in; the in-memory id takes precedence once any document has been processed.
		MongoCollection<Document> collection = client.getMongoDatabase().getCollection(LAST_PROCESSED_ID);
		FindIterable<Document> find = collection.find(new Document("wf", 1));
		Document first = find.first();
		if ( first != null) {
			return (ObjectId) first.getObjectId("last");
		} else {
			return null;
		}
	}
	
	private void updateLastObjectId() {
		// If no document has been processed yet there is nothing newer to store, so the saved
		// marker is left unchanged.
		if ( lastId == null ) {
			return;
		}
		try {
			Document newLast =
					new Document("$set", new Document("wf", 1).append("last", lastId));
			MongoCollection<Document> collection = getMongoClient().getMongoDatabase().getCollection(LAST_PROCESSED_ID);
			UpdateOptions up =  new UpdateOptions().upsert(true);
			// The upsert creates the wf = 1 marker on the first write and only updates its last
			// field after that.
			collection.updateOne(new Document("wf", 1), newLast, up);
		} catch (Throwable e) {
			logger.error("Exception in updating last object ID: {}", e);
		}
	}
	
	private MongoClient getMongoClient() {
		return dataSources.get(datasourceName);
	}
	
	/**
	 * Polls every second until the named data source is bound; activate blocks here, so it does
	 * not return before that data source arrives.
	 */
	private void createThread()  {
		// wait until the configured data source has been bound
		while(getMongoClient() == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
		}
		updateThread = new Thread() {
			
			@Override
			public void run() {
				while (keepRunning) {
					updateLastObjectId();
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};
		mainThread = new Thread() {
			@Override
			public void run() {
				// Each pass opens a new cursor; after a pass ends the position is saved and the
				// loop waits 10 seconds, and an interrupt during that wait ends the loop only when
				// keepRunning is false.
				while(keepRunning) {
					doRun();
					updateLastObjectId();
					logger.warn("We exited the main loop of the tailable cursor! KeepRunning: {}",keepRunning);
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						// the loop condition decides whether to continue
					}
					
				}
				logger.error("Stopping AccessRetriever thread - will no longer be updating metrics!");
				updateLastObjectId();
			}

			private void doRun() {
				MongoCursor<Document> it = null;
				try {
					// The client is looked up once per pass, so a data source rebound between
					// passes is used by the next cursor.
					MongoClient client = getMongoClient();
					logger.info("About to create a tailable cursor");
					ObjectId last = getLastObjectId(client);
					// $gte includes the stored id, so the last recorded workflow document is read
					// again on resume; with no stored id the query matches every document.
					Document query = (last != null) ? new Document("_id", new Document("$gte", last)) : new Document();
					Document sortBy = new Document("$natural", 1);
					final MongoCollection<Document> collection = client.getMongoDatabase().getCollection(collectionName);
					FindIterable<Document> iterable = collection.find(query).sort(sortBy).cursorType(CursorType.TailableAwait);
					it = iterable.iterator();
					
					// While nothing matches, the cursor is closed and the query reissued every 10
					// seconds until a document arrives or keepRunning is cleared.
					while ( ! it.hasNext() && keepRunning) {
						logger.trace("No (newer) objects found in {}, going to sleep for a while... ", collection);
						Thread.sleep(10000);
						it.close();
						iterable = collection.find(query).sort(sortBy).cursorType(CursorType.TailableAwait);
						it = iterable.iterator();
					}
					logger.info("Cursor created and we have at least one element");
					while (it.hasNext() && keepRunning) {
						Document obj = it.next();
						logger.trace("Got another workflow object! id: {}", obj.get("_id"));
						handler.processWorkflow(obj);
						// lastId is set after processWorkflow returns, so a document whose
						// processing throws is read again when the next pass resumes from the
						// previous id.
						lastId = (ObjectId) obj.get("_id");
					}
				} catch (Exception e) {
					logger.error("Exception in StatsRetriever retriever thread: ", e);
				} finally {
					if (it != null) {
						it.close();
					}
				}
			}
		};
	}
	
}
