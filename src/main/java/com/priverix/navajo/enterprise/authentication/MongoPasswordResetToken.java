/*
 * Password reset token with no fields beyond the common token. One constructor issues a fresh code
 * for a client and user without scopes; the other rebuilds a stored token for a tenant.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.PasswordResetToken;

import org.bson.Document;

public class MongoPasswordResetToken extends MongoToken implements PasswordResetToken {

	public MongoPasswordResetToken(Client client, String username) {
		super(client.getClientId(), null, username, client.getAccessTokenTTL());
	}
	
	public MongoPasswordResetToken(String tenant, Document dbObject) {
		super(tenant, dbObject);
	}
}
