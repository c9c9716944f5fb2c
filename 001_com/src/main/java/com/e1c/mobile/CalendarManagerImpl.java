/*
 * Connects the Android calendar content provider to native code. Static methods query, insert,
 * update and delete calendars, events, reminders and attendees through one cached ContentResolver.
 * Read methods copy provider rows into objects behind long handles, using native setters and
 * EventImpl. Write methods read fields from a handle and build ContentValues. Row IDs cross the
 * boundary as decimal strings. The shared compatibilityMode flag makes event reads and writes
 * shift timed events between UTC and the default zone, so setCompatibilityMode must be called
 * before the event calls it should affect.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.TimeZone;

/**
 * All members are static, so the cached resolver and the compatibility flag are shared by every
 * caller in the process.
 */
class CalendarManagerImpl {
    /**
     * Set on the first getContentResolver call and reused afterwards; the other methods reach it
     * only through that getter, never by reading the field directly.
     */
    static ContentResolver resolver;
    /**
     * When true, getEvent, addEvent and updateEvent shift dtstart and dtend of non-all-day events.
     * Reads convert UTC to the default zone and writes do the reverse, so a value written and read
     * back in the same mode keeps its wall-clock time.
     */
    static private boolean compatibilityMode = false;

    public static class Calendars {
        /**
         * The nested classes only hold the provider table URIs, built from literal strings rather
         * than taken from CalendarContract.
         */
        private static final Uri calendarsUri = Uri.parse("content://com.android.calendar/calendars");
    }

    public static class Events {
        private static final Uri eventsUri = Uri.parse("content://com.android.calendar/events");
    }

    public static class Reminders {
        private static final Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");
    }

    public static class Attendees {
        private static final Uri attendeesUri = Uri.parse("content://com.android.calendar/attendees");
    }

    /**
     * On the first call App.sActivity must be set, or the call throws. The check is not
     * synchronized, so it simply assigns whichever resolver it gets.
     */
    static public ContentResolver getContentResolver() {
        if (resolver == null) {
            resolver = App.sActivity.getContentResolver();
        }
        return resolver;
    }

    /**
     * Get default calendar
     */
    @Keep
    public static String getDefaultCalendar() {
        // Zero doubles as "nothing picked yet", so the fallback at the end runs only when neither
        // pass picks an ID.
        long defaultId = 0;

        Cursor cursor = getContentResolver().query(Calendars.calendarsUri,
                new String[]{"_id", "account_type"},
                null, null, "_id ASC");
        // Maps each calendar ID to whether its account type is local. The events pass below uses
        // it to skip local calendars once a non-local one is picked.
        HashMap<Long, Boolean> mapping = new HashMap<>();
        // Stays true until the first non-local calendar is seen, and then means "only local
        // calendars picked so far".
        boolean hasLocal = true;

        if (cursor != null && cursor.getCount() > 0) {
            int _id = cursor.getColumnIndex("_id");
            int account_type = cursor.getColumnIndex("account_type");
            cursor.moveToFirst();

            // The first non-local calendar wins, otherwise the first calendar found
            do {
                long id = cursor.getLong(_id);
                // Example with calendars 1 local, 2 and 3 non-local. Row 1 sets defaultId to 1
                // through the else branch. Row 2 is the first non-local, so hasLocal becomes false
                // and defaultId becomes 2. Row 3 changes nothing, so the first pass picks 2.
                boolean b = cursor.getString(account_type).equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL);
                mapping.put(id, b);
                if (!b && hasLocal) {
                    hasLocal = false;
                    defaultId = id;
                } else if (defaultId == 0) {
                    defaultId = id;
                }
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        if (!mapping.isEmpty()) {
            // Sorting by calendar_id keeps each calendar's events contiguous. The tallies below
            // depend on that order.
            cursor = getContentResolver().query(Events.eventsUri, new String[]{"calendar_id"}, null, null, "calendar_id ASC");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // count tallies extra rows of the current pick and starts at -1, so its first
                    // row brings it to 0. tmp counts rows of the other calendar being read and
                    // starts again at each new one. Example: the pick is 2 and the rows are 2,3,3.
                    // Row 2 gives count 0. The first 3 gives tmp 1 > 0, so 3 becomes the pick with
                    // count 1. The next 3 raises count to 2, so the result is 3.
                    long count = -1;
                    int calendar_id = cursor.getColumnIndex("calendar_id");
                    int tmp = 0;
                    long tmpId = 0;
                    cursor.moveToFirst();

                    // Re-pick the default calendar from the calendars the events belong to
                    do {
                        long id = cursor.getLong(calendar_id);
                        boolean b = mapping.get(id);
                        // Once a non-local calendar is picked, events of local calendars are
                        // ignored. While only local ones are picked, every event counts.
                        if (hasLocal || !b) {
                            if (id != tmpId) {
                                tmpId = id;
                                tmp = 0;
                            }
                            if (id == defaultId) {
                                ++count;
                                defaultId = id;
                            } else if (++tmp > count) {
                                // Copies the new pick's local flag, so switching to a non-local
                                // calendar turns off local candidates for the remaining rows.
                                hasLocal = b;
                                count = tmp;
                                defaultId = id;
                            }
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                } else {
                    cursor.close();
                }
            }
        }
        // With no calendars at all, creates one whose account name, type and display name are all
        // the local type, colored black. Below Jelly Bean addCalendar returns null, so this method
        // can return null.
        return defaultId != 0 ?
                String.valueOf(defaultId) :
                addCalendar(CalendarContract.ACCOUNT_TYPE_LOCAL,
                        CalendarContract.ACCOUNT_TYPE_LOCAL,
                        CalendarContract.ACCOUNT_TYPE_LOCAL,
                        Color.BLACK);
    }

    /**
     * Fills the account handle with the local name and type without querying the provider.
     */
    @Keep
    public static void getLocalCalendarAccount(long account) {
        initAccount(account, CalendarContract.ACCOUNT_TYPE_LOCAL, CalendarContract.ACCOUNT_TYPE_LOCAL);
    }

    /**
     * Get count of calendar accounts
     *
     * @return count of accounts (+1 when there is no local account)
     */
    @Keep
    public static int getCalendarAccountsNum() {
        // getAccounts lists every account visible to the app, not only calendar accounts. The loop
        // stops at the first account whose name and type both equal the local type, ignoring case.
        AccountManager accountManager = AccountManager.get(App.sActivity);
        Account[] accounts = accountManager.getAccounts();

        int i = 0;
        boolean hasLocal = false;
        while (i < accounts.length && !hasLocal) {
            hasLocal = (accounts[i].name.equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL) &&
                    accounts[i].type.equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL));
            i++;
        }
        // Example: three accounts and none local gives 4. The extra slot is the local account that
        // getCalendarAccounts adds at index accounts.length, so the two methods must agree on the
        // size of accArray.
        return hasLocal ? accounts.length : accounts.length + 1;
    }

    @Keep
    public static void getCalendarAccounts(long[] accArray) {
        // accArray must hold one handle per account, plus one more when no local account exists.
        // Entry i receives account i, and the extra entry receives the local account.
        AccountManager accountManager = AccountManager.get(App.sActivity);
        Account[] accounts = accountManager.getAccounts();

        boolean hasLocal = false;
        for (int i = 0; i < accounts.length; i++) {
            String name = accounts[i].name;
            String type = accounts[i].type;
            hasLocal = hasLocal || (name.equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL)
                    && type.equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL));
            initAccount(accArray[i], name, type);
        }

        if (!hasLocal)
            initAccount(accArray[accounts.length], CalendarContract.ACCOUNT_TYPE_LOCAL,
                    CalendarContract.ACCOUNT_TYPE_LOCAL);
    }

    /**
     * id is the provider _id as a decimal string. The handle named color receives both the display
     * name and the color, and each setter also gets the column name. The account handle receives
     * the calendar's account name and type. Returns false when no row matches or the query yields
     * no cursor.
     */
    @Keep
    public static boolean getCalendar(String id, long account, long color) {
        Cursor cursor = getContentResolver().query(Calendars.calendarsUri,
                new String[]{"account_name", "account_type", "calendar_displayName", "calendar_color"},
                "_id=?",
                new String[]{id},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                setCalendarName(color, cursor.getString(cursor.getColumnIndex("calendar_displayName"))
                        , "calendar_displayName");
                setCalendarColor(color, cursor.getInt(cursor.getColumnIndex("calendar_color")),
                        "calendar_color");
                initAccount(account, cursor.getString(cursor.getColumnIndex("account_name"))
                        , cursor.getString(cursor.getColumnIndex("account_type")));
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    @Keep
    public static String[] findCalendarsByName(String display_name) {
        // A null name drops the selection, so every calendar is returned.
        Cursor cursor = getContentResolver().query(Calendars.calendarsUri,
                new String[]{"_id"},
                display_name != null ? "calendar_displayName=?" : null,
                display_name != null ? new String[]{display_name} : null,
                null);
        // Stays null, not an empty array, when nothing matches or the query returns no cursor.
        String[] result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int _id = cursor.getColumnIndex("_id");
                result = new String[cursor.getCount()];
                int i = 0;
                do {
                    long id = cursor.getLong(_id);
                    result[i++] = String.valueOf(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;

    }

    @Keep
    public static String[] findCalendarsByQuery(String query) {
        // query is used unchanged as a raw selection clause with no arguments; null selects all
        // calendars. Returns null when nothing matches.
        Cursor cursor = getContentResolver().query(Calendars.calendarsUri,
                new String[]{"_id"},
                query,
                null,
                null);
        String[] result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int _id = cursor.getColumnIndex("_id");
                result = new String[cursor.getCount()];
                int i = 0;
                do {
                    long id = cursor.getLong(_id);
                    result[i++] = String.valueOf(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Marks the request as coming from a sync adapter for the given account. The calendar provider
     * accepts new calendar rows only in that form.
     */
    static Uri buildSyncUri(Uri uri, String account_name, String account_type) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", account_name)
                .appendQueryParameter("account_type", account_type)
                .build();
    }

    /**
     * Returns null without touching the provider below Jelly Bean. Both the internal name and the
     * display name are set to display_name.
     */
    @Keep
    public static String addCalendar(String account, String type, String display_name, int color) {
        if (!calendarEditingSupported())
            return null;
        ContentValues cv = new ContentValues();
        cv.put("account_name", account);
        cv.put("account_type", type);
        cv.put("name", display_name);
        cv.put("calendar_displayName", display_name);
        cv.put("calendar_color", color);
        Uri uri = buildSyncUri(Calendars.calendarsUri, account, type);
        uri = getContentResolver().insert(uri, cv);
        // parseId reads the new row's ID from the last path segment of the URI that insert
        // returns.
        return String.valueOf(ContentUris.parseId(uri));
    }

    /**
     * Updates only the display name and color of the row with this _id. A NullPointerException is
     * printed rather than thrown, so the caller gets no sign of failure.
     */
    @Keep
    public static void updateCalendar(String id, String display_name, int color) {
        if (!calendarEditingSupported())
            return;
        ContentValues cv = new ContentValues();
        cv.put("calendar_displayName", display_name);
        cv.put("calendar_color", color);
        try {
            getContentResolver().update(Calendars.calendarsUri, cv, "_id=?", new String[]{id});
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by _id without sync-adapter parameters, catching NullPointerException the same way
     * as updateCalendar.
     */
    @Keep
    public static void deleteCalendar(String id) {
        if (!calendarEditingSupported())
            return;
        try {
            getContentResolver().delete(Calendars.calendarsUri, "_id=?", new String[]{id});
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * out receives the event fields and account receives the account of the event's calendar. The
     * queries run in order: event, reminders, owning calendar, attendees. The calendar lookup must
     * come before the attendee query because its account name is excluded from the attendee list.
     * Returns true once the event row exists, even if later queries return nothing.
     */
    @Keep
    public static boolean getEvent(String id, long out, long account) {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(Events.eventsUri,
                new String[]{"calendar_id", "title", "dtstart", "dtend",
                        "eventLocation", "description", "allDay", "rrule",
                        "organizer", "eventTimezone", "duration", "_sync_id"},
                "_id=?",
                new String[]{id},
                null);
        if (cursor != null && cursor.moveToFirst()) {
            long calendarId = cursor.getLong(cursor.getColumnIndex("calendar_id"));
            EventImpl.setGlobalKey(out, cursor.getString(cursor.getColumnIndex("_sync_id")));
            EventImpl.setSubject(out, cursor.getString(cursor.getColumnIndex("title")), "title");

            boolean allDay = cursor.getInt(cursor.getColumnIndex("allDay")) != 0;
            long startDate = cursor.getLong(cursor.getColumnIndex("dtstart"));
            long endDate = cursor.getLong(cursor.getColumnIndex("dtend"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            // Recurring events are stored with a duration instead of dtend, so the end is rebuilt
            // from it. Example: dtstart 1000000 and "P3600S" give an end of 1000000 + 3600000 =
            // 4600000.
            if (duration != null)
                endDate = startDate + parseDuration(duration);
            // Inverse of the shift in addEvent and updateEvent. Stored timed values are treated as
            // UTC and moved into the default zone.
            if (!allDay && compatibilityMode) {
                startDate = convertTimeZoneOffset(startDate, "UTC", TimeZone.getDefault().getID());
                endDate = convertTimeZoneOffset(endDate, "UTC", TimeZone.getDefault().getID());
            }
            EventImpl.setStartDate(out, startDate, "dtstart");
            EventImpl.setEndDate(out, endDate, "dtend");

            EventImpl.setLocation(out, cursor.getString(cursor.getColumnIndex("eventLocation")), "eventLocation");
            EventImpl.setDescription(out, cursor.getString(cursor.getColumnIndex("description")), "description");
            EventImpl.setAllDay(out, cursor.getInt(cursor.getColumnIndex("allDay")) != 0, "allDay");
            EventImpl.setRecurrenceRule(out, cursor.getString(cursor.getColumnIndex("rrule")));
            EventImpl.setOrganizer(out, cursor.getString(cursor.getColumnIndex("organizer")), "organizer");
            EventImpl.setTimeZone(out, cursor.getString(cursor.getColumnIndex("eventTimezone")), "eventTimezone");
            cursor.close();

            cursor = resolver.query(Reminders.remindersUri,
                    new String[]{"minutes"},
                    "event_id=?",
                    new String[]{id},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Sized from getCount, and each reminder row adds one minute offset before
                    // setReminders receives the whole array.
                    int[] minutes = new int[cursor.getCount()];
                    int minute = cursor.getColumnIndex("minutes");
                    int i = 0;
                    do {
                        minutes[i++] = cursor.getInt(minute);
                    } while (cursor.moveToNext());
                    EventImpl.setReminders(out, minutes, "minutes");
                }
                cursor.close();
            }

            String eventMail = "";
            cursor = resolver.query(Calendars.calendarsUri,
                    new String[]{"account_name", "account_type"},
                    "_id=?",
                    new String[]{String.valueOf(calendarId)},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    eventMail = cursor.getString(cursor.getColumnIndex("account_name"));
                    // The account handle gets the name and type of the calendar that owns the
                    // event.
                    initAccount(account, eventMail, cursor.getString(cursor.getColumnIndex("account_type")));
                }
                cursor.close();
            }

            // Attendees other than the calendar's own account
            cursor = resolver.query(Attendees.attendeesUri,
                    new String[]{"attendeeEmail"},
                    "event_id=? AND attendeeEmail<>?",
                    new String[]{id, eventMail},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String[] emails = new String[cursor.getCount()];
                    int email = cursor.getColumnIndex("attendeeEmail");
                    int i = 0;
                    do {
                        emails[i++] = cursor.getString(email);
                    } while (cursor.moveToNext());
                    EventImpl.setAttendees(out, emails, "attendeeEmail");
                }
                cursor.close();
            }
            return true;
        }
        if (cursor != null)
            cursor.close();
        return false;
    }

    /**
     * Converts a duration string to signed milliseconds. Digits accumulate in num until a
     * designator letter stores and resets them. 'T' is skipped, and any other character makes the
     * result 0. Digits with no trailing designator are dropped. Example: "-P1DT2H" gives sign -1,
     * days 1 and hours 2, so -1000 * (86400 + 7200) = -93600000.
     */
    private static long parseDuration(String duration) {
        // (\+|-)?P((\d+W)|((\d+D)?(T(\d+H)?(\d+M)?(\d+S)?)?))
        char c;
        int i = 0;
        int sign = 1;
        int len = duration.length();
        if (len < 1) {
            return 0;
        }
        c = duration.charAt(0);
        // Sign
        if (c == '-') {
            sign = -1;
            i++;
        } else if (c == '+') {
            i++;
        }
        if (len < i) {
            return 0;
        }
        // P
        if (duration.charAt(i) != 'P') {
            return 0;
        }
        i++;

        int num = 0;
        int weeks = 0;
        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        while (i < len) {
            c = duration.charAt(i);
            if (c >= '0' && c <= '9') {
                num = (num * 10) + (c - '0');
            } else if (c == 'W') {
                weeks = num;
                num = 0;
            } else if (c == 'H') {
                hours = num;
                num = 0;
            } else if (c == 'M') {
                minutes = num;
                num = 0;
            } else if (c == 'S') {
                seconds = num;
                num = 0;
            } else if (c == 'D') {
                days = num;
                num = 0;
            } else if (c != 'T') {
                // Bad character
                return 0;
            }
            // The 'T' designator is skipped
            i++;
        }

        // The cast makes sign * 1000 a long before it scales the summed seconds.
        return (long) (sign * 1000) * (weeks * 604800 + days * 86400 + hours * 3600 + minutes * 60 + seconds);
    }

    /**
     * query is a raw selection clause. IDs are returned in ascending start order, or null when
     * nothing matches.
     */
    @Keep
    public static String[] findEvents(String query) {
        String[] result = null;
        Cursor cursor = getContentResolver().query(Events.eventsUri, new String[]{"_id"}, query, null, "dtstart ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int _id = cursor.getColumnIndex("_id");
                result = new String[cursor.getCount()];
                int i = 0;
                do {
                    long id = cursor.getLong(_id);
                    result[i++] = String.valueOf(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Falls back to the default zone's ID when the handle has no time zone or an empty one.
     */
    public static String getEventTimeZone(long in) {
        String TZ = EventImpl.getTimeZone(in);
        if (TZ == null || TZ.length() == 0)
            TZ = TimeZone.getDefault().getID();
        return TZ;
    }

    /**
     * addEvent and updateEvent treat a null result as a non-recurring event.
     */
    public static String getRecurrenceString(long in) {
        return EventImpl.getRecurrenceFromInt(EventImpl.getRecurrence(in));
    }

    /**
     * Subtracts the difference between the two zone offsets at date itself, so daylight saving in
     * effect at that instant applies. Example: from UTC (offset 0) to a zone at +3h (10800000)
     * gives date - (0 - 10800000) = date + 3 hours.
     */
    public static long convertTimeZoneOffset(long date, String fromTZ, String toTZ) {
        TimeZone fromTimeZone = TimeZone.getTimeZone(fromTZ);
        TimeZone toTimeZone = TimeZone.getTimeZone(toTZ);
        return date - ((long) fromTimeZone.getOffset(date) - toTimeZone.getOffset(date));
    }

    @Keep
    public static String addEvent(String calendar_id, long in) {
        ContentResolver resolver = getContentResolver();
        long startDate = EventImpl.getStartDate(in);
        long endDate = EventImpl.getEndDate(in);
        boolean allDay = EventImpl.getAllDay(in);
        // Converts wall-clock times into UTC, the inverse of the shift in getEvent.
        if (compatibilityMode && !allDay) {
            endDate = convertTimeZoneOffset(endDate, TimeZone.getDefault().getID(), "UTC");
            startDate = convertTimeZoneOffset(startDate, TimeZone.getDefault().getID(), "UTC");
        }

        ContentValues cv = new ContentValues();
        cv.put("calendar_id", Long.valueOf(calendar_id));
        cv.put("title", EventImpl.getSubject(in));
        cv.put("dtstart", startDate);
        String recurrence = getRecurrenceString(in);
        // Recurring events get a null dtend and a whole-second duration. Example: start 0 and end
        // 5400000 give "P5400S", and parseDuration reads this back when the event is loaded.
        // Milliseconds below a second are truncated.
        if (recurrence != null) {
            cv.putNull("dtend");
            cv.put("duration", "P" + String.valueOf((endDate - startDate) / 1000L) + "S");
        } else {
            cv.putNull("duration");
            cv.put("dtend", endDate);
        }
        cv.put("eventLocation", EventImpl.getLocation(in));
        cv.put("description", EventImpl.getDescription(in));
        cv.put("allDay", EventImpl.boolToInt(allDay));
        cv.put("rrule", recurrence);
        cv.put("organizer", EventImpl.getOrganizer(in));
        cv.put("eventTimezone", getEventTimeZone(in));

        // The same ContentValues object is cleared and reused for each reminder and attendee row,
        // all linked to the new event ID.
        long eventId = ContentUris.parseId(resolver.insert(Events.eventsUri, cv));
        if (eventId != -1) {
            for (int minute : EventImpl.getReminders(in)) {
                cv.clear();
                cv.put("event_id", eventId);
                cv.put("minutes", minute);
                resolver.insert(Reminders.remindersUri, cv);
            }
            for (String attendee : EventImpl.getAttendees(in)) {
                cv.clear();
                cv.put("event_id", eventId);
                cv.put("attendeeEmail", attendee);
                resolver.insert(Attendees.attendeesUri, cv);
            }
            return String.valueOf(eventId);
        }
        return null;
    }

    /**
     * The calendar_id column is not written, so the event stays in its calendar. If the update
     * changes at least one row, every reminder and attendee row of the event is deleted and
     * rebuilt from the handle.
     */
    @Keep
    public static void updateEvent(String _id, long in) {
        ContentResolver resolver = getContentResolver();
        long startDate = EventImpl.getStartDate(in);
        long endDate = EventImpl.getEndDate(in);
        boolean allDay = EventImpl.getAllDay(in);
        if (compatibilityMode && !allDay) {
            startDate = convertTimeZoneOffset(startDate, TimeZone.getDefault().getID(), "UTC");
            endDate = convertTimeZoneOffset(endDate, TimeZone.getDefault().getID(), "UTC");
        }

        ContentValues cv = new ContentValues();
        cv.put("title", EventImpl.getSubject(in));
        cv.put("dtstart", startDate);
        if (getRecurrenceString(in) != null) {
            cv.putNull("dtend");
            cv.put("duration", "P" + String.valueOf((endDate - startDate) / 1000) + "S");
        } else {
            cv.putNull("duration");
            cv.put("dtend", endDate);
        }
        cv.put("eventLocation", EventImpl.getLocation(in));
        cv.put("description", EventImpl.getDescription(in));
        cv.put("allDay", EventImpl.boolToInt(EventImpl.getAllDay(in)));
        cv.put("rrule", getRecurrenceString(in));
        cv.put("organizer", EventImpl.getOrganizer(in));
        cv.put("eventTimezone", getEventTimeZone(in));

        boolean res = resolver.update(Events.eventsUri, cv, "_id=?", new String[]{_id}) != 0;

        if (res) {
            resolver.delete(Reminders.remindersUri, "event_id=?", new String[]{_id});
            for (int minute : EventImpl.getReminders(in)) {
                cv.clear();
                cv.put("event_id", Long.valueOf(_id));
                cv.put("minutes", minute);
                resolver.insert(Reminders.remindersUri, cv);
            }

            resolver.delete(Attendees.attendeesUri, "event_id=?", new String[]{_id});
            for (String attendee : EventImpl.getAttendees(in)) {
                cv.clear();
                cv.put("event_id", Long.valueOf(_id));
                cv.put("attendeeEmail", attendee);
                resolver.insert(Attendees.attendeesUri, cv);
            }
        }
    }

    @Keep
    public static void deleteEvent(String _id) {
        ContentResolver resolver = getContentResolver();
        // Removes the event first, then any reminder and attendee rows with its ID. No result is
        // returned.
        resolver.delete(Events.eventsUri, "_id=?", new String[]{_id});
        resolver.delete(Reminders.remindersUri, "event_id=?", new String[]{_id});
        resolver.delete(Attendees.attendeesUri, "event_id=?", new String[]{_id});
    }

    /**
     * Returns the owning calendar's ID as a string, or null when the event is not found.
     */
    @Keep
    public static String getEventCalendar(String id) {
        String result = null;
        Cursor cursor = getContentResolver().query(Events.eventsUri, new String[]{"calendar_id"}, "_id=?", new String[]{id}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long calendarId = cursor.getLong(cursor.getColumnIndex("calendar_id"));
                result = String.valueOf(calendarId);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Gates only addCalendar, updateCalendar and deleteCalendar; the event methods do not check
     * it.
     */
    @Keep
    public static boolean calendarEditingSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Keep
    public static void setCompatibilityMode(boolean mode) {
        compatibilityMode = mode;
    }

    /**
     * Native method that fills the account object behind the handle out with the given name and
     * type.
     */
    public native static void initAccount(long out, String account, String type);

    /**
     * Native setter used by getCalendar for the display name, with the column name passed in
     * field.
     */
    public native static void setCalendarName(long out, String name, String field);

    /**
     * Native setter used by getCalendar for the calendar color read from the provider as an int.
     */
    public native static void setCalendarColor(long out, int color, String field);

}
