/*
 * Holds one driver client and the database it opens, connected either by the two-argument
 * constructor or, after the no-argument one, by activate with "uri" and "database" settings.
 * deactivate closes the client. isConnected sends a ping and turns any runtime failure into false
 * with a warning.
 */
package com.priverix.navajo.mongo.client;

import java.util.Map;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

/**
 * A datasource from a connection string and a database name; as a component one per factory
 * configuration (name, optional instance, uri, database).
 */
public class MongoClientImpl implements MongoClient {

	private static final Logger logger = LoggerFactory.getLogger(MongoClientImpl.class);

	private com.mongodb.client.MongoClient client;
	private MongoDatabase database;

	public MongoClientImpl() {
	}

	public MongoClientImpl(String connectionString, String databaseName) {
		connect(connectionString, databaseName);
	}

	private void connect(String connectionString, String databaseName) {
		this.client = MongoClients.create(connectionString);
		this.database = client.getDatabase(databaseName);
	}

	public void activate(Map<String, Object> settings) {
		connect((String) settings.get("uri"), (String) settings.get("database"));
		// The name and instance settings are only logged here.
		logger.info("Mongo datasource {} on {} ({})", settings.get("name"), settings.get("database"), settings.get("instance"));
	}

	public void deactivate() {
		client.close();
	}

	@Override
	public MongoDatabase getMongoDatabase() {
		return database;
	}

	@Override
	public boolean isConnected() {
		try {
			// Any RuntimeException from the ping, the driver's MongoException included, counts as
			// unreachable.
			database.runCommand(new Document("ping", 1));
			return true;
		} catch (RuntimeException e) {
			logger.warn("Mongo datasource not reachable: {}", e.getMessage());
			return false;
		}
	}
}
