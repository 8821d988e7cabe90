package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Scope;
import com.priverix.oauth.api.ScopeStoreFactory;
import com.priverix.oauth.api.Token;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;

public class MongoToken implements Token {

	private String clientId;
	private String code;
	/**
	 * Absolute time in milliseconds since the epoch, not a duration.
	 */
	private long expireTimestamp;
	/**
	 * Can be null for tokens built with null scopes; tokens read from a document always get a set,
	 * possibly empty.
	 */
	private Set<Scope> scopes;
    private String username = null;
    
	public MongoToken(String clientId, Set<Scope> scopes, String username, long ttl) {
		this.clientId = clientId;
		this.scopes = scopes;
		
    	// For example, a TTL of 3,600,000 ms issued at time t gives an expiry of t + 3,600,000.
    	this.expireTimestamp = System.currentTimeMillis() + ttl;
    	this.code = generateRandom();
    	this.username = username;
	}
	
	/**
	 * Takes the code from the caller instead of generating one; the expiry is still counted from
	 * now.
	 */
	public MongoToken(String clientId, Set<Scope> scopes, String username, String code, long ttl) {
		this.clientId = clientId;
		this.scopes = scopes;
		
    	this.expireTimestamp = System.currentTimeMillis() + ttl;
    	this.code = code;
    	this.username = username;
	}

    public Document toDocument() {
    	Document result = new Document();
    	result.put("clientid", clientId);
    	// Stored as a BSON date, which keeps millisecond precision, so the document constructor
    	// reads back the same timestamp.
    	result.put("expire", new Date(expireTimestamp));
    	result.put("code", code);

    	// A null scope set leaves out the scope field entirely, and reading the document back then
    	// yields an empty set.
    	if(scopes != null) {
	    	List<String> scopesList = new ArrayList<>();
	    	for(Scope scope : scopes) {
	    		scopesList.add(scope.getId());
	    	}
	    	result.put("scope", scopesList);
    	}
    	
    	// Written even when null, so the username key is always present in stored documents.
    	result.put("username", this.username);
    	return result;
    }
    
	/**
	 * The tenant is used only to resolve the stored scope names.
	 */
	public MongoToken(String tenant, Document document) {
		clientId = (String) document.get("clientid");
		// A document without expire throws NullPointerException here.
		expireTimestamp = document.getDate("expire").getTime();
		code = document.getString("code");
		
		if(document.containsKey("username")) {
			username = document.getString("username");
		}
		
		scopes = new HashSet<>();
		List<String> list = (List<String>) document.get("scope");
		if(list != null) {
			for(String scopeName : list) {
				// Names the scope store cannot resolve are dropped without a message, so a token
				// can come back with fewer scopes than were stored.
				Scope s = ScopeStoreFactory.getInstance().getScope(tenant, scopeName);
				if(s != null) {
					scopes.add(new MongoScope(s.getId()));
				}
			}
		}
	}
	
    private String generateRandom() {
    	SecureRandom random = new SecureRandom();
    	// 130 random bits printed in base 32 give at most 26 characters; leading zero digits are
    	// not printed, so a code can be shorter.
    	return new BigInteger(130, random).toString(32);
    }
	
	/**
	 * Returns the expire timestamp in milliseconds since January 1, 1970, 00:00:00 GMT
	 */
	public long getExpireTimestamp() {
		return this.expireTimestamp;
	}

    /**
     * Returns true if the code is expired
     * e.g. the expire timestamp is smaller than or equal to the current timestamp.
     * @return true if the code is expired
     */
    public boolean isExpired() {
         	
    	if (System.currentTimeMillis() >= getExpireTimestamp()) {
    		return true;
    	}
    		
    	return false;
    }
    
    public String getCode() {
    	return this.code;
    }

	public String getClientId() {
		return clientId;
	}
	
	public Set<Scope> getScopes() {
		return scopes;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return this.username;
	}
}
