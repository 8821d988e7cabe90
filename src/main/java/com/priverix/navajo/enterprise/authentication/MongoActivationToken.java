/*
 * Activation token for a user and client that carries no scopes, lives for the client's
 * access-token TTL, and can be rebuilt from a stored document.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.ActivationToken;
import com.priverix.oauth.api.Client;

import org.bson.Document;

public class MongoActivationToken extends MongoToken implements ActivationToken {

	public MongoActivationToken(Client client, String username) {
		super(client.getClientId(), null, username, client.getAccessTokenTTL());
	}
	
	public MongoActivationToken(String tenant, Document dbObject) {
		super(tenant, dbObject);
	}

}
