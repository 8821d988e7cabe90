package com.priverix.oauth.api;

import java.util.Set;

/**
 * The paths (regular expressions) an application opens to clients and to users.
 */
public interface Application {

	public Set<String> getPublicAuthorizations();

	public Set<String> getPrivateAuthorizations();
}
