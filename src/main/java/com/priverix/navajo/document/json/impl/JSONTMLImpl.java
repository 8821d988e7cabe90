/*
 * Converts between documents and JSON with one static Jackson ObjectMapper. format walks the
 * messages depth-first: an array message becomes a JSON array of its elements, any other message
 * an object of its properties followed by its sub messages, each property written from its typed
 * value. parse reads the whole input into a JsonNode tree, then toMessage rebuilds messages
 * recursively. Property types come from the entity template's matching message when one is set,
 * otherwise from the kinds of the JSON values. The date format and the template are instance
 * state, read by format and parse.
 */
package com.priverix.navajo.document.json.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.json.JSONTML;
import com.priverix.navajo.document.types.Binary;

/**
 * JSON TML with Jackson. One mapper serves every instance; what an instance sets (its date
 * format) goes on its own writer, never on the shared mapper.
 */
public class JSONTMLImpl implements JSONTML {

	/**
	 * Never configured after creation; per-call settings go on ObjectWriter instances, which
	 * with() and without() return as new objects, leaving the mapper unchanged.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final DateTimeFormatter CLOCKTIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	private DateFormat dateFormat;
	private Navajo entityTemplate;

	@Override
	public void setEntityTemplate(Navajo template) {
		this.entityTemplate = template;
	}

	@Override
	public void setDateFormat(DateFormat format) {
		this.dateFormat = format;
	}

	@Override
	public void format(Navajo n, Writer w, boolean skipTopLevelMessage) throws IOException {
		// With AUTO_CLOSE_TARGET off, closing the generator at the end of the try flushes but
		// leaves the caller's writer open.
		ObjectWriter writer = MAPPER.writer(SerializationFeature.INDENT_OUTPUT).without(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		if (dateFormat != null) {
			writer = writer.with(dateFormat);
		}
		try (JsonGenerator g = writer.createGenerator(w)) {
			List<Message> top = n.getAllMessages();
			// Only exactly one top message is unwrapped; zero or several messages are still
			// written as one object keyed by message name.
			if (skipTopLevelMessage && top.size() == 1) {
				writeMessage(g, top.get(0));
			} else {
				g.writeStartObject();
				for (Message m : top) {
					g.writeFieldName(m.getName());
					writeMessage(g, m);
				}
				g.writeEndObject();
			}
		}
	}

	private void writeMessage(JsonGenerator g, Message m) throws IOException {
		// Elements go in order without names; properties of the array message itself are not
		// written.
		if (m.isArrayMessage()) {
			g.writeStartArray();
			for (Message element : m.messages()) {
				writeMessage(g, element);
			}
			g.writeEndArray();
			return;
		}
		g.writeStartObject();
		for (Property p : m.properties()) {
			g.writeFieldName(p.getName());
			writeValue(g, p);
		}
		for (Message sub : m.messages()) {
			g.writeFieldName(sub.getName());
			writeMessage(g, sub);
		}
		g.writeEndObject();
	}

	private void writeValue(JsonGenerator g, Property p) throws IOException {
		// Empty or unreadable values come back null and are written as JSON null.
		Object v = p.getTypedValue();
		if (v instanceof java.util.Date) {
			// A date is written as its stored text, not reformatted.
			g.writeString(p.getValue());
		} else if (v instanceof LocalTime) {
			g.writeString(CLOCKTIME.format((LocalTime) v));
		} else if (v instanceof Binary) {
			// Jackson writes the bytes as a base64 string; the whole file is read into memory
			// first.
			g.writeBinary(((Binary) v).getData());
		} else {
			// Integer, Long, Double, Boolean, String and List values are serialized by the mapper.
			g.writeObject(v);
		}
	}

	@Override
	public Navajo parse(Reader r, String topLevelMessageName) throws IOException {
		// Closing the parser also closes the reader, since Jackson's AUTO_CLOSE_SOURCE is on by
		// default, as the interface promises.
		try (JsonParser p = MAPPER.createParser(r)) {
			return toNavajo(MAPPER.readTree(p), topLevelMessageName);
		}
	}

	@Override
	public Navajo parse(InputStream in, String topLevelMessageName) throws IOException {
		try (JsonParser p = MAPPER.createParser(in)) {
			return toNavajo(MAPPER.readTree(p), topLevelMessageName);
		}
	}

	private Navajo toNavajo(JsonNode node, String name) {
		Navajo n = NavajoFactory.getInstance().createNavajo();
		// The template message is looked up under the same top-level name the caller gives.
		n.addMessage(toMessage(n, name, node, entityTemplate == null ? null : entityTemplate.getMessage(name)));
		return n;
	}

	/**
	 * template: the definition of this message (for an array: of its elements), or null.
	 */
	private Message toMessage(Navajo n, String name, JsonNode node, Message template) {
		NavajoFactory f = NavajoFactory.getInstance();
		if (node.isArray()) {
			Message array = f.createMessage(n, name, Message.MSG_TYPE_ARRAY);
			// An array's elements take the template's definition message when it has one,
			// otherwise the template itself.
			Message elementTemplate = template == null || template.getDefinitionMessage() == null ? template : template.getDefinitionMessage();
			for (JsonNode element : node) {
				// Every element gets the array's name; addMessage numbers them from 0 and marks
				// them as elements.
				array.addMessage(toMessage(n, name, element, elementTemplate));
			}
			return array;
		}
		Message m = f.createMessage(n, name);
		for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			JsonNode v = e.getValue();
			Property typed = template == null ? null : template.getProperty(e.getKey());
			// Objects and arrays always become sub messages, even where the template has a
			// property of that name.
			if (v.isContainerNode()) {
				m.addMessage(toMessage(n, e.getKey(), v, template == null ? null : template.getMessage(e.getKey())));
			} else if (typed != null) {
				// The template's type wins over the JSON kind: a JSON 3 under a template string
				// property becomes the text "3"; JSON null gives no value.
				m.addProperty(f.createProperty(n, e.getKey(), typed.getType(), v.isNull() ? null : v.asText(), "", Property.DIR_IN));
			} else {
				// An integer that fits in an int becomes integer, a larger one such as 3000000000
				// long, a decimal float, and strings, nulls and anything else string.
				String type = v.isBoolean() ? Property.BOOLEAN_PROPERTY : v.isInt() ? Property.INTEGER_PROPERTY
						: v.isIntegralNumber() ? Property.LONG_PROPERTY : v.isNumber() ? Property.FLOAT_PROPERTY : Property.STRING_PROPERTY;
				m.addProperty(f.createProperty(n, e.getKey(), type, v.isNull() ? null : v.asText(), "", Property.DIR_IN));
			}
		}
		return m;
	}
}
