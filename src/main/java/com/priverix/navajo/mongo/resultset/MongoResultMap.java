/*
 * Converts a Document recursively into a message, and wraps a message so that scripts can read its
 * properties by name.
 */
package com.priverix.navajo.mongo.resultset;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;

/**
 * One result document of a Mongo adapter, as a Navajo message: fields become typed properties,
 * embedded documents sub messages and lists of documents array messages.
 */
public class MongoResultMap {

	private final Message message;

	public MongoResultMap(Message message) {
		this.message = message;
	}

	public static Message toMessage(Navajo n, String name, Document d) {
		NavajoFactory f = NavajoFactory.getInstance();
		Message m = f.createMessage(n, name);
		for (Map.Entry<String, Object> e : d.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Document) {
				m.addMessage(toMessage(n, e.getKey(), (Document) v));
			} else if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Document) {
				Message array = m.addMessage(f.createMessage(n, e.getKey(), Message.MSG_TYPE_ARRAY));
				for (Object element : (List<?>) v) {
					array.addMessage(toMessage(n, e.getKey(), (Document) element));
				}
			} else {
				// Created as a string property, then given its value through setAnyValue.
				Property p = f.createProperty(n, e.getKey(), Property.STRING_PROPERTY, null, "", Property.DIR_OUT);
				// An ObjectId becomes its hex string; dates, numbers, booleans, lists and null are
				// kept as they are; anything else becomes its toString.
				p.setAnyValue(v instanceof ObjectId ? v.toString() : v instanceof Date || v instanceof Number || v instanceof Boolean
						|| v instanceof List || v == null ? v : v.toString());
				m.addProperty(p);
			}
		}
		return m;
	}

	public Message getNavajoMessage() {
		return message;
	}

	public boolean getExists(String name) {
		return message.getProperty(name) != null;
	}

	public Property getPropertyObject(String name) {
		return message.getProperty(name);
	}

	/**
	 * The field's typed value; null when absent.
	 */
	public Object getProperty(String name) {
		Property p = message.getProperty(name);
		return p == null ? null : p.getTypedValue();
	}

	public Object getPropertyOrElse(String name, Object orElse) {
		// orElse is used only when the property is missing; a present property whose value is null
		// returns null.
		return getExists(name) ? getProperty(name) : orElse;
	}
}
