/*
 * Checks MongoManager's lookup by tenant and name. A client registered with an instance setting
 * serves only that tenant; one without it serves every other tenant and a null tenant. Removing
 * each client makes its lookups return null.
 */
package com.priverix.navajo.mongo;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.mongo.client.MongoClientImpl;

class MongoManagerTest {

	@Test
	void aTenantsOwnDatasourceWinsAndTheSharedOneServesTheRest() {
		MongoClient shared = new MongoClientImpl();
		MongoClient own = new MongoClientImpl();
		MongoManager m = MongoManager.getInstance();
		m.addMongoClient(shared, Map.of("name", "mm"));
		m.addMongoClient(own, Map.of("name", "mm", "instance", "tenantA"));

		assertSame(own, m.getMongoClient("tenantA", "mm"));
		assertSame(shared, m.getMongoClient("tenantB", "mm"));
		assertSame(shared, m.getMongoClient(null, "mm"));

		// With the shared client gone, tenantB has no fallback left.
		m.removeMongoClient(shared, Map.of("name", "mm"));
		assertNull(m.getMongoClient("tenantB", "mm"));
		m.removeMongoClient(own, Map.of("name", "mm", "instance", "tenantA"));
		assertNull(m.getMongoClient("tenantA", "mm"));
	}
}
