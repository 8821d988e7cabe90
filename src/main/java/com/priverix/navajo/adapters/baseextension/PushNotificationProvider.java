/*
 * Contract for a push backend: it names the tenant it serves, says which token types it accepts,
 * and sends one notification, returning a response.
 */
package com.priverix.navajo.adapters.baseextension;

import com.priverix.navajo.document.Message;

public interface PushNotificationProvider {

	/*
	 * Instance for this provider
	 */
	public String getInstance();

	public boolean supportsToken(TokenType tokenType);

	public PushNotificationResponse sendNotification(String deviceToken, String title, String body, Integer badge, Message payload) throws Exception;

	enum TokenType {
		APNS, // iOS, macOS
		FCM, // Firebase Cloud Messaging
		UNKNOWN
	}
}
