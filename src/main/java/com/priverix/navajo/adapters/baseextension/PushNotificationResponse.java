/*
 * Result of one send: status code, message text and success flag.
 */
package com.priverix.navajo.adapters.baseextension;

public interface PushNotificationResponse {
	
	public int getResponseCode();
	
	public String getResponseMessage();
	
	public boolean getSuccess();

}
