/*
 * Feeds access records from a MongoDB collection to a StatisticsHandler by tailing the collection
 * with a tailable-await cursor on a background thread. activate starts two threads that share the
 * in-memory lastId. The main thread reads documents in natural order, hands each one to the
 * handler and records its _id. The update thread writes that id to the lastProcessedId collection
 * every 60 seconds, and the stored id is where the next cursor resumes after a restart. The
 * handler must be bound before activate, because every database access goes through it.
 */
package com.priverix.navajo.monitor.statistics;

import com.mongodb.CursorType;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;

import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsAccessRetriever {

	private static final Logger logger = LoggerFactory.getLogger(StatisticsAccessRetriever.class);

	private static final String LAST_PROCESSED_ID = "lastProcessedId";
	
	private StatisticsHandler handler;
	private String name = null;
	/**
	 * Default collection to tail; it is replaced when the settings contain accessCollectionName.
	 */
	private String accessCollectionName = "navajo.finished";

	/**
	 * Id of the last document handed to the handler; it is null until the first one and is then
	 * preferred over the stored value.
	 */
	private ObjectId lastId;

	private volatile boolean keepRunning;

	private volatile Thread mainThread;
	private volatile Thread updateThread;
	
	
	public void activate(Map<String, Object> settings) throws Exception {
		logger.info("Activating StatisticsAccessRetriever");
		if ("true".equals(System.getenv("DEVELOP_MODE"))) {
			logger.warn("Disabled StatisticsAccessRetriever service since we are in develop_mode");
			return;
		}
		name = (String) settings.get("name");
		if ( settings.containsKey("accessCollectionName") ) {
			accessCollectionName =  (String) settings.get("accessCollectionName");
		}
		// keepRunning must be true before the threads start, since both loops test it before their
		// first pass.
		keepRunning = true;
		createThread();
		mainThread.start();
		updateThread.start();
	}
	
	public void deactivate() {
		logger.info("Deactivating StatisticsAccessRetriever");
		// Saves the position before the flag changes and the threads are interrupted, so the
		// latest id is written even if a thread is asleep.
		updateLastAccessObjectId();
		keepRunning = false;
		try {
			if ( updateThread != null ) {
				// Interrupting wakes a thread from its sleep; the update thread breaks out at
				// once, and the main thread stops because keepRunning is already false.
				updateThread.interrupt();
				updateThread = null;
			}
			if ( mainThread != null ) {
				mainThread.interrupt();
				mainThread = null;
			}
		} catch (Exception e) {
			logger.error("Exception in shutting down StatisticsRetriever threads: {}", e);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setStatisticsHandler(StatisticsHandler handler) {
		logger.debug("Set handler!");
		this.handler = handler;
	}
	
	public void clearStatisticsHandler(StatisticsHandler client) {
		logger.info("removed StatisticsHandler!");
		this.handler = null;
	}
	
	/**
	 * Returns the in-memory id when it is set, so the stored marker (the document with a = 1,
	 * whose last field holds the id) is read only until the first document has been processed.
	 */
	private ObjectId getLastAccessObjectId() {
		if ( lastId != null ) {
			return lastId;
		}
		FindIterable<Document> result = getMongoDatabase().getCollection(LAST_PROCESSED_ID).find(new Document("a", 1));
		Document first  = result.first();
		if ( first != null) {
			return (ObjectId) first.getObjectId("last");
		} else {
			return null;
		}
	}
	
	private void updateLastAccessObjectId() {
		// Nothing is written before the first document is processed, so an earlier stored position
		// stays as it is.
		if ( lastId == null ) {
			return;
		}
		try {
			Document newLast =
					new Document("$set", new Document("a", 1).append("last", lastId));
			MongoCollection<Document> collection = getMongoDatabase().getCollection(LAST_PROCESSED_ID);
			UpdateOptions up =  new UpdateOptions().upsert(true);
			// The upsert creates the single marker document on the first write and only updates
			// its last field after that.
			collection.updateOne(new Document("a", 1), newLast, up);
		} catch (Throwable e) {
			logger.error("Exception in updating last access object ID: ", e);
		}
	}
	
	private MongoDatabase getMongoDatabase() {
		return handler.getAccessDatabase();
	}
	
	private void createThread()  {
		updateThread = new Thread(

		) {
			@Override
			public void run() {
				while (keepRunning) {
					updateLastAccessObjectId();
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};
		mainThread = new Thread(

		) {
			@Override
			public void run() {
				// Each pass builds a fresh cursor; when a pass ends, through an exception or a
				// cleared keepRunning, the position is saved and the next pass starts 10 seconds
				// later.
				while(keepRunning) {
					doRun();
					updateLastAccessObjectId();
					logger.warn("We exited the main loop of the tailable cursor! KeepRunning: {}",keepRunning);
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						// the loop condition decides whether to continue
					}
					
				}
				logger.error("Stopping AccessRetriever thread - will no longer be updating metrics!");
				updateLastAccessObjectId();
			}

			private void doRun() {
				MongoCursor<Document> it = null;
				try {
					logger.info("About to create a tailable cursor");
					ObjectId last = getLastAccessObjectId();
					// $gte also matches the document with the stored id itself, so that document
					// is read again on resume; with no stored id the query matches the whole
					// collection.
					Document query = (last != null) ? new Document("_id", new Document("$gte", last)) : new Document();
					Document sortBy = new Document("$natural", 1);
					final MongoCollection<Document> collection = getMongoDatabase().getCollection(accessCollectionName);
					FindIterable<Document> iterable = collection.find(query).sort(sortBy);
					iterable.cursorType(CursorType.TailableAwait);
					it = iterable.iterator();
					
					// While the result is empty, the query is reissued with a new cursor every 10
					// seconds until a document appears or keepRunning is cleared; an interrupt
					// during the sleep lands in the catch below.
					while ( ! it.hasNext() && keepRunning) {
						logger.trace("No (newer) access objects found in {}, going to sleep for a while... ", collection);
						Thread.sleep(10000);
						it.close();
						iterable = collection.find(query).sort(sortBy);
						iterable.cursorType(CursorType.TailableAwait);
						it = iterable.iterator();
					}
					logger.info("Cursor created and we have at least one element");
					while (it.hasNext() && keepRunning) {
						Document obj = it.next();
						handler.process(obj);
						// lastId is set only after process returns, so a document whose processing
						// throws is not recorded and is read again by the next cursor.
						lastId = (ObjectId) obj.get("_id");
					}
				} catch (Exception e) {
					logger.error("Exception in StatsRetriever retriever thread!", e);
				} finally {
					if (it != null) {
						it.close();
					}
				}
			}
		};
	}
	
}
