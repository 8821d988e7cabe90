package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.oauth.api.OauthUser;
import com.priverix.oauth.api.OauthUserIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public class MongoOauthUser implements OauthUser {

	private HashMap<String, Object> attributes;
	private HashMap<String, Object> openIDAttributes = new HashMap<String, Object>();
	private Integer userid;
	private String username;
	private String union;

	public MongoOauthUser(OauthUser u) {
		// Copying into new HashMaps means later changes to this user's maps do not affect the
		// source user's maps.
		this.attributes = new HashMap<String, Object>(u.getAttributes());
		this.openIDAttributes = new HashMap<String, Object>(u.getOpenIDAttributes());
		this.userid = u.getUserId();
		this.username = u.getUsername();
		this.union = u.getUnion();
	}

	/**
	 * The document must hold "attributes" as an embedded document. "openIDAttributes" may be
	 * absent, which leaves the empty map from the field initializer. "id" is read as an Integer
	 * and may be null.
	 */
	public MongoOauthUser(Document d) {
		this.attributes = new HashMap<String, Object>((Document)d.get("attributes"));
		if(d.containsKey("openIDAttributes")) {
			this.openIDAttributes = new HashMap<String, Object>((Document)d.get("openIDAttributes"));
		}
		this.userid = d.getInteger("id");
		this.username = d.getString("username");
		this.union = d.getString("union");
	}

	@Override
	public Integer getUserId() {
		return userid;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getUnion() {
		return union;
	}

	@Override
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Document toDocument() {
		Document d = new Document();
		d.put("id", userid);
		d.put("username", username);
		d.put("union", union);
		d.put("attributes",attributes);
		d.put("openIDAttributes",openIDAttributes);
		return d;
	}

    public void setAttribute(String key, Object value) {
        this.attributes.put(key,value);
    }

	public void unsetAttribute(String key) {
		this.attributes.remove(key);
	}

	/**
	 * Null when "PUBLICUSERID" is absent; a value that is not a String there raises
	 * ClassCastException.
	 */
	public String getPublicUserId() {
		return (String)this.attributes.get("PUBLICUSERID");
	}

	public void setOpenIDAttribute(String key, Object value) {
		this.openIDAttributes.put(key, value);
	}

	@Override
	public Map<String, Object> getOpenIDAttributes() {
		return openIDAttributes;
	}

	public void clearIdentities() {
//		nopp, no identities
	}

	public void addIdentity(OauthUserIdentity identity) {
//		nopp, no identities
	}

	/**
	 * A new empty list on every call, since addIdentity stores nothing.
	 */
	public List<OauthUserIdentity> getIdentities() {
		return new ArrayList<OauthUserIdentity>();
	}

}
