/*
 * Stores refresh tokens in each tenant's RefreshToken collection. generate builds one in memory
 * from an access token, insert writes it and find looks it up by code. The two delete methods
 * remove one either by its own code or by the code of the access token it belongs to. activate and
 * deactivate register and clear the RefreshTokenStoreFactory instance.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.AccessToken;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.RefreshToken;
import com.priverix.oauth.api.RefreshTokenStore;
import com.priverix.oauth.api.RefreshTokenStoreFactory;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.Map;

import org.bson.Document;

public class MongoRefreshTokenStore extends BaseMongoStore implements RefreshTokenStore {

	private static final String REFRESH_TOKEN_COLLECTION = "RefreshToken";

	public void activate(Map<String, Object> settings) {
		RefreshTokenStoreFactory.setInstance(this);
	}
	public void deactivate(Map<String, Object> settings) {
		RefreshTokenStoreFactory.setInstance(null);
	}
	
	public RefreshToken generate(Client client, AccessToken accessToken) {
		return new MongoRefreshToken(client, accessToken);
	}
	
	public void insert(String tenant, RefreshToken refreshToken) {
		MongoCollection<Document> collection = mongoClients
				.get(tenant)
				.getMongoDatabase()
				.getCollection(REFRESH_TOKEN_COLLECTION);
		collection.insertOne(((MongoRefreshToken) refreshToken).toDocument());
	}

	public void delete(String tenant, RefreshToken refreshToken) {
		MongoCollection<Document> codes = mongoClients.get(tenant).getMongoDatabase().getCollection(REFRESH_TOKEN_COLLECTION);
		codes.deleteOne(new Document("code", refreshToken.getCode()));
	}

	public void delete(String tenant, AccessToken accessToken) {
		MongoCollection<Document> codes = mongoClients.get(tenant).getMongoDatabase().getCollection(REFRESH_TOKEN_COLLECTION);
		// Removes the refresh token issued with a given access token without needing the refresh
		// code; only the first match is deleted.
		codes.deleteOne(new BasicDBObject("accesstokencode", accessToken.getCode()));
	}

	public RefreshToken find(String tenant, Client client, String refreshTokenCode) {
		MongoCollection<Document> codes = mongoClients.get(tenant).getMongoDatabase().getCollection(REFRESH_TOKEN_COLLECTION);
		// The query matches on code only, and the first document returned is used.
		FindIterable<Document> iterable = codes.find(new BasicDBObject("code", refreshTokenCode));
		
		Document first = iterable.first();
		if(first == null) {
			return null;
		} else {
			return new MongoRefreshToken(tenant, first);
		}
	}
}
