package com.priverix.navajo.enterprise.adapter.icalmap;

/**
 * An attendee of an event, from its ATTENDEE property.
 */
public class Attendee {

	private final net.fortuna.ical4j.model.property.Attendee property;

	public Attendee(net.fortuna.ical4j.model.property.Attendee property) {
		this.property = property;
	}
}
