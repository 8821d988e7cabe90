/*
 * Holds a tenant's Firebase settings, read in activate, and sends FCM messages with them. The
 * PushNotificationProvider entry turns a Message's properties into string data and calls the typed
 * sendNotification. That method builds the JSON body and posts it through FirebaseAdapter with an
 * access token obtained from the keystore file. The reply comes back as an FcmResponse carrying
 * the status code and body. activate must run first, since the address, project and keystore path
 * all come from it.
 */
package com.priverix.navajo.enterprise.firebase.resource;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.priverix.navajo.adapters.baseextension.PushNotificationProvider;
import com.priverix.navajo.adapters.baseextension.PushNotificationResponse;
import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.enterprise.firebase.adapters.FirebaseAdapter;

/**
 * A tenant's Firebase settings, and its FCM push provider. Settings: instance, project,
 * keystore_path (service account key file, under the Navajo root), api_key, and the addresses
 * fcm_url (with %s for the project) and iid_url, by default Google's.
 */
public class FirebaseResource implements PushNotificationProvider {

	private static final String PROJECT = "project";
	private static final String KEYSTORE_PATH = "keystore_path";
	private static final String API_KEY = "api_key";
	public static final String DEFAULT_FCM_URL = "https://fcm.googleapis.com/v1/projects/%s/messages:send";
	public static final String DEFAULT_IID_URL = "https://iid.googleapis.com/iid/v1";
	
	private String project;
	private String keystorePath;
	private String tenant;
	private String apiKey;
	private String fcmUrl;
	private String iidUrl;

	public void activate(Map<String,Object> settings) {
		
		apiKey = (String) settings.get(API_KEY);
		keystorePath = (String) settings.get(KEYSTORE_PATH);
		project = (String) settings.get(PROJECT);
		tenant = (String) settings.get("instance");
		// getOrDefault falls back only when the key is absent; a key present with a null value
		// leaves the address null.
		fcmUrl = (String) settings.getOrDefault("fcm_url", DEFAULT_FCM_URL);
		iidUrl = (String) settings.getOrDefault("iid_url", DEFAULT_IID_URL);
	}

	public String getFcmUrl() {
		return fcmUrl;
	}

	public String getIidUrl() {
		return iidUrl;
	}

	/**
	 * The answer of FCM to one message.
	 */
	public static class FcmResponse implements PushNotificationResponse {
		public final int statusCode;
		public final String body;

		public FcmResponse(int statusCode, String body) {
			this.statusCode = statusCode;
			this.body = body;
		}

		public boolean isSuccess() {
			// Only 200 counts as success; any other code, including other 2xx codes, is a failure.
			return statusCode == 200;
		}

		@Override
		public int getResponseCode() {
			return statusCode;
		}

		@Override
		public String getResponseMessage() {
			return body;
		}

		@Override
		public boolean getSuccess() {
			return isSuccess();
		}
	}

	/**
	 * Sends a notification (title, body, optional data) to one device token.
	 */
	public FcmResponse sendNotification(String token, String title, String body, Map<String, String> data) throws Exception {
		// Builds {"message": {"token", "notification": {"title", "body"}, "data"}} under one
		// top-level object.
		ObjectNode message = JsonNodeFactory.instance.objectNode();
		message.put("token", token);
		ObjectNode notification = message.putObject("notification");
		notification.put("title", title);
		notification.put("body", body);
		// With null data the data object is left out; an empty map gives an empty data object.
		if (data != null) {
			ObjectNode dataNode = message.putObject("data");
			data.forEach(dataNode::put);
		}
		ObjectNode content = JsonNodeFactory.instance.objectNode();
		content.set("message", message);
		// The project replaces %s in the address, so project "demo" yields a path containing
		// projects/demo.
		return FirebaseAdapter.post(new URL(String.format(fcmUrl, project)), content, FirebaseAdapter.TokenRetriever.getAccessToken(null, keystorePath));
	}

	@Override
	public String getInstance() {
		return tenant;
	}

	@Override
	public boolean supportsToken(TokenType tokenType) {
		// Only FCM device tokens are accepted by this provider.
		return tokenType == TokenType.FCM;
	}

	@Override
	public PushNotificationResponse sendNotification(String deviceToken, String title, String body, Integer badge, Message payload) throws Exception {
		Map<String, String> data = null;
		if (payload != null) {
			data = new HashMap<>();
			for (Property p : payload.getAllProperties()) {
				// Null property values are sent as empty strings; when two properties share a
				// name, the later one wins.
				data.put(p.getName(), p.getValue() == null ? "" : p.getValue());
			}
		}
		return sendNotification(deviceToken, title, body, data);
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
