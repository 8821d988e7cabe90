/*
 * Turns a client record and its application record, both BSON documents, into a Client that
 * answers questions about identity, secret, redirect, grant types, scopes and token lifetimes. The
 * constructor does all the work. It copies the plain fields and replaces each default lifetime
 * only when the client record holds the matching key. It then resolves the scope names against the
 * shared scope store for the record's tenant. After construction the object has no setters and
 * only returns what was read.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.ScopeStoreFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoClient implements Client {

	private static final Logger logger = LoggerFactory.getLogger(MongoClient.class);
	
    private String clientId;
    private String secret;
    private String redirectURL;
	private String tenant;
	private String applicationId;
    private boolean isPrivate;
    
    /**
     * Lifetimes are in milliseconds, and each default here stays unless the client record holds
     * the matching key.
     */
    private long accessTokenTtl = 3600 * 1000l; // 1 hour
    /**
     * 12 * 24 * 3600 is the int 1,036,800, which the long literal widens before the last multiply,
     * giving 1,036,800,000 ms.
     */
    private long refreshTokenTtl = 12 * 24 * 3600 * 1000l; // 12 days	
    private long activationTokenTtl = 3600 * 1000l; // 1 hour
    private long passwordResetTokenTtl = 3600 * 1000l; // 1 hour
    private long helpdeskTokenTtl = 3600 * 1000l; // 1 hour
    private long authorizationTokenTtl = 3600 * 1000l; // 1 hour

    /**
     * Stays empty when the record has no allowedgranttype key.
     */
    private Set<String> allowedGrantTypes = new HashSet<>();
    /**
     * Holds only scopes the scope store resolves; names it cannot find are logged and dropped.
     */
    private List<Scope> optionalScopes = new ArrayList<>();
    private List<Scope> requiredScopes = new ArrayList<>();


    /**
     * Neither document may be null, since both are read without checks. TTL values must be stored
     * as 64-bit integers, because getLong casts the stored value to Long.
     */
    public MongoClient(Document clientDocument, Document applicationDocument) {
        clientId = clientDocument.getString("clientid");
        redirectURL = clientDocument.getString("redirecturl");
        tenant = clientDocument.getString("tenant");
        secret = clientDocument.getString("secret");

        if(clientDocument.containsKey("accesstokenttl")){
        	accessTokenTtl = clientDocument.getLong("accesstokenttl");
        }
        if(clientDocument.containsKey("refreshtokenttl")){
        	refreshTokenTtl = clientDocument.getLong("refreshtokenttl");
        }
        if(clientDocument.containsKey("activationtokenttl")){
        	activationTokenTtl = clientDocument.getLong("activationtokenttl");
        }
        if(clientDocument.containsKey("passwordresettokenttl")){
        	passwordResetTokenTtl = clientDocument.getLong("passwordresettokenttl");
        }
        if(clientDocument.containsKey("authorizationtokenttl")){
        	authorizationTokenTtl = clientDocument.getLong("authorizationtokenttl");
        }
        if(clientDocument.containsKey("helpdesktokenttl")){
        	helpdeskTokenTtl = clientDocument.getLong("helpdesktokenttl");
        }
        if(clientDocument.containsKey("private")){
        	// getBoolean returns a boxed value that is unboxed here, so a key present with a null
        	// value would throw NullPointerException.
        	isPrivate = clientDocument.getBoolean("private");
        }
    	applicationId = applicationDocument.getString("applicationid");
        
        // Grant type names that appear twice collapse into one entry when collected into a set.
        if(clientDocument.containsKey("allowedgranttype")) {
        	
            allowedGrantTypes = 
            	((List<String>) clientDocument.get("allowedgranttype"))
            		.stream()
            		.collect(Collectors.toSet());
        }
        
        // Runs last because the scope lookups are keyed by tenant and the warnings name clientId,
        // both set above. It also needs a scope store already registered with ScopeStoreFactory.
        processOptionalScopes(clientDocument);
        processRequiredScopes(clientDocument);
    }

	/**
	 * Resolves each name under optionalscope through the scope store for this tenant, in list
	 * order, and stores a new MongoScope built from the found scope's id.
	 */
	private void processOptionalScopes(Document mongoDocument) {
		if(!mongoDocument.containsKey("optionalscope")) {
			return;
		}
		
		List<String> optionalScopeString = (List<String>) mongoDocument.get("optionalscope");

		for(String optionalScope : optionalScopeString) {
			Scope scope = ScopeStoreFactory.getInstance().getScope(tenant, optionalScope);
			if(scope != null) {
				optionalScopes.add(new MongoScope(scope.getId()));
			} else {
				logger.warn("Could not find optional scope {} for client {}!", optionalScope, clientId);
			}
		}
	}

	/**
	 * Same resolution as for optional scopes, filling requiredScopes from requiredscope; the
	 * warning text calls these default scopes.
	 */
	private void processRequiredScopes(Document mongoDocument) {
		if(!mongoDocument.containsKey("requiredscope")) {
			return;
		}
		
		List<String> requiredScopesString = (List<String>) mongoDocument.get("requiredscope");

		for(String requiredScope : requiredScopesString) {
			Scope scope = ScopeStoreFactory.getInstance().getScope(tenant, requiredScope);
			if(scope != null) {
				requiredScopes.add(new MongoScope(scope.getId()));
			} else {
				logger.warn("Could not find default scope {} for client {}!", requiredScope, clientId);
			}
		}
	}


	@Override
    public String getClientId() {
		return clientId;
	}
    
	public String getRedirectURL() {
		return redirectURL;
	}
	
	@Override
	public String getTenant() {
		return tenant;
	}

    public String getSecret() {
        return secret;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public Set<String> getAllowedGrantTypes() {
        return allowedGrantTypes;
    }

	public List<Scope> getRequiredScopes() {
		return requiredScopes;
	}
	
	public List<Scope> getOptionalScopes() {
		return optionalScopes;
	}

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public long getRefreshTokenTTL() {
        return refreshTokenTtl;
    }

	public long getActivationTokenTTL() {
		return activationTokenTtl;
	}
	
	@Override
	public long getAccessTokenTTL() {
		return accessTokenTtl;
	}

	@Override
	public long getAuthorizationTokenTTL() {
		return authorizationTokenTtl;
	}
	
	public long getPasswordResetTokenTTL() {
		return passwordResetTokenTtl;
	}

	public long getHelpdeskTokenTTL() {
		return helpdeskTokenTtl;
	}

    public boolean isPrivate() {
        return isPrivate;
    }
}
