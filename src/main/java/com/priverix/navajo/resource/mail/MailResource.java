/*
 * Keeps one SMTP session per configured resource in a static registry by name. activate builds the
 * session and registers it, and deactivate unregisters it. MailMap finds the session by name, and
 * the session helper also serves MailMap's directly given servers.
 */
package com.priverix.navajo.resource.mail;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

/**
 * A named SMTP server (settings: name, host, port, optional user and password), one per factory
 * configuration; MailMap sends through it by name.
 */
public class MailResource {

	private static final Map<String, MailResource> resources = new ConcurrentHashMap<>();

	private String name;
	private Session session;

	public static MailResource getResource(String name) {
		return resources.get(name);
	}

	public void activate(Map<String, Object> settings) {
		name = (String) settings.get("name");
		// The port may be set as a number or as text; String.valueOf makes it text, with 25 when
		// it is absent.
		session = session((String) settings.get("host"), String.valueOf(settings.getOrDefault("port", "25")), (String) settings.get("user"),
				(String) settings.get("password"));
		resources.put(name, this);
	}

	public void deactivate() {
		// Removes only while the name still maps to this instance, so a newer resource under the
		// same name stays.
		resources.remove(name, this);
	}

	public Session getSession() {
		return session;
	}

	static Session session(String host, String port, String user, String password) {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", host);
		properties.put("mail.smtp.port", port);
		if (user == null) {
			return Session.getInstance(properties);
		}
		properties.put("mail.smtp.auth", "true");
		return Session.getInstance(properties, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
	}
}
