/*
 * Holds one named, typed value of a message as text, keeping Binary and List values alongside as
 * objects. setAnyValue derives the type from the Java class of a value and fills in the text.
 * getTypedValue turns the text back into a Java value by the type, returning the kept object first
 * when there is one. write emits the property as a TML property element, passing every attribute
 * through escape, which Message.write also uses for message names. copy and clone make a detached
 * duplicate that shares the kept object.
 */
package com.priverix.navajo.document;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import com.priverix.navajo.document.types.Binary;

/**
 * A typed value of a message. The value is kept as text, except for binary and list values.
 */
public class Property implements Cloneable {

	public static final String STRING_PROPERTY = "string";
	public static final String INTEGER_PROPERTY = "integer";
	public static final String LONG_PROPERTY = "long";
	public static final String FLOAT_PROPERTY = "float";
	public static final String BOOLEAN_PROPERTY = "boolean";
	public static final String DATE_PROPERTY = "date";
	public static final String CLOCKTIME_PROPERTY = "clocktime";
	public static final String MONEY_PROPERTY = "money";
	public static final String PERCENTAGE_PROPERTY = "percentage";
	public static final String BINARY_PROPERTY = "binary";
	public static final String LIST_PROPERTY = "list";

	public static final String DIR_IN = "in";
	public static final String DIR_OUT = "out";

	/**
	 * Ten characters long; getTypedValue compares a date text's length with this pattern to choose
	 * between it and TIMESTAMP_FORMAT.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * DateTimeFormatter is immutable, so one static instance serves every property.
	 */
	private static final DateTimeFormatter CLOCKTIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

	private final Navajo rootDoc;
	private String name;
	private String type;
	private String value;
	/**
	 * The Binary or List behind a binary or list value; null for every other type, and cleared by
	 * setValue so the text and the object cannot disagree.
	 */
	private Object anyValue;
	private String description;
	private String direction;
	private String key;
	private Message parent;

	public Property(Navajo rootDoc, String name, String type, String value, String description, String direction) {
		this.rootDoc = rootDoc;
		this.name = name;
		// A null type becomes string, so getTypedValue's switch never sees null.
		this.type = type == null ? STRING_PROPERTY : type;
		this.value = value;
		this.description = description;
		this.direction = direction;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	/**
	 * Marks a property as (part of) the key of an entity, e.g. "id=main"; null for none.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Message getParentMessage() {
		return parent;
	}

	void setParent(Message parent) {
		this.parent = parent;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		// Clearing the kept object makes getTypedValue parse the new text instead of returning an
		// old binary or list.
		this.anyValue = null;
	}

	/**
	 * Sets the text as the value without checking it against the type.
	 */
	public void setUnCheckedStringAsValue(String value) {
		setValue(value);
	}

	/**
	 * Sets the value and the type that goes with its class.
	 */
	public void setAnyValue(Object o) {
		// Reset first, so only the Binary and List branches leave an object behind; a null value
		// keeps the current type.
		anyValue = null;
		if (o == null) {
			value = null;
		} else if (o instanceof Binary) {
			type = BINARY_PROPERTY;
			// A binary has no text; write emits its base64 as element content instead of a value
			// attribute.
			value = null;
			anyValue = o;
		} else if (o instanceof List) {
			type = LIST_PROPERTY;
			// The text is the list's toString, e.g. "[a, b]" for a list of a and b, while
			// getTypedValue hands back the list itself.
			value = o.toString();
			anyValue = o;
		} else if (o instanceof Date) {
			type = DATE_PROPERTY;
			// Dates are always stored in the 19-character timestamp form, which is longer than
			// DATE_FORMAT, so getTypedValue parses them back with TIMESTAMP_FORMAT.
			value = new SimpleDateFormat(TIMESTAMP_FORMAT).format((Date) o);
		} else if (o instanceof LocalTime) {
			type = CLOCKTIME_PROPERTY;
			value = CLOCKTIME_FORMAT.format((LocalTime) o);
		} else {
			// Integer and Long are tested before the general Number test, so Short, Double or
			// BigDecimal become float; anything that is neither a number nor a Boolean becomes
			// string with its toString.
			type = o instanceof Integer ? INTEGER_PROPERTY : o instanceof Long ? LONG_PROPERTY
					: o instanceof Number ? FLOAT_PROPERTY : o instanceof Boolean ? BOOLEAN_PROPERTY : STRING_PROPERTY;
			value = o.toString();
		}
	}

	/**
	 * The value as its type's Java value: String, Integer, Long, Double (float, money, percentage),
	 * Boolean, Date, LocalTime (clocktime), Binary or List; null when empty or unreadable.
	 */
	public Object getTypedValue() {
		if (anyValue != null) {
			return anyValue;
		}
		// Empty text is a real string but means no value for every other type, so an integer
		// property holding "" answers null rather than failing to parse.
		if (value == null || (value.isEmpty() && !STRING_PROPERTY.equals(type))) {
			return null;
		}
		try {
			switch (type) {
			case INTEGER_PROPERTY:
				// Trimming accepts surrounding blanks: " 42 " gives 42.
				return Integer.valueOf(value.trim());
			case LONG_PROPERTY:
				return Long.valueOf(value.trim());
			case FLOAT_PROPERTY:
			case MONEY_PROPERTY:
			case PERCENTAGE_PROPERTY:
				return Double.valueOf(value.trim());
			case BOOLEAN_PROPERTY:
				// Boolean.valueOf is true only for "true" in any case and false for any other
				// text, so this branch never fails.
				return Boolean.valueOf(value.trim());
			case DATE_PROPERTY:
				// Text longer than ten characters is read as a timestamp, shorter text as a bare
				// date.
				return new SimpleDateFormat(value.length() > DATE_FORMAT.length() ? TIMESTAMP_FORMAT : DATE_FORMAT).parse(value);
			case CLOCKTIME_PROPERTY:
				// A five-character HH:mm time gets seconds added, so "09:30" parses as 09:30:00.
				return LocalTime.parse(value.length() == 5 ? value + ":00" : value);
			default:
				return value;
			}
		} catch (NumberFormatException | ParseException | java.time.format.DateTimeParseException e) {
			// Unreadable text answers null, the same as empty text, instead of throwing.
			return null;
		}
	}

	/**
	 * The same property, not yet in any message, for the given document.
	 */
	public Property copy(Navajo target) {
		// The copy has no parent until a message's addProperty sets one.
		Property p = new Property(target, name, type, value, description, direction);
		p.anyValue = anyValue;
		p.key = key;
		return p;
	}

	/**
	 * The same property in the same document, not yet in any message.
	 */
	@Override
	public Property clone() {
		return copy(rootDoc);
	}

	public void write(Writer w) throws IOException {
		// Name and type are escaped unconditionally, so both must be non-null here.
		w.write("<property name=\"" + escape(name) + "\" type=\"" + escape(type) + "\"");
		if (direction != null) {
			w.write(" direction=\"" + escape(direction) + "\"");
		}
		// An empty description is left out, while a direction is written even when empty.
		if (description != null && !description.isEmpty()) {
			w.write(" description=\"" + escape(description) + "\"");
		}
		if (key != null) {
			w.write(" key=\"" + escape(key) + "\"");
		}
		// The base64 goes on one line (false), and no value attribute is written for a binary.
		if (anyValue instanceof Binary) {
			w.write(">");
			((Binary) anyValue).writeBase64(w, false);
			w.write("</property>\n");
			return;
		}
		if (value != null) {
			w.write(" value=\"" + escape(value) + "\"");
		}
		w.write("/>\n");
	}

	/**
	 * The value.
	 */
	@Override
	public String toString() {
		return value;
	}

	/**
	 * Escapes the characters that would end or break a double-quoted XML attribute: a"b becomes
	 * a&quot;b. Newlines become &#10; because an XML parser turns a literal newline in an
	 * attribute into a space. The apostrophe is left alone, as every attribute written here is in
	 * double quotes.
	 */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append("&#10;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
