/*
 * Keeps one MongoClient per tenant for the token and application stores that extend it, keyed by
 * the "instance" entry of the settings passed when a client is added or removed. Subclasses
 * resolve the tenant's database through this map on each call. CacheKey pairs a tenant with an id
 * so that cached lookups from different tenants stay apart.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.navajo.mongo.client.MongoClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class BaseMongoStore  {
	protected Map<String,MongoClient> mongoClients = new HashMap<>();

	public void addMongoClient(MongoClient mongoClient, Map<String,Object> settings) {
		String tenant = (String) settings.get("instance");
		// A second client for the same tenant replaces the first, and a missing "instance" entry
		// stores the client under a null key.
		mongoClients.put(tenant, mongoClient);
	}


	public void removeMongoClient(MongoClient mongoClient, Map<String,Object> settings) {
		String tenant = (String) settings.get("instance");
		mongoClients.remove(tenant);
	}
	
	public class CacheKey {
		
		private final String tenant;
		private final String id;

		public CacheKey(String tenant, String id) {
			this.tenant = tenant;
			this.id = id;
		}
		 
		@Override
		public int hashCode() {
			final int prime = 31;
			return prime + Objects.hash(id, tenant);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			CacheKey other = (CacheKey) obj;
			if (Objects.equals(id, other.id) && Objects.equals(tenant, other.tenant))
				return true;
			return false;
		}
	}
	
}
