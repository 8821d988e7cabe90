/*
 * Stores OAuth authorization codes as documents in a MongoDB collection and hands itself to
 * AuthorizationStoreFactory on activation. Mongo clients arrive by name through addDataSource, and
 * activate picks the one to use from the "tokenstore" setting and the collection from the
 * "collection" setting. Each of delete, insert and getCode looks up that client first and throws
 * AuthorizationStoreException when no client is registered under the chosen name. getCode also
 * checks the caller's client id and secret against ClientStoreFactory before querying.
 */
package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.oauth.api.AuthorizationCode;
import com.priverix.oauth.api.AuthorizationStore;
import com.priverix.oauth.api.AuthorizationStoreFactory;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.ClientStoreFactory;
import com.priverix.oauth.api.OauthUser;
import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.exception.AuthorizationStoreException;
import com.priverix.oauth.api.exception.ClientStoreException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbAuthorizationStoreImpl implements AuthorizationStore {
	private static final Logger logger = LoggerFactory.getLogger(MongoDbAuthorizationStoreImpl.class);
	/**
	 * Mongo clients keyed by the "name" setting they were added with; only the entry whose key
	 * equals dataSourceName is read.
	 */
	private final Map<String,MongoClient> clients = new HashMap<String,MongoClient>();
	/**
	 * Set by activate and cleared by deactivate; while it matches no registered name, every store
	 * operation throws.
	 */
	private String dataSourceName = null;
	private String collection = null;
	
	/**
	 * Builds the code object in memory only; nothing reaches Mongo until insert is called with it.
	 */
	public AuthorizationCode createAuthorizationCode(Client client, OauthUser user,
			Set<Scope> scopes, String redirectURI, long expireTimestamp) {
		return new MongoAuthorizationCode(client, user, scopes, redirectURI,expireTimestamp);
	}

	/**
	 * Removes at most one document whose "code" field equals the code; when none matches, nothing
	 * changes and no error is raised.
	 */
	public void delete(AuthorizationCode authorizationCode) throws AuthorizationStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new AuthorizationStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
		codes.deleteOne(new Document("code",authorizationCode.getCode()));
	}

	public void insert(AuthorizationCode authorizationCode) throws AuthorizationStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new AuthorizationStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
		Document serial = MongoAuthorizationCode.toDocument(authorizationCode);
		codes.insertOne(serial);
	}

	/**
	 * Only a missing data source throws; a client store failure, unknown client, null or wrong
	 * secret, or no matching document all return null.
	 */
	public AuthorizationCode getCode(String code, String clientId, String secret) throws AuthorizationStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new AuthorizationStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);
		Client client = null;
		try {
			client = ClientStoreFactory.getInstance().getClient(clientId);
		} catch (ClientStoreException e) {
			logger.error("Unable to retrieve client for {}", clientId, e);
			return null;
		}
		// The secret must equal the client's stored secret exactly, and a null on either side
		// fails.
		if(client!=null && secret!=null && client.getSecret()!=null && client.getSecret().equals(secret)) {
			MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
			Document query = new Document();
			query.put("code", code);
			// The query also filters on the client id, so code "abc" stored for client "c2" is not
			// found when "c1" asks for it, even with c1's correct secret.
			query.put("clientId", client.getId());
			FindIterable<Document> iterable = codes.find(query);
			Document document = iterable.first();
			if(document!=null) {
				return new MongoAuthorizationCode(document);
			}
			return null;
		} else {
			return null;
		}
	}

	public void addDataSource(MongoClient mongoClient,Map<String, Object> settings) {
		String name = (String) settings.get("name");
		// A second data source with the same name replaces the first.
		clients.put(name, mongoClient);
	}

	public void removeDataSource(MongoClient mongoClient,Map<String, Object> settings) {

		String name = (String) settings.get("name");
		clients.remove(name);
	}
	
	public void activate(Map<String, Object> settings) {
		// Registration happens before the settings are read, so the factory can hand out this
		// store slightly before dataSourceName and collection are set.
		AuthorizationStoreFactory.setInstance(this);
		dataSourceName = (String) settings.get("tokenstore");
		collection = (String) settings.get("collection");
	}
	
	public void deactivate(Map<String, Object> settings) {
		// Clears the factory instance along with the settings, so later lookups through the
		// factory get null.
		AuthorizationStoreFactory.setInstance(null);
		dataSourceName = null;
		collection = null;
	}
}
