/*
 * Creates bearer authentication methods, registered under the identifier "bearer", from an
 * authorization header.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.navajo.authentication.api.AuthenticationMethod;
import com.priverix.navajo.authentication.api.AuthenticationMethodFactory;

public class MongoAuthenticationMethodBearerFactory implements AuthenticationMethodFactory {

	public String getIdentifier() {
		return "bearer";
	}

	public AuthenticationMethod createAuthenticationMethod(String header) {
		// Takes everything after the first space, so "Bearer abc123" gives "abc123". A header with
		// no space is used whole, because indexOf returns -1.
		String accessTokenString = header.substring(header.indexOf(' ') + 1);
		return new MongoAuthenticationMethodBearer(accessTokenString);
	}

}
