/*
 * Read-only view of an application document: its id plus two sets of path patterns, taken from
 * authorization.public and authorization.private. The client-id and bearer authentication methods
 * match request paths against these sets.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.Application;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;

public class MongoApplication implements Application {
	private String applicationId;
	private Set<String> publicAuthorizations = new HashSet<>();
	private Set<String> privateAuthorizations = new HashSet<>();
	
	public MongoApplication(Document applicationDocument) {
		applicationId = applicationDocument.getString("applicationid");
		// Without an authorization sub-document, or without either list, the matching set stays
		// empty, and every path check against it then fails.
		if(applicationDocument.containsKey("authorization")) {
			Document authorizationDocument = (Document) applicationDocument.get("authorization");
			if(authorizationDocument.containsKey("public")) {
				// Collecting into a set drops duplicate patterns, and the unchecked cast assumes
				// the list holds only strings.
				publicAuthorizations = ((List<String>)authorizationDocument.get("public")).stream().collect(Collectors.toSet());
			}
			if(authorizationDocument.containsKey("private")) {
				privateAuthorizations = ((List<String>)authorizationDocument.get("private")).stream().collect(Collectors.toSet());
			}
		}
	}

	public String getApplicationId() {
		return applicationId;
	}
	@Override
	public Set<String> getPublicAuthorizations() {
		return publicAuthorizations;
	}
	@Override
	public Set<String> getPrivateAuthorizations() {
		return privateAuthorizations;
	}
	
}
