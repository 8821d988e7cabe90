/*
 * Stores access tokens in each tenant's "AccessToken" collection and registers itself as the
 * shared AccessTokenStore while active. Lookups and single deletes go by the token's "code" field,
 * while the client-and-username delete removes every token matching both fields. The generate
 * overloads only build MongoAccessToken objects in memory, and nothing is saved until insert is
 * called with one. The data methods fetch the tenant's client from the inherited map, so the
 * tenant must have been added with addMongoClient first.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.AccessToken;
import com.priverix.oauth.api.AccessTokenStore;
import com.priverix.oauth.api.AccessTokenStoreFactory;
import com.priverix.oauth.api.AuthorizationToken;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.RefreshToken;
import com.priverix.oauth.api.Scope;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoAccessTokenStore extends BaseMongoStore implements AccessTokenStore {
	private static final String ACCESS_TOKEN_COLLECTION = "AccessToken";

	private static final Logger logger = LoggerFactory.getLogger(MongoAccessTokenStore.class);

	/**
	 * Installing this instance in AccessTokenStoreFactory is how the bearer authentication method
	 * reaches it, and deactivate sets it back to null.
	 */
	public void activate(Map<String,Object> settings) {
		AccessTokenStoreFactory.setInstance(this);
	}
	
	public void deactivate(Map<String,Object> settings) {
		AccessTokenStoreFactory.setInstance(null);
	}

	@Override
	public AccessToken find(String tenant, String code) {
		// An unknown tenant is reported here as a RuntimeException rather than as a null result.
		if(mongoClients.get(tenant) == null) {
			throw new RuntimeException("Cannot find access token store for tenant {}"+tenant);
		}
		MongoCollection<Document> collection = mongoClients.get(tenant).getMongoDatabase().getCollection(ACCESS_TOKEN_COLLECTION);
		FindIterable<Document> iterable = collection.find(new Document("code",code));
		Document first = iterable.first();
		// If no document has that code the result is null, which the bearer method treats as an
		// invalid token.
		if(first==null) {
			return null;
		}
		return new MongoAccessToken(tenant,first);
	}

	public void delete(String tenant,String code) {
		MongoCollection<Document> collection = mongoClients.get(tenant).getMongoDatabase().getCollection(ACCESS_TOKEN_COLLECTION);
		collection.deleteOne(new Document("code",code));
		logger.warn("Deleting access token");
	}

	public void insert(String tenant, AccessToken token) {
		MongoCollection<Document> collection = mongoClients.get(tenant).getMongoDatabase().getCollection(ACCESS_TOKEN_COLLECTION);
		// The cast limits insertion to MongoAccessToken instances, such as those from the generate
		// methods, and any other AccessToken type throws ClassCastException.
		collection.insertOne(((MongoAccessToken) token).toDocument());
	}


	public void delete(Client client, String username) {
		MongoCollection<Document> collection = mongoClients.get(client.getTenant()).getMongoDatabase().getCollection(ACCESS_TOKEN_COLLECTION);
		// Both clientid and username must match, so every token that user holds for this client is
		// removed, whatever its code.
		collection.deleteMany(new Document().append("clientid",client.getClientId()).append("username", username));
		logger.warn("Deleting username {}",username);
	}
	
	public AccessToken generate(Client client, AuthorizationToken authorizationToken) {
		return new MongoAccessToken(client, authorizationToken);
	}

	public AccessToken generate(Client client, RefreshToken refreshToken) {
		return new MongoAccessToken(client, refreshToken);
	}

	public AccessToken generate(Client client, String username, Set<Scope> initScopes) {
		return new MongoAccessToken(client, initScopes, username);
	}

	public AccessToken generate(Client client, String username, String code, long ttl, Set<Scope> initScopes) {
		return new MongoAccessToken(client, initScopes, username, code, ttl);
	}

	/**
	 * Differs from the previous overload only in parameter order, and builds the same token.
	 */
	public AccessToken generate(Client client, String username, String code, Set<Scope> initScopes, long ttl) {
		return new MongoAccessToken(client, initScopes, username, code, ttl);
	}

	/**
	 * The scope set is empty, so the bearer check rejects this token for any operation that
	 * requires a scope.
	 */
	public AccessToken generate(Client client, String username, String code, long ttl) {
		return new MongoAccessToken(client, new HashSet<>(), username, code, ttl);
	}
}
