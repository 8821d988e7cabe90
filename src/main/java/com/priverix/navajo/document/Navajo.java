package com.priverix.navajo.document;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A TML document: its top level messages.
 */
public class Navajo {

	private final List<Message> messages = new ArrayList<>();
	private final List<Operation> operations = new ArrayList<>();

	public Message addMessage(Message m) {
		messages.add(m);
		m.setParent(null);
		return m;
	}

	public void addOperation(Operation o) {
		operations.add(o);
	}

	public List<Operation> getAllOperations() {
		return new ArrayList<>(operations);
	}

	/**
	 * A message over the top level messages, in order (a view: they keep their own parent).
	 */
	public Message getRootMessage() {
		Message root = new Message(this, "", null);
		root.messageList = messages;
		return root;
	}

	public void removeMessage(Message m) {
		messages.remove(m);
	}

	public List<Message> getAllMessages() {
		return new ArrayList<>(messages);
	}

	/**
	 * A path of message names separated by '/', each optionally with an array index: A/B, Club@0.
	 */
	public Message getMessage(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		int slash = p.indexOf('/');
		String first = slash < 0 ? p : p.substring(0, slash);
		String name = first.contains("@") ? first.substring(0, first.indexOf('@')) : first;
		for (Message m : messages) {
			if (m.getName().equals(name)) {
				Message found = first.contains("@") ? m.getMessage(first.substring(first.indexOf('@'))) : m;
				return found == null || slash < 0 ? found : found.getMessage(p.substring(slash + 1));
			}
		}
		return null;
	}

	/**
	 * A message path, then '/', then the property name: Msg/Sub/Prop.
	 */
	public Property getProperty(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		int slash = p.lastIndexOf('/');
		Message m = slash < 0 ? null : getMessage(p.substring(0, slash));
		return m == null ? null : m.getProperty(p.substring(slash + 1));
	}

	public void write(Writer w) {
		try {
			w.write("<tml>\n");
			for (Message m : messages) {
				m.write(w);
			}
			w.write("</tml>\n");
			w.flush();
		} catch (IOException e) {
			throw new NavajoException(e);
		}
	}

	public void write(OutputStream out) {
		write(new OutputStreamWriter(out, StandardCharsets.UTF_8));
	}
}
