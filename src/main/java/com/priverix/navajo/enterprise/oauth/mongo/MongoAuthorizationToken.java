/*
 * Authorization token kept in MongoDB. It adds a redirect URI, read from and written to the
 * "redirectUri" field, alongside the token fields handled by MongoToken.
 */
package com.priverix.navajo.enterprise.oauth.mongo;

import com.priverix.oauth.api.AuthorizationToken;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.Scope;

import java.util.Set;

import org.bson.Document;

public class MongoAuthorizationToken extends MongoToken implements AuthorizationToken {

	private String redirectURI;

	public MongoAuthorizationToken(final Client client, final String username, final Set<Scope> scopes,
			final String redirectURI, final long expireTimestamp) {
		// Only the client's id is kept, and expireTimestamp is passed on unchanged.
		super(client.getClientId(), scopes, username, expireTimestamp);
		this.redirectURI = redirectURI;
	}
	
	public MongoAuthorizationToken(Document document) {
		super(document);
		// A document without "redirectUri" yields a null redirect URI.
		this.redirectURI = (String)document.get("redirectUri");
	}

	@Override
	public String getRedirectURI() {
		return redirectURI;
	}

	/**
	 * Adds the redirect URI on top of the shared token fields written by MongoToken.
	 */
	public static Document toDocument(AuthorizationToken authorization) {
		Document object = MongoToken.toDocument(authorization);
		object.put("redirectUri", authorization.getRedirectURI());
		return object;
	}
}
