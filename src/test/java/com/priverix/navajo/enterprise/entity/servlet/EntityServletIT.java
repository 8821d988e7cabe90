/*
 * Exercises the entity HTTP API of the running program for entity club.Club in tenant demo:
 * create, read as JSON and XML, conditional GET and PUT via ETag, delete, and the refusals with
 * their status codes and messages. Every request goes through call, which adds the tenant header
 * and a default bearer token and retries while the servlet is not yet registered. The idempotency
 * test reads and writes Redis keys directly to check stored results and to fake an in-progress
 * request.
 */
package com.priverix.navajo.enterprise.entity.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.it.NavajoRuntime;

import redis.clients.jedis.Jedis;

/**
 * The entity API of the running program on the example deployment (entity club.Club, tenant demo
 * with token demo-token, from examples/deployment), with Redis for idempotency.
 */
class EntityServletIT {

	/**
	 * Extra headers come as name/value pairs; any pair named Authorization stops the default
	 * bearer token, and an empty value omits that header, so ("Authorization", "") sends no
	 * credentials. Up to 50 tries 100 ms apart are made while the answer is a 404 without "Error"
	 * in its body.
	 */
	private static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
		NavajoRuntime.service("com.priverix.navajo.enterprise.entity.EntityManager");
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + NavajoRuntime.PORT + "/entity/" + path))
				.header("X-Navajo-Tenant", "demo").method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		boolean authorized = true;
		for (int i = 0; i < headers.length; i += 2) {
			// Once any pair names Authorization, authorized stays false for the rest of the loop.
			authorized &= !"Authorization".equals(headers[i]);
			if (!headers[i + 1].isEmpty()) {
				request.header(headers[i], headers[i + 1]);
			}
		}
		if (authorized) {
			request.header("Authorization", "Bearer demo-token");
		}
		for (int i = 0; i < 50; i++) {
			HttpResponse<String> r = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
			// A 404 whose body contains "Error" comes from the servlet itself and is returned at
			// once; the delete and unknown-entity checks depend on such bodies, or call would
			// exhaust its tries and throw.
			if (r.statusCode() != 404 || r.body().contains("Error")) {
				return r;
			}
			Thread.sleep(100); // the servlet is registered after the runtime started
		}
		throw new AssertionError("no entity servlet");
	}

	/**
	 * The (?s) flag lets .* span lines, and the greedy prefix selects the last match; for a body
	 * containing "Id" : 42 the result is "42", and if nothing matches the body comes back
	 * unchanged.
	 */
	private static String id(HttpResponse<String> r) {
		return r.body().replaceAll("(?s).*\"Id\" : (\\d+).*", "$1");
	}

	@Test
	void clubsAreCreatedReadChangedAndDeleted() throws Exception {
		HttpResponse<String> created = call("POST", "club/Club", "{\"Name\":\"Test1\",\"City\":\"HAARLEM\"}");
		assertEquals(200, created.statusCode(), created.body());
		String id = id(created);

		HttpResponse<String> json = call("GET", "club/Club?Id=" + id, null);
		assertTrue(json.body().contains("\"City\" : \"HAARLEM\""), json.body());
		// This ETag is reused below for the If-None-Match and If-Match checks.
		String etag = json.headers().firstValue("ETag").orElseThrow();
		assertEquals("private, max-age=30", json.headers().firstValue("Cache-Control").orElse(null));
		// The .xml suffix on the entity name selects an XML answer.
		HttpResponse<String> xml = call("GET", "club/Club.xml?Id=" + id, null);
		assertTrue(xml.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
		assertTrue(xml.body().contains("<property name=\"City\" type=\"string\" direction=\"out\" value=\"HAARLEM\"/>"), xml.body());
		assertEquals(304, call("GET", "club/Club?Id=" + id, null, "If-None-Match", etag).statusCode());

		// A non-matching If-Match is refused with 412 and changes nothing, so the PUT with the
		// real ETag still starts from HAARLEM.
		assertEquals(412, call("PUT", "club/Club", "{\"Id\":" + id + ",\"City\":\"DELFT\"}", "If-Match", "stale").statusCode());
		HttpResponse<String> changed = call("PUT", "club/Club", "{\"Id\":" + id + ",\"City\":\"DELFT\"}", "If-Match", etag);
		assertTrue(changed.body().contains("\"City\" : \"DELFT\""), changed.body());

		assertEquals(200, call("DELETE", "club/Club?Id=" + id, null).statusCode());
		HttpResponse<String> gone = call("GET", "club/Club?Id=" + id, null);
		assertEquals(404, gone.statusCode());
		assertTrue(gone.body().contains("\"Message\" : \"No club " + id + "\""), gone.body());
	}

	@Test
	void refusedCallsGetTheirStatus() throws Exception {
		assertEquals("GET, POST, PUT, DELETE", call("OPTIONS", "club/Club", null).headers().firstValue("Access-Control-Allow-Methods").orElse(null));
		HttpResponse<String> unknown = call("GET", "club/Nothing", null);
		assertEquals(404, unknown.statusCode());
		assertTrue(unknown.body().contains("Entity not found : club.Nothing"), unknown.body());
		// Truncated JSON is refused with 400.
		assertEquals(400, call("POST", "club/Club", "{\"Name\": ", "Content-Type", "application/json").statusCode());
		HttpResponse<String> badType = call("POST", "club/Club", "{\"Id\":\"x1\"}");
		assertEquals(400, badType.statusCode());
		assertTrue(badType.body().contains("is not of type integer"), badType.body());
		// Both a missing Authorization header and an unknown bearer token give 401.
		assertEquals(401, call("GET", "club/Club?Id=1", null, "Authorization", "").statusCode());
		assertEquals(401, call("GET", "club/Club?Id=1", null, "Authorization", "Bearer not-a-token").statusCode());

		// sent chunked, so without a declared length
		byte[] large = ("{\"Name\":\"" + "x".repeat(11 * 1024 * 1024) + "\"}").getBytes(StandardCharsets.UTF_8);
		// Built directly rather than through call so the body goes out as an input stream.
		HttpResponse<String> tooLarge = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + NavajoRuntime.PORT + "/entity/club/Club"))
				.header("X-Navajo-Tenant", "demo").header("Authorization", "Bearer demo-token")
				.POST(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(large))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(400, tooLarge.statusCode());
		assertTrue(tooLarge.body().contains("Request body too large (max 10 MB)"), tooLarge.body());
	}

	@Test
	void aNoCacheEntityIsAnsweredWithNoCache() throws Exception {
		// Relative to the working directory; the file is removed in the finally block below.
		Path definition = Path.of("examples/deployment/entity/it/Fresh.xml");
		Files.createDirectories(definition.getParent());
		// The __caching__ message with a no-cache property is what the Cache-Control assert
		// checks, and the GET operation maps to the script registered next.
		Files.writeString(definition, "<tml><message name=\"Fresh\"><property name=\"Id\" type=\"integer\" key=\"id=main\" direction=\"out\"/></message>"
				+ "<message name=\"__caching__\"><property name=\"no-cache\"/></message><operation method=\"GET\" service=\"it/FreshGet\" scopes=\"read\"/></tml>");
		NavajoRuntime.registerScript("it/FreshGet", access -> {
			Object out = NavajoRuntime.call(access, "getOutDoc");
			// NavajoFactory is loaded through the output document's class loader, and every step
			// goes through reflective calls.
			Object factory = NavajoRuntime.call(out.getClass().getClassLoader().loadClass("com.priverix.navajo.document.NavajoFactory"), "getInstance");
			Object message = NavajoRuntime.call(factory, "createMessage", out, "Fresh");
			NavajoRuntime.call(out, "addMessage", message);
			NavajoRuntime.call(message, "addProperty", NavajoRuntime.call(factory, "createProperty", out, "Id", "integer", "1", "", "out"));
		});
		try {
			HttpResponse<String> fresh = call("GET", "it/Fresh?Id=1", null);
			assertEquals(200, fresh.statusCode(), fresh.body());
			assertEquals("no-cache", fresh.headers().firstValue("Cache-Control").orElse(null));
		} finally {
			Files.delete(definition);
			// Deleting the directory succeeds only once it is empty, hence the file goes first.
			Files.delete(definition.getParent());
		}
	}

	@Test
	void aRepeatedPostWithTheSameKeyIsReplayed() throws Exception {
		// nanoTime keeps each run's key new, so a result stored by an earlier run cannot be
		// replayed.
		String key = "order-" + System.nanoTime();
		HttpResponse<String> first = call("POST", "club/Club", "{\"Name\":\"Once\",\"City\":\"EDE\"}", "Idempotency-Key", key);
		HttpResponse<String> again = call("POST", "club/Club", "{\"Name\":\"Once\",\"City\":\"EDE\"}", "Idempotency-Key", key);
		assertEquals(first.body(), again.body());
		assertEquals("true", again.headers().firstValue("Idempotent-Replayed").orElse(null));
		assertTrue(first.headers().firstValue("Idempotent-Replayed").isEmpty());
		try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
			// The key is the request key's bytes in URL-safe Base64 without padding, after tenant,
			// the repeated demo segment and entity name.
			String stored = "idempotency:result:demo:demo:club.Club:"
					+ Base64.getUrlEncoder().withoutPadding().encodeToString(key.getBytes());
			assertEquals("Ok", redis.hget(stored, "status"));

			// a duplicate while the first is in progress gets 409; the first then fails and leaves
			// no result, so a retry runs
			String busy = "order-busy-" + System.nanoTime();
			String marker = "idempotency:lock:demo:demo:club.Club:" + Base64.getUrlEncoder().withoutPadding().encodeToString(busy.getBytes());
			// Setting the lock key by hand makes the request look in progress, so it is answered
			// 409.
			redis.set(marker, "1");
			assertEquals(409, call("POST", "club/Club", "{\"Name\":\"Busy\"}", "Idempotency-Key", busy).statusCode());
			// With the lock gone and no result stored, the retry runs as a new request instead of
			// being replayed.
			redis.del(marker);
			HttpResponse<String> retried = call("POST", "club/Club", "{\"Name\":\"Busy\"}", "Idempotency-Key", busy);
			assertEquals(200, retried.statusCode(), retried.body());
			assertTrue(retried.headers().firstValue("Idempotent-Replayed").isEmpty());
		}
	}
}
