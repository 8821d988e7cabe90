/*
 * Seeds the Mongo database oauth_t1 with one scope, one application and one client for tenant t1,
 * binds ten OAuth stores to it, and checks lookups, the user lifecycle and token round trips
 * through the static store factories. The setup drops the database, inserts the seed documents,
 * then gives each store its client before calling its activate, so a store already holds the
 * datasource when it activates. Every test reaches the same store instances through getInstance(),
 * so all tests share one database. After all tests the database is dropped again and the client
 * deactivated.
 */
package com.priverix.navajo.enterprise.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.priverix.navajo.mongo.client.MongoClientImpl;
import com.priverix.navajo.runtime.config.TestConfig;
import com.priverix.oauth.api.AccessToken;
import com.priverix.oauth.api.AccessTokenStoreFactory;
import com.priverix.oauth.api.ActivationToken;
import com.priverix.oauth.api.ActivationTokenStoreFactory;
import com.priverix.oauth.api.ApplicationStoreFactory;
import com.priverix.oauth.api.AuthorizationToken;
import com.priverix.oauth.api.AuthorizationTokenStoreFactory;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.ClientStoreFactory;
import com.priverix.oauth.api.HelpdeskToken;
import com.priverix.oauth.api.HelpdeskTokenStoreFactory;
import com.priverix.oauth.api.PasswordResetToken;
import com.priverix.oauth.api.PasswordResetTokenStoreFactory;
import com.priverix.oauth.api.RefreshToken;
import com.priverix.oauth.api.RefreshTokenStoreFactory;
import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.ScopeStoreFactory;
import com.priverix.oauth.api.User;
import com.priverix.oauth.api.UserStoreFactory;

/**
 * The stores of tenant "t1" on the Mongo stand-in, wired as the runtime wires them: the tenant's
 * datasource bound by its "instance", then activate.
 */
class OAuthStoresIT {

	/**
	 * Used as the "instance" each store is bound under, as the client's stored tenant, and as the
	 * tenant argument of every lookup, so all three must agree for finds to succeed.
	 */
	private static final String TENANT = "t1";
	/**
	 * Opened once for the class and shared with every store; closed only after the final drop.
	 */
	private static MongoClientImpl mongo;

	@BeforeAll
	static void stores() {
		mongo = new MongoClientImpl(TestConfig.MONGO_5_DEV_JUNIT.getValue(), "oauth_t1");
		// Dropping first keeps documents from an earlier run from adding to the seed, such as a
		// second user for findUsers to count.
		mongo.getMongoDatabase().drop();
		mongo.getMongoDatabase().getCollection("Scope").insertOne(new Document("id", "read"));
		mongo.getMongoDatabase().getCollection("Application").insertOne(new Document("applicationid", "app1")
				.append("authorization", new Document("private", List.of("/entity/.*"))));
		// Of the two required scope ids only "read" exists in the Scope collection; the first test
		// expects the client to resolve just ["read"], so ids with no scope document are left out.
		mongo.getMongoDatabase().getCollection("Client").insertOne(new Document("clientid", "c1").append("tenant", TENANT)
				.append("applicationid", "app1").append("accesstokenttl", 60000L).append("requiredscope", List.of("read", "gone")));
		for (BaseMongoStore store : new BaseMongoStore[] { new MongoScopeStore(), new MongoApplicationStore(), new MongoClientStore(),
				new MongoUserStore(), new MongoAccessTokenStore(), new MongoRefreshTokenStore(), new MongoAuthorizationTokenStore(),
				new MongoActivationTokenStore(), new MongoPasswordResetTokenStore(), new MongoHelpdeskTokenStore() }) {
			// Binds the store to the shared client under datasource name "oauth" and instance t1;
			// this must happen before activate below.
			store.addMongoClient(mongo, Map.of("name", "oauth", "instance", TENANT));
			try {
				// getMethod finds only a public activate(Map), so each store class must expose
				// one; a missing method or an exception thrown inside activate surfaces as a
				// ReflectiveOperationException and fails the setup.
				store.getClass().getMethod("activate", Map.class).invoke(store, Map.of());
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	@AfterAll
	static void drop() {
		mongo.getMongoDatabase().drop();
		mongo.deactivate();
	}

	@Test
	void clientsApplicationsAndScopesAreFound() {
		Client client = ClientStoreFactory.getInstance().find(TENANT, "c1");
		assertEquals("app1", client.getApplicationId());
		assertEquals(60000L, client.getAccessTokenTTL());
		// The cast is to the store's own MongoClient type in this package, not the driver's, which
		// exposes the resolved Scope objects.
		assertEquals(List.of("read"), ((MongoClient) client).getRequiredScopes().stream().map(Scope::getId).toList());
		// An unknown client id gives null rather than an exception.
		assertNull(ClientStoreFactory.getInstance().find(TENANT, "nobody"));
		MongoApplication app = (MongoApplication) ApplicationStoreFactory.getInstance().find(TENANT, "app1");
		assertEquals("app1", app.getApplicationId());
		// The list stored under authorization.private comes back as a set.
		assertEquals(Set.of("/entity/.*"), app.getPrivateAuthorizations());
		assertNull(ScopeStoreFactory.getInstance().getScope(TENANT, "gone"));
	}

	@Test
	void usersRegisterActivateAndChangeApplications() {
		Client client = ClientStoreFactory.getInstance().find(TENANT, "c1");
		// Registering through the client gives bob the client's application app1 and leaves him
		// inactive until an activation token is used.
		UserStoreFactory.getInstance().register(TENANT, "bob", "hash1", client);
		MongoUser bob = (MongoUser) UserStoreFactory.getInstance().find(TENANT, "bob");
		assertFalse(bob.isActivated());
		assertTrue(bob.hasApplication("app1"));

		// generate only builds the token; find by its code works only after insert persists it.
		ActivationToken activation = ActivationTokenStoreFactory.getInstance().generate(client, "bob");
		ActivationTokenStoreFactory.getInstance().insert(TENANT, activation);
		ActivationToken found = ActivationTokenStoreFactory.getInstance().find(TENANT, client, activation.getCode());
		UserStoreFactory.getInstance().activate(TENANT, found);
		UserStoreFactory.getInstance().updatePassword(TENANT, bob, "hash2");
		UserStoreFactory.getInstance().addApplication(TENANT, bob, "app2");
		// Reloaded because the earlier bob object predates the activation, password and
		// application updates, which are checked as stored.
		bob = (MongoUser) UserStoreFactory.getInstance().find(TENANT, "bob");
		assertTrue(bob.isActivated());
		assertEquals("hash2", bob.getHashedPassword());
		assertTrue(bob.hasApplication("app2"));
		// bob is the only user registered in this database, so exactly one user is found for the
		// client.
		assertEquals(1, UserStoreFactory.getInstance().findUsers(TENANT, client).size());

		UserStoreFactory.getInstance().removeApplication(TENANT, bob, "app2");
		assertFalse(((MongoUser) UserStoreFactory.getInstance().find(TENANT, "bob")).hasApplication("app2"));
		// Once the activation token is deleted, a find by the same code returns null.
		ActivationTokenStoreFactory.getInstance().delete(TENANT, found);
		assertNull(ActivationTokenStoreFactory.getInstance().find(TENANT, client, activation.getCode()));
	}

	@Test
	void tokensAreKeptFoundAndDeleted() {
		Client client = ClientStoreFactory.getInstance().find(TENANT, "c1");
		Set<Scope> read = Set.of(ScopeStoreFactory.getInstance().getScope(TENANT, "read"));

		// "ann" is never registered; the token stores accept any username.
		AuthorizationToken code = AuthorizationTokenStoreFactory.getInstance().generate(client, "ann", read, "https://example.org/cb");
		AuthorizationTokenStoreFactory.getInstance().insert(TENANT, code);
		AuthorizationToken grant = AuthorizationTokenStoreFactory.getInstance().find(TENANT, client, code.getCode());
		assertEquals("https://example.org/cb", ((MongoAuthorizationToken) grant).getRedirectURL());

		// The access token takes its username and scopes from the grant, as the asserts on the
		// stored copy show.
		AccessToken access = AccessTokenStoreFactory.getInstance().generate(client, grant);
		AccessTokenStoreFactory.getInstance().insert(TENANT, access);
		// The refresh token records the access token's code, which is read back through
		// MongoRefreshToken below.
		RefreshToken refresh = RefreshTokenStoreFactory.getInstance().generate(client, access);
		RefreshTokenStoreFactory.getInstance().insert(TENANT, refresh);
		AccessToken stored = AccessTokenStoreFactory.getInstance().find(TENANT, access.getCode());
		assertEquals("ann", stored.getUsername());
		assertEquals(Set.of("read"), Set.copyOf(stored.getScopes().stream().map(Scope::getId).toList()));
		// Not yet expired, since the client's access token TTL is 60000.
		assertFalse(stored.isExpired());
		assertEquals(access.getCode(), ((MongoRefreshToken) RefreshTokenStoreFactory.getInstance().find(TENANT, client, refresh.getCode())).getAccessTokenCode());

		// Refresh tokens are deleted by passing the access token they were made for, not the
		// refresh token itself.
		RefreshTokenStoreFactory.getInstance().delete(TENANT, access);
		assertNull(RefreshTokenStoreFactory.getInstance().find(TENANT, client, refresh.getCode()));
		// Access tokens are deleted per client and username, not per code.
		AccessTokenStoreFactory.getInstance().delete(client, "ann");
		assertNull(AccessTokenStoreFactory.getInstance().find(TENANT, access.getCode()));
		AuthorizationTokenStoreFactory.getInstance().delete(TENANT, grant);
		assertNull(AuthorizationTokenStoreFactory.getInstance().find(TENANT, client, code.getCode()));

		PasswordResetToken reset = PasswordResetTokenStoreFactory.getInstance().generate(client, "ann");
		PasswordResetTokenStoreFactory.getInstance().insert(TENANT, reset);
		assertEquals("ann", PasswordResetTokenStoreFactory.getInstance().find(TENANT, client, reset.getCode()).getUsername());
		PasswordResetTokenStoreFactory.getInstance().delete(TENANT, reset);
		assertNull(PasswordResetTokenStoreFactory.getInstance().find(TENANT, client, reset.getCode()));

		// "desk" is the token's own username and "ann" the user it concerns; the find below looks
		// it up by "ann" yet returns the token whose username is "desk".
		HelpdeskToken helpdesk = HelpdeskTokenStoreFactory.getInstance().generate(client, "desk", "ann", "locked out");
		HelpdeskTokenStoreFactory.getInstance().insert(TENANT, helpdesk);
		HelpdeskToken forAnn = HelpdeskTokenStoreFactory.getInstance().find(TENANT, client, "ann");
		assertNotNull(forAnn);
		assertEquals("desk", forAnn.getUsername());
		HelpdeskTokenStoreFactory.getInstance().delete(TENANT, forAnn);
		assertNull(HelpdeskTokenStoreFactory.getInstance().find(TENANT, client, "ann"));
	}
}
