/*
 * Keeps password reset tokens in each tenant's PasswordReset collection. generate builds a token
 * in memory and insert stores it. find returns the first token matching both code and client id,
 * while delete removes by code alone. activate and deactivate set and clear the instance held by
 * PasswordResetTokenStoreFactory.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.PasswordResetToken;
import com.priverix.oauth.api.PasswordResetTokenStore;
import com.priverix.oauth.api.PasswordResetTokenStoreFactory;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.Map;

import org.bson.Document;

public class MongoPasswordResetTokenStore extends BaseMongoStore implements PasswordResetTokenStore {

	private static final String PASSWORD_RESET_COLLECTION = "PasswordReset";

	public void activate(Map<String, Object> settings) {
		PasswordResetTokenStoreFactory.setInstance(this);
	}
	
	public void deactivate(Map<String, Object> settings) {
		PasswordResetTokenStoreFactory.setInstance(null);
	}
	
	public PasswordResetToken find(String tenant, Client client, String code) {
		MongoCollection<Document> collection = mongoClients
				.get(tenant)
				.getMongoDatabase()
				.getCollection(PASSWORD_RESET_COLLECTION);
		
		// Matching the client id as well as the code means a code issued for one client is not
		// found through another.
		Document query = new Document();
		query.put("code", code);
		query.put("clientid", client.getClientId());
		FindIterable<Document> iterable = collection.find(query);

		Document first = iterable.first();
		if(first == null) {
			return null;
		} else {
			return new MongoPasswordResetToken(tenant, first);
		}
	}

	public void delete(String tenant, PasswordResetToken passwordResetToken) {
		MongoCollection<Document> collection = mongoClients
				.get(tenant)
				.getMongoDatabase()
				.getCollection(PASSWORD_RESET_COLLECTION);
		
		String code = passwordResetToken.getCode();
		
		// Only the code is matched, so the first document with that code is removed, whatever its
		// client.
		collection.deleteOne(new Document("code", code));
	}

	public void insert(String tenant, PasswordResetToken passwordResetToken) {
		MongoCollection<Document> collection = mongoClients
				.get(tenant)
				.getMongoDatabase()
				.getCollection(PASSWORD_RESET_COLLECTION);
		collection.insertOne(((MongoPasswordResetToken) passwordResetToken).toDocument());
	}

	public PasswordResetToken generate(Client client, String username) {
		return new MongoPasswordResetToken(client, username);
	}
}
