/*
 * Builds client-id authentication methods, registered as "clientid". The id is taken from after
 * the first space of the header, or the whole header is used when it has no space.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.navajo.authentication.api.AuthenticationMethod;
import com.priverix.navajo.authentication.api.AuthenticationMethodFactory;

public class MongoAuthenticationMethodClientIdFactory implements AuthenticationMethodFactory {

	public String getIdentifier() {
		return "clientid";
	}

	public AuthenticationMethod createAuthenticationMethod(String header) {
		String clientId = header.substring(header.indexOf(' ') + 1);

		return new MongoAuthenticationMethodClientId(clientId);
	}

}
