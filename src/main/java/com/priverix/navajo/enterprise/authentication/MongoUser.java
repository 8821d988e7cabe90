/*
 * User record built either from explicit values or from a BSON document. It exposes the username,
 * the stored password hash and the activation flag, and checks membership against a set of
 * application ids.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.User;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;

public class MongoUser implements User {
	
	private String username;
	private String hashedPassword;
	private boolean activated;
	/**
	 * The four-argument constructor replaces this initial set with the caller's set; the document
	 * constructor fills the initial one.
	 */
	private Set<String> applications = new HashSet<>();
	
	public MongoUser(String username, String hashedPassword, boolean activated, Set<String> applications) {
      this.username = username;
      this.hashedPassword = hashedPassword;
      this.activated = activated;
      this.applications = applications;
    }
    
	public MongoUser(Document document) {
        this.username = document.getString("username");
        this.hashedPassword = document.getString("password");
        // The document must hold activated, since unboxing a missing value throws
        // NullPointerException.
        this.activated = document.getBoolean("activated");

        // Each entry under application is a subdocument, and its applicationid is added to the
        // set, so repeated ids collapse into one.
        List<Document> applicationDocuments = document.getList("application", Document.class);
        for(Document applicationDocument : applicationDocuments) {
        	this.applications.add(applicationDocument.getString("applicationid"));
        }
	}

    @Override
    public String getUsername() {
    	return this.username;
    }

	public boolean isActivated() {
		return this.activated;
	}

	/**
	 * Exact, case-sensitive match against the stored ids.
	 */
	public boolean hasApplication(String application) {
		return this.applications.contains(application);
	}

    public String getHashedPassword() {
    	return this.hashedPassword;
    }
}
