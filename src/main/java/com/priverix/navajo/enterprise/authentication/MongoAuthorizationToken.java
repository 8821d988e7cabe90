package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.AuthorizationToken;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.Scope;

import java.util.Set;

import org.bson.Document;

public class MongoAuthorizationToken extends MongoToken implements AuthorizationToken {
	private String redirectURL;

	public MongoAuthorizationToken(Client client, String username, Set<Scope> scopes, String redirectURL) {
		// Lifetime comes from the client's authorization-token TTL, not its access-token TTL.
		super(client.getClientId(), scopes, username, client.getAuthorizationTokenTTL());
		this.redirectURL = redirectURL;
	}

	public MongoAuthorizationToken(String tenant, Document document) {
		super(tenant,document);
		redirectURL = (String) document.get("redirecturl");
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	@Override
	public Document toDocument() {
		// Adds the redirect URL to the base document, so it survives being stored and read back
		// through the document constructor.
		Document document = super.toDocument();
		document.put("redirecturl",redirectURL );
		return document;
	}

}
