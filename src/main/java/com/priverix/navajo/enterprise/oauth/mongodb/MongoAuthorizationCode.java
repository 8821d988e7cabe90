package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.oauth.api.AuthorizationCode;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.OauthUser;
import com.priverix.oauth.api.Scope;

import java.util.Set;

import org.bson.Document;

/**
 * Authorization code whose redirect URI is stored alongside the fields persisted by MongoToken.
 */
public class MongoAuthorizationCode extends MongoToken implements AuthorizationCode {
	private String redirectURI;

	public MongoAuthorizationCode(Client client, OauthUser user, Set<Scope> scopes,String redirectURI, long expireTimestamp) {
		// Only the client's id is handed to MongoToken, not the Client object.
		super(client.getId(), scopes, user, expireTimestamp);
		this.redirectURI = redirectURI;
	}

	public MongoAuthorizationCode(Document document) {
		super(document);
		// A document without this key gives a null redirect URI.
		this.redirectURI = (String) document.get("redirectUri");
	}
	
	@Override
	public String getRedirectURI() {
		return redirectURI;
	}

	public static Document toDocument(AuthorizationCode authorization) {
		Document object = MongoToken.toDocument(authorization);
		object.put("redirectUri", authorization.getRedirectURI());
		return object;
	}

	
}
