/*
 * Finds OAuth clients by tenant and client id. It reads the client record and its application
 * record from that tenant's database and caches the built Client for up to ten minutes. activate
 * must run before find, because it registers the store with ClientStoreFactory and creates the
 * cache; deactivate only clears the registration. Lookups that find no record return null and are
 * not cached, so each repeat queries the database again.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.ClientStore;
import com.priverix.oauth.api.ClientStoreFactory;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;

import java.util.Map;
import java.util.Optional;

import org.bson.Document;

public class MongoClientStore extends BaseMongoStore implements ClientStore {

	private static final String CLIENT_COLLECTION = "Client";
	private static final String APPLICATION_COLLECTION = "Application";
	
	/**
	 * Guava cache spec with at most 10,000 entries, each evicted ten minutes after it was written,
	 * so a changed client record is seen within ten minutes.
	 */
	private static final String DEFAULT_CACHE_SPEC = "maximumSize=10000,expireAfterWrite=10m";	
	/**
	 * Holds Optional values so that a miss can be stored as empty instead of making the load fail.
	 */
	private LoadingCache<CacheKey, Optional<Client>> cache;
	
	public void activate(Map<String, Object> settings) {
		ClientStoreFactory.setInstance(this);
		
		CacheLoader<CacheKey, Optional<Client>> loader = new CacheLoader<CacheKey, Optional<Client>>() {
			@Override
			public Optional<Client> load(CacheKey key) {
				// unknown entries load as empty, so find falls through to the database
				return Optional.empty();
			}
		};

		cache = CacheBuilder.from(DEFAULT_CACHE_SPEC)
								.build(loader);
	}
	public void deactivate(Map<String, Object> settings) {
		ClientStoreFactory.setInstance(null);
	}
	
	@Override
	public Client find(String tenant, String clientId) {	
		// On a miss the loader runs and stores an empty Optional; the put below replaces it once
		// the record is found.
		Optional<Client> cachedClient = cache.getUnchecked(new CacheKey(tenant, clientId));
		if(cachedClient.isPresent()) {
			return cachedClient.get();
		}
		
		// An unknown tenant is reported as an error rather than returned as null.
		com.priverix.navajo.mongo.client.MongoClient mongoClient = mongoClients.get(tenant);
		if(mongoClient == null) {
			throw new RuntimeException("Could not find mongo client for: " + tenant);
		}
		MongoCollection<Document> clientStoreCollection = mongoClient
				.getMongoDatabase()
				.getCollection(CLIENT_COLLECTION);

		Document clientDocument = clientStoreCollection
				.find(new BasicDBObject("clientid", clientId), Document.class)
				.first();

		if(clientDocument != null) {
			// toString accepts whatever type applicationid is stored as; a record without that key
			// throws NullPointerException here.
			String applicationId = clientDocument.get("applicationid").toString();
			
			MongoCollection<Document> applicationCollection = mongoClient
					.getMongoDatabase()
					.getCollection(APPLICATION_COLLECTION);
			Document applicationDocument = applicationCollection
					.find(new BasicDBObject("applicationid", applicationId), Document.class).first();
			
			Client result = new MongoClient(clientDocument, applicationDocument);
			// Stored under an equal tenant and id key, so a find within the next ten minutes
			// returns this same instance without a query.
			cache.put(new CacheKey(tenant, clientId), Optional.of(result));

			return result;
		} else {
			return null;
		}
	}
}
