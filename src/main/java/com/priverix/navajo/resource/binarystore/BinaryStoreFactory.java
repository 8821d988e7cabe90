package com.priverix.navajo.resource.binarystore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the binary stores, by tenant ("instance") and name; as a component it binds the
 * BinaryStore services. A store without a tenant serves every tenant without one of its own.
 */
public class BinaryStoreFactory {

	private static final BinaryStoreFactory instance = new BinaryStoreFactory();
	private static final Map<String, BinaryStore> stores = new ConcurrentHashMap<>();

	public static BinaryStoreFactory getInstance() {
		return instance;
	}

	private static String key(Object tenant, Object name) {
		return (tenant == null ? "" : tenant) + "/" + (name == null ? "" : name);
	}

	public void addBinaryStore(BinaryStore store, Map<String, Object> settings) {
		stores.put(key(settings.get("instance"), settings.get("name")), store);
	}

	public void removeBinaryStore(BinaryStore store, Map<String, Object> settings) {
		stores.remove(key(settings.get("instance"), settings.get("name")), store);
	}

	public BinaryStore getBinaryStore(String tenant) {
		return getBinaryStore(null, tenant);
	}

	public BinaryStore getBinaryStore(String name, String tenant) {
		BinaryStore own = tenant == null ? null : stores.get(key(tenant, name));
		BinaryStore store = own != null ? own : stores.get(key(null, name));
		if (store == null) {
			throw new IllegalStateException("No binary store " + (name == null ? "" : name) + " for tenant " + tenant);
		}
		return store;
	}
}
