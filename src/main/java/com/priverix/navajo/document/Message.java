package com.priverix.navajo.document;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message of a TML document: properties and sub messages. An array message holds its elements
 * as sub messages of the same name, each with its index.
 */
public class Message {

	public static final String MSG_TYPE_SIMPLE = "simple";
	public static final String MSG_TYPE_ARRAY = "array";
	public static final String MSG_TYPE_ARRAY_ELEMENT = "array_element";
	public static final String MSG_TYPE_DEFINITION = "definition";

	private final Navajo rootDoc;
	private String name;
	private String type;
	private int index = -1;
	private String etag;
	private Message parent;

	/**
	 * Made on the first addition, so that reading an empty message allocates nothing.
	 */
	private List<Property> propertyList;
	List<Message> messageList;
	private Message definitionMessage;

	public Message(Navajo rootDoc, String name, String type) {
		this.rootDoc = rootDoc;
		this.name = name;
		this.type = type == null ? MSG_TYPE_SIMPLE : type;
	}

	public Navajo getRootDoc() {
		return rootDoc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isArrayMessage() {
		return MSG_TYPE_ARRAY.equals(type);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Message getParentMessage() {
		return parent;
	}

	void setParent(Message parent) {
		this.parent = parent;
	}

	/**
	 * The path from the document root: /A/B, with @index for array elements.
	 */
	public String getFullMessageName() {
		String own = index >= 0 && MSG_TYPE_ARRAY_ELEMENT.equals(type) ? "@" + index : "/" + name;
		return (parent == null ? "" : parent.getFullMessageName()) + own;
	}

	/**
	 * Adds the property, replacing one of the same name in its place.
	 */
	public synchronized void addProperty(Property p) {
		if (propertyList == null) {
			propertyList = new ArrayList<>();
		}
		p.setParent(this);
		for (int i = 0; i < propertyList.size(); i++) {
			if (propertyList.get(i).getName().equals(p.getName())) {
				propertyList.set(i, p);
				return;
			}
		}
		propertyList.add(p);
	}

	public synchronized void removeProperty(Property p) {
		if (propertyList != null) {
			propertyList.remove(p);
		}
	}

	/**
	 * A property of this message, or with a message path in front (Sub/Prop) of a sub message.
	 */
	public Property getProperty(String path) {
		int slash = path.lastIndexOf('/');
		if (slash >= 0) {
			Message m = path.startsWith("/") && rootDoc != null ? rootDoc.getMessage(path.substring(0, slash)) : getMessage(path.substring(0, slash));
			return m == null ? null : m.getProperty(path.substring(slash + 1));
		}
		for (Property p : properties()) {
			if (p.getName().equals(path)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * A copy the caller may change.
	 */
	public synchronized List<Property> getAllProperties() {
		return propertyList == null ? new ArrayList<>() : new ArrayList<>(propertyList);
	}

	/**
	 * A live view that cannot be changed; an empty message answers with the shared empty list.
	 */
	public List<Property> properties() {
		List<Property> l = propertyList;
		return l == null ? Collections.emptyList() : Collections.unmodifiableList(l);
	}

	/**
	 * Adds a sub message; an array message numbers its elements.
	 */
	public synchronized Message addMessage(Message m) {
		if (messageList == null) {
			messageList = new ArrayList<>();
		}
		if (isArrayMessage()) {
			m.setIndex(messageList.size());
			if (!MSG_TYPE_DEFINITION.equals(m.getType())) {
				m.setType(MSG_TYPE_ARRAY_ELEMENT);
			}
		}
		m.setParent(this);
		messageList.add(m);
		return m;
	}

	public synchronized void removeMessage(Message m) {
		if (messageList != null) {
			messageList.remove(m);
		}
	}

	public synchronized List<Message> getAllMessages() {
		return messageList == null ? new ArrayList<>() : new ArrayList<>(messageList);
	}

	public List<Message> messages() {
		List<Message> l = messageList;
		return l == null ? Collections.emptyList() : Collections.unmodifiableList(l);
	}

	/**
	 * Of an array definition: the definition of its elements.
	 */
	public Message getDefinitionMessage() {
		return definitionMessage;
	}

	public void setDefinitionMessage(Message definitionMessage) {
		this.definitionMessage = definitionMessage;
	}

	/**
	 * The sub message at that position; null past the end.
	 */
	public Message getMessage(int index) {
		List<Message> l = messages();
		return index >= 0 && index < l.size() ? l.get(index) : null;
	}

	public int getArraySize() {
		return isArrayMessage() ? messages().size() : 0;
	}

	/**
	 * A sub message by path: B, B/C, @0 (element 0 of this array), B@1/C.
	 */
	public Message getMessage(String path) {
		int slash = path.indexOf('/');
		String first = slash < 0 ? path : path.substring(0, slash);
		String rest = slash < 0 ? null : path.substring(slash + 1);
		int at = first.indexOf('@');
		Message found = null;
		if (at == 0) {
			int i = Integer.parseInt(first.substring(1));
			List<Message> elements = messages();
			found = i >= 0 && i < elements.size() ? elements.get(i) : null;
		} else {
			String n = at < 0 ? first : first.substring(0, at);
			for (Message m : messages()) {
				if (m.getName().equals(n) && !MSG_TYPE_DEFINITION.equals(m.getType())) {
					found = at < 0 ? m : m.getMessage(first.substring(at));
					break;
				}
			}
		}
		return found == null || rest == null || rest.isEmpty() ? found : found.getMessage(rest);
	}

	public String getEtag() {
		return etag;
	}

	public void clearEtag() {
		this.etag = null;
	}

	/**
	 * The MD5 (32 lower case hex characters) of this message's TML in UTF-8, streamed through the
	 * digest; it also becomes this message's etag.
	 */
	public String generateEtag() {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			try (Writer w = new OutputStreamWriter(new DigestOutputStream(OutputStream.nullOutputStream(), md5), StandardCharsets.UTF_8)) {
				write(w);
			}
			StringBuilder sb = new StringBuilder(32);
			for (byte b : md5.digest()) {
				sb.append(String.format("%02x", b));
			}
			etag = sb.toString();
			return etag;
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new NavajoException(e);
		}
	}

	public void write(Writer w) {
		try {
			w.write("<message name=\"" + Property.escape(name) + "\"");
			if (!MSG_TYPE_SIMPLE.equals(type)) {
				w.write(" type=\"" + type + "\"");
			}
			if (index >= 0) {
				w.write(" index=\"" + index + "\"");
			}
			w.write(">\n");
			for (Property p : properties()) {
				p.write(w);
			}
			for (Message m : messages()) {
				m.write(w);
			}
			w.write("</message>\n");
		} catch (IOException e) {
			throw new NavajoException(e);
		}
	}
}
