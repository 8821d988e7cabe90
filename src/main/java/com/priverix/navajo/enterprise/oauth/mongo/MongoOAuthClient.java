/*
 * Turns a client document and its application document from MongoDB into the Client that the OAuth
 * code uses. The constructor copies plain fields and optional overrides, and resolves scope id
 * lists through the shared scope store. Ids that store does not know are logged and dropped. The
 * getters then expose the copied values.
 */
package com.priverix.navajo.enterprise.oauth.mongo;

import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.ScopeStoreFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoOAuthClient implements Client {

	private static final Logger logger = LoggerFactory.getLogger(MongoOAuthClient.class);
	
	private String clientId;
	private String secret;
	private String description;
	private String redirectURL;
	private String tenant;
	private String application;
	private boolean shouldConfirmScopes;
	
	/**
	 * Defaults are 1000*60*60 = 3,600,000 for the token TTL and 1036800000 for the refresh TTL.
	 * Each is kept only when the client document has no matching key.
	 */
	private long tokenTtl = 1000*60*60L;
	private long refreshTokenTtl = 1036800000L;
	
	private Map<String, Object> attributes = new HashMap<String,Object>();
	private Set<String> allowedGrantTypes = new HashSet<>();
	private List<Scope> optionalScopes = new ArrayList<>();
	private List<Scope> requiredScopes = new ArrayList<>();
	
	public MongoOAuthClient(Document clientDocument, Document applicationDocument) {
		this.clientId = clientDocument.getString("clientid");
		this.description = clientDocument.getString("description");
		this.redirectURL = clientDocument.getString("redirecturl");
		this.tenant = clientDocument.getString("tenant");
		this.secret = clientDocument.getString("secret");
		// A missing "confirmscopes" key means false.
		this.shouldConfirmScopes = clientDocument.getBoolean("confirmscopes",false);
		if (clientDocument.containsKey("tokenttl")) {
			// Document.getLong casts the stored value to Long, so the field must be stored as a
			// 64-bit integer and not as a 32-bit one.
			this.tokenTtl = clientDocument.getLong("tokenttl");
		}
		if (clientDocument.containsKey("refreshtokenttl")) {
			this.refreshTokenTtl = clientDocument.getLong("refreshtokenttl");
		}
		this.application = applicationDocument.getString("application");
		if(clientDocument.containsKey("user")) {
			// Copies the "user" subdocument into a new HashMap. Without that key the attributes
			// stay an empty map.
			this.attributes = new HashMap<String, Object>((Document)clientDocument.get("user"));
		}
		
		if(clientDocument.containsKey("allowedgranttype")) {
			// Collecting into a set drops repeated grant types. Without the key the set stays
			// empty.
			allowedGrantTypes = ((List<String>)clientDocument.get("allowedgranttype")).stream().collect(Collectors.toSet());
		}
		
		// Both scope lists are resolved through ScopeStoreFactory, so the scope store must be
		// available when a client is built.
		processOptionalScopes(clientDocument);
		processRequiredScopes(clientDocument);
	}
	
	/**
	 * Scope ids are checked in list order. For ["read", "unknown"], only "read" is kept and a
	 * warning names "unknown". Each kept scope is rewrapped as a MongoScope that carries only its
	 * id.
	 */
	private void processOptionalScopes(Document mongoDocument) {
		if (mongoDocument.containsKey("optionalscope")) {
			List<String> optionalScopeString = (List<String>) mongoDocument.get("optionalscope");
			for (String optionalScope : optionalScopeString) {
				Scope scope = ScopeStoreFactory.getInstance().getScope(optionalScope);
				if (scope != null) {
					this.optionalScopes.add(new MongoScope(scope.getId()));
				} else {
					logger.warn("Could not find optional scope {} for client {}!",optionalScope,this.clientId);
				}
			}
		}
	}
	
	/**
	 * Works the same way as processOptionalScopes, but for the "requiredscope" list.
	 */
	private void processRequiredScopes(Document mongoDocument) {
		if (mongoDocument.containsKey("requiredscope")) {
			List<String> requiredScopesString = (List<String>) mongoDocument.get("requiredscope");
			for (String requiredScope : requiredScopesString) {
				Scope scope = ScopeStoreFactory.getInstance().getScope(requiredScope);
				if (scope != null) {
					this.requiredScopes.add(new MongoScope(scope.getId()));
				} else {
					logger.warn("Could not find default scope {} for client {}!", requiredScope,this.clientId);
				}
			}
		}
	}
	
	/**
	 * Returns the internal map and lists themselves, not copies, so changes made by callers affect
	 * this client.
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	public String getRedirectURL() {
		return redirectURL;
	}
	
	public String getTenant() {
		return tenant;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override
	public String getSecret() {
		return secret;
	}

	public Set<String> getAllowedGrantTypes() {
		return allowedGrantTypes;
	}

	public List<Scope> getRequiredScopes() {
		return requiredScopes;
	}

	public List<Scope> getOptionalScopes() {
		return optionalScopes;
	}

	public String getApplication() {
		return application;
	}

	public long getTokenTTL() {
		return tokenTtl;
	}

	public long getRefreshTokenTTL() {
		return refreshTokenTtl;
	}

	public boolean shouldConfirmScopes() {
		return shouldConfirmScopes;
	}
	

}
