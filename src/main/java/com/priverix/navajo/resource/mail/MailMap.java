/*
 * Sends one mail when the script stores the adapter. load and kill do nothing, and the setters
 * only fill fields, so the values set before store() are the ones used. store() picks a session,
 * switches the thread's context class loader, builds the MIME message and sends it. A named
 * resource is used before mailServer when both are set.
 */
package com.priverix.navajo.resource.mail;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.Mappable;
import com.priverix.navajo.script.api.MappableException;

/**
 * Script adapter: sends one mail on store(), through the named mail resource, or through the
 * mail server (host or host:port, and SMTP user) set on the adapter itself.
 */
public class MailMap implements Mappable {

	/**
	 * Looked up in MailResource's registry; when set, mailServer and the SMTP user and password
	 * are not used.
	 */
	private String resource;
	private String mailServer;
	private String smtpUser;
	private String smtpPass;
	private String from;
	private String to;
	private String subject;
	private String text;
	/**
	 * store() appends "; charset=UTF-8" to this, so the default becomes "text/plain;
	 * charset=UTF-8".
	 */
	private String contentType = "text/plain";

	@Override
	public void load(Access access) throws MappableException {
	}

	@Override
	public void kill() {
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public void setMailServer(String mailServer) {
		this.mailServer = mailServer;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public void setSmtpPass(String smtpPass) {
		this.smtpPass = smtpPass;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Same field as setFrom, so whichever is called last decides the sender.
	 */
	public void setSender(String sender) {
		this.from = sender;
	}

	/**
	 * Comma separated addresses.
	 */
	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * Same field as setTo; the later call wins.
	 */
	public void setRecipients(String recipients) {
		this.to = recipients;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * A later setText keeps the HTML type, while a later setContentType replaces it.
	 */
	public void setHtmlText(String html) {
		this.text = html;
		this.contentType = "text/html";
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public void store() throws MappableException {
		Session session;
		if (resource != null) {
			MailResource r = MailResource.getResource(resource);
			if (r == null) {
				throw new MappableException("No mail resource " + resource);
			}
			session = r.getSession();
		} else if (mailServer != null) {
			// Splits at the first colon only: "host:587" gives port 587, and a plain "host" gets
			// port 25.
			String[] server = mailServer.split(":", 2);
			session = MailResource.session(server[0], server.length > 1 ? server[1] : "25", smtpUser, smtpPass);
		} else {
			throw new MappableException("No mail resource or mail server set");
		}
		// the mail library finds its content handlers through the context class loader
		Thread thread = Thread.currentThread();
		// Kept so the finally block gives the thread its own loader back, also when sending fails.
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(Session.class.getClassLoader());
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			// parse takes the comma separated list; a malformed address throws an
			// AddressException, which is a MessagingException and is caught below.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			message.setContent(text, contentType + "; charset=UTF-8");
			Transport.send(message);
		} catch (MessagingException e) {
			throw new MappableException("Mail '" + subject + "' to " + to + " failed: " + e.getMessage(), e);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
