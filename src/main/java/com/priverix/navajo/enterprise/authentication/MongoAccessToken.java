/*
 * Access token built from a client with explicit scopes and user, from an existing refresh or
 * authorization token, or read back from a stored document for a tenant. The constructors that
 * start from a token copy its client id, scopes and username but take their lifetime from the
 * client's access-token TTL.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.AccessToken;
import com.priverix.oauth.api.AuthorizationToken;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.RefreshToken;
import com.priverix.oauth.api.Scope;

import java.util.Set;

import org.bson.Document;

public class MongoAccessToken extends MongoToken implements AccessToken {

	/**
	 * This is the only overload that passes a caller-chosen code and ttl instead of the client's
	 * access-token TTL.
	 */
	public MongoAccessToken(Client client, Set<Scope> scopes, String username, String code, long ttl) {
		super(client.getClientId(), scopes, username, code, ttl);
	}
	
	public MongoAccessToken(Client client, Set<Scope> scopes, String username) {
		super(client.getClientId(), scopes, username, client.getAccessTokenTTL());
	}

	public MongoAccessToken(Client client, RefreshToken refreshToken) {
		super(refreshToken.getClientId(), refreshToken.getScopes(), refreshToken.getUsername(), client.getAccessTokenTTL());
	}
	
	public MongoAccessToken(Client client, AuthorizationToken authorizationToken) {
		super(authorizationToken.getClientId(), authorizationToken.getScopes(), authorizationToken.getUsername(), client.getAccessTokenTTL());
	}
	
	public MongoAccessToken(String tenant, Document dbObject) {
		super(tenant, dbObject);
	}

}
