/*
 * Records which scopes a user has accepted for a client, one MongoDB document per (username,
 * clientid) pair holding a "scope" list of scope ids. The store registers itself as the shared
 * ScopeAcceptanceStore on activate, which reads the "tokenstore" data source name and the
 * "collection" setting. setAcceptedScopesFor overwrites or creates the pair's document.
 * hasAcceptedScopesFor compares that document to a requested set.
 */
package com.priverix.navajo.enterprise.oauth.mongo;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.ScopeAcceptanceStore;
import com.priverix.oauth.api.ScopeAcceptanceStoreFactory;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoScopeAcceptanceStore implements ScopeAcceptanceStore {

	private static final Logger logger = LoggerFactory.getLogger(MongoAuthorizationStore.class);

	private final Map<String,MongoClient> clients = new HashMap<String,MongoClient>();
	private String dataSourceName = null;
	private String collection = null;
	
	public void  addDataSource(MongoClient mongoClient, Map<String,Object> settings) {
		String name = (String) settings.get("name");
		this.clients.put(name, mongoClient);
	}

	public void  removeDataSource(MongoClient mongoClient, Map<String,Object> settings) {
		String name = (String) settings.get("name");
		this.clients.remove(name);
	}

	public void activate(Map<String,Object> settings) {
		ScopeAcceptanceStoreFactory.setInstance(this);
		dataSourceName = (String) settings.get("tokenstore");
		collection = (String) settings.get("collection");
	}

	public void deactivate(Map<String,Object> settings) {
		ScopeAcceptanceStoreFactory.setInstance(null);
		dataSourceName = null;
		collection = null;
	}
	
	
	/**
	 * True only when the stored list matches the request exactly. If [read, write] is stored, a
	 * request for {read} fails the size check, and a request for {read, admin} fails the contains
	 * check. False when the pair has no document.
	 */
	public boolean hasAcceptedScopesFor(String username, Client client, Set<Scope> scopes) {
		MongoClient mongoClient = clients.get(dataSourceName);
        MongoCollection<Document> coll = mongoClient.getMongoDatabase().getCollection(collection);
        Document queryDoc = new Document();
        queryDoc.put("username", username);
        queryDoc.put("clientid", client.getClientId());
        Document result = coll.find(queryDoc).first();

        if (result == null) {
        	return false;
        }
        
        // The "scope" field is read as an ArrayList of scope ids, the form setAcceptedScopesFor
        // writes.
        ArrayList<String> mongoScopes = (ArrayList<String>) result.get("scope");
		if (mongoScopes.size() != scopes.size()) {
			return false;
		}
		
		for (Scope aScope : scopes) {
			if (!mongoScopes.contains(aScope.getId())) {
				return false;
			}
		}
		
		return true;
	}

	public void setAcceptedScopesFor(String username, Client client, Set<Scope> scopes) {
		MongoClient mongo = clients.get(dataSourceName);
        // With no registered client under dataSourceName, the method logs a warning and returns,
        // so no acceptance is saved.
        if (mongo == null) {
        	logger.warn("MongoScopeAcceptanceStore hasn't got the expected datasource: {}",dataSourceName);
        	return;
        }
           
        ArrayList<String> mongoScopes = new ArrayList<>();
        for (Scope c: scopes){
            mongoScopes.add(c.getId());
        }

        MongoClient mc = clients.get(dataSourceName);
        Document queryDoc = new Document();
        queryDoc.put("username", username);
        queryDoc.put("clientid", client.getClientId());

        Document updateDoc = new Document();
        updateDoc.put("username", username);
        updateDoc.put("clientid", client.getClientId());
        updateDoc.put("scope", mongoScopes);
        MongoCollection<Document> coll = mc.getMongoDatabase().getCollection(collection);
        
        // With upsert on, replaceOne inserts the document when the pair has none. Otherwise it
        // replaces the stored scope list completely, so scopes left out of the new set are no
        // longer accepted.
        ReplaceOptions up = new ReplaceOptions();
        up.upsert(true);
        coll.replaceOne(queryDoc, updateDoc,up);
	}
	
}
