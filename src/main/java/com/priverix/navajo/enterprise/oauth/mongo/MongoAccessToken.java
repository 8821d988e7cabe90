package com.priverix.navajo.enterprise.oauth.mongo;

import com.priverix.oauth.api.AccessToken;
import com.priverix.oauth.api.AuthorizationToken;
import com.priverix.oauth.api.RefreshToken;
import com.priverix.oauth.api.Scope;

import java.util.Set;

import org.bson.Document;

public class MongoAccessToken extends MongoToken implements AccessToken {

	private String type;
	
	public MongoAccessToken(final String clientId, final Set<Scope> scopes, final String username, final long expireTimestamp, final String type) {
		super(clientId, scopes, username, expireTimestamp);
		this.type = type;
	}
	
	/**
	 * The new token takes only the client, scopes and user of the refresh token. The expiry and
	 * type come from the caller.
	 */
	public MongoAccessToken(final RefreshToken token, final String type, final long expireTimestamp) {
		super(token.getClientId(), token.getScopes(), token.getUsername(), expireTimestamp);
		this.type = type;
	}
	
	public MongoAccessToken(final AuthorizationToken token, final String type, final long expireTimestamp) {
		super(token.getClientId(), token.getScopes(), token.getUsername(), expireTimestamp);
		this.type = type;
	}
	
	public String getTokenType() {
		return type;
	}

	public MongoAccessToken(Document dbObject) {
		super(dbObject);
		type = (String) dbObject.get("type");
	}

	public static Document toDocument(MongoAccessToken token) {
		Document object = MongoToken.toDocument(token);
		object.put("type", token.getTokenType());
		return object;
	}
}
