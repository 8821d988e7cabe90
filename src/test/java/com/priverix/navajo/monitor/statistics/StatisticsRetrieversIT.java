/*
 * Checks the tailing path, where documents are written straight into Mongo instead of being
 * published. It clears the collections, seeds one access record and one workflow record, then
 * creates three configurations through ConfigurationAdmin: a Mongo client named tailwf, the access
 * retriever and the workflow retriever. It waits for the seeded records to show up in the metrics,
 * then inserts a second pair and waits for those as well. The finally block deletes the
 * configurations, so no retriever keeps running for later tests.
 */
package com.priverix.navajo.monitor.statistics;

import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.priverix.navajo.it.NavajoRuntime;
import com.priverix.navajo.runtime.config.TestConfig;

/**
 * The older feed: the access retriever tails collection tailit.finished of accessStore, the
 * workflow retriever workflow.log of datasource tailwf, both configured through
 * ConfigurationAdmin as their .cfg files would. On the stand-in the cursor ends instead of
 * waiting, and the retrievers' own loop reopens it 10 s later.
 */
class StatisticsRetrieversIT {

	private static final String URI = TestConfig.MONGO_5_DEV_JUNIT.getValue();

	private static Document access(String id, String service) {
		// created is the current Date, so the records count toward today's table.
		return new Document("accessID", id).append("rpcname", service).append("rpcuser", "ann").append("tenant", "tailit").append("created", new Date())
				.append("exitcode", 1).append("exception", false).append("totaltime", 20).append("processingtime", 10);
	}

	private static Document workflow(String id, String name) {
		return new Document("wId", id).append("wName", name).append("tenant", "tailit").append("started", new Date()).append("exitcode", 1);
	}

	private static Object configure(Object admin, String method, String pid, Map<String, Object> settings) throws Exception {
		// Calls the admin method reflectively with location "?", which in OSGi Configuration Admin
		// allows the configuration to bind to any bundle. It then passes the settings to update as
		// a Hashtable, because update takes a Dictionary.
		Object configuration = call(admin, method, pid, "?");
		call(configuration, "update", new Hashtable<>(settings));
		return configuration;
	}

	private static Document await(MongoCollection<Document> collection, Document query) throws Exception {
		// 300 tries of 100 ms, about 30 s, which leaves room for more than one 10 s reopen of a
		// cursor that has ended.
		for (int i = 0; i < 300; i++) {
			Document found = collection.find(query).first();
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing in " + collection.getNamespace() + " for " + query.toJson());
	}

	@Test
	void bothRetrieversFeedTheMetricsAndPickUpLaterDocuments() throws Exception {
		NavajoRuntime.service("com.priverix.navajo.monitor.statistics.StatisticsHandler");
		Object admin = NavajoRuntime.service("org.osgi.service.cm.ConfigurationAdmin");
		List<Object> configurations = new ArrayList<>();
		try (MongoClient mongo = MongoClients.create(URI)) {
			MongoDatabase accessStore = mongo.getDatabase("accessStore");
			MongoDatabase workflows = mongo.getDatabase("tailwf");
			MongoCollection<Document> metrics = mongo.getDatabase("metrics").getCollection("metrics.tailit");
			MongoCollection<Document> workflowMetrics = mongo.getDatabase("metrics").getCollection("metrics.workflow.tailit");
			accessStore.getCollection("tailit.finished").drop();
			// Dropped together with the source collection, so no stored state from an earlier run
			// remains.
			accessStore.getCollection("lastProcessedId").drop();
			workflows.drop();
			metrics.drop();
			workflowMetrics.drop();
			// Seeded before any retriever is configured, so the first metrics must come from
			// documents that already exist.
			accessStore.getCollection("tailit.finished").insertOne(access("tail-1", "club/TailFirst"));
			workflows.getCollection("workflow.log").insertOne(workflow("wf-1", "signup"));

			// A factory configuration that creates the data source tailwf on database tailwf; the
			// workflow retriever refers to it through dataSourceName. The other two configurations
			// are single ones, created with getConfiguration.
			configurations.add(configure(admin, "createFactoryConfiguration", "navajo.mongo.client", Map.of("name", "tailwf", "uri", URI, "database", "tailwf")));
			configurations.add(configure(admin, "getConfiguration", "navajo.monitor.statistics.retriever",
					Map.of("name", "tailer", "accessCollectionName", "tailit.finished")));
			configurations.add(configure(admin, "getConfiguration", "navajo.monitor.statistics.workflow", Map.of("name", "tailwf", "dataSourceName", "tailwf")));

			assertEquals(1, await(metrics, new Document("service", "club/TailFirst")).getInteger("total"));
			assertEquals(1, await(workflowMetrics, new Document("wName", "signup")).getInteger("total"));
			// The tailed call also shows in today's statistics table route, not only in the
			// metrics collection.
			String table = NavajoRuntime.get("/monitor/statistics/table/tailit/service?date=" + LocalDate.now()).body();
			assertTrue(table.contains("club/TailFirst"), table);

			// Inserted only after the first metrics appeared, so the retrievers must pick up
			// documents that arrive after they started.
			accessStore.getCollection("tailit.finished").insertOne(access("tail-2", "club/TailLater"));
			workflows.getCollection("workflow.log").insertOne(workflow("wf-2", "renewal"));
			assertEquals(1, await(metrics, new Document("service", "club/TailLater")).getInteger("total"));
			assertEquals(1, await(workflowMetrics, new Document("wName", "renewal")).getInteger("total"));
		} finally {
			// Runs even when an assertion failed, and deletes whatever configurations were created
			// before the failure.
			for (Object configuration : configurations) {
				call(configuration, "delete");
			}
		}
	}
}
