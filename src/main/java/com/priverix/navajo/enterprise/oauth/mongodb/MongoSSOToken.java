/*
 * A single sign-on token that keeps its times in memory as epoch milliseconds and stores them in
 * MongoDB as dates. Tokens are made for a user with a given expiry or rebuilt from a stored
 * document.
 */
package com.priverix.navajo.enterprise.oauth.mongodb;

import com.priverix.oauth.api.OauthUser;
import com.priverix.oauth.api.SSOToken;

import java.util.Date;

import org.bson.Document;

public class MongoSSOToken implements SSOToken {

	private long createdAt;
	private long expireAt;
	private String username;
	private int userId;
	private String code;
	private String clientId;
	private String ipAddress;
	private String userAgent;
	
	public MongoSSOToken(){}

	/**
	 * createdAt is set to the current time; ipAddress and userAgent stay null until their setters
	 * are called.
	 */
	public MongoSSOToken(String clientId, OauthUser user, long expireAt, String code) {
		this.createdAt = new Date().getTime();
		this.clientId =  clientId;
		this.username = user.getUsername();
		this.userId = user.getUserId();
		this.expireAt = expireAt;
		this.code = code;
	}

	/**
	 * "userId", "createdAt" and "expireAt" must be present; a missing one raises
	 * NullPointerException when it is unboxed or dereferenced.
	 */
	public MongoSSOToken(Document document) {
		this.clientId = document.getString("clientId");
		this.username = document.getString("username");
		this.userId = document.getInteger("userId");
		this.createdAt = document.getDate("createdAt").getTime();
		this.expireAt = document.getDate("expireAt").getTime();
		this.code = document.getString("code");
		this.ipAddress = document.getString("ipAddress");
		this.userAgent = document.getString("userAgent");
	}

	public static Document toDocument(SSOToken token) {
		Document document = new Document();
		document.put("clientId", token.getClientId());
		document.put("username", token.getUsername());
		document.put("userId", token.getUserId());
		document.put("expireAt", new Date(((MongoSSOToken)token).expireAt));
		document.put("createdAt", token.getCreatedAt());
		document.put("code", token.getCode());
		document.put("ipAddress", token.getIpAddress());
		document.put("userAgent", token.getUserAgent());
		return document;
	}

	@Override
	public Date getCreatedAt() {
		return new Date(this.createdAt);
	}

	/**
	 * Expiry needs the current time strictly later: with expireAt 1000, a time of 1000 is not
	 * expired, 1001 is.
	 */
	public boolean isExpired() {
		if(new Date().getTime() > this.expireAt)
			return true;
		return false;
	}

	@Override
	public String getUsername() {
		return this.username;
	}

	@Override
	public int getUserId() {
		return this.userId;
	}

	@Override
	public String getCode() {
		return this.code;
	}

	@Override
	public String getClientId() {
		return this.clientId;
	}

	public void setIpAddress(String ip) {
		this.ipAddress = ip;
	}

	@Override
	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public String getUserAgent() {
		return this.userAgent;
	}

}
