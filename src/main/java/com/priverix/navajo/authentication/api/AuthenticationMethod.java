package com.priverix.navajo.authentication.api;

import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AuthenticationException;
import com.priverix.navajo.script.api.AuthorizationException;

/**
 * Authenticates (and authorizes) one request, from the credentials of its Authorization header.
 */
public interface AuthenticationMethod {

	public void process(Access access) throws AuthorizationException, AuthenticationException;
}
