/*
 * Stand-in for the device's calendar provider (content://com.android.calendar), which Robolectric
 * lacks: calendars, events, reminders and attendees kept in SQLite, one table each, queried,
 * inserted, updated and deleted as the provider's own tables are, with values as parameters.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CalendarProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " name TEXT, calendar_displayName TEXT, calendar_color INTEGER)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
						+ " dtstart INTEGER, dtend INTEGER, duration TEXT, eventLocation TEXT, description TEXT, allDay INTEGER,"
						+ " rrule TEXT, organizer TEXT, eventTimezone TEXT, _sync_id TEXT)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER)");
				db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeEmail TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table a URI names: its first path segment, one of the four. */
	private static String table(Uri uri) {
		// Later segments, such as an appended row id, are ignored, so a row URI reaches the whole
		// table; the real provider limits the call to that row.
		String table = uri.getPathSegments().get(0);
		switch (table) {
			case "calendars":
			case "events":
			case "reminders":
			case "attendees":
				return table;
			default:
				throw new IllegalArgumentException("no such table: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Null here; the real provider gives each table's MIME type.
		return null;
	}
}
