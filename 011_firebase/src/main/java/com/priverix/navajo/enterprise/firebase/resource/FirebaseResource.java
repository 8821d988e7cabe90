package com.priverix.navajo.enterprise.firebase.resource;

import java.util.Map;

public class FirebaseResource {

	private static final String PROJECT = "project";
	private static final String KEYSTORE_PATH = "keystore_path";
	private static final String API_KEY = "api_key";
	
	private String project;
	private String keystorePath;
	private String tenant;
	private String apiKey;

	public void activate(Map<String,Object> settings) {
		
		apiKey = (String) settings.get(API_KEY);
		keystorePath = (String) settings.get(KEYSTORE_PATH);
		project = (String) settings.get(PROJECT);
		tenant = (String) settings.get("instance");
	}

	public String getApiKey() {
		return apiKey;
	}
	
	
	public String getKeystorePath() {
		return keystorePath;
	}
	
	public String getTenant() {
		return tenant;
	}
	
	public String getProject() {
		return project;
	}
	

}
