/*
 * Authorizes a request identified only by a client id, with no user token. The client is fetched
 * for the request's tenant, then its application. The request path must fully match one of the
 * application's public authorization patterns. An operation that declares any scope is rejected.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.navajo.authentication.api.AuthenticationMethod;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AuthenticationException;
import com.priverix.navajo.script.api.AuthorizationException;
import com.priverix.oauth.api.Application;
import com.priverix.oauth.api.ApplicationStoreFactory;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.ClientStoreFactory;

import java.net.MalformedURLException;
import java.net.URL;

public class MongoAuthenticationMethodClientId implements AuthenticationMethod {

	private String clientId;

	public MongoAuthenticationMethodClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public void process(Access access) throws AuthorizationException, AuthenticationException {
		Client client = ClientStoreFactory.getInstance().find(access.getTenant(), clientId);
		if(client == null) {
			throw new AuthenticationException("Could not find client: "+clientId+" for tenant: "+access.getTenant());
		}
		Application application = ApplicationStoreFactory.getInstance().find(access.getTenant(), client.getApplicationId());
		if(application == null) {
			throw new AuthorizationException("Could not find application: "+client.getApplicationId()+" for tenant: "+access.getTenant());
		}
		boolean isAuthorized = false;
		// Unlike the bearer method, only the public patterns are checked here, and an empty set
		// rejects every request.
		for ( String authorization : application.getPublicAuthorizations()) {
			String path;
			try {
				// Only the path part of the URL is matched, so the host and query string do not
				// affect the pattern check.
				path = new URL(access.getRequestUrl()).getPath();
			} catch (MalformedURLException e) {
				throw new AuthorizationException("incorrect path");
			}
			if(path.matches(authorization)) {
				isAuthorized = true;
				break;
			}
		}
		if(!isAuthorized) {
			throw new AuthorizationException("unauthorized call: "+access.getRequestUrl());
		}
		if (access.getOperation() != null) {
			// a client id grants no scopes, so any required scope is missing
			for(String requiredScope : access.getOperation().getScopes()) {
				// The first required scope ends the loop with an exception, so only an operation
				// with an empty scope list gets through.
				throw new AuthorizationException("unauthorized call: "+access.getRequestUrl()+", missing scope: "+requiredScope);
			}
		}
		

	}

}
