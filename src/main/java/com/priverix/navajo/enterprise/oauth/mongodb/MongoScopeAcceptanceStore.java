/*
 * Records, in a MongoDB collection, which OAuth scopes a user has accepted for a client, with one
 * document per username, userId and clientId. Data sources are registered by their "name" setting,
 * and activate chooses one through the "tokenstore" setting, sets the collection and publishes
 * this instance through ScopeAcceptanceStoreFactory. deactivate clears all three. Both the check
 * and the write look up the named client on every call, so until activate has run and a matching
 * source is added, in either order, they log a warning and return false or do nothing.
 */
package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.OauthUser;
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
    private static final Logger logger = LoggerFactory.getLogger(MongoDbAuthorizationStoreImpl.class);

    /**
     * Keyed by each source's "name" setting. Adding the same name again replaces the earlier
     * client, and removal goes by name alone, whichever client is passed in.
     */
    private final Map<String, MongoClient> clients = new HashMap<>();
    private String dataSourceName = null;
    private String collection = null;

    public MongoScopeAcceptanceStore() {}

    public void addDataSource(MongoClient c, Map<String, Object> settings) {
        String name = (String) settings.get("name");
        clients.put(name, c);
    }
    
    public void removeDataSource(MongoClient c, Map<String, Object> settings) {
        String name = (String) settings.get("name");
        clients.remove(name);
    }

    public void activate(Map<String, Object> settings) {
        ScopeAcceptanceStoreFactory.setInstance(this);
        
        // The source is chosen by the "tokenstore" key, which must equal the "name" given to
        // addDataSource.
        dataSourceName = (String) settings.get("tokenstore");
        collection = (String) settings.get("collection");
    }

    public void deactivate(Map<String, Object> settings) {
        ScopeAcceptanceStoreFactory.setInstance(null);
        dataSourceName = null;
        collection = null;
    }

    @SuppressWarnings("unchecked")
	@Override
	public boolean hasAcceptedScopesFor(OauthUser user, Client c, Set<Scope> scopes) {
    	// If no client is registered under dataSourceName, the user counts as not having accepted.
    	MongoClient mongo = clients.get(dataSourceName);
    	if (mongo == null) {
    		logger.warn("MongoScopeAcceptanceStore hasn't got the expected datasource: {}", dataSourceName);
    		return false;
    	}
        MongoClient mc = clients.get(dataSourceName); 
        MongoCollection<Document> coll = mc.getMongoDatabase().getCollection(collection);
        
        Document queryDoc = new Document();
        queryDoc.put("username", user.getUsername());
        queryDoc.put("userId", user.getUserId());
        queryDoc.put("clientId", c.getId());
        
        // Only the first match is read. Writes go through an upsert on the same three fields, so
        // one document per triple is expected.
        Document result = coll.find(queryDoc).first();
        if (result == null) {
        	return false;
        }
        ArrayList<String> mongoScopes = (ArrayList<String>) result.get("scopes");
    	// This is an exact match, not a subset check: the stored list must be the same size and
    	// contain every requested id. For example, stored [read, write] against a request for
    	// {read} gives 2 versus 1, which returns false.
    	if (mongoScopes.size() != scopes.size()) {
    		return false;
    	}
        
        for (Scope aScope: scopes) {
        	if (!mongoScopes.contains(aScope.getId())) {
        		return false;
        	}
        }

        return true;
    }

    @Override
    public void setAcceptedScopesFor(OauthUser user, Client c, Set<Scope> scopes) {
    	MongoClient mongo = clients.get(dataSourceName);
    	if (mongo == null) {
    		logger.warn("MongoScopeAcceptanceStore hasn't got the expected datasource: {}", dataSourceName);
    		return;
    	}
    	// Ids are stored in the set's iteration order. The order does not matter to
    	// hasAcceptedScopesFor, which uses contains.
    	ArrayList<String> mongoScopes = new ArrayList<>();
    	for (Scope s: scopes) {
    		mongoScopes.add(s.getId());
    	}

        MongoClient mc = clients.get(dataSourceName);
        
        Document queryDoc = new Document();
        queryDoc.put("username", user.getUsername());
        queryDoc.put("userId", user.getUserId());
        queryDoc.put("clientId", c.getId());
        
        // The replacement repeats the key fields, so a document inserted by the upsert can be
        // found by later queries on the same triple.
        Document updateDoc = new Document();
        updateDoc.put("username", user.getUsername());
        updateDoc.put("userId", user.getUserId());
        updateDoc.put("clientId", c.getId());
        updateDoc.put("scopes", mongoScopes);
        
        MongoCollection<Document> coll = mc.getMongoDatabase().getCollection(collection);

        // With upsert, the whole document is replaced, which overwrites the earlier scope list
        // instead of merging with it. A new document is inserted when nothing matches.
        ReplaceOptions up = new ReplaceOptions();
        up.upsert(true);
        coll.replaceOne(queryDoc, updateDoc, up);
    }

}
