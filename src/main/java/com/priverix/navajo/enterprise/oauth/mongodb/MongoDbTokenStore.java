/*
 * Stores OAuth access tokens as documents in a MongoDB collection and keeps a per-node Guava cache
 * of tokens already read, keyed by token code. The lifecycle callbacks register the instance with
 * TokenStoreFactory, take the data source name and collection from settings, and rebuild the
 * cache. MongoDB clients arrive separately through addDataSource and are looked up by name on each
 * call. Reads try the cache first and fall back to a query on the "code" field. Delete, update and
 * refresh evict the cached entry, and a delete that removed a document is broadcast on the cluster
 * link so other nodes evict it too.
 */
package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.server.enterprise.cluster.NavajoClusterLink;
import com.priverix.navajo.server.enterprise.cluster.NavajoClusterLinkMessage;
import com.priverix.oauth.api.AuthorizationCode;
import com.priverix.oauth.api.OAuthToken;
import com.priverix.oauth.api.OauthUser;
import com.priverix.oauth.api.RefreshToken;
import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.ScopeStore;
import com.priverix.oauth.api.TokenStore;
import com.priverix.oauth.api.TokenStoreFactory;
import com.priverix.oauth.api.exception.TokenStoreException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbTokenStore implements TokenStore {
	
	/**
	 * Registered MongoDB clients keyed by each data source's "name" setting; only the one matching
	 * dataSourceName is used, and calls throw TokenStoreException until it is present.
	 */
	private final Map<String, MongoClient> mongoClients = new HashMap<>();

	private String dataSourceName = null;
	private String collection = null;
	/**
	 * Maps a token code to a cached token; a miss loads Optional.empty(), which getToken treats as
	 * a cue to query MongoDB.
	 */
	private LoadingCache<String, Optional<OAuthToken>> tokenCache;
	private static final String DEFAULT_CACHE_SPEC = "maximumSize=10000";
	private NavajoClusterLink clusterLink;

	private static final Logger logger = LoggerFactory.getLogger(MongoDbTokenStore.class);

	public MongoDbTokenStore() {
	}

	/**
	 * Registers this instance as the factory's token store, then applies the settings, which also
	 * creates the cache that getToken relies on.
	 */
	public void activate(Map<String, Object> settings) {
		TokenStoreFactory.setInstance(this);
		modified(settings);
	}

	public void modified(Map<String, Object> settings) {
		dataSourceName = (String)settings.get("tokenstore");
		collection = (String) settings.get("collection");
        // Entries cached under the previous settings are dropped, since they may come from another
        // data source or collection.
        if(tokenCache!=null) {
            tokenCache.invalidateAll();
        }
		// The spec caps the cache at ten thousand codes; Guava evicts entries once it grows past
		// that.
		tokenCache = CacheBuilder.from(DEFAULT_CACHE_SPEC)
				.build(new CacheLoader<String, Optional<OAuthToken>>() {
					@Override
					public Optional<OAuthToken> load(String key) {
						// Returning empty here lets getToken do the MongoDB lookup itself and
						// cache only real hits through put.
						return Optional.empty();
					}
				});;
	}

	public void deactivate(Map<String, Object> settings) {
		TokenStoreFactory.setInstance(null);
		dataSourceName = null;
		collection = null;
	}
	
	public void addDataSource(com.priverix.navajo.mongo.client.MongoClient mongoClient,  Map<String, Object> settings) {
		String name = (String) settings.get("name");
		mongoClients.put(name, mongoClient);
		checkStartTokenToucher();
	}

	public void removeDataSource(com.priverix.navajo.mongo.client.MongoClient mongoClient,  Map<String, Object> settings) {
		String name = (String) settings.get("name");
		mongoClients.remove(name);
	}

    public void setScopeStore(ScopeStore scopeStore) {
    }

    public void clearScopeStore(ScopeStore scopeStore) {
    }


	public void setNavajoClusterLink(NavajoClusterLink link) {
		clusterLink = link;
		// Other nodes send a token code on the "token" topic (see delete); the handler evicts that
		// code from this node's cache.
		clusterLink.subscribeNavajoLinkTopic(this.getClass().getSimpleName(), "token", msg -> refresh(msg.getMsg()));
	}
	
	public void clearNavajoClusterLink(NavajoClusterLink link) {
		clusterLink.unsubscribeNavajoLinkTopic(this.getClass().getSimpleName(), "token");
		clusterLink = null;
	}
	
	private synchronized void checkStartTokenToucher() {
		if (dataSourceName == null || collection == null) {
			return;
		}
		MongoClient mongo = mongoClients.get(dataSourceName);
	}
	
	/**
	 * A cached, unexpired token is returned as is; an expired cached token is evicted and null is
	 * returned for this call. On a miss it reads the first document whose "code" equals the
	 * argument, caches it and returns it, or returns null when none matches. For example, the
	 * first call for "abc" loads empty, finds the document and caches it; the second call returns
	 * the cached object.
	 */
	@Override
	public OAuthToken getToken(String code) throws TokenStoreException {
		Optional<OAuthToken> cachedToken = tokenCache.getUnchecked(code);
		if (cachedToken.isPresent()) {
			OAuthToken aToken = cachedToken.get();
			if (aToken.isExpired()) {
				tokenCache.invalidate(code);
				refresh(code);
				return null;
			}
			return aToken;
		}
		MongoClient mongo = mongoClients.get(dataSourceName);
		if (mongo == null) {
			throw new TokenStoreException("MongoDb tokenstore hasn't got the expected datasource: " + dataSourceName); 
		}
		MongoCollection<Document> clientStoreCollection = mongo.getMongoDatabase().getCollection(collection);
		FindIterable<Document> iterable = clientStoreCollection.find(new Document("code", code));
		Document first = iterable.first();
		if (first != null) {
			OAuthToken result =  new MongoOAuthToken(first);
			tokenCache.put(code, Optional.of(result));
			return result;
		}
		return null;
	}

	
	/**
	 * Removes at most one document with this code. The code is broadcast to the cluster only if a
	 * document was deleted, while the local cache entry is evicted in either case.
	 */
	@Override
	public void delete(String code) throws TokenStoreException {
		MongoClient mongo = mongoClients.get(dataSourceName);
		if (mongo == null) {
			throw new TokenStoreException("MongoDb tokenstore hasn't got the expected datasource: " + dataSourceName); 
		}
		MongoClient mc = mongoClients.get(dataSourceName);
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
        DeleteResult deleteResult = codes.deleteOne( new Document("code",code));
        if(deleteResult.getDeletedCount()>0) {
        	clusterLink.transmit(new NavajoClusterLinkMessage("token", code));
        }
        refresh(code);
	}

	@Override
	public void insert(OAuthToken token) throws TokenStoreException {
		MongoClient mongo = mongoClients.get(dataSourceName);
		if (mongo == null) {
			throw new TokenStoreException("MongoDb tokenstore hasn't got the expected datasource: " + dataSourceName); 
		}
		MongoClient mc = mongoClients.get(dataSourceName);
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
        Document serial = MongoOAuthToken.toDocument(token);        
        codes.insertOne(serial);
	}

	
	/**
	 * Replaces the first document with the token's code by a fresh serialization, then evicts the
	 * local entry so the next getToken reads the new document.
	 */
	@Override
	public void update(OAuthToken token) throws TokenStoreException {
		MongoClient mc = mongoClients.get(dataSourceName);
		if (mc == null) {
			throw new TokenStoreException("MongoDb tokenstore hasn't got the expected datasource: " + dataSourceName); 
		}
		MongoCollection<Document> codes = mc.getMongoDatabase().getCollection(collection);
        Document serial = MongoOAuthToken.toDocument(token);        
        Document query = new Document("code", token.getCode());
        codes.replaceOne(query, serial);
        refresh(token.getCode());        
	}

	/**
	 * The createOAuthToken overloads only build MongoOAuthToken objects in memory; nothing is
	 * stored until insert is called.
	 */
	@Override
	public OAuthToken createOAuthToken(AuthorizationCode code, String type, long expireTimestamp) {
		return new MongoOAuthToken(code, type, expireTimestamp);
	}

	@Override
	public OAuthToken createOAuthToken(RefreshToken token, String type, long expireTimestamp) {
		return new MongoOAuthToken(token,type,expireTimestamp);
	}

	/**
	 * The constructor takes scopes before user, and type last.
	 */
	@Override
	public OAuthToken createOAuthToken(String clientId, OauthUser user, Set<Scope> scopes, String type, long expireTimestamp) {
		return new MongoOAuthToken(clientId, scopes, user, expireTimestamp,type);
	}

	@Deprecated
	@Override
	public OAuthToken createOAuthToken(String clientId, Set<Scope> scopes, Map<String, Object> attributes,long expireTimestamp, String type) {
		return new MongoOAuthToken(clientId, scopes, attributes, expireTimestamp,type);
	}

	/**
	 * Returns every token whose clientId matches and whose embedded user "id" equals userid, or an
	 * empty list. Results do not pass through the cache.
	 */
	@Override
	public List<OAuthToken> findTokens(String clientId, Integer userid) throws TokenStoreException {
		List<OAuthToken> result = new ArrayList<>();
		MongoClient mongo = mongoClients.get(dataSourceName);
		if (mongo == null) {
			throw new TokenStoreException("MongoDb tokenstore hasn't got the expected datasource: " + dataSourceName); 
		}
		MongoCollection<Document> clientStoreCollection = mongo.getMongoDatabase().getCollection(collection);
		Document query = new Document();
		query.put("clientId", clientId);
		query.put("user.id", userid);
		FindIterable<Document> iterable = clientStoreCollection.find(query);
		for (Document doc : iterable) {
			result.add(new MongoOAuthToken(doc));
		}
		return result;
	}
	/**
	 * Same query as the overload above, matching on the user id alone.
	 */
	@Override
	public List<OAuthToken> findTokens(Integer userid) throws TokenStoreException {
		List<OAuthToken> result = new ArrayList<>();
		MongoClient mongo = mongoClients.get(dataSourceName);
		if (mongo == null) {
			throw new TokenStoreException("MongoDb tokenstore hasn't got the expected datasource: " + dataSourceName); 
		}
		MongoCollection<Document> clientStoreCollection = mongo.getMongoDatabase().getCollection(collection);
		Document query = new Document();
		query.put("user.id", userid);
		FindIterable<Document> iterable = clientStoreCollection.find(query);
		for (Document doc : iterable) {
			result.add(new MongoOAuthToken(doc));
		}
		return result;
	}

	/**
	 * Evicts the code from this node's cache only; MongoDB is not touched.
	 */
	@Override
	public void refresh(String token) {
		tokenCache.invalidate(token);
	}


}
