package com.priverix.navajo.enterprise.authentication;

import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.priverix.navajo.it.NavajoRuntime;
import com.priverix.navajo.runtime.config.TestConfig;

/**
 * Authentication of requests by the running program, for tenant "demo" whose OAuth data is in the
 * Mongo stand-in (datasource "oauth", instance "demo", from runtime/load).
 */
class AuthenticationIT {

	/**
	 * The program's test endpoint for signed ID tokens; query parameters choose subject, claims,
	 * expiry and project.
	 */
	private static final String ID_TOKENS = "http://127.0.0.1:18080/test/idtoken";

	@BeforeAll
	static void tenantData() {
		// The connection string comes from TestConfig; tenant demo's data lives in database
		// oauth_demo.
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			MongoDatabase db = mongo.getDatabase("oauth_demo");
			// the example deployment keeps its own client and token for this tenant beside these
			db.getCollection("Client").deleteMany(new Document("clientid", "client1"));
			db.getCollection("AccessToken").deleteMany(new Document("clientid", "client1"));
			db.getCollection("Scope").insertMany(List.of(new Document("id", "read"), new Document("id", "write")));
			// Application app1 opens paths matching /entity/public/.* to a client id alone, and
			// /entity/.* to token holders.
			db.getCollection("Application").insertOne(new Document("applicationid", "app1").append("authorization",
					new Document("public", List.of("/entity/public/.*")).append("private", List.of("/entity/.*"))));
			db.getCollection("Client").insertOne(new Document("clientid", "client1").append("tenant", "demo").append("applicationid", "app1"));
			// Token good expires an hour from now and token old a second ago; both carry only
			// scope read.
			long now = System.currentTimeMillis();
			db.getCollection("AccessToken").insertMany(List.of(
					new Document("clientid", "client1").append("code", "good").append("expire", new Date(now + 3600000)).append("scope", List.of("read")).append("username", "alice"),
					new Document("clientid", "client1").append("code", "old").append("expire", new Date(now - 1000)).append("scope", List.of("read")).append("username", "alice")));
		}
	}

	/**
	 * Builds an Access for tenant demo and the URL. When scopes are given, it also gets an
	 * operation GET club/Get that requires them, which drives the missing-scope cases.
	 */
	private static Object access(String url, String... scopes) throws Exception {
		Object runner = NavajoRuntime.service("com.priverix.navajo.server.ScriptRunner");
		ClassLoader program = runner.getClass().getClassLoader();
		Object access = program.loadClass("com.priverix.navajo.script.api.Access").getConstructor().newInstance();
		call(access, "setTenant", "demo");
		call(access, "setRequestUrl", url);
		if (scopes.length > 0) {
			call(access, "setOperation", program.loadClass("com.priverix.navajo.document.Operation")
					.getConstructor(String.class, String.class, Set.class).newInstance("GET", "club/Get", Set.of(scopes)));
		}
		return access;
	}

	/**
	 * Null when the header is accepted, else the simple name of what process threw.
	 */
	private static String authenticate(String header, Object access) throws Exception {
		Object registry = NavajoRuntime.service("com.priverix.navajo.authentication.api.AuthenticationMethodRegistry");
		// The registry picks the method from the header's scheme word: Bearer, ClientId or
		// Firebase.
		Object method = call(registry, "getAuthenticationMethod", header);
		try {
			call(method, "process", access);
			return null;
		} catch (InvocationTargetException e) {
			// Reflection wraps what process throws, so the cause gives the real exception.
			return e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage();
		}
	}

	@Test
	void bearerTokenAuthenticatesAndIsRefusedOutsideItsRights() throws Exception {
		Object ok = access("http://127.0.0.1/entity/club", "read");
		// An accepted token sets the username from its stored record.
		assertEquals(null, authenticate("Bearer good", ok));
		assertEquals("alice", call(ok, "getUsername"));

		// Expired and unknown codes fail authentication. A valid token on a path outside the
		// application's patterns, or asking for a scope it lacks, fails authorization instead.
		assertEquals("AuthenticationException: Expired token", authenticate("Bearer old", access("http://127.0.0.1/entity/club")));
		assertEquals("AuthenticationException: Invalid token", authenticate("Bearer unknown", access("http://127.0.0.1/entity/club")));
		assertTrue(authenticate("Bearer good", access("http://127.0.0.1/other")).startsWith("AuthorizationException: unauthorized call"));
		assertTrue(authenticate("Bearer good", access("http://127.0.0.1/entity/club", "write")).endsWith("missing scope: write"));
	}

	@Test
	void clientIdOpensPublicPathsOnly() throws Exception {
		// A client id alone opens public paths, but not when the operation asks for a scope, and
		// never private paths.
		assertEquals(null, authenticate("ClientId client1", access("http://127.0.0.1/entity/public/news")));
		assertTrue(authenticate("ClientId client1", access("http://127.0.0.1/entity/public/news", "read")).endsWith("missing scope: read"));
		assertTrue(authenticate("ClientId client1", access("http://127.0.0.1/entity/club")).startsWith("AuthorizationException"));
		assertEquals("AuthenticationException: Could not find client: nobody for tenant: demo", authenticate("ClientId nobody", access("http://127.0.0.1/entity/public/news")));
	}

	private static String idToken(String query) throws Exception {
		// Returns the response body as the token text, without checking the status.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ID_TOKENS + "?" + query)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void firebaseIdTokenSignedByTheKnownKeyIsAccepted() throws Exception {
		Object ok = access("http://127.0.0.1/entity/club");
		// The token's project must be the tenant's Firebase project, navajo-demo, for it to be
		// accepted.
		String token = idToken("sub=u42&email=ann@example.org&name=Ann&provider=google.com&project=navajo-demo");
		String refused = null;
		// Tries up to 50 times, 200 ms apart (about 10 s).
		for (int i = 0; i < 50; i++) {
			// the validator fetches the certificates in the background after start-up
			refused = authenticate("Firebase " + token, ok);
			if (refused == null) {
				break;
			}
			Thread.sleep(200);
		}
		assertEquals(null, refused);
		assertEquals("ann@example.org", call(ok, "getUsername"));
		Map<?, ?> attributes = (Map<?, ?>) call(ok, "getAttributes");
		assertEquals("u42", attributes.get("FirebaseUserId"));
		assertEquals("google.com", attributes.get("FirebaseSignInProvider"));

		String[] parts = token.split("\\.");
		// Reversing the signature part keeps the token's form but breaks its signature.
		String badSignature = parts[0] + "." + parts[1] + "." + new StringBuilder(parts[2]).reverse();
		assertEquals("AuthenticationException: Invalid token", authenticate("Firebase " + badSignature, access("http://127.0.0.1/x")));
		// expiresIn=-60 gives a token that expired a minute ago.
		assertEquals("AuthenticationException: Invalid token", authenticate("Firebase " + idToken("sub=u42&expiresIn=-60&project=navajo-demo"), access("http://127.0.0.1/x")));
		// signed by the same key, but for another Firebase project than the tenant's (navajo-demo)
		assertEquals("AuthenticationException: Invalid token", authenticate("Firebase " + idToken("sub=u42&project=other-app"), access("http://127.0.0.1/x")));
	}

	private static Object firebaseFactoryId() throws Exception {
		// The service.id of the Firebase method factory, or null while none is registered. A new
		// id after an update marks a new factory.
		ServiceReference<?>[] refs = NavajoRuntime.context().getAllServiceReferences("com.priverix.navajo.authentication.api.AuthenticationMethodFactory",
				"(component.name=navajo.authentication.firebase)");
		return refs == null ? null : refs[0].getProperty("service.id");
	}

	@Test
	void firebaseSignInAnswersWhileTheCertificatesCannotBeFetched() throws Exception {
		String token = idToken("sub=u42&project=navajo-demo");
		// Location "?" lets any bundle bind this configuration.
		Object config = call(NavajoRuntime.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration", "navajo.authentication.firebase", "?");
		@SuppressWarnings("unchecked")
		Dictionary<String, Object> settings = (Dictionary<String, Object>) call(config, "getProperties");
		Object certificatesUrl = settings.get("certificatesUrl");
		// Port 1 on the local host, where the certificates cannot be fetched.
		settings.put("certificatesUrl", "http://127.0.0.1:1/certificates");
		Object before = firebaseFactoryId();
		call(config, "update", settings);
		try {
			Object registry = NavajoRuntime.service("com.priverix.navajo.authentication.api.AuthenticationMethodRegistry");
			// the new factory registered, and bound by the registry
			for (int i = 0; i < 200 && (firebaseFactoryId() == null || firebaseFactoryId().equals(before)
					|| call(registry, "getAuthenticationMethod", "Firebase " + token) == null); i++) {
				Thread.sleep(100);
			}
			// Sign-in must answer "Invalid token" within 20 s rather than hang.
			// assertTimeoutPreemptively runs the check on another thread and aborts it at the
			// limit.
			assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> assertEquals("AuthenticationException: Invalid token", authenticate("Firebase " + token, access("http://127.0.0.1/x"))));
		} finally {
			// Puts the earlier certificates URL back, even when the test fails.
			settings.put("certificatesUrl", certificatesUrl);
			call(config, "update", settings);
		}
	}

	@Test
	void sideChannelRunsItsScriptsForTheClientsTenant() throws Exception {
		List<String> seen = new ArrayList<>();
		// One script per side-channel message; each records its name, tenant, user and input TML
		// with whitespace collapsed.
		for (String script : new String[] { "SendPasswordResetLink", "SendActivationLink", "SendInformRegistrationAttempt" }) {
			NavajoRuntime.registerScript("sidechannel/" + script, access -> {
				java.io.StringWriter in = new java.io.StringWriter();
				call(call(access, "getInDoc"), "write", in);
				seen.add(script + " " + call(access, "getTenant") + " " + call(access, "getUsername") + " " + in.toString().replaceAll("\\s+", " "));
			});
		}
		Object runner = NavajoRuntime.service("com.priverix.navajo.server.ScriptRunner");
		ClassLoader program = runner.getClass().getClassLoader();
		// Looks up client1 of tenant demo through the program's client store; the side channel
		// runs its scripts for that client's tenant.
		Object client = call(call(program.loadClass("com.priverix.oauth.api.ClientStoreFactory"), "getInstance"), "find", "demo", "client1");
		Object sideChannel = call(program.loadClass("com.priverix.oauth.api.SideChannelFactory"), "getInstance");
		call(sideChannel, "secureTransferPasswordResetLink", client, "bob", "https://example.org/reset/1");
		call(sideChannel, "secureTransferActivationLink", client, "bob", "https://example.org/activate/2");
		call(sideChannel, "secureInformRegistrationAttempt", client, "bob");

		// The list is read right after the calls, so each script must have run by the time its
		// call returns.
		assertEquals(3, seen.size(), seen.toString());
		// The reset link arrives as property Link of message PasswordReset.
		assertTrue(seen.get(0).startsWith("SendPasswordResetLink demo bob <tml> <message name=\"PasswordReset\"> <property name=\"Link\" type=\"string\" direction=\"out\" value=\"https://example.org/reset/1\"/>"), seen.get(0));
		assertTrue(seen.get(1).contains("value=\"https://example.org/activate/2\""), seen.get(1));
		assertTrue(seen.get(2).startsWith("SendInformRegistrationAttempt demo bob <tml> <message name=\"Attempt\"> <property name=\"Username\""), seen.get(2));
	}
}
