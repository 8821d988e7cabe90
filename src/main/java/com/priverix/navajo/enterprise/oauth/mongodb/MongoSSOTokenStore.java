/*
 * Keeps SSO tokens in a MongoDB collection without caching. Each operation looks up the client
 * named by the "tokenstore" setting and uses the "collection" setting, both read in activate. If
 * that data source is not registered, the operation logs a warning and throws a
 * TokenStoreException with no message. Documents are converted through MongoSSOToken in both
 * directions.
 */
package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.oauth.api.OauthUser;
import com.priverix.oauth.api.SSOToken;
import com.priverix.oauth.api.SSOTokenStore;
import com.priverix.oauth.api.SSOTokenStoreFactory;
import com.priverix.oauth.api.exception.TokenStoreException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoSSOTokenStore implements SSOTokenStore {

	private static final Logger logger = LoggerFactory.getLogger(MongoSSOTokenStore.class);
	
	/**
	 * MongoDB clients keyed by each data source's "name" setting; only the one named by
	 * dataSourceName is used.
	 */
	private final Map<String, MongoClient> clients = new HashMap<>();

	private String dataSourceName = null;
	private String collection = null;
	
	public MongoSSOTokenStore() {}

	/**
	 * Registers this instance as the factory's SSO token store and fixes the data source name and
	 * collection until deactivate.
	 */
	public void activate(Map<String, Object> settings) {
		SSOTokenStoreFactory.setInstance(this);
		this.dataSourceName = (String) settings.get("tokenstore");
		this.collection = (String) settings.get("collection");
	}
	
	public void deactivate(Map<String, Object> settings) {
		SSOTokenStoreFactory.setInstance(null);
		this.dataSourceName = null;
		this.collection = null;
	}

	public void addDataSource(com.priverix.navajo.mongo.client.MongoClient mongoClient, Map<String, Object> settings) {
		String name = (String) settings.get("name");
		this.clients.put(name, mongoClient);
	}

	public void removeDataSource(com.priverix.navajo.mongo.client.MongoClient mongoClient, Map<String, Object> settings) {
		String name = (String) settings.get("name");
		this.clients.remove(name);
	}

	
	/**
	 * Builds the token in memory only; it is persisted by insertSSOToken.
	 */
	@Override
	public SSOToken createSSOToken(String clientId, OauthUser user, long expireAt, String code) {
		return new MongoSSOToken(clientId, user, expireAt, code);
	}


	@Override
	public void insertSSOToken(SSOToken token) throws TokenStoreException {
		MongoClient mongo = this.clients.get(this.dataSourceName);
		if (mongo == null) {
			logger.warn("MongoSSOTokenStore hasn't got the expected datasource: {}", this.dataSourceName);
			throw new TokenStoreException();
		}
		
		MongoClient mc = this.clients.get(this.dataSourceName);
		MongoCollection<Document> coll = mc.getMongoDatabase().getCollection(this.collection);
		coll.insertOne(MongoSSOToken.toDocument(token));
	}

	/**
	 * Deletes at most one document with the given code.
	 */
	@Override
	public void deleteSSOToken(String code) throws TokenStoreException {
		MongoClient mongo = this.clients.get(this.dataSourceName);
		if (mongo == null) {
			logger.warn("MongoSSOTokenStore hasn't got the expected datasource: {}", this.dataSourceName);
			throw new TokenStoreException();
		}
			
		MongoClient mc = this.clients.get(this.dataSourceName);
		MongoCollection<Document> coll = mc.getMongoDatabase().getCollection(this.collection);
		coll.deleteOne(new Document("code", code));
	}

	/**
	 * Returns the first document with this code as a token, or null when none exists; expiry is
	 * left to the caller through isExpired.
	 */
	@Override
	public SSOToken getSSOToken(String code) throws TokenStoreException {
		MongoClient mongo = this.clients.get(this.dataSourceName);
		if (mongo == null) {
			logger.warn("MongoSSOTokenStore hasn't got the expected datasource: {}", this.dataSourceName);
			throw new TokenStoreException();
		}

		MongoClient mc = this.clients.get(this.dataSourceName);
		MongoCollection<Document> coll = mc.getMongoDatabase().getCollection(this.collection);
		Document result = coll.find(new Document("code", code)).first();
		if(result == null)
			return null;
		
		return new MongoSSOToken(result);
	}

	/**
	 * A token matches only if both its username and its userId equal the user's, so a document
	 * with the same id but another username is left out.
	 */
	@Override
	public List<SSOToken> getSSOTokens(OauthUser user) throws TokenStoreException {
		MongoClient mongo = this.clients.get(this.dataSourceName);
		List<SSOToken> result = new ArrayList<SSOToken>();
		if (mongo == null) {
			logger.warn("MongoSSOTokenStore hasn't got the expected datasource: {}", this.dataSourceName);
			throw new TokenStoreException();
		}
		
		MongoClient mc = this.clients.get(this.dataSourceName);
		MongoCollection<Document> coll = mc.getMongoDatabase().getCollection(this.collection);
		Document query = new Document();
		query.put("username", user.getUsername());
		query.put("userId", user.getUserId());
		FindIterable<Document> mongoResult = coll.find(query);
		MongoCursor<Document> it = mongoResult.iterator();
		
		while(it.hasNext()) {
			result.add(new MongoSSOToken((Document) it.next()));
		}
		
		return result;
	}

}
