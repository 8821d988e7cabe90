/*
 * Looks up OAuth clients in MongoDB and caches them in memory. activate registers this store with
 * ClientStoreFactory and builds the cache, so getClient needs activate to have run first. A lookup
 * reads the client document by clientId from the "clients" collection of the "oauth" data source.
 * It takes the application name from the document's user.APPLICATION and reads that application's
 * document from the "Application" collection of the "aaa" data source. Both documents go into a
 * MongoDbClient, which is then cached under the clientId.
 */
package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.ClientStore;
import com.priverix.oauth.api.ClientStoreFactory;
import com.priverix.oauth.api.exception.ClientStoreException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbClientStoreImpl implements ClientStore {
    private static final Logger logger = LoggerFactory.getLogger(MongoDbClientStoreImpl.class);
    /**
     * Guava cache spec: at most 10000 entries, each dropped 10 minutes after it is written. A
     * client changed in Mongo can therefore be served from the cache for up to 10 minutes.
     */
    private static final String DEFAULT_CACHE_SPEC = "maximumSize=10000,expireAfterWrite=10m";
    /**
     * Keyed by the "name" setting; getClient reads only the "oauth" and "aaa" entries.
     */
    private final Map<String, MongoClient> mongoClients = new HashMap<>();
    /**
     * Null until activate runs; a second activate builds a new, empty cache.
     */
    private LoadingCache<String, Optional<Client>> clientTokenCache;

    private static final String OAUTH_DATA_SOURCE = "oauth";
    private static final String OAUTH_COLLECTION_CLIENTS = "clients";
    private static final String AAA_DATA_SOURCE = "aaa";
    private static final String AAA_COLLECTION_APPLICATION = "Application";

    public MongoDbClientStoreImpl() {
    }

    public void addDataSource(MongoClient mongoClient, Map<String,Object> settings) {
        String name = (String)settings.get("name");
        mongoClients.put(name, mongoClient);
    }

    public void removeDataSource(MongoClient mongoClient,Map<String,Object> settings) {

        String name = (String)settings.get("name");
        mongoClients.remove(name);
    }

    public void activate(Map<String,Object> settings) {
        ClientStoreFactory.setInstance(this);
        // A cache miss yields an empty Optional; found clients are put into the cache explicitly
        clientTokenCache = CacheBuilder.from(DEFAULT_CACHE_SPEC).build(
                new CacheLoader<String, Optional<Client>>() {
                    @Override
                    public Optional<Client> load(String key) {
                        return Optional.empty();
                    }
                });
    }

    public void deactivate(Map<String,Object> settings) {
        // Leaves the cache and the registered data sources as they are; only the factory
        // registration is cleared.
        ClientStoreFactory.setInstance(null);
    }

    @Override
    public Client getClient(String clientId) throws ClientStoreException {
        // Null and "" are both refused with a ClientStoreException that carries no message.
        if (clientId==null || "".equals(clientId)) {
            logger.error("clientId cannot be null or empty string");
            throw new ClientStoreException();
        }

        // On a miss, the loader's empty Optional is stored for the key. That entry is treated like
        // a miss, so the next call for the same id goes to Mongo again.
        Optional<Client> cachedClient = clientTokenCache.getUnchecked(clientId);

        if (cachedClient.isPresent()) {
            return cachedClient.get();
        } else {
            MongoClient oauthMongoClient = mongoClients.get(OAUTH_DATA_SOURCE);
            if (oauthMongoClient==null) {
                throw new ClientStoreException("MongoDb tokenstore hasn't got the expected datasource: "+OAUTH_DATA_SOURCE);
            }
            MongoCollection<Document> clientStoreCollection = oauthMongoClient.getMongoDatabase().getCollection(OAUTH_COLLECTION_CLIENTS);
            // Takes the first match, so when several documents share a clientId, which one is used
            // depends on the driver's result order.
            Document clientDocument = clientStoreCollection.find(new BasicDBObject("clientId", clientId), Document.class).first();
            if (clientDocument!=null) {
                // The client document must have a "user" subdocument with an APPLICATION entry,
                // else the store refuses it. Non-string values are matched by their toString form.
                if (clientDocument.get("user") == null || ((Document) clientDocument.get("user")).get("APPLICATION") == null) {
                    throw new ClientStoreException("Client without an application: "+clientId);
                }
                // A numeric APPLICATION of 42 becomes "42", and the query below then matches only
                // documents whose "application" field is the string "42".
                String application = new HashMap<>((Document)clientDocument.get("user")).get("APPLICATION").toString();
                MongoClient aaaMongoClient = mongoClients.get(AAA_DATA_SOURCE);
                if (aaaMongoClient==null) {
                    throw new ClientStoreException("MongoDb tokenstore hasn't got the expected datasource: "+AAA_DATA_SOURCE);
                }
                MongoCollection<Document> applicationCollection = aaaMongoClient.getMongoDatabase().getCollection(AAA_COLLECTION_APPLICATION);
                // May be null when no application document matches; MongoDbClient then sets
                // single-account to false.
                Document applicationDocument = applicationCollection.find(new BasicDBObject("application", application), Document.class).first();

                Client result = new MongoDbClient(clientDocument, applicationDocument);
                // Overwrites the empty Optional that getUnchecked stored, so later calls within
                // the expiry window skip Mongo.
                clientTokenCache.put(clientId, Optional.of(result));

                return result;
            } else {
                // An unknown clientId yields null, and only the empty Optional is left cached for
                // it.
                return null;
            }
        }
    }
}
