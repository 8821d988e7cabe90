/*
 * Round trips of a Navajo document through TML and JSON. club() builds an array message Club with
 * two elements. Each element has a string Name and a clocktime Start, and only the second also
 * gets a three-byte binary Logo. One test writes the document as TML, parses it back and reads it
 * by path. The other formats it as JSON, then parses a separate JSON object.
 */
package com.priverix.navajo.document.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoException;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.json.JSONTMLFactory;
import com.priverix.navajo.document.types.Binary;

class NavajoDocumentTest {

	private static Navajo club() {
		NavajoFactory f = NavajoFactory.getInstance();
		Navajo n = f.createNavajo();
		// Array elements take the array's name and are addressed by index later, as Club@0 and
		// Club@1.
		Message club = n.addMessage(f.createMessage(n, "Club", Message.MSG_TYPE_ARRAY));
		for (String name : new String[] { "Ann", "Bob" }) {
			Message member = club.addMessage(f.createMessage(n, "Club"));
			member.addProperty(f.createProperty(n, "Name", "string", name, "", "out"));
			member.addProperty(f.createProperty(n, "Start", "clocktime", "09:15", "", "out"));
		}
		// Created with no value; the Binary is set through setAnyValue instead.
		Property bin = f.createProperty(n, "Logo", "binary", null, "", "out");
		bin.setAnyValue(new Binary(new byte[] { 1, 2, 3 }));
		// @1 is the second element, so only it carries Logo, also in the JSON output below.
		club.getMessage("@1").addProperty(bin);
		return n;
	}

	@Test
	void tmlRoundTripKeepsArraysPathsAndTypes() throws Exception {
		ByteArrayOutputStream tml = new ByteArrayOutputStream();
		club().write(tml);
		Navajo back = NavajoFactory.getInstance().createNavajo(new ByteArrayInputStream(tml.toByteArray()));

		assertEquals(2, back.getMessage("Club").getArraySize());
		assertEquals("Bob", back.getProperty("Club@1/Name").getValue());
		assertEquals("/Club@1", back.getMessage("Club@1").getFullMessageName());
		// Typed values follow the property type: a clocktime comes back as a LocalTime.
		assertEquals(LocalTime.of(9, 15), back.getProperty("Club@0/Start").getTypedValue());
		assertEquals(3, ((Binary) back.getProperty("Club@1/Logo").getTypedValue()).getLength());
		// An index past the end gives null rather than an exception, while unterminated input
		// throws NavajoException.
		assertNull(back.getMessage("Club@2"));
		assertThrows(NavajoException.class, () -> NavajoFactory.getInstance().createNavajo(new ByteArrayInputStream("<tml>".getBytes())));
	}

	@Test
	void jsonArrayRoundTrip() throws Exception {
		StringWriter json = new StringWriter();
		JSONTMLFactory.getInstance().format(club(), json, true);
		// The array becomes a JSON array of element objects. The clocktime gains seconds, and the
		// binary becomes its encoded text. Whitespace is stripped before comparing.
		assertEquals("[{\"Name\":\"Ann\",\"Start\":\"09:15:00\"},{\"Name\":\"Bob\",\"Start\":\"09:15:00\",\"Logo\":\"AQID\"}]",
				json.toString().replaceAll("\\s", ""));

		// The root message is named Thing. 7 fits an int and comes back as an Integer, while
		// 9999999999 exceeds int range and comes back as a Long. An array of objects becomes an
		// array message.
		Navajo parsed = JSONTMLFactory.getInstance().parse(new StringReader("{\"Id\":7,\"Big\":9999999999,\"Tags\":[{\"T\":true}]}"), "Thing");
		assertEquals(7, parsed.getProperty("Thing/Id").getTypedValue());
		assertEquals(9999999999L, parsed.getProperty("Thing/Big").getTypedValue());
		assertEquals(Boolean.TRUE, parsed.getProperty("Thing/Tags@0/T").getTypedValue());
	}
}
