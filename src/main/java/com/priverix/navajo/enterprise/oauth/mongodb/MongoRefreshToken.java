/*
 * A refresh token stored in MongoDB that carries the code of the access token it was issued for,
 * plus an updateUser flag; the common token fields are handled by MongoToken.
 */
package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.oauth.api.OAuthToken;
import com.priverix.oauth.api.RefreshToken;

import org.bson.Document;

public class MongoRefreshToken extends MongoToken implements RefreshToken {

	private String oauthTokenCode;
	private boolean updateUser = false;

	/**
	 * Takes client, scopes and user from the access token but uses its own expiry.
	 */
	public MongoRefreshToken(OAuthToken token, long expireTimestamp) {
		super(token.getClientId(), token.getScopes(), token.getUser(), expireTimestamp);
		this.oauthTokenCode = token.getCode();
	}

	public MongoRefreshToken(Document dbObject) {
		super(dbObject);
		this.oauthTokenCode = dbObject.getString("oauthTokenCode");
		// An absent key leaves the flag false.
		if (dbObject.containsKey("updateUser"))
			this.updateUser = dbObject.getBoolean("updateUser");
	}

	@Override
	public String getOAuthTokenCode() {
		return this.oauthTokenCode;
	}

	public static Document toDocument(RefreshToken token) {
		Document object = MongoToken.toDocument(token);
		object.put("oauthTokenCode", token.getOAuthTokenCode());
		// The flag is written only when true, so a false flag leaves no "updateUser" key, which
		// reads back as false.
		if (token.updateUser())
			object.put("updateUser", token.updateUser());
		return object;
	}

	@Override
	public boolean updateUser() {
		return this.updateUser;
	}

	public void setUpdateUser(boolean update) {
		this.updateUser = update;
	}

}
