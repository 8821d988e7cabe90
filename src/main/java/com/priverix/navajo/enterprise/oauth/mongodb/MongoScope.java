/*
 * A Scope configured from component settings or built directly from an id and a description.
 * Equality and hashing use the id alone, so different Scope implementations with the same id
 * compare equal.
 */
package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.oauth.api.Scope;

import java.util.Map;

public class MongoScope implements Scope {

	private String id;
	private String description;
	private String title;
	private boolean optional = false;

	public MongoScope() {
	}
	
	public void activate(Map<String,Object> settings) {
		id = ((String)settings.get("scope.id"));
		description = ((String)settings.get("scope.description"));
		title = ((String)settings.get("scope.title"));
		// Boolean.valueOf gives true for "true" in any letter case and false for any other string;
		// the setting must be a String.
		if(settings.containsKey("scope.optional"))
			optional = Boolean.valueOf(((String)settings.get("scope.optional")));
	}

	/**
	 * title stays null and optional stays false.
	 */
	public MongoScope(String id, String description) {
		this.id = id;
		this.description = description;
	}
	
    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
    
    public String getTitle() {
    		return title;
    }

	public boolean isOptional() {
		return optional;
	}

	/**
	 * The id must be non-null, or hashing throws NullPointerException.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * A Scope with the same id is equal; a non-Scope argument falls back to identity comparison.
	 */
	@Override
	public boolean equals(Object obj) {
        if (!(obj instanceof  Scope)) {
            return super.equals(obj);
        }
        return ((Scope)obj).getId().equals(getId());
	}

	/**
	 * Case-sensitive, so "OpenID" does not count.
	 */
	public boolean isOpenIDScope() {
		return id.equals("openid");
	}

}
