package com.priverix.navajo.authentication.api;

/**
 * Makes the method for the Authorization headers of one scheme (its identifier).
 */
public interface AuthenticationMethodFactory {

	public String getIdentifier();

	public AuthenticationMethod createAuthenticationMethod(String header);
}
