/*
 * Part of the native engine's stand-in (see Engine): the engine's event objects. Each handle's
 * fields are kept as they are set and given back by the getters (arrays empty, never null); a
 * recurrence rule is kept as the engine's code for its frequency (EventImpl.FREQUENCIES).
 */
package stubs.engine;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps each event handle's fields in a shared map and records each set; every field argument is
 * ignored. A getter gives null, 0, false or an empty array for a field never set. A recurrence
 * rule keeps only its FREQ part, as an index into FREQUENCIES. So WEEKLY;INTERVAL=2 reads back as
 * 2 with its interval lost, and a missing or unknown FREQ reads back as 0.
 */
@Implements(className = "com.e1c.mobile.EventImpl", isInAndroidSdk = false)
public class ShadowEventImpl {
	private static final String CLS = "EventImpl";
	private static final String[] FREQUENCIES = {"", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
	/** The fields of each event handle, by name. */
	public static final Map<Long, Map<String, Object>> events = new HashMap<>();

	private static void set(long event, String field, Object value) {
		Engine.record(CLS, "set " + field, event, value);
		synchronized (events) {
			events.computeIfAbsent(event, e -> new HashMap<>()).put(field, value);
		}
	}

	private static Object get(long event, String field, Object none) {
		synchronized (events) {
			Object value = events.getOrDefault(event, Map.of()).get(field);
			return value == null ? none : value;
		}
	}

	@Implementation protected static void setGlobalKey(long event, String key) { set(event, "key", key); }
	@Implementation protected static void setSubject(long event, String subject, String field) { set(event, "subject", subject); }
	@Implementation protected static void setStartDate(long event, long date, String field) { set(event, "start", date); }
	@Implementation protected static void setEndDate(long event, long date, String field) { set(event, "end", date); }
	@Implementation protected static void setLocation(long event, String location, String field) { set(event, "location", location); }
	@Implementation protected static void setDescription(long event, String description, String field) { set(event, "description", description); }
	@Implementation protected static void setAllDay(long event, boolean allDay, String field) { set(event, "allDay", allDay); }
	@Implementation protected static void setOrganizer(long event, String organizer, String field) { set(event, "organizer", organizer); }
	@Implementation protected static void setTimeZone(long event, String timeZone, String field) { set(event, "timeZone", timeZone); }
	@Implementation protected static void setReminders(long event, int[] minutes, String field) { set(event, "reminders", minutes); }
	@Implementation protected static void setAttendees(long event, String[] emails, String field) { set(event, "attendees", emails); }

	@Implementation
	protected static void setRecurrenceRule(long event, String rule) {
		int code = 0;
		for (String part : rule == null ? new String[0] : rule.split(";"))
			for (int i = 1; i < FREQUENCIES.length; i++)
				if (part.equalsIgnoreCase("FREQ=" + FREQUENCIES[i]))
					code = i;
		set(event, "recurrence", code);
	}

	@Implementation protected static String getTimeZone(long event) { return (String) get(event, "timeZone", null); }
	@Implementation protected static int getRecurrence(long event) { return (Integer) get(event, "recurrence", 0); }
	@Implementation protected static long getStartDate(long event) { return (Long) get(event, "start", 0L); }
	@Implementation protected static long getEndDate(long event) { return (Long) get(event, "end", 0L); }
	@Implementation protected static boolean getAllDay(long event) { return (Boolean) get(event, "allDay", false); }
	@Implementation protected static String getSubject(long event) { return (String) get(event, "subject", null); }
	@Implementation protected static String getLocation(long event) { return (String) get(event, "location", null); }
	@Implementation protected static String getDescription(long event) { return (String) get(event, "description", null); }
	@Implementation protected static String getOrganizer(long event) { return (String) get(event, "organizer", null); }
	@Implementation protected static int[] getReminders(long event) { return (int[]) get(event, "reminders", new int[0]); }
	@Implementation protected static String[] getAttendees(long event) { return (String[]) get(event, "attendees", new String[0]); }
}
