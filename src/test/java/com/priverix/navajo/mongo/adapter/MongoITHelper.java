/*
 * Helpers for the Mongo adapter tests. createMongoClient registers a client with MongoManager
 * under the datasource settings, and insertDefaultData resets its database to the fixture.
 * cleanupMongoClient drops the database, unregisters the client with equal settings and
 * deactivates it, so it comes last. The access helpers build an Access with a fresh output
 * document, and getDefaultNavajo builds an input document for the tests.
 */
package com.priverix.navajo.mongo.adapter;

import java.util.HashMap;
import java.util.Map;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.mongo.MongoManager;
import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.mongo.client.MongoClientImpl;
import com.priverix.navajo.runtime.config.TestConfig;
import com.priverix.navajo.script.api.Access;

/**
 * The Mongo adapter tests' datasource "test" (database "test"), its Club data (the fixture of
 * BaseITMongoAdapter) and accesses.
 */
final class MongoITHelper {

	private static final Map<String, Object> SETTINGS = Map.of("name", BaseITMongoAdapter.DATASOURCE_NAME);

	private MongoITHelper() {
	}

	static MongoClient createMongoClient() {
		MongoClient client = new MongoClientImpl(TestConfig.MONGO_5_DEV_JUNIT.getValue(), "test");
		// A mutable copy of the immutable SETTINGS is passed; removeMongoClient later gets an
		// equal copy, so both calls name the same datasource.
		MongoManager.getInstance().addMongoClient(client, new HashMap<>(SETTINGS));
		return client;
	}

	static void insertDefaultData(MongoClient client) {
		client.getMongoDatabase().drop();
		new BaseITMongoAdapter().insertTestAdaptersFixture(client.getMongoDatabase());
	}

	static void cleanupMongoClient(MongoClient client) {
		// Drops only when connected, so cleanup after a failed connection still unregisters and
		// deactivates the client.
		if (client.isConnected()) {
			client.getMongoDatabase().drop();
		}
		MongoManager.getInstance().removeMongoClient(client, new HashMap<>(SETTINGS));
		((MongoClientImpl) client).deactivate();
	}

	static Access createAccess() {
		// No tenant and an empty input document.
		return createAccess(null, NavajoFactory.getInstance().createNavajo());
	}

	static Access createAccess(String tenant, Navajo in) {
		Access access = new Access();
		access.setTenant(tenant);
		access.setInDoc(in);
		access.setOutDoc(NavajoFactory.getInstance().createNavajo());
		return access;
	}

	/**
	 * Result: PersonId CHGP12X, Name John, Age 48, and the array Child of Angela and Barry.
	 */
	static Navajo getDefaultNavajo() {
		NavajoFactory f = NavajoFactory.getInstance();
		Navajo n = f.createNavajo();
		Message result = n.addMessage(f.createMessage(n, "Result"));
		result.addProperty(f.createProperty(n, "PersonId", "string", "CHGP12X", "", "in"));
		result.addProperty(f.createProperty(n, "Name", "string", "John", "", "in"));
		result.addProperty(f.createProperty(n, "Age", "integer", "48", "", "in"));
		// Child is an array message; each element is itself a message named Child holding one Name
		// property.
		Message children = result.addMessage(f.createMessage(n, "Child", Message.MSG_TYPE_ARRAY));
		for (String name : new String[] { "Angela", "Barry" }) {
			Message child = children.addMessage(f.createMessage(n, "Child"));
			child.addProperty(f.createProperty(n, "Name", "string", name, "", "in"));
		}
		return n;
	}
}
