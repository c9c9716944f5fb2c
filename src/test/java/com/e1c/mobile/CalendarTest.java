/*
 * Robolectric tests of CalendarManagerImpl and EventImpl covering calendar accounts, the default
 * calendar, calendar search and editing, and the full life of an event. EventImpl values are set
 * under the integer handle 100 to build an event and read back under other handles such as 200,
 * 300 and 400. setUp relaunches the app, clears CalendarManagerImpl's static resolver and empties
 * the stored events, so state from one test does not carry into the next. Results sent to the
 * engine, such as account and colour details, are read from the calls that the Engine stub
 * recorded.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Color;

import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;
import stubs.engine.ShadowEventImpl;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	@Before
	public void setUp() throws Exception {
		AppTestSupport.start();
		// Clearing the static resolver and the stored events keeps state from an earlier test out
		// of this one.
		CalendarManagerImpl.resolver = null;
		ShadowEventImpl.events.clear();
	}

	@Test
	public void defaultCalendarIsMadeLocalWhenNoneExists() {
		// With no calendar present, one is created, and asking again must return the same id
		// rather than a second calendar.
		String id = CalendarManagerImpl.getDefaultCalendar();
		assertNotNull(id);
		assertEquals(id, CalendarManagerImpl.getDefaultCalendar());
		assertTrue(CalendarManagerImpl.getCalendar(id, 1, 2));
		// The created calendar is reported through handles 1 and 2, with account name and type
		// both LOCAL, and its colour comes back as black.
		assertEquals(List.of(1L, "LOCAL", "LOCAL"), Engine.calls("initAccount").get(0).args);
		assertEquals(List.of(2L, Color.BLACK, "calendar_color"), Engine.calls("setCalendarColor").get(0).args);
		// An unknown id gives false.
		assertFalse(CalendarManagerImpl.getCalendar("999", 1, 2));
	}

	@Test
	public void defaultCalendarIsTheOneWithTheMostEvents() {
		// One event template at handle 100 is reused for every addEvent call below.
		EventImpl.setStartDate(100, 1_800_000_000_000L, "dtstart");
		EventImpl.setEndDate(100, 1_800_000_900_000L, "dtend");
		String busy = CalendarManagerImpl.addCalendar("me@example.org", "com.example", "Busy", Color.RED);
		for (int i = 0; i < 3; i++)
			CalendarManagerImpl.addEvent(busy, 100);
		for (String name : new String[] {"A", "B", "C"})
			CalendarManagerImpl.addEvent(CalendarManagerImpl.addCalendar("me@example.org", "com.example", name, Color.RED), 100);
		// Busy has three events while A, B and C have one each, so Busy must be chosen as the
		// default.
		assertEquals(busy, CalendarManagerImpl.getDefaultCalendar());
	}

	@Test
	public void calendarsAndAccountsAreAddedFoundUpdatedAndDeleted() {
		shadowOf(AccountManager.get(App.sActivity)).addAccount(new Account("me@example.org", "com.example"));
		// With one account added, the count is 2, and the initAccount calls below show the second
		// one as LOCAL, at handle 11.
		assertEquals(2, CalendarManagerImpl.getCalendarAccountsNum());
		CalendarManagerImpl.getCalendarAccounts(new long[] {10, 11});
		assertEquals(List.of(List.of(10L, "me@example.org", "com.example"), List.of(11L, "LOCAL", "LOCAL")), AppTest.argsOf("initAccount"));
		assertTrue(CalendarManagerImpl.calendarEditingSupported());

		String id = CalendarManagerImpl.addCalendar("me@example.org", "com.example", "Work", Color.RED);
		assertArrayEquals(new String[] {id}, CalendarManagerImpl.findCalendarsByName("Work"));
		// A raw selection on calendar_color finds the calendar by its colour.
		assertArrayEquals(new String[] {id}, CalendarManagerImpl.findCalendarsByQuery("calendar_color=" + Color.RED));
		CalendarManagerImpl.updateCalendar(id, "Job", Color.BLUE);
		// After renaming, the old name finds nothing, which is returned as null rather than as an
		// empty array.
		assertNull(CalendarManagerImpl.findCalendarsByName("Work"));
		assertArrayEquals(new String[] {id}, CalendarManagerImpl.findCalendarsByName("Job"));
		CalendarManagerImpl.deleteCalendar(id);
		assertNull(CalendarManagerImpl.findCalendarsByName("Job"));
	}

	@Test
	public void eventIsAddedReadFoundUpdatedAndDeleted() {
		String calendar = CalendarManagerImpl.addCalendar("me@example.org", "com.example", "Work", Color.RED);
		EventImpl.setSubject(100, "Standup", "title");
		EventImpl.setStartDate(100, 1_800_000_000_000L, "dtstart");
		EventImpl.setEndDate(100, 1_800_000_900_000L, "dtend");
		EventImpl.setLocation(100, "Room 1", "eventLocation");
		EventImpl.setRecurrenceRule(100, "FREQ=WEEKLY");
		EventImpl.setTimeZone(100, "UTC", "eventTimezone");
		EventImpl.setReminders(100, new int[] {10, 30}, "minutes");
		// Each setter's last argument is the name of the calendar provider column that the value
		// belongs to.
		EventImpl.setAttendees(100, new String[] {"a@example.org", "b@example.org"}, "attendeeEmail");

		String event = CalendarManagerImpl.addEvent(calendar, 100);
		// The event is read back into handles 200 and 201 and checked value by value, with the
		// recurrence converted to its int form and back.
		assertTrue(CalendarManagerImpl.getEvent(event, 200, 201));
		assertEquals("Standup", EventImpl.getSubject(200));
		assertEquals(1_800_000_900_000L, EventImpl.getEndDate(200));
		assertEquals("Room 1", EventImpl.getLocation(200));
		assertEquals("FREQ=WEEKLY", EventImpl.getRecurrenceFromInt(EventImpl.getRecurrence(200)));
		assertArrayEquals(new int[] {10, 30}, EventImpl.getReminders(200));
		assertArrayEquals(new String[] {"a@example.org", "b@example.org"}, EventImpl.getAttendees(200));
		assertEquals(calendar, CalendarManagerImpl.getEventCalendar(event));
		assertArrayEquals(new String[] {event}, CalendarManagerImpl.findEvents("title='Standup'"));

		EventImpl.setSubject(100, "Retro", "title");
		// An empty time zone is expected to fall back to the device default, and a null rule
		// removes the recurrence.
		EventImpl.setTimeZone(100, "", "eventTimezone");
		EventImpl.setRecurrenceRule(100, null);
		// The update replaces the earlier two reminders with this single one.
		EventImpl.setReminders(100, new int[] {5}, "minutes");
		CalendarManagerImpl.updateEvent(event, 100);
		assertTrue(CalendarManagerImpl.getEvent(event, 300, 301));
		assertEquals("Retro", EventImpl.getSubject(300));
		assertEquals(TimeZone.getDefault().getID(), EventImpl.getTimeZone(300));
		assertNull(EventImpl.getRecurrenceFromInt(EventImpl.getRecurrence(300)));
		assertArrayEquals(new int[] {5}, EventImpl.getReminders(300));

		CalendarManagerImpl.deleteEvent(event);
		// Once deleted, the event cannot be read, is not found by a search and has no reminders.
		assertFalse(CalendarManagerImpl.getEvent(event, 400, 401));
		assertNull(CalendarManagerImpl.findEvents("title='Retro'"));
		assertEquals(0, EventImpl.getReminders(400).length);
	}
}
