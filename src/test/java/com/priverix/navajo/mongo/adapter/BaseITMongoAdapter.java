/*
 * Base for Mongo adapter integration tests: before each test it opens a client on the "test"
 * database, registers it with the shared manager under the datasource name, skips when
 * unconnected, and reseeds a Club collection with four documents; after each test the database is
 * dropped.
 */
package com.priverix.navajo.mongo.adapter;

import com.priverix.navajo.mongo.MongoManager;
import com.priverix.navajo.mongo.client.MongoClientImpl;
import com.priverix.navajo.runtime.config.TestConfig;
import com.mongodb.client.MongoDatabase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;

public class BaseITMongoAdapter {

	private static final String DATABASE_NAME = "test";
	public static final String DATASOURCE_NAME = "test";
	protected MongoClientImpl mongoClient;

	@Before
	public void before() throws Exception {
		mongoClient = new MongoClientImpl(TestConfig.MONGO_5_DEV_JUNIT.getValue(), DATABASE_NAME);

		Map<String, Object> settings = new HashMap<>();
		settings.put("name", DATASOURCE_NAME);
		MongoManager.getInstance().addMongoClient(mongoClient, settings);

		// Skips rather than fails the test when no server is reachable, and checks this before the
		// drop so nothing touches an absent database.
		Assume.assumeTrue(MongoManager.getInstance().getMongoClient(DATASOURCE_NAME).isConnected());
		mongoClient.getMongoDatabase().drop();

		insertTestAdaptersFixture(mongoClient.getMongoDatabase());
	}

	@After
	public void after() throws Exception {
		// Dropping the whole database keeps the next test's fixture from seeing leftover
		// documents.
		mongoClient.getMongoDatabase().drop();
	}

	protected void insertTestAdaptersFixture(MongoDatabase db) {

		// One calendar is shared and its offsets accumulate, so the establishment dates fall 1,
		// 11, 31 and 61 years before now, giving each club a distinct, ordered date.
		Calendar calendar = Calendar.getInstance();

		calendar.add(Calendar.YEAR, -1);
		Document document = new Document();
		document.put("ClubIdentifier", "BBKY84H");
		document.put("ClubName", "Test1");
		document.put("City", "HAARLEM");
		document.put("EstablishedDate", calendar.getTime());
		db.getCollection("Club").insertOne(document);

		calendar.add(Calendar.YEAR, -10);
		document = new Document();
		document.put("ClubIdentifier", "BBKY84I");
		document.put("ClubName", "Test2");
		document.put("City", "AMSTERDAM");
		document.put("EstablishedDate", calendar.getTime());
		db.getCollection("Club").insertOne(document);

		calendar.add(Calendar.YEAR, -20);
		document = new Document();
		document.put("ClubIdentifier", "BBKY84J");
		document.put("ClubName", "Test3");
		document.put("City", "ROTTERDAM");
		document.put("EstablishedDate", calendar.getTime());
		db.getCollection("Club").insertOne(document);

		calendar.add(Calendar.YEAR, -30);
		document = new Document();
		document.put("ClubIdentifier", "BBKY84K");
		document.put("ClubName", "Test4");
		document.put("City", "HAARLEM");
		document.put("EstablishedDate", calendar.getTime());
		db.getCollection("Club").insertOne(document);
	}
}
