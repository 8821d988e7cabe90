/*
 * Stores authorization codes in each tenant's "AuthorizationToken" collection and publishes itself
 * through AuthorizationTokenStoreFactory while active. generate builds the token in memory, and
 * insert writes it together with its redirect URL. find returns it only when both code and client
 * id match, and delete removes it by code alone.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.AuthorizationToken;
import com.priverix.oauth.api.AuthorizationTokenStore;
import com.priverix.oauth.api.AuthorizationTokenStoreFactory;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.Scope;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.Map;
import java.util.Set;

import org.bson.Document;

public class MongoAuthorizationTokenStore extends BaseMongoStore implements AuthorizationTokenStore {
	private static final String AUTHORIZATION_TOKEN_COLLECTION = "AuthorizationToken";

	public MongoAuthorizationTokenStore() {
	}
	
	public void activate(Map<String,Object> settings) {
		AuthorizationTokenStoreFactory.setInstance(this);
	}
	
	public void deactivate(Map<String,Object> settings) {
		AuthorizationTokenStoreFactory.setInstance(null);
	}

	public void delete(String tenant, AuthorizationToken authorizationToken) {
		// The tenant's client must already be registered through addMongoClient, because each
		// method here resolves the collection from that map on every call.
		MongoCollection<Document> codes = mongoClients.get(tenant).getMongoDatabase().getCollection(AUTHORIZATION_TOKEN_COLLECTION);
		codes.deleteOne(new Document("code", authorizationToken.getCode()));
	}

	public void insert(String tenant, AuthorizationToken authorizationToken) {
		MongoCollection<Document> codes = mongoClients.get(tenant).getMongoDatabase().getCollection(AUTHORIZATION_TOKEN_COLLECTION);
		codes.insertOne(((MongoAuthorizationToken) authorizationToken).toDocument());
	}

	public AuthorizationToken find(String tenant, Client client, String code) {
		MongoCollection<Document> collection = mongoClients.get(tenant).getMongoDatabase().getCollection(AUTHORIZATION_TOKEN_COLLECTION);
		Document query = new Document();
		query.put("code", code);
		query.put("clientid", client.getClientId());
		FindIterable<Document> iterable = collection.find(query);
		Document result = iterable.first();
		// Returns null for an unknown code, or for a code issued to another client, since the
		// query needs both fields to match.
		if(result == null) {
			return null;
		}
		return new MongoAuthorizationToken(tenant, result);
	}

	/**
	 * Nothing is persisted here; the caller must pass the result to insert before find can see it.
	 */
	public AuthorizationToken generate(Client client, String username, Set<Scope> initScopes, String redirectURL) {
		return new MongoAuthorizationToken(client, username, initScopes, redirectURL);
	}

	
}
