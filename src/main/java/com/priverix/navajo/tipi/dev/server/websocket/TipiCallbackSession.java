/*
 * Callback session contract: sends text messages and reports its application, profile and session
 * identifiers.
 */
package com.priverix.navajo.tipi.dev.server.websocket;

import java.io.IOException;

public interface TipiCallbackSession {

	public void sendMessage(String message) throws IOException;
	
	public String getApplication();
	
	public String getProfile();
	
	
	public String getSession();
}
