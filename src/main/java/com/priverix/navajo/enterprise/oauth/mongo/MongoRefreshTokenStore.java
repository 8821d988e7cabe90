package com.priverix.navajo.enterprise.oauth.mongo;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.oauth.api.AccessToken;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.ClientStoreFactory;
import com.priverix.oauth.api.RefreshToken;
import com.priverix.oauth.api.RefreshTokenStore;
import com.priverix.oauth.api.RefreshTokenStoreFactory;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public class MongoRefreshTokenStore implements RefreshTokenStore {

	private final Map<String,MongoClient> clients = new HashMap<String,MongoClient>();
	private String dataSourceName = null;
	private String collection = null;
	
	public void  addDataSource(MongoClient mongoClient, Map<String,Object> settings) {
		String name = (String) settings.get("name");
		this.clients.put(name, mongoClient);
	}

	public void  removeDataSource(MongoClient mongoClient, Map<String,Object> settings) {
		String name = (String) settings.get("name");
		this.clients.remove(name);
	}

	public void activate(Map<String,Object> settings) {
		RefreshTokenStoreFactory.setInstance(this);
		dataSourceName = (String) settings.get("tokenstore");
		collection = (String) settings.get("collection");
	}

	public void deactivate(Map<String,Object> settings) {
		RefreshTokenStoreFactory.setInstance(null);
		dataSourceName = null;
		collection = null;
	}
	
	/**
	 * Only builds the object. Use insert to save it.
	 */
	public RefreshToken createRefreshToken(AccessToken token, long expireTimestamp) {
		return new MongoRefreshToken(token, expireTimestamp);
	}
	
	public void insert(RefreshToken token) {
		MongoClient mongoClient = clients.get(dataSourceName);
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		Document serial = MongoRefreshToken.toDocument(token);
		codes.insertOne(serial);
	}
	
	/**
	 * Replaces the whole document whose "code" matches with a new serialization. There is no
	 * upsert, so an unknown code changes nothing.
	 */
	public void update(RefreshToken token) {
		MongoClient mongoClient = clients.get(dataSourceName);
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		Document serial = MongoRefreshToken.toDocument(token);
		Document query = new Document("code", token.getCode());
		codes.replaceOne(query, serial);
	}
	
	public void delete(RefreshToken token) {
		MongoClient mongoClient = clients.get(dataSourceName);
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		codes.deleteOne(new Document("code", token.getCode()));
	}
	
	/**
	 * Deletes the refresh token linked to this access token through "oauthtokencode", not through
	 * the refresh token's own code.
	 */
	public void delete(AccessToken token) {
		MongoClient mongoClient = clients.get(dataSourceName);
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		codes.deleteOne(new BasicDBObject("oauthtokencode", token.getCode()));		
	}
	
	/**
	 * Returns null if the client is unknown, the secret differs, or no document has this code. A
	 * token found under the code is also rejected when it belongs to a different client than the
	 * caller's.
	 */
	public RefreshToken getRefreshToken(String refreshToken, String clientId, String secret) {
		MongoClient mongoClient = clients.get(dataSourceName);
		Client client = ClientStoreFactory.getInstance().getClient(clientId);
		if(client==null || !client.getSecret().equals(secret)) {
			return null;
		}
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		FindIterable<Document> iterable = codes.find(new BasicDBObject("code",refreshToken));
		Document first = iterable.first();
		if(first!=null) {
			RefreshToken result = new MongoRefreshToken(first);
			if(!client.getClientId().equals(result.getClientId())) {
				return null;
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Does not check any client or secret. It returns the first token linked to the access token's
	 * code, or null.
	 */
	public RefreshToken getRefreshToken(AccessToken token) {
		MongoClient mongoClient = clients.get(dataSourceName);
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		FindIterable<Document> iterable = codes.find(new BasicDBObject("oauthtokencode",token.getCode()));
		Document first = iterable.first();
		if(first!=null) {
			return new MongoRefreshToken(first);
		}
		return null;
	}

	/**
	 * Returns null, not an empty list, when the client id is unknown. Otherwise it returns every
	 * token whose "clientId" and "username" fields match, which may be none.
	 */
	public List<RefreshToken> findTokens(String clientId, String username) {
		MongoClient mongoClient = clients.get(dataSourceName);
		Client client = ClientStoreFactory.getInstance().getClient(clientId);
		if(client==null) {
			return null;
		}
		List<RefreshToken> result = new ArrayList<>();
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		Document query = new Document("clientId", clientId);
		query.append("username", username);
		FindIterable<Document> iterable = codes.find(query);
		for (Document doc : iterable) {
			result.add(new MongoRefreshToken(doc));
		}
		return result;
	}

	/**
	 * Returns every stored token whose "username" field matches, with no client check. The result
	 * is an empty list when none match.
	 */
	public List<RefreshToken> findTokens(String username) {
		MongoClient mongoClient = clients.get(dataSourceName);
		List<RefreshToken> result = new ArrayList<>();
		MongoCollection<Document> codes = mongoClient.getMongoDatabase().getCollection(collection);
		Document query = new Document("username", username);
		FindIterable<Document> iterable = codes.find(query);
		for (Document doc : iterable) {
			result.add(new MongoRefreshToken(doc));
		}
		return result;
	}
	
}
