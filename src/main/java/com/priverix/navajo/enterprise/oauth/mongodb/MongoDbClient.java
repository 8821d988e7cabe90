/*
 * Read-only OAuth client built from a Mongo client document plus an optional application document.
 * The constructor copies the plain string fields, the "user" subdocument and the grant type list.
 * It then resolves each allowed and default scope name through ScopeStoreFactory into MongoScope
 * copies. Scope names that fail to resolve are logged and dropped, so building the client does not
 * fail because of them. The single-account flag comes from the application document and is exposed
 * through getApplication.
 */
package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.oauth.api.Application;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.ScopeStoreFactory;
import com.priverix.oauth.api.exception.ScopeStoreException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbClient implements Client {

	private static final Logger logger = LoggerFactory.getLogger(MongoDbClient.class);
	private String id;
	private String secret;
	private String description;
	private String username;
	private String redirectURL;
	private String instance;
	/**
	 * Copy of the "user" subdocument, or an empty map when the document has no "user" key.
	 */
	private Map<String,Object> attributes = new HashMap<>();
	/**
	 * Stays empty when the document has no "allowedGrantTypes" key.
	 */
	private Set<String> allowedGrantTypes = new HashSet<>();
	/**
	 * Null when the document has no "allowedScopes" key. It is an empty set when the key is
	 * present but its list is empty or no name in it resolved, unlike defaultScopes, which starts
	 * as an empty set.
	 */
	private Set<Scope> allowedScopes = null;
	private Set<Scope> defaultScopes = new HashSet<>();
	/**
	 * False unless an application document is given and its "singleAccount" is true.
	 */
	private boolean isSingleAccount;

	public MongoDbClient(Document mongoDocument, Document applicationDocument) {
		this.id = mongoDocument.getString("clientId");
		this.description = mongoDocument.getString("clientDescription");
		this.username = mongoDocument.getString("username");
		this.redirectURL = mongoDocument.getString("redirectUrl");
		this.instance = mongoDocument.getString("instance");
		this.secret = mongoDocument.getString("secret");
		if(mongoDocument.containsKey("user")) {
			// Copying the subdocument means later edits to the returned attributes map do not
			// touch the source Document.
			this.attributes = new HashMap<>((Document)mongoDocument.get("user"));
		}
		if(mongoDocument.containsKey("allowedGrantTypes")) {
			// Collecting into a set drops repeats, so ["code","code","refresh"] gives two grant
			// types.
			this.allowedGrantTypes = ((List<String>) mongoDocument.get("allowedGrantTypes")).stream().collect(Collectors.toSet());
		}
		// The scopes are processed after id is assigned, so the warnings for unknown scopes can
		// name the client.
		processAllowedScopes(mongoDocument);
		processDefaultScopes(mongoDocument);
		if (applicationDocument!=null) {
			this.isSingleAccount = applicationDocument.getBoolean("singleAccount",false);
		} else {
			this.isSingleAccount = false;
		}
	}

	private void processAllowedScopes(Document mongoDocument) {
		if(mongoDocument.containsKey("allowedScopes")) {
			allowedScopes = new HashSet<>();
			List<String> allowedScopesString = (List<String>) mongoDocument.get("allowedScopes");
			for(String allowedScope : allowedScopesString) {
				Scope s = null;
				try {
					// Each name means a separate scope store lookup; on a ScopeStoreException, s
					// stays null and the name is skipped below.
					s = ScopeStoreFactory.getInstance().getScope(allowedScope);
				} catch (ScopeStoreException e) {
					logger.error("ScopeStoreException", e);
				}
				if (s!=null) {
					// Only the id and description of the resolved scope are kept, in a new
					// MongoScope.
					allowedScopes.add(new MongoScope(s.getId(), s.getDescription()));
					
				} else {
					logger.warn("Could not find allowed scope {} for client {}!", allowedScope, id);
				}
			}
		}
	}

	private void processDefaultScopes(Document mongoDocument) {
		// Without a "defaultScopes" key, defaultScopes stays the empty set from its initializer.
		if(mongoDocument.containsKey("defaultScopes")) {
			List<String> defaultScopesString = (List<String>) mongoDocument.get("defaultScopes");
			for(String defaultScope : defaultScopesString) {
				Scope s = null;
				try {
					s = ScopeStoreFactory.getInstance().getScope(defaultScope);
				} catch (ScopeStoreException e) {
					logger.error("ScopeStoreException", e);
				}
				if (s!=null) {
					defaultScopes.add(new MongoScope(s.getId(), s.getDescription()));
				} else {
					logger.warn("Could not find default scope {} for client {}!", defaultScope, id);
				}
			}
		}
	}

	public Map<String, Object> getAttributes() {
		return this.attributes;
	}

	@Override
	public String getId() {
		return this.id;
	}

	public String getUsername() {
		return this.username;
	}

	public String getRedirectURL() {
		return this.redirectURL;
	}

	public String getInstance() {
		return this.instance;
	}
	
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getSecret() {
		return this.secret;
	}

	public Set<String> getAllowedGrantTypes() {
		return allowedGrantTypes;
	}

	public Set<Scope> getDefaultScopes() {
		return defaultScopes;
	}

	public Set<Scope> getAllowedScopes() {
		return allowedScopes;
	}

	public Application getApplication() {
		// Each call returns a new Application that reports the flag fixed at construction.
		return new Application() {
			public boolean isSingleAccount() {
				return isSingleAccount;
			}
		};
	}
}
