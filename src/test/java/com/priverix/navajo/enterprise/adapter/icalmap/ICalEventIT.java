/*
 * Runs a script in the program that builds ICalEvent objects and adds results to a list the test
 * checks afterwards. The results are a timed event with organizer, attendees and an exception
 * date, then an all-day event, then the all-day flag of an event wrapped around an iCal4j VEvent
 * whose start carries an explicit DATE-TIME value. Classes are loaded through the script's class
 * loader, so the objects match the parameter types the program's classes expect.
 */
package com.priverix.navajo.enterprise.adapter.icalmap;

import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.it.NavajoRuntime;

/**
 * A script of the running program builds iCal events with the adapter, as a deployment's script
 * does.
 */
class ICalEventIT {

	/**
	 * Local time in the JVM's default zone with minutes at zero, so at(10, 19) shows as T190000 in
	 * the iCal text.
	 */
	private static Date at(int day, int hour) {
		return new GregorianCalendar(2027, Calendar.MARCH, day, hour, 0).getTime();
	}

	@Test
	void aScriptBuildsAnEventAndAnAllDayEvent() throws Exception {
		List<Object> r = new ArrayList<>();
		NavajoRuntime.registerScript("calendar/Meeting", access -> {
			Object event = access.getClass().getClassLoader().loadClass(ICalEvent.class.getName()).getConstructor().newInstance();
			call(event, "load", access);
			call(event, "setSummary", "Board meeting");
			call(event, "setLocation", "Club house");
			call(event, "setStartDateTime", at(10, 19));
			call(event, "setEndDateTime", at(10, 21));
			call(event, "setFromEmail", "secretary@example.org");
			call(event, "setFromName", "Secretary");
			// Attendees go in as one comma-separated string, and the output escapes the comma with
			// a backslash.
			call(event, "setNavajoAttendees", "ann@example.org,bob@example.org");
			Class<?> dateTime = event.getClass().getClassLoader().loadClass("net.fortuna.ical4j.model.DateTime");
			// The exception date is an iCal4j DateTime from the program's class loader, as
			// addExceptionDate needs.
			call(event, "addExceptionDate", dateTime.getConstructor(Date.class).newInstance(at(17, 19)));
			call(event, "store");
			r.add(call(event, "toString"));

			// A second event, built without load(). Its start and end fall on the same day, and
			// with the all-day flag set it formats as dates only, with the end on the next day.
			Object allDay = event.getClass().getConstructor().newInstance();
			call(allDay, "setStartDateTime", at(12, 9));
			call(allDay, "setEndDateTime", at(12, 17));
			call(allDay, "setIsAllDay", true);
			r.add(call(allDay, "getIsAllDay") + " " + call(allDay, "toString"));

			// an event made elsewhere (as imported) whose timed start names its value type
			Class<?> date = dateTime.getSuperclass();
			// The VEvent constructor takes DateTime's superclass for its start and end.
			Object vevent = event.getClass().getClassLoader().loadClass("net.fortuna.ical4j.model.component.VEvent").getConstructor(date, date, String.class)
					.newInstance(dateTime.getConstructor(Date.class).newInstance(at(10, 19)), dateTime.getConstructor(Date.class).newInstance(at(10, 21)), "Imported");
			// Adds Value DATE_TIME to the start's parameters; the wrapped event must still report
			// that it is not all-day.
			call(call(call(vevent, "getStartDate"), "getParameters"), "add",
					event.getClass().getClassLoader().loadClass("net.fortuna.ical4j.model.parameter.Value").getField("DATE_TIME").get(null));
			r.add(call(event.getClass().getConstructor(vevent.getClass()).newInstance(vevent), "getIsAllDay"));
		});
		// The script runs on input <tml/>; r is read only after it has finished.
		Object access = NavajoRuntime.runScript("calendar/Meeting", "<tml/>");

		assertEquals("Ok", call(access, "getStatus").toString());
		String vevent = (String) r.get(0);
		assertTrue(vevent.startsWith("BEGIN:VEVENT") && vevent.contains("SUMMARY:Board meeting")
				&& vevent.contains("LOCATION:Club house"), vevent);
		// Timed start and end carry a TZID and the local time.
		assertTrue(vevent.contains("DTSTART;TZID=") && vevent.contains(":20270310T190000") && vevent.contains(":20270310T210000"), vevent);
		assertTrue(vevent.contains("ORGANIZER;CN=Secretary:MAILTO:secretary@example.org"), vevent);
		assertTrue(vevent.contains("X-Navajo-Attendees:ann@example.org\\,bob@example.org") && vevent.contains("EXDATE"), vevent);
		String allDay = (String) r.get(1);
		assertTrue(allDay.startsWith("true ") && allDay.contains("DTSTART;VALUE=DATE:20270312")
				&& allDay.contains("DTEND;VALUE=DATE:20270313"), allDay);
		assertEquals(false, r.get(2));
	}
}
