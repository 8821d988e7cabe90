/*
 * Stores activation tokens in each tenant's "ActivationToken" collection and publishes itself
 * through ActivationTokenStoreFactory between activate and deactivate. generate only builds the
 * token in memory. insert writes it, find reads it back by code and client, and delete removes it
 * by code.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.ActivationToken;
import com.priverix.oauth.api.ActivationTokenStore;
import com.priverix.oauth.api.ActivationTokenStoreFactory;
import com.priverix.oauth.api.Client;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.Map;

import org.bson.Document;

public class MongoActivationTokenStore extends BaseMongoStore implements ActivationTokenStore {
	private static final String ACTIVATION_TOKEN_COLLECTION = "ActivationToken";

	public MongoActivationTokenStore() {
	}
	
	public void activate(Map<String,Object> settings) {
		ActivationTokenStoreFactory.setInstance(this);
	}
	
	public void deactivate(Map<String,Object> settings) {
		ActivationTokenStoreFactory.setInstance(null);
	}

	/**
	 * Both code and clientid must match, so a code issued for one client is not found when it is
	 * looked up with another.
	 */
	public ActivationToken find(String tenant, Client client, String code) {
		MongoCollection<Document> collection = mongoClients.get(tenant).getMongoDatabase().getCollection(ACTIVATION_TOKEN_COLLECTION);
		Document query = new Document();
		query.put("code", code);
		query.put("clientid", client.getClientId());
		FindIterable<Document> iterable = collection.find(query);
		Document first = iterable.first();
		if(first==null) {
			return null;
		}
		return new MongoActivationToken(tenant, first);
	}


	public void delete(String tenant, ActivationToken activationToken) {
		MongoCollection<Document> collection = mongoClients.get(tenant).getMongoDatabase().getCollection(ACTIVATION_TOKEN_COLLECTION);
		String code = activationToken.getCode();
		// Deletion matches on the code alone, without the client id that find also requires.
		collection.deleteOne(new Document("code", code));
	}

	public void insert(String tenant, ActivationToken activationToken) {
		MongoCollection<Document> collection = mongoClients.get(tenant).getMongoDatabase().getCollection(ACTIVATION_TOKEN_COLLECTION);
		// Only MongoActivationToken instances can be inserted, and the cast fails for any other
		// ActivationToken type.
		collection.insertOne(((MongoActivationToken) activationToken).toDocument());
	}


	public ActivationToken generate(Client client, String username) {
		return new MongoActivationToken(client, username);
	}
	
	
}
