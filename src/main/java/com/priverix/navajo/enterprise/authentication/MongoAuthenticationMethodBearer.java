/*
 * Authenticates a request that carries a bearer access token, then authorizes it. The token is
 * looked up in the tenant's access token store, must exist and must not be expired, and its
 * username is set on the access. The token's client and that client's application are then
 * fetched. The request path must fully match one of the application's private authorization
 * patterns, and the token's scopes must cover every scope the requested operation declares. Any
 * failed check ends with an exception.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.navajo.authentication.api.AuthenticationMethod;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AuthenticationException;
import com.priverix.navajo.script.api.AuthorizationException;
import com.priverix.oauth.api.AccessToken;
import com.priverix.oauth.api.AccessTokenStoreFactory;
import com.priverix.oauth.api.Application;
import com.priverix.oauth.api.ApplicationStoreFactory;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.ClientStoreFactory;

import java.net.MalformedURLException;
import java.net.URL;

public class MongoAuthenticationMethodBearer implements AuthenticationMethod {

	private String accessTokenString;
	
	public MongoAuthenticationMethodBearer(String accessTokenString) {
		this.accessTokenString = accessTokenString;
	}
	
	public void process(Access access) throws AuthorizationException, AuthenticationException {
		AccessToken accessToken = AccessTokenStoreFactory.getInstance().find(access.getTenant(), accessTokenString);
		if (accessToken == null) {
			throw new AuthenticationException("Invalid token");
		}
		if (accessToken.isExpired()) {
			throw new AuthenticationException("Expired token");
		}
		// success
		access.setUsername(accessToken.getUsername());
		// The username is already set on the access at this point, so it stays there even when a
		// later check throws.
		Client client = ClientStoreFactory.getInstance().find(access.getTenant(), accessToken.getClientId());
		if(client == null) {
			throw new AuthenticationException("Could not find client: "+accessToken.getClientId()+" for tenant: "+access.getTenant());
		}
		Application application = ApplicationStoreFactory.getInstance().find(access.getTenant(), client.getApplicationId());
		if(application == null) {
			throw new AuthorizationException("Could not find application: "+client.getApplicationId()+" for tenant: "+access.getTenant());
		}
		boolean isAuthorized = false;
		// An application with no private patterns authorizes nothing, and the request URL is
		// parsed only once there is a pattern to test.
		for ( String authorization : application.getPrivateAuthorizations()) {
			String path;
			try {
				path = new URL(access.getRequestUrl()).getPath();
			} catch (MalformedURLException e) {
				throw new AuthorizationException("incorrect path");
			}
			// String.matches needs the whole path to match the regex: with the pattern "/api/.*",
			// the path "/api/orders" passes but "/other/api/x" does not.
			if(path.matches(authorization)) {
				isAuthorized = true;
				break;
			}
		}
		if(!isAuthorized) {
			throw new AuthorizationException("unauthorized call: "+access.getRequestUrl());
		}
		if (access.getOperation() != null) {
			for (String requiredScope : access.getOperation().getScopes()) {
				// Scope ids are compared as strings, so a token with scopes {read} fails an
				// operation that requires read and write, and write is reported as missing.
				if(!accessToken.getScopes().stream().anyMatch(scope -> scope.getId().equals(requiredScope))) {
					throw new AuthorizationException("unauthorized call: "+access.getRequestUrl()+", missing scope: "+requiredScope);
				}
			}
		}

	}

}
