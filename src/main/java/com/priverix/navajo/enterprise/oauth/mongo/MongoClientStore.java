/*
 * Looks up OAuth clients in MongoDB and puts a Guava cache in front of the lookups. The store
 * registers itself as the shared ClientStore on activate. getClient reads the "Client" collection
 * of the data source registered as "aaa", joins in the matching "Application" document, and builds
 * a MongoOAuthClient from the two. Found clients stay cached, so changes in Mongo show up only
 * after an entry expires.
 */
package com.priverix.navajo.enterprise.oauth.mongo;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.ClientStore;
import com.priverix.oauth.api.ClientStoreFactory;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bson.Document;

public class MongoClientStore implements ClientStore {
	// TODO Move to properties
	private static final String DEFAULT_CACHE_SPEC = "maximumSize=10000,expireAfterWrite=10m";

	private final Map<String,MongoClient> mongoClients = new HashMap<String,MongoClient>();
	/**
	 * Built in activate, so getClient needs activate to have run first.
	 */
	private LoadingCache<String, Optional<Client>> cache;

	private static final String AAA_DATA_SOURCE = "aaa";
	private static final String AAA_COLLECTION_APPLICATION = "Application";
	private static final String AAA_COLLECTION_CLIENT = "Client";

	/**
	 * Adds the data source.
	 */
	public void  addDataSource(MongoClient mongoClient, Map<String,Object> settings) {
		String name = (String) settings.get("name");
		this.mongoClients.put(name, mongoClient);
	}

	/**
	 * Removes the data source.
	 */
	public void  removeDataSource(MongoClient mongoClient, Map<String,Object> settings) {
		String name = (String) settings.get("name");
		this.mongoClients.remove(name);
	}

	public void activate(Map<String,Object> settings) {
		ClientStoreFactory.setInstance(this);
		cache = CacheBuilder.from(DEFAULT_CACHE_SPEC).build(
	        new CacheLoader<String, Optional<Client>>() {
	          @Override
	          public Optional<Client> load(final String key) {
	            return Optional.empty();
	          }
	        });
	}
	
	public void deactivate(Map<String,Object> settings) {
		ClientStoreFactory.setInstance(null);
	}
	
	
	/**
	 * Looks up a client by id
	 */
	@Override
    public Client getClient(final String clientId) {
    	// An empty result means either not yet fetched or fetched and not found. Both fall through
    	// to a Mongo query, so unknown ids are queried again on every call.
    	Optional<Client> cachedClient = cache.getUnchecked(clientId);
    	if(cachedClient.isPresent()) {
    		return cachedClient.get();
    	}
    	// The data source is always the one registered under the fixed name "aaa", whatever the
    	// activate settings are.
    	MongoClient aaaMongoClient = mongoClients.get(AAA_DATA_SOURCE);
    	MongoCollection<Document> clientStoreCollection = aaaMongoClient.getMongoDatabase().getCollection(AAA_COLLECTION_CLIENT);
    	Document clientDocument = clientStoreCollection.find(new BasicDBObject("clientid", clientId), Document.class).first();

    	if(clientDocument != null) {
    		// The client document must have an "application" field, whose string form selects the
    		// application document.
    		String application = clientDocument.get("application").toString();
    		MongoCollection<Document> applicationCollection = aaaMongoClient.getMongoDatabase().getCollection(AAA_COLLECTION_APPLICATION);
    		Document applicationDocument = applicationCollection.find(new BasicDBObject("application", application), Document.class).first();
    		Client result = new MongoOAuthClient(clientDocument,applicationDocument);
    		// Replaces the empty placeholder, so the next calls within 10 minutes skip Mongo.
    		cache.put(clientId, Optional.of(result));
    		return result;
    	}
    	return null;
	}
}
