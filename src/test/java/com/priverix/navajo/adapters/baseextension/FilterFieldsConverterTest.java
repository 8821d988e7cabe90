/*
 * Checks how a filter string of name:value pairs, split at commas, becomes a MongoDB equality
 * document, and that it refuses operator names and fields without a value.
 */
package com.priverix.navajo.adapters.baseextension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class FilterFieldsConverterTest {

	@Test
	void fieldsBecomeEqualityOnPlainValues() {
		// Text that looks like an operator stays a plain string compared for equality.
		assertEquals(new Document("City", "HAARLEM").append("Note", "{ $ne : 1 }"),
				new FilterFieldsConverter("ds", "Club", "City:HAARLEM, Note:{ $ne : 1 }", null).convert());
		// The fields of the given base document come first and the filter fields are appended
		// after them.
		assertEquals(new Document("Active", "true").append("City", "DELFT"),
				new FilterFieldsConverter("ds", "Club", "City:DELFT", new Document("Active", "true")).convert());
		assertEquals(new Document(), new FilterFieldsConverter("ds", "Club", "", null).convert());
	}

	@Test
	void operatorsAndFieldsWithoutValueAreRefused() {
		// A field name that starts with $ is refused.
		assertThrows(IllegalArgumentException.class, () -> new FilterFieldsConverter("ds", "Club", "$where:1", null).convert());
		// A field with no colon and no value is refused.
		assertThrows(IllegalArgumentException.class, () -> new FilterFieldsConverter("ds", "Club", "City", null).convert());
	}
}
