/*
 * Persists helpdesk tokens in each tenant's HelpdeskToken collection. generate only builds a token
 * in memory; insert writes it, find fetches it by target user and client, and delete removes it by
 * code. activate registers the store with HelpdeskTokenStoreFactory and deactivate clears that
 * registration.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.HelpdeskToken;
import com.priverix.oauth.api.HelpdeskTokenStore;
import com.priverix.oauth.api.HelpdeskTokenStoreFactory;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.Map;

import org.bson.Document;

public class MongoHelpdeskTokenStore extends BaseMongoStore implements HelpdeskTokenStore {

	private static final String HELPDESK_TOKEN_COLLECTION = "HelpdeskToken";

	public void activate(Map<String, Object> settings) {
		HelpdeskTokenStoreFactory.setInstance(this);
	}
	
	public void deactivate(Map<String, Object> settings) {
		HelpdeskTokenStoreFactory.setInstance(null);
	}

	public void delete(String tenant, HelpdeskToken helpdeskToken) {
		MongoCollection<Document> codes = mongoClients.get(tenant).getMongoDatabase().getCollection(HELPDESK_TOKEN_COLLECTION);
		// deleteOne removes at most one document whose code matches.
		codes.deleteOne(new Document("code", helpdeskToken.getCode()));
	}

	public void insert(String tenant, HelpdeskToken helpdeskToken) {
		MongoCollection<Document> codes = mongoClients.get(tenant).getMongoDatabase().getCollection(HELPDESK_TOKEN_COLLECTION);
		// The cast accepts only MongoHelpdeskToken instances; any other HelpdeskToken throws
		// ClassCastException.
		codes.insertOne(((MongoHelpdeskToken) helpdeskToken).toDocument());
	}

	public HelpdeskToken find(String tenant, Client client, String targetUsername) {
		MongoCollection<Document> collection = mongoClients.get(tenant).getMongoDatabase().getCollection(HELPDESK_TOKEN_COLLECTION);

		Document query = new Document();
		query.put("targetusername", targetUsername);
		query.put("clientid", client.getClientId());

		// Both fields must match, and when several documents match only the first returned is
		// used.
		FindIterable<Document> iterable = collection.find(query);
		Document result = iterable.first();
		
		if(result == null) {
			return null;
		} else {
			return new MongoHelpdeskToken(tenant, result);
		}
	}
	
	public HelpdeskToken generate(Client client, String username, String targetUsername, String reason) {
		// Nothing is stored until insert is called with the result.
		return new MongoHelpdeskToken(client, username, targetUsername, reason);
	}
}
