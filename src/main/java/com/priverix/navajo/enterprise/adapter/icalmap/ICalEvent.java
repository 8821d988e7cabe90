/*
 * Wraps one ical4j VEvent so that script code can read and change a calendar event through plain
 * getters and setters with strings, dates and booleans. The VEvent's property list is the shared
 * state: most setters edit it directly, usually by removing the old property and adding a new one,
 * and the getters read back from it, while getVEvent and toString expose the event itself.
 * Attendees live in a separate list, which is filled from ATTENDEE properties only when an
 * existing event is wrapped. Organizer name and e-mail pass through two fields so they can be set
 * in either order. Custom X-Navajo properties carry application data alongside the standard ones.
 */
package com.priverix.navajo.enterprise.adapter.icalmap;

import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.Mappable;
import com.priverix.navajo.script.api.MappableException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactoryImpl;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Sequence;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;
import net.fortuna.ical4j.util.HostInfo;
import net.fortuna.ical4j.util.UidGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ICalEvent implements Mappable {
	private static final Logger logger = LoggerFactory.getLogger(ICalEvent.class);
	/**
	 * Resolved once per class load from the JVM default zone and attached to every DTSTART/DTEND
	 * written by setStartDateTime and setEndDateTime.
	 */
	private static TimeZone defaultTimeZone;
	
	// Fixed host name used when generating event UIDs
	private final HostInfo hostInfo = new HostInfo() {
		@Override
    public String getHostName() {
	      
	        return "calendar.example";
	    }
	};
	
	/**
	 * Builds UIDs from hostInfo's fixed host name plus the process id "1", so generated UIDs end
	 * in the same host part.
	 */
	private UidGenerator uidGenerator = new UidGenerator(hostInfo, "1");
	private VEvent myEvent;
	private String fromEmail;
	private String fromName;
	/**
	 * Held apart from the VEvent: setAttendees and getAttendees touch only this list, never the
	 * event's ATTENDEE properties.
	 */
	public List<Attendee> attendees;
	
	static {
		// ical4j finds its validator factory through the context class loader
		Thread thread = Thread.currentThread();
		// The previous loader is saved so the finally block can restore it even when registry
		// creation throws, leaving the loading thread unchanged.
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(TimeZoneRegistry.class.getClassLoader());
		try {
		// Resolve the time zone of the default calendar
		TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance()
				.createRegistry();
		Calendar c = Calendar.getInstance();
		// The registry is looked up by the zone ID of the JVM default Calendar, so events get the
		// server's local zone.
		defaultTimeZone = registry.getTimeZone(c.getTimeZone().getID());
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
	
	/**
	 * A new event starts now with an empty summary, a fresh UID, SEQUENCE 0, TRANSP OPAQUE and
	 * CLASS PUBLIC, so callers only need to fill in content and times.
	 */
	public ICalEvent() {
		attendees = new ArrayList<Attendee>();
		Calendar c = Calendar.getInstance();
		DateTime eventStartDate = new DateTime(c.getTime());
   
		this.myEvent = new net.fortuna.ical4j.model.component.VEvent(eventStartDate, "");
		myEvent.getProperties().add(uidGenerator.generateUid());
		myEvent.getProperties().add(new Sequence(0));
		myEvent.getProperties().add(new Transp("OPAQUE"));
		myEvent.getProperties().add(new Clazz("PUBLIC"));
		
	}
	
	/**
	 * Wraps an existing event without copying it; later setters change the caller's VEvent too.
	 */
	public ICalEvent(VEvent event) {
	  this.myEvent = event;
    
	  attendees = new ArrayList<Attendee>();
	  // Each ATTENDEE property is wrapped in this package's Attendee type so the list starts in
	  // step with the event.
	  Iterator attendeeIterator = event.getProperties("attendee").iterator();
    while(attendeeIterator.hasNext()) {
        net.fortuna.ical4j.model.property.Attendee attendeeProperty = (net.fortuna.ical4j.model.property.Attendee) attendeeIterator.next();
        Attendee icalAttendee = new Attendee(attendeeProperty);
        attendees.add(icalAttendee);
    }
    
     
	}
	@Override
	public void load(Access access) throws MappableException, AccessException {
		
	}

	@Override
	public void store() throws MappableException, AccessException {
		
	}

	@Override
	public void kill() {

	}

	/**
	 * Goes through setUid so the old UID property is removed before the new one is added.
	 */
	public void generateNewUid() {
		this.setUid(uidGenerator.generateUid().getValue());
	}

	public String getDescription() {
		if(myEvent.getDescription()==null) {
			return null;
		}
		return myEvent.getDescription().getValue();
	}

	/**
	 * Both the description and the link are HTML-escaped before the anchor is built; for
	 * description "A & B" and link "x" the result is "A &amp; B <a href="x">x</a>". With no
	 * description the result is null even if a link exists.
	 */
	public String getLinkDescription() {
		if(myEvent.getDescription()==null) {
			return null;
		}
		String desc = escapeHtml(myEvent.getDescription().getValue());
		String link = getLink();
				
		if(link!=null) {
			String escapedLink = escapeHtml(link);
			desc+=" ";
			desc+= "<a href=\"";
			desc+= escapedLink;
			desc+= "\">";
			desc+= escapedLink;
			desc+= "</a>";
		} 
		
		return desc;
	}

	/**
	 * Null becomes an empty string; only the five characters & < > " and ' are replaced,
	 * everything else is copied as is.
	 */
	private static String escapeHtml(String text) {
		if(text==null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Reads the organizer from the event, not the fromEmail field: for "MAILTO:a@b" the
	 * scheme-specific part returned is "a@b".
	 */
	public String getFromEmail() {
		if(myEvent.getOrganizer()==null) {
			return null;
		}
		Organizer org = myEvent.getOrganizer();
		URI uri = org.getCalAddress();
		return uri.getSchemeSpecificPart();
	}

	public String getFromName() {
		if(myEvent.getOrganizer()==null) {
			return null;
		}
		Organizer org = myEvent.getOrganizer();
		// The CN parameter holds the display name written by setOrganizer; absent CN yields null.
		Parameter param =  org.getParameter("CN");
		if(param!=null) {
			return ((Cn)param).getValue();
		}
		return null;
	}

	public String getLocation() {
		if(myEvent.getLocation()==null) {
			return null;
		}
		return myEvent.getLocation().getValue();
	}

	public String getSummary() {
		if(myEvent.getSummary()==null) {
			return null;
		}
		return myEvent.getSummary().getValue();
	}

	/**
	 * For all-day events the date is formatted to day precision and parsed back, which drops the
	 * time in the JVM default zone, e.g. 14:30 becomes 00:00 of the same day. If parsing fails the
	 * raw date is returned after the warning.
	 */
	public Date getStartDate() {
		if(getIsAllDay()) {
			DateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
			Date today = myEvent.getStartDate().getDate();
			try {
				return  formatter.parse(formatter.format(today));
			} catch (ParseException e) {
				logger.warn("Unable to format startdate of event!", e);
			}
		}
		return myEvent.getStartDate().getDate();
	}

	/**
	 * Same day-truncation as getStartDate, applied to DTEND.
	 */
	public Date getEndDate() {
		if(getIsAllDay()) {
			DateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
			Date today = myEvent.getEndDate().getDate();
			try {
				return  formatter.parse(formatter.format(today));
			} catch (ParseException e) {
				logger.warn("Unable to format enddate of event!", e);
			}
		}
		return myEvent.getEndDate().getDate();
	}

	public Date getStartDateTime() {
		return getStartDate();
	}

	public Date getEndDateTime() {
		return getEndDate();
	}
	public String getUid() {
		return myEvent.getUid().getValue();
	}

	/**
	 * Returns an empty string rather than null when the property is absent, unlike getLink.
	 */
	public String getNavajoLocation() {
		if(this.myEvent.getProperty("X-Navajo-Location")!=null) {
			return myEvent.getProperty("X-Navajo-Location").getValue();
		}
		return "";
	}
	
	public String getNavajoSubLocation() {
		if(this.myEvent.getProperty("X-Navajo-SubLocation")!=null) {
			return myEvent.getProperty("X-Navajo-SubLocation").getValue();
		}
		return "";
	}
	
	/**
	 * Removing first keeps a single DESCRIPTION; without it repeated calls would stack properties
	 * and the getter would only see one of them.
	 */
	public void setDescription(String description) {
		Description desc = (Description) myEvent.getProperties().getProperty("DESCRIPTION");
		if(desc!=null) {
			myEvent.getProperties().remove(desc);		
		}
		myEvent.getProperties().add(new Description(description));
	}

	/**
	 * An existing X-Navajo-Location is updated in place; otherwise a new XProperty is added.
	 * Failures are logged, not thrown, so the event keeps its previous state.
	 */
	public void setNavajoLocation(String locid) {
		try {
			if(this.myEvent.getProperty("X-Navajo-Location")==null) {
				XProperty xloc = new XProperty("X-Navajo-Location");
				xloc.setValue(locid);
				this.myEvent.getProperties().add(xloc);
			} else {
				myEvent.getProperty("X-Navajo-Location").setValue(locid);
			}
		} catch (IOException e) {
			logger.warn("Unable to set Navajo Location of event!", e);
		} catch (URISyntaxException e) {
			logger.warn("Unable to set Navajo Location of event!", e);
		} catch (ParseException e) {
			logger.warn("Unable to set Navajo Location of event!", e);
		}
		
	}
	
	public void setNavajoSubLocation(String locid) {
		try {
			if(this.myEvent.getProperty("X-Navajo-SubLocation")==null) {
				XProperty xloc = new XProperty("X-Navajo-SubLocation");
				xloc.setValue(locid);
				this.myEvent.getProperties().add(xloc);
			} else {
				myEvent.getProperty("X-Navajo-SubLocation").setValue(locid);
			}
		} catch (IOException e) {
			logger.warn("Unable to set Navajo sublocation of event!", e);
		} catch (URISyntaxException e) {
			logger.warn("Unable to set Navajo sublocation of event!", e);
		} catch (ParseException e) {
			logger.warn("Unable to set Navajo sublocation of event!", e);
		}
		
	}

	/**
	 * The e-mail alone is enough to build the organizer; setting the name first just stores it
	 * until an e-mail arrives.
	 */
	public void setFromEmail(String s) {
		this.fromEmail=s;
		setOrganizer();
	}
	
	public void setFromName(String s) {
		this.fromName = s;
		setOrganizer();
	}

	/**
	 * Rebuilds ORGANIZER from both fields on each call, so name and e-mail end up together
	 * whatever order their setters ran in. Without an e-mail nothing changes. The old organizer is
	 * removed before the URI is built, so a URI error leaves the event with no organizer.
	 */
	private void setOrganizer() {
		
		if(this.fromEmail==null) {
			return;
		}
		Organizer organizer = (Organizer) myEvent.getProperties().getProperty("ORGANIZER");
		if(organizer!=null) {
			myEvent.getProperties().remove(organizer);
		}
		URI uri = null;
		try {
			uri = new URI("MAILTO:" + fromEmail);
			if(fromName!=null) {
				ParameterList pl = new ParameterList();
				// The name goes in as a CN parameter, which getFromName reads back.
				Parameter p  = ParameterFactoryImpl.getInstance().createParameter("CN", fromName);
				pl.add(p);
				this.myEvent.getProperties().add(new Organizer(pl,uri));
			} else {
				this.myEvent.getProperties().add(new Organizer(uri));
			}
		} catch (URISyntaxException e) {
			logger.warn("Unable to set navajo organizer of event!", e);
		}
		
	}

	public void setLocation(String loc) {
		Location location = (Location) myEvent.getProperties().getProperty("LOCATION");
		if(location!=null) {
			myEvent.getProperties().remove(location);
		}
		myEvent.getProperties().add(new Location(loc));
	}

	public void setSummary(String summ) {
		Summary summary = (Summary) myEvent.getProperties().getProperty("SUMMARY");
		if(summary!=null) {
			myEvent.getProperties().remove(summary);
		}
		myEvent.getProperties().add(new Summary(summ));
	}

	/**
	 * Writes a date-time value tied to defaultTimeZone, unlike setStartDate, which writes a
	 * day-only date.
	 */
	public void setStartDateTime(Date start) {
		DtStart startDate = (DtStart) myEvent.getProperties().getProperty("DTSTART");
		if(startDate!=null) {
			myEvent.getProperties().remove(startDate);
		}
		DtStart dtstart = new DtStart(new net.fortuna.ical4j.model.DateTime(start.getTime()));
		dtstart.setTimeZone(defaultTimeZone);
		myEvent.getProperties().add(dtstart);
	}

	public void setEndDateTime(Date end) {
		DtEnd endDate = (DtEnd) myEvent.getProperties().getProperty("DTEND");
		if(endDate!=null) {
			myEvent.getProperties().remove(endDate);
		}
		DtEnd dtend = new DtEnd(new net.fortuna.ical4j.model.DateTime(end.getTime()));
		dtend.setTimeZone(defaultTimeZone);
		myEvent.getProperties().add(dtend);
	}

	/**
	 * Uses ical4j's Date rather than DateTime, so only the day is kept; this is the date-only form
	 * used for all-day events.
	 */
	public void setStartDate(Date start) {
		DtStart startDate = (DtStart) myEvent.getProperties().getProperty("DTSTART");
		if(startDate!=null) {
			myEvent.getProperties().remove(startDate);
		}
		myEvent.getProperties().add(new DtStart(new net.fortuna.ical4j.model.Date(start.getTime())));
	}

	public void setEndDate(Date end) {
		DtEnd endDate = (DtEnd) myEvent.getProperties().getProperty("DTEND");
		if(endDate!=null) {
			myEvent.getProperties().remove(endDate);
		}
		myEvent.getProperties().add(new DtEnd(new net.fortuna.ical4j.model.Date(end.getTime())));
	}

	
	public void setUid(String uid) {
				
		Uid oldUid = (Uid) myEvent.getProperties().getProperty("UID");
		if(oldUid!=null) {
			myEvent.getProperties().remove(oldUid);
		}
		myEvent.getProperties().add(new Uid(uid));
	}

	public Attendee[] getAttendees() {
		return attendees.toArray( new Attendee[attendees.size()]);
	}

	/**
	 * Replaces the list with a new one holding the given elements; the array itself is not kept.
	 */
	public void setAttendees(Attendee[] newAttendees) {
		this.attendees = new ArrayList<Attendee>();
		for (Attendee attendee : newAttendees) {
			this.attendees.add(attendee);
		}
	}

	@Override
	public String toString() {
		
		return this.myEvent.toString();
	}

	public VEvent getVEvent() {
		return this.myEvent;
	}

	public boolean hasRecurrence() {
		// Only the presence of an RRULE is checked; its content is not read.
		if(this.myEvent.getProperty("RRULE")!=null) {
			return true;
		}
		return false;
	}

	public void removeRecurrence() {
		if(hasRecurrence()) {
			// Removes the RRULE returned by getProperty, the first one in the list.
			myEvent.getProperties().remove(myEvent.getProperty("RRULE"));
		}
	}

	public boolean getIsAllDay() {
		// An event counts as all-day when its DTSTART carries the VALUE=DATE parameter, which is
		// how a date-only start is written, rather than a date with a time (VALUE=DATE-TIME).
		if(Value.DATE.equals(this.myEvent.getStartDate().getParameter(Parameter.VALUE))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Converts to all-day by replacing DTSTART and DTEND with day-only dates. Setting the hour to
	 * 12 moves each time to midday of its own day before the date-only value is made. The end gets
	 * one extra day because an all-day DTEND names the day after the last day: an event ending on
	 * a Friday gets DTEND on Saturday. Passing false changes nothing and only logs a warning.
	 */
	public void setIsAllDay(boolean isAllDay) {
		if(isAllDay) {
			DtStart startDate = (DtStart) myEvent.getProperties().getProperty("DTSTART");
			myEvent.getProperties().remove(startDate);
	
			DtEnd endDate = (DtEnd) myEvent.getProperties().getProperty("DTEND");
			myEvent.getProperties().remove(endDate);
			 
			Calendar calstart = Calendar.getInstance();
			calstart.setTime(startDate.getDate());
			calstart.set(Calendar.HOUR_OF_DAY, 12); 
			DtStart dtstart = new DtStart(new net.fortuna.ical4j.model.Date(calstart.getTime()));
			myEvent.getProperties().add(dtstart);
	
			Calendar calend = Calendar.getInstance();
			calend.setTime(endDate.getDate());
			calend.set(Calendar.HOUR_OF_DAY, 12);
			calend.add(Calendar.DAY_OF_YEAR, 1);
			DtEnd dtend = new DtEnd(new net.fortuna.ical4j.model.Date(calend.getTime()));
			myEvent.getProperties().add(dtend);
		} else {
			logger.warn("Use setStartDateTime/endDateTime to change an all-day event to a regular event");
		}
	}

	/**
	 * Overwrites the whole value; removeNavajoAttendees is the way to take part of it out.
	 */
	public void setNavajoAttendees(String navajoAttendees) {
		try {
			if(this.myEvent.getProperty("X-Navajo-Attendees")!=null) {
				Property property = this.myEvent.getProperty("X-Navajo-Attendees");
				property.setValue(navajoAttendees);
			} else {
				Property property = new XProperty("X-Navajo-Attendees");
				property.setValue(navajoAttendees);
				this.myEvent.getProperties().add(property);
			}
		} catch (IOException e) {
			logger.warn("Unable to set Navajo attendees of event!", e);
		} catch (URISyntaxException e) {
			logger.warn("Unable to set Navajo attendees of event!", e);
		} catch (ParseException e) {
			logger.warn("Unable to set Navajo attendees of event!", e);
		}
	}

	public void setNavajoManagers(String navajoManagers) {
		try {
			if(this.myEvent.getProperty("X-Navajo-Managers")!=null) {
				Property property = this.myEvent.getProperty("X-Navajo-Managers");
				property.setValue(navajoManagers);
			} else {
				Property property = new XProperty("X-Navajo-Managers");
				property.setValue(navajoManagers);
				this.myEvent.getProperties().add(property);
			}
		} catch (IOException e) {
			logger.warn("Unable to set Navajo managers of event!", e);
		} catch (URISyntaxException e) {
			logger.warn("Unable to set Navajo managers of event!", e);
		} catch (ParseException e) {
			logger.warn("Unable to set Navajo managers of event!", e);
		}	
	}

	public String getNavajoAttendees() {
		if(this.myEvent.getProperty("X-Navajo-Attendees") != null) {
			return myEvent.getProperty("X-Navajo-Attendees").getValue();
		}
		return "";
	}

	public String getNavajoManagers() {
		if(this.myEvent.getProperty("X-Navajo-Managers") != null) {
			return myEvent.getProperty("X-Navajo-Managers").getValue();
		}
		return "";
	}

	public String getLink() {
		if(this.myEvent.getProperty("X-Navajo-Link") != null) {
			return myEvent.getProperty("X-Navajo-Link").getValue();
		}
		return null;
	}

	public void setLink(String link) {
		try {
			if(this.myEvent.getProperty("X-Navajo-Link")!=null) {
				Property property = this.myEvent.getProperty("X-Navajo-Link");
				property.setValue(link);
			} else {
				Property property = new XProperty("X-Navajo-Link");
				property.setValue(link);
				this.myEvent.getProperties().add(property);
			}
		} catch (IOException e) {
			logger.warn("Unable to set Navajo link of event!", e);
		} catch (URISyntaxException e) {
			logger.warn("Unable to set Navajo link of event!", e);
		} catch (ParseException e) {
			logger.warn("Unable to set Navajo link of event!", e);
		}
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any case, false for any other text, and null
	 * when the property is missing.
	 */
	public Boolean getHasAttendees() {
		if(this.myEvent.getProperty("X-Navajo-HasAttendees") != null) {
			return Boolean.valueOf(myEvent.getProperty("X-Navajo-HasAttendees").getValue());
		}
		return null;
	}
	
	public Boolean getHasAttendence() {
		if(this.myEvent.getProperty("X-Navajo-HasAttendence")!=null) {
			return Boolean.valueOf(myEvent.getProperty("X-Navajo-HasAttendence").getValue());
		}
		return null;
	}
	
	
	public Boolean getPublishEvent() {
		if(this.myEvent.getProperty("X-Navajo-Publish")!=null) {
			return Boolean.valueOf(myEvent.getProperty("X-Navajo-Publish").getValue());
		}
		return null;
	}
	
	/**
	 * An empty RECURRENCE-ID is added first when none exists, so the date can always be set on the
	 * event's property.
	 */
	public void setRecurrenceId(DateTime start) {
		if(this.myEvent.getRecurrenceId()==null) {
			this.myEvent.getProperties().add(new RecurrenceId());
		}
		myEvent.getRecurrenceId().setDate(start);
	}
	
	/**
	 * Dates accumulate in the first EXDATE property; a new one is created only when none exists.
	 */
	public void addExceptionDate(DateTime date) {
		ExDate ex = (ExDate) this.myEvent.getProperties().getProperty("EXDATE");
		if(ex==null) {
			ex = new ExDate();
			ex.getDates().add(date);
			this.myEvent.getProperties().add(ex);
		} else {
			ex.getDates().add(date);
		}
	}

	/**
	 * String.replace removes every occurrence of the text, so "a,b,c" minus "b" leaves "a,,c". If
	 * only whitespace remains, as with "b" minus "b", the property is removed instead of being
	 * stored empty.
	 */
	public void removeNavajoAttendees(String navajoAttendees) {
		if(this.myEvent.getProperty("X-Navajo-Attendees") != null) {
			 String value = myEvent.getProperty("X-Navajo-Attendees").getValue();
			 String newValue = value.replace(navajoAttendees, "");
			 
			 if(newValue.trim().equals("")) {
				 myEvent.getProperties().remove(myEvent.getProperty("X-Navajo-Attendees"));
			 } else {
				 this.setNavajoAttendees(newValue);
			 }
		}
		
	}
	
	/**
	 * Same substring removal as removeNavajoAttendees, applied to X-Navajo-Managers.
	 */
	public void removeNavajoManagers(String navajoManagers) {
		if(this.myEvent.getProperty("X-Navajo-Managers") != null) {
			 String value = myEvent.getProperty("X-Navajo-Managers").getValue();
			 String newValue = value.replace(navajoManagers, "");
			 
			 if(newValue.trim().equals("")) {
				 myEvent.getProperties().remove(myEvent.getProperty("X-Navajo-Managers"));
			 } else {
				 this.setNavajoManagers(newValue);
			 }
		}
		
	}
}
