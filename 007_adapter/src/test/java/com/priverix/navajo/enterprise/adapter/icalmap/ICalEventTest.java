package com.priverix.navajo.enterprise.adapter.icalmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.script.api.Access;

import net.fortuna.ical4j.model.DateTime;

class ICalEventTest {

	private static Date at(int day, int hour) {
		return new GregorianCalendar(2027, Calendar.MARCH, day, hour, 0).getTime();
	}

	@Test
	void aScriptBuildsAnEventAndItsVeventHoldsEverything() throws Exception {
		ICalEvent event = new ICalEvent();
		event.load(new Access());
		event.setSummary("Board meeting");
		event.setLocation("Club house");
		event.setStartDateTime(at(10, 19));
		event.setEndDateTime(at(10, 21));
		event.setFromEmail("secretary@example.org");
		event.setFromName("Secretary");
		event.setNavajoAttendees("ann@example.org,bob@example.org");
		event.addExceptionDate(new DateTime(at(17, 19)));
		event.removeRecurrence();
		event.store();

		String vevent = event.toString();
		assertTrue(vevent.startsWith("BEGIN:VEVENT"), vevent);
		assertTrue(vevent.contains("SUMMARY:Board meeting"), vevent);
		assertTrue(vevent.contains("LOCATION:Club house"), vevent);
		assertTrue(vevent.contains("DTSTART;TZID=") && vevent.contains(":20270310T190000"), vevent);
		assertTrue(vevent.contains(":20270310T210000"), vevent);
		assertTrue(vevent.contains("ORGANIZER;CN=Secretary:MAILTO:secretary@example.org"), vevent);
		assertTrue(vevent.contains("X-Navajo-Attendees:ann@example.org\\,bob@example.org"), vevent);
		assertTrue(vevent.contains("EXDATE"), vevent);
		assertFalse(event.hasRecurrence());
		assertEquals("secretary@example.org", event.getFromEmail());
	}

	@Test
	void anAllDayEventWithoutAnEndKeepsOnlyItsStart() {
		ICalEvent event = new ICalEvent();
		event.setIsAllDay(true);
		assertTrue(event.getIsAllDay());
		assertFalse(event.toString().contains("DTEND"), event.toString());

		event.setStartDateTime(at(10, 9));
		event.setEndDateTime(at(10, 17));
		event.setIsAllDay(true);
		assertTrue(event.toString().contains("DTEND;VALUE=DATE:20270311"), event.toString());
	}
}
