/*
 * Resolves scope ids for a tenant by checking the Scope collection, returning a MongoScope built
 * from the id and caching it for up to ten minutes. activate must run first, because it registers
 * the store with ScopeStoreFactory and builds the cache that getScope reads. Client and token
 * loading in this package reach getScope through that factory.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.ScopeStore;
import com.priverix.oauth.api.ScopeStoreFactory;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;

import java.util.Map;
import java.util.Optional;

import org.bson.Document;

public class MongoScopeStore extends BaseMongoStore implements ScopeStore {

	private static final String SCOPE_COLLECTION = "Scope";
	
	/**
	 * At most 10,000 entries, each expiring ten minutes after it is written.
	 */
	private static final String DEFAULT_CACHE_SPEC = "maximumSize=10000,expireAfterWrite=10m";	
	private LoadingCache<CacheKey, Optional<Scope>> cache;

	public void activate(Map<String, Object> settings) {
		ScopeStoreFactory.setInstance(this);
		
		CacheLoader<CacheKey, Optional<Scope>> loader = new CacheLoader<CacheKey, Optional<Scope>>() {
			@Override
			public Optional<Scope> load(CacheKey key) {
				// unknown entries load as empty, so getScope falls through to the database
				return Optional.empty();
			}
		};

		cache = CacheBuilder.from(DEFAULT_CACHE_SPEC)
								.build(loader);
    }

	public void deactivate(Map<String, Object> settings) {
    	ScopeStoreFactory.setInstance(null);
    }
	
	@Override
	public Scope getScope(String tenant, String id) {
		Optional<Scope> cachedScope = cache.getUnchecked(new CacheKey(tenant, id));
		if(cachedScope.isPresent()) {
			return cachedScope.get();
		}
		
		MongoCollection<Document> scopeStoreCollection = mongoClients.get(tenant)
				.getMongoDatabase()
				.getCollection(SCOPE_COLLECTION);
		
		Document scopeDocument = scopeStoreCollection
				.find(new BasicDBObject("id", id), Document.class)
				.first();

		// Ids with no document return null and are not cached, so each later request for them
		// queries the database again.
		if(scopeDocument == null) {
			return null;
		}

		// Only the id is used; no other field of the stored document is read.
		MongoScope result = new MongoScope(id);
		cache.put(new CacheKey(tenant, id), Optional.of(result));
		return result;
	}
}
