package com.priverix.navajo.authentication.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Component: the AuthenticationMethodFactory services by identifier, and the method for an
 * Authorization header by its scheme (the word before the first space; case is ignored).
 */
public class AuthenticationMethodRegistry {

	private final Map<String, AuthenticationMethodFactory> factories = new ConcurrentHashMap<>();

	public void addAuthenticationMethodFactory(AuthenticationMethodFactory factory) {
		factories.put(factory.getIdentifier().toLowerCase(), factory);
	}

	public void removeAuthenticationMethodFactory(AuthenticationMethodFactory factory) {
		factories.remove(factory.getIdentifier().toLowerCase(), factory);
	}

	/**
	 * Null when there is no header or no factory for its scheme.
	 */
	public AuthenticationMethod getAuthenticationMethod(String authorizationHeader) {
		if (authorizationHeader == null || authorizationHeader.isBlank()) {
			return null;
		}
		String scheme = authorizationHeader.trim().split(" ", 2)[0].toLowerCase();
		AuthenticationMethodFactory factory = factories.get(scheme);
		return factory == null ? null : factory.createAuthenticationMethod(authorizationHeader.trim());
	}
}
