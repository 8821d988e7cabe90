/*
 * Looks up applications by tenant and application id, with a cache in front of the "Application"
 * collection. activate must build the cache before find is called. A cache miss loads
 * Optional.empty, which find treats as a signal to query the database. A found application then
 * overwrites that entry, so later lookups skip Mongo until the entry expires.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Application;
import com.priverix.oauth.api.ApplicationStore;
import com.priverix.oauth.api.ApplicationStoreFactory;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.Map;
import java.util.Optional;

import org.bson.Document;

public class MongoApplicationStore extends BaseMongoStore implements ApplicationStore {
	
	private static final String APPLICATION_COLLECTION = "Application";
	/**
	 * Guava cache spec: at most 10000 entries, and each entry is dropped ten minutes after it was
	 * written.
	 */
	private static final String DEFAULT_CACHE_SPEC = "maximumSize=10000,expireAfterWrite=10m";

	private LoadingCache<BaseMongoStore.CacheKey, Optional<Application>> cache;

	public void activate(Map<String,Object> settings) {
		ApplicationStoreFactory.setInstance(this);
		cache = CacheBuilder.from(DEFAULT_CACHE_SPEC)
				.build(new CacheLoader<BaseMongoStore.CacheKey, Optional<Application>>() {
					@Override
					public Optional<Application> load(CacheKey key){
						// The loader never queries Mongo; an empty Optional only marks an
						// application that has not been cached yet.
						return Optional.empty();
					}
				});
	}
	
	public void deactivate(Map<String,Object> settings) {
		ApplicationStoreFactory.setInstance(null);
	}

	@Override
	public Application find(String tenant, String applicationId) {
		Optional<Application> cachedApplication = cache.getUnchecked(new BaseMongoStore.CacheKey(tenant, applicationId));
		if(cachedApplication.isPresent()) {
			return cachedApplication.get();
		}
		MongoCollection<Document> collection = mongoClients.get(tenant).getMongoDatabase().getCollection(APPLICATION_COLLECTION);
		Document query = new Document();
		query.put("applicationid", applicationId);
		FindIterable<Document> iterable = collection.find(query);
		Document first = iterable.first();
		// An application that does not exist is never cached as found, so its key keeps the empty
		// marker and each later call queries the database again.
		if(first==null) {
			return null;
		}
		Application result = new MongoApplication(first);
		cache.put(new CacheKey(tenant, applicationId), Optional.of(result));
		return result;
	}

	

	
}
