/*
 * Helpdesk token that adds a target username and a reason to the common token fields and carries
 * both through the BSON round trip. One constructor issues a fresh token for a client, with no
 * scopes; the other rebuilds a stored token for a tenant.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.HelpdeskToken;

import org.bson.Document;

public class MongoHelpdeskToken extends MongoToken implements HelpdeskToken {

	private String targetUsername;
	private String reason;

	public MongoHelpdeskToken(Client client, String username, String targetUsername, String reason) {
		super(client.getClientId(), null, username, client.getAuthorizationTokenTTL());
		this.targetUsername = targetUsername;
		this.reason = reason;
	}
	
	public MongoHelpdeskToken(String tenant, Document document) {
		super(tenant, document);

		// Missing fields are read as null.
		this.targetUsername = (String) document.get("targetusername");
		this.reason = (String) document.get("reason");
	}

	public String getTargetUsername() {
		return targetUsername;
	}
	
	@Override
	public Document toDocument() {
		Document result = super.toDocument();
		result.put("targetusername", targetUsername);
		result.put("reason", reason);
		return result;
	}
}
