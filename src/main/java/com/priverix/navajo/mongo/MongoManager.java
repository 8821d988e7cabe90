package com.priverix.navajo.mongo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.priverix.navajo.mongo.client.MongoClient;

/**
 * The registry of the Mongo datasources, by name and tenant ("instance"). A datasource without a
 * tenant serves every tenant that has none of its own under that name. As a component it binds
 * the MongoClient services into the one registry getInstance() hands out.
 */
public class MongoManager {

	private static final MongoManager instance = new MongoManager();

	private static final Map<String, MongoClient> clients = new ConcurrentHashMap<>();

	public static MongoManager getInstance() {
		return instance;
	}

	private static String key(String tenant, String name) {
		return (tenant == null ? "" : tenant) + "/" + name;
	}

	public void addMongoClient(MongoClient client, Map<String, Object> settings) {
		clients.put(key((String) settings.get("instance"), (String) settings.get("name")), client);
	}

	public void removeMongoClient(MongoClient client, Map<String, Object> settings) {
		clients.remove(key((String) settings.get("instance"), (String) settings.get("name")), client);
	}

	public MongoClient getMongoClient(String name) {
		return clients.get(key(null, name));
	}

	public MongoClient getMongoClient(String tenant, String name) {
		MongoClient own = tenant == null ? null : clients.get(key(tenant, name));
		return own != null ? own : getMongoClient(name);
	}
}
