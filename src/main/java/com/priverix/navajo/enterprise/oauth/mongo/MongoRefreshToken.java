/*
 * Maps a refresh token to and from a MongoDB document, adding the code of the access token it was
 * issued with to the common MongoToken fields. That code is stored under "oauthtokencode". The
 * token store uses this key to find or delete a refresh token by its access token.
 */
package com.priverix.navajo.enterprise.oauth.mongo;

import com.priverix.oauth.api.AccessToken;
import com.priverix.oauth.api.RefreshToken;

import org.bson.Document;

public class MongoRefreshToken extends MongoToken implements RefreshToken {

	private String oauthTokenCode;
	
	/**
	 * Takes the client, scopes and user from the access token and records that token's code.
	 */
	public MongoRefreshToken(AccessToken token, long expireTimestamp) {
		super(token.getClientId(), token.getScopes(), token.getUsername(), expireTimestamp);
		this.oauthTokenCode = token.getCode();
	}

	public MongoRefreshToken(Document document) {
		super(document);
		this.oauthTokenCode = document.getString("oauthtokencode");
	}

	@Override
	public String getAccessTokenCode() {
		return oauthTokenCode;
	}
	
	/**
	 * Adds "oauthtokencode" on top of the base fields, the key the Document constructor reads
	 * back.
	 */
	public static Document toDocument(RefreshToken token) {
		Document object = MongoToken.toDocument(token);
		object.put("oauthtokencode", token.getAccessTokenCode());
		return object;
	}
}
