/*
 * Refresh token tied to the access token it was issued with. It copies that token's client id,
 * scopes and username and takes its lifetime from the client. It also records the access token's
 * code, so the store can delete it by access token; the document form keeps that code as
 * accesstokencode.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.AccessToken;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.RefreshToken;

import org.bson.Document;

public class MongoRefreshToken extends MongoToken implements RefreshToken {

	private String accessTokenCode;
	
	public MongoRefreshToken(Client client, AccessToken accessToken) {
		super(accessToken.getClientId(), accessToken.getScopes(), accessToken.getUsername(), client.getRefreshTokenTTL());

		this.accessTokenCode = accessToken.getCode();
	}
	
	public MongoRefreshToken(String tenant, Document document) {
		super(tenant, document);
		
		this.accessTokenCode = document.getString("accesstokencode");
	}

	public String getAccessTokenCode() {
		return accessTokenCode;
	}
	
	@Override
	public Document toDocument() {
		Document result = super.toDocument();
		result.put("accesstokencode", accessTokenCode);
		return result;
	}
}
