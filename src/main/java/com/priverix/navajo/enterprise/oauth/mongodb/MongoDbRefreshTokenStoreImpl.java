package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.ClientStoreFactory;
import com.priverix.oauth.api.OAuthToken;
import com.priverix.oauth.api.RefreshToken;
import com.priverix.oauth.api.RefreshTokenStore;
import com.priverix.oauth.api.RefreshTokenStoreFactory;
import com.priverix.oauth.api.exception.ClientStoreException;
import com.priverix.oauth.api.exception.RefreshTokenStoreException;
import com.priverix.oauth.api.exception.TokenStoreException;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbRefreshTokenStoreImpl implements RefreshTokenStore {

	/**
	 * Mongo clients keyed by their "name" setting; only the one under dataSourceName is used.
	 */
	private final Map<String,MongoClient> clients = new HashMap<String,MongoClient>();
	private String dataSourceName = null;
	private String collection = null;
	
	private static final Logger logger = LoggerFactory.getLogger(MongoDbRefreshTokenStoreImpl.class);
	
	public void addDataSource(MongoClient mongoClient,Map<String, Object> settings) {
		String name = (String) settings.get("name");
		clients.put(name, mongoClient);
	}

	public void removeDataSource(MongoClient mongoClient,Map<String, Object> settings) {

		String name = (String) settings.get("name");
		clients.remove(name);
	}
	
	public void activate(Map<String, Object> settings) {
		// The instance is registered before the settings are read, matching the order in the
		// authorization store.
		RefreshTokenStoreFactory.setInstance(this);
		dataSourceName = (String) settings.get("tokenstore");
		collection = (String) settings.get("collection");
	}
	
	public void deactivate(Map<String, Object> settings) {
		RefreshTokenStoreFactory.setInstance(null);
		dataSourceName = null;
		collection = null;
	}
	
	public RefreshToken createRefreshToken(OAuthToken token,
			long expireTimestamp) {
		// Creates the token in memory only; insert or update must follow to store it.
		return new MongoRefreshToken(token, expireTimestamp);
	}

	public void insert(RefreshToken token)
			throws RefreshTokenStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new RefreshTokenStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
		Document serial = MongoRefreshToken.toDocument(token);
		codes.insertOne(serial);
	}

	public void update(RefreshToken token)
			throws RefreshTokenStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new RefreshTokenStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
		Document serial = MongoRefreshToken.toDocument(token);
		Document query = new Document("code",token.getCode());
		// Replaces the whole document of the first match with a fresh serialization. When no
		// document has this code, nothing is written.
		codes.replaceOne(query,serial);
	}

	public void delete(RefreshToken token)
			throws RefreshTokenStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new RefreshTokenStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
		// Deletes at most one document carrying this refresh token's code.
		codes.deleteOne(new Document("code",token.getCode()));
	}

	public void delete(OAuthToken token)
			throws RefreshTokenStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new RefreshTokenStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
		// Removes at most one refresh token linked to the access token's code, even if several
		// share it.
		codes.deleteOne(new BasicDBObject("oauthTokenCode", token.getCode()));
	}

	public RefreshToken getRefreshToken(String refreshToken, String clientId,
			String secret) throws RefreshTokenStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new RefreshTokenStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);
		Client client = null;
		try {
			// A client store failure is raised as RefreshTokenStoreException here, while the
			// authorization store returns null in the same case.
			client = ClientStoreFactory.getInstance().getClient(clientId);
		} catch (ClientStoreException e) {
			logger.error("Error: ", e);
			throw new RefreshTokenStoreException("Problem with client store");
		}
		// A null secret passed in never equals a non-null stored secret, so the call returns null.
		if(client!=null && client.getSecret()!=null && client.getSecret().equals(secret)) {
			MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
			// Filters on both code and client id, so a token issued to another client is not
			// returned.
			FindIterable<Document> iterable = codes.find(new BasicDBObject("code", refreshToken).append("clientId", client.getId()));
			Document first = iterable.first();
			if(first!=null) {
				return new MongoRefreshToken(first);
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Throws TokenStoreException rather than RefreshTokenStoreException when the data source is
	 * missing.
	 */
	public RefreshToken getRefreshToken(OAuthToken token) throws TokenStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new TokenStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
		FindIterable<Document> iterable = codes.find(new BasicDBObject("oauthTokenCode", token.getCode()));
		Document first = iterable.first();
		if(first!=null) {
			return new MongoRefreshToken(first);
		}
		return null;
	}

	/**
	 * Returns null when the client cannot be found or the client store fails, but an empty list
	 * when the client exists and has no tokens. No secret is checked.
	 */
	public List<RefreshToken> findTokens(String clientId, Integer userid)
			throws TokenStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new TokenStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);
		Client client = null;
		try {
			client = ClientStoreFactory.getInstance().getClient(clientId);
		} catch (ClientStoreException e) {
			// The exception is only logged; client stays null and the method returns null below.
			logger.error("Error: ", e);
		}
		if(client==null) {
			return null;
		}
		List<RefreshToken> result = new ArrayList<RefreshToken>();
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
		// Uses the clientId parameter as given rather than the id read back from the client.
		Document query = new Document("clientId",clientId);
		// The dotted path matches the "id" field inside the "user" subdocument. With a null
		// userid, Mongo matches documents where that field is null or missing.
		query.append("user.id", userid);
		FindIterable<Document> iterable = codes.find(query);
		for (Document doc : iterable) {
			result.add(new MongoRefreshToken(doc));
		}
		return result;
	}

	/**
	 * Lists refresh tokens for the user across all clients, with no client lookup. An empty result
	 * gives an empty list, never null.
	 */
	public List<RefreshToken> findTokens(Integer userid)
			throws TokenStoreException {
		MongoClient mongo = clients.get(dataSourceName);
		if(mongo==null) {
			throw new TokenStoreException("MongoDb tokenstore hasn't got the expected datasource: "+dataSourceName);
		}
		MongoClient mc = clients.get(dataSourceName);

		List<RefreshToken> result = new ArrayList<RefreshToken>();
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
		Document query = new Document("user.id", userid);
		FindIterable<Document> iterable = codes.find(query);
		// Each matching document is turned into a MongoRefreshToken while the cursor is walked, so
		// all results are loaded into the list before it is returned.
		for (Document doc : iterable) {
			result.add(new MongoRefreshToken(doc));
		}
		return result;
	}

}
