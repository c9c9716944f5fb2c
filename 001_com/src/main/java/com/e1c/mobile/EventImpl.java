/*
 * The engine's calendar event seen from Java: a native handle whose fields the engine keeps, read
 * and written through these methods. The recurrence is the engine's code (0 none, 1 daily,
 * 2 weekly, 3 monthly, 4 yearly); getRecurrenceFromInt turns it into the provider's rule.
 */
package com.e1c.mobile;

class EventImpl {
	static final String[] FREQUENCIES = {null, "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};

	static native void setGlobalKey(long event, String key);

	static native void setSubject(long event, String subject, String field);

	static native void setStartDate(long event, long date, String field);

	static native void setEndDate(long event, long date, String field);

	static native void setLocation(long event, String location, String field);

	static native void setDescription(long event, String description, String field);

	static native void setAllDay(long event, boolean allDay, String field);

	static native void setRecurrenceRule(long event, String rule);

	static native void setOrganizer(long event, String organizer, String field);

	static native void setTimeZone(long event, String timeZone, String field);

	static native void setReminders(long event, int[] minutes, String field);

	static native void setAttendees(long event, String[] emails, String field);

	static native String getTimeZone(long event);

	static native int getRecurrence(long event);

	static native long getStartDate(long event);

	static native long getEndDate(long event);

	static native boolean getAllDay(long event);

	static native String getSubject(long event);

	static native String getLocation(long event);

	static native String getDescription(long event);

	static native String getOrganizer(long event);

	static native int[] getReminders(long event);

	static native String[] getAttendees(long event);

	/** The provider's recurrence rule for the engine's code; null for none or an unknown code. */
	static String getRecurrenceFromInt(int recurrence) {
		return recurrence > 0 && recurrence < FREQUENCIES.length ? "FREQ=" + FREQUENCIES[recurrence] : null;
	}

	static int boolToInt(boolean value) {
		return value ? 1 : 0;
	}
}
