package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Scope;

/**
 * A scope known to a tenant's Scope collection, by its id.
 */
public class MongoScope implements Scope {

	private final String id;

	public MongoScope(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
}
