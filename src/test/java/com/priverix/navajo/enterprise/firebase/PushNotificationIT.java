/*
 * Runs scripts inside the running program and drives its push adapters by reflection, checking
 * send counts, rejected tokens, token pruning in Mongo, topic membership and delivered messages.
 * Delivery and topics are checked through the /test endpoints of the HTTP service at GOOGLE, which
 * knows fcm(1) and fcm(2) but not fcm(3). The setup registers those two devices and resets the
 * navajo.PushToken collection to three tokens; the bulk test prunes it to two. The token refresh
 * test adds a configuration for tenant tokenit and deletes it in its finally block.
 */
package com.priverix.navajo.enterprise.firebase;

import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.priverix.navajo.it.NavajoRuntime;
import com.priverix.navajo.runtime.config.TestConfig;

/**
 * Push notifications from scripts of tenant demo, through its Firebase resource
 * (runtime/load/navajo.firebase-demo.cfg) and the Google stand-in: FCM tokens fcm1 and fcm2 are
 * known to the stand-in, fcm3 is not.
 */
class PushNotificationIT {

	private static final String GOOGLE = "http://127.0.0.1:18080";
	/**
	 * 64 characters of repeated "a1"; the send results expect it to fail without being listed as
	 * invalid.
	 */
	private static final String APNS = "a1".repeat(32);
	/** Marks what this run sends: the stand-in keeps what earlier runs sent too. */
	private static final String RUN = Long.toString(System.currentTimeMillis());

	/**
	 * Gives "fcm" plus i, a colon and 120 x's, so fcm(3) is 125 characters long.
	 */
	private static String fcm(int i) {
		return "fcm" + i + ":" + "x".repeat(120);
	}

	/**
	 * Sends with no body and returns the answer's body whatever its status.
	 */
	private static String google(String method, String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(GOOGLE + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * The bulk test's pruning through datasource "default" is checked in this same collection.
	 */
	private static MongoCollection<Document> tokens(MongoClient mongo) {
		return mongo.getDatabase("navajo").getCollection("PushToken");
	}

	@BeforeAll
	static void devices() throws Exception {
		google("POST", "/test/device?token=" + fcm(1));
		google("POST", "/test/device?token=" + fcm(2));
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			// Dropped and refilled so pruning by an earlier run does not change the count of
			// three.
			tokens(mongo).drop();
			for (int i = 1; i <= 3; i++) {
				tokens(mongo).insertOne(new Document("deviceToken", fcm(i)));
			}
		}
	}

	interface Body {
		void run(Object access, List<Object> results) throws Exception;
	}

	/**
	 * Runs the body as the script of a call of tenant demo; returns what it recorded.
	 */
	private static List<Object> script(String name, Body body) throws Exception {
		// Filled by the body while the script runs and returned after runScript.
		List<Object> results = new ArrayList<>();
		NavajoRuntime.registerScript(name, access -> {
			// demo is set before the body runs; a body may switch tenant afterwards, as the token
			// refresh test does.
			call(access, "setTenant", "demo");
			body.run(access, results);
		});
		NavajoRuntime.runScript(name, "<tml/>");
		return results;
	}

	/**
	 * The class is loaded through the class loader of access, then the adapter is loaded with that
	 * access.
	 */
	private static Object adapter(Object access, String className) throws Exception {
		Object adapter = access.getClass().getClassLoader().loadClass(className).getConstructor().newInstance();
		call(adapter, "load", access);
		return adapter;
	}

	/**
	 * Gives null when the call succeeds, otherwise the message of the exception the method threw;
	 * other exceptions propagate.
	 */
	private static String refusal(Object target, String method, Object... args) throws Exception {
		try {
			call(target, method, args);
			return null;
		} catch (InvocationTargetException e) {
			return e.getCause().getMessage();
		}
	}

	@Test
	void bulkSendsCountAndPruneTheUnknownToken() throws Exception {
		List<Object> r = script("push/Bulk", (access, results) -> {
			Object push = adapter(access, "com.priverix.navajo.adapters.baseextension.PushNotificationAdapter");
			call(push, "setTitle", "Training");
			call(push, "setBody", "Moved to 19:00");
			// The counts are read right after setting the list: 2 sent, 1 failed, with fcm(3)
			// reported invalid.
			call(push, "setDeviceTokens", List.of(fcm(1), fcm(2), fcm(3)));
			results.add(call(push, "getSuccessCount") + "/" + call(push, "getFailureCount") + " " + call(push, "getInvalidTokens"));
			call(push, "setPruneDatasource", "default");
			call(push, "setPruneCollection", "PushToken");
			// fcm(3) is absent from the stream read later, so pruning of the previous send's
			// invalid token has happened by then.
			call(push, "setRemoveInvalidTokens", true);

			// The APNs token and "garbage" count as failures but are not listed invalid, which
			// gives 1/2 [].
			call(push, "setDeviceTokens", List.of(APNS, fcm(1), "garbage"));
			results.add(call(push, "getSuccessCount") + "/" + call(push, "getFailureCount") + " " + call(push, "getInvalidTokens"));

			Object query = adapter(access, "com.priverix.navajo.mongo.adapter.QueryMongoAdapter");
			call(query, "setDatasource", "default");
			call(query, "load", access);
			call(query, "setCollection", "PushToken");
			call(query, "setQuery", "{}");
			// The query returns the two tokens left in PushToken, and both send: 2/0.
			call(push, "setStreamResult", call(query, "getStreamResult"));
			results.add(call(push, "getSuccessCount") + "/" + call(push, "getFailureCount"));

			// Neither the list nor the stream sets the single device token, so setSend is refused
			// while the title is still set.
			results.add(refusal(push, "setSend", true));
			// With a token set and an empty title, the refusal now names the title.
			call(push, "setTitle", "");
			call(push, "setDeviceToken", fcm(2));
			results.add(refusal(push, "setSend", true));
		});
		assertEquals("2/1 [" + fcm(3) + "]", r.get(0));
		assertEquals("1/2 []", r.get(1), "APNs has no provider, garbage is of no known type");
		assertEquals("2/0", r.get(2), "the stream read the tokens left after pruning");
		assertEquals("deviceToken is required", r.get(3));
		assertEquals("title is required", r.get(4));
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			assertEquals(0, tokens(mongo).countDocuments(new Document("deviceToken", fcm(3))));
			assertEquals(2, tokens(mongo).countDocuments());
		}
	}

	@Test
	void theAdapterLibraryIsAnExtensionDefinitionService() throws Exception {
		Object library = NavajoRuntime.service("navajo.ExtensionDefinition");
		assertEquals("FirebaseAdapters", call(library, "getId"));
		try (InputStream definition = (InputStream) call(library, "getDefinitionAsStream")) {
			String xml = new String(definition.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(xml.contains("class=\"com.priverix.navajo.enterprise.firebase.adapters.FirebaseAdapter\"")
					&& xml.contains("class=\"com.priverix.navajo.enterprise.firebase.adapters.PushNotificationAdapter\""), xml);
		}
	}

	@Test
	void firebaseAdaptersSendAndManageTopics() throws Exception {
		List<Object> r = script("push/Firebase", (access, results) -> {
			Object firebase = adapter(access, "com.priverix.navajo.enterprise.firebase.adapters.FirebaseAdapter");
			call(firebase, "setPushMessage", "{\"notification\":{\"title\":\"Match\",\"body\":\"Kick-off 14:30 " + RUN + "\"}}");
			// fcm(3) is unknown to the service, so it comes back as the only unregistered id.
			call(firebase, "setDeviceIdList", fcm(1) + "," + fcm(3));
			call(firebase, "setDoSend", true);
			results.add(call(firebase, "getUnregisteredPushIds"));
			call(firebase, "setTopic", "team-" + RUN);
			call(firebase, "setPushId", fcm(1));
			// After subscribing, the topic lists fcm(1); after unsubscribing it lists nothing.
			call(firebase, "setSubscribeToTopic", true);
			results.add(google("GET", "/test/topic?name=team-" + RUN));
			call(firebase, "setUnsubscribeTopic", true);
			results.add(google("GET", "/test/topic?name=team-" + RUN));

			Object push = adapter(access, "com.priverix.navajo.enterprise.firebase.adapters.PushNotificationAdapter");
			call(push, "setDeviceToken", fcm(2));
			// Refused because no title has been set yet.
			results.add(refusal(push, "setDoSendNotification", true));
			call(push, "setTitle", "Result");
			call(push, "setBody", "3-1 " + RUN);
			call(push, "setDoSendNotification", true);
			results.add(call(push, "getResponseCode") + " " + call(push, "getSuccess"));
		});
		assertEquals(List.of(fcm(3)), r.get(0));
		assertEquals("[\"" + fcm(1) + "\"]", r.get(1));
		assertEquals("[]", r.get(2));
		assertEquals("title is required", r.get(3));
		assertEquals("200 true", r.get(4));
		String received = google("GET", "/test/messages");
		// The service keeps messages from earlier runs too, so RUN ties the check to this run.
		assertTrue(received.contains("Kick-off 14:30 " + RUN) && received.contains("\"body\" : \"3-1 " + RUN + "\""), received);
	}

	@Test
	void aFailedTokenRefreshIsRetriedOnTheNextSend() throws Exception {
		// tenant tokenit's key file names a token address where nothing listens, then the stand-in's
		Path key = Path.of("target/it-firebase/service-account-" + RUN + ".json");
		Files.createDirectories(key.getParent());
		String good = Files.readString(Path.of("stubs/target/google-standin/service-account.json"));
		// Only a token_uri written with no space after the colon is replaced; otherwise the key
		// file is copied unchanged.
		Files.writeString(key, good.replaceAll("\"token_uri\":\"[^\"]*\"", "\"token_uri\":\"http://127.0.0.1:1/token\""));
		Object config = call(NavajoRuntime.service("org.osgi.service.cm.ConfigurationAdmin"), "createFactoryConfiguration", "navajo.firebase", "?");
		// The update needs a Dictionary, hence the Hashtable around the map.
		call(config, "update", new Hashtable<>(Map.of("instance", "tokenit", "project", "navajo-demo", "keystore_path", key.toString(),
				"api_key", "standin-api-key", "fcm_url", "https://127.0.0.1:18443/v1/projects/%s/messages:send", "iid_url", "https://127.0.0.1:18443/iid/v1")));
		try {
			Object registry = call(NavajoRuntime.service("com.priverix.navajo.server.ScriptRunner").getClass().getClassLoader()
					.loadClass("com.priverix.navajo.enterprise.firebase.resource.FirebaseResourceRegistry"), "getInstance");
			// Waits up to 100 times 100 ms for the resource of tenant tokenit to be registered.
			for (int i = 0; i < 100 && call(registry, "getFirebaseResource", "tokenit") == null; i++) {
				Thread.sleep(100);
			}
			Body send = (access, results) -> {
				call(access, "setTenant", "tokenit");
				Object firebase = adapter(access, "com.priverix.navajo.enterprise.firebase.adapters.FirebaseAdapter");
				call(firebase, "setPushMessage", "{\"notification\":{\"title\":\"Refresh\",\"body\":\"" + RUN + "\"}}");
				call(firebase, "setDeviceIdList", fcm(1));
				results.add(refusal(firebase, "setDoSend", true));
			};
			// With the bad token address the send is refused after three attempts.
			assertEquals("Firebase FCM failed after 3 attempts.", script("push/TokenDown", send).get(0));
			Files.writeString(key, good);
			// Restoring the key lets the same tenant's next send succeed, so a failed token
			// refresh is tried again rather than kept.
			assertEquals(null, script("push/TokenBack", send).get(0));
		} finally {
			// Deleting the configuration keeps tenant tokenit from outliving this test.
			call(config, "delete");
		}
	}
}
