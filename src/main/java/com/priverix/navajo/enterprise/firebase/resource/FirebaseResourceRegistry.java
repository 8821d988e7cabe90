/*
 * Keeps the active FirebaseResource per tenant so that authentication can find a tenant's project.
 * activate publishes this object as the static instance returned by getInstance, which is null
 * before that. Resources are filed by their "instance" setting, and a null or blank instance goes
 * into one general map. Each map holds at most one resource under a fixed name, so adding a second
 * for the same tenant replaces the first.
 */
package com.priverix.navajo.enterprise.firebase.resource;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseResourceRegistry {
	
	private static final String DEFAULT_NAME = "firebase";
	private static FirebaseResourceRegistry instance = null;
	/**
	 * The inner maps are created on first use, by lookups as well as by additions.
	 */
	private final Map<String, Map<String, FirebaseResource>> firebaseResourcesByInstance = new HashMap<>();
	private final Map<String, FirebaseResource> generalFirebaseResource = new HashMap<>();
	private static final Logger logger = LoggerFactory.getLogger(FirebaseResourceRegistry.class);
	
	public void activate() {
		instance = this;
	}
	
	public static FirebaseResourceRegistry getInstance(){
		return instance;
	}
	
	public void addFirebaseResource(FirebaseResource resource, Map<String, Object> settings)  {
		String resourceInstance = (String) settings.get("instance");
		
		Map<String, FirebaseResource> firebaseResources = getFirebaseResourceMap(resourceInstance);
		
		if (firebaseResources.containsKey(DEFAULT_NAME)) {
			logger.warn("Replacing previous Firebase resource");
		}
		
		firebaseResources.put(DEFAULT_NAME, resource);
	}
	
	public void removeFirebaseResource(FirebaseResource resource, Map<String, Object> settings) {
		String instance = (String) settings.get("instance");
		Map<String, FirebaseResource> firebaseResources = getFirebaseResourceMap(instance);
		// The two-argument remove only deletes the entry if it is still this resource, so removing
		// an already replaced resource leaves the newer one in place.
		firebaseResources.remove(DEFAULT_NAME, resource);
	}
	
	public FirebaseResource getFirebaseResource(String instance) {
	    // Looking up an unknown tenant adds an empty map for it and returns null.
	    Map<String, FirebaseResource> firebaseResource = getFirebaseResourceMap(instance);
		
		return firebaseResource.get(DEFAULT_NAME);
	}

	private Map<String, FirebaseResource> getFirebaseResourceMap(String instance) {
		// A whitespace-only instance such as "  " counts as blank and uses the general map.
		if (instance != null && !instance.trim().isEmpty()) {
			if (!firebaseResourcesByInstance.containsKey(instance)) {
				firebaseResourcesByInstance.put(instance, new HashMap<>());
			}

			return firebaseResourcesByInstance.get(instance);
		} else {
			return generalFirebaseResource;
		}
	}
	
	
}
