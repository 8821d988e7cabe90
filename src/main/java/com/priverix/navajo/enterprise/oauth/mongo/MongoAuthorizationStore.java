/*
 * Keeps OAuth authorization codes in a MongoDB collection and registers itself as the shared
 * AuthorizationStore when activated. Data sources arrive through addDataSource under their "name"
 * setting. activate chooses which one to use ("tokenstore") and which collection ("collection").
 * Each storage method looks up that client by dataSourceName, so activate and the matching
 * addDataSource must both have run first. Codes are created in memory, saved with insert, found by
 * getCode after the client's credentials are checked, and removed with delete.
 */
package com.priverix.navajo.enterprise.oauth.mongo;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.oauth.api.AuthorizationStore;
import com.priverix.oauth.api.AuthorizationStoreFactory;
import com.priverix.oauth.api.AuthorizationToken;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.ClientStoreFactory;
import com.priverix.oauth.api.Scope;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

public class MongoAuthorizationStore implements AuthorizationStore {

	/**
	 * Registered Mongo clients, keyed by the "name" value in each data source's settings.
	 */
	private final Map<String,MongoClient> clients = new HashMap<String,MongoClient>();
	private String dataSourceName = null;
	private String collection = null;
	
	/**
	 * Only builds the token object. Nothing is stored until insert is called with it.
	 */
	public AuthorizationToken createAuthorizationCode(final Client client, final String username, final Set<Scope> scopes,
			final String redirectURI, final long expireTimestamp) {
		return new MongoAuthorizationToken(client, username, scopes, redirectURI, expireTimestamp);
	}
	
	public void delete(final AuthorizationToken authorizationToken) {
		MongoClient mongoClient = clients.get(dataSourceName);
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		// Removes at most one document, the first whose "code" matches. No error is raised when
		// none match.
		codes.deleteOne(new Document("code", authorizationToken.getCode()));
	}

	public void insert(final AuthorizationToken authorizationToken) {
		MongoClient mongoClient = clients.get(dataSourceName);
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		Document serial = MongoAuthorizationToken.toDocument(authorizationToken);
		codes.insertOne(serial);
	}

	/**
	 * Returns null unless the client exists and the given secret exactly equals the stored one. A
	 * null secret on either side is rejected. The query then also matches "clientid", so a code
	 * issued to a different client is never returned.
	 */
	public AuthorizationToken getCode(final String code, final String clientId, final String secret) {
		MongoClient mongoClient = clients.get(dataSourceName);
		Client client = ClientStoreFactory.getInstance().getClient(clientId);
		if(client == null) {
			return null;
		}
		if(secret == null || client.getSecret() == null || !client.getSecret().equals(secret)) {
			return null;
		}
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		Document query = new Document();
		query.put("code", code);
		query.put("clientid", client.getClientId());
		FindIterable<Document> iterable = codes.find(query);
		Document document = iterable.first();
		if(document!=null) {
			return new MongoAuthorizationToken(document);
		}
		return null;
	}

	public void  addDataSource(MongoClient mongoClient, Map<String,Object> settings) {
		String name = (String) settings.get("name");
		this.clients.put(name, mongoClient);
	}

	public void  removeDataSource(MongoClient mongoClient, Map<String,Object> settings) {
		String name = (String) settings.get("name");
		this.clients.remove(name);
	}

	public void activate(Map<String,Object> settings) {
		AuthorizationStoreFactory.setInstance(this);
		dataSourceName = (String) settings.get("tokenstore");
		collection = (String) settings.get("collection");
	}

	public void deactivate(Map<String,Object> settings) {
		// Clearing the factory instance and both settings leaves the store unusable until activate
		// runs again.
		AuthorizationStoreFactory.setInstance(null);
		dataSourceName = null;
		collection = null;
	}

}
