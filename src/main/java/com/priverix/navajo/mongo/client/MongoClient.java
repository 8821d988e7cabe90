package com.priverix.navajo.mongo.client;

import com.mongodb.client.MongoDatabase;

/**
 * A Mongo datasource: one database on one server. As a service it carries the settings "name"
 * and, for a tenant's own datasource, "instance".
 */
public interface MongoClient {

	public MongoDatabase getMongoDatabase();

	/**
	 * Whether the server answers a ping.
	 */
	public boolean isConnected();
}
