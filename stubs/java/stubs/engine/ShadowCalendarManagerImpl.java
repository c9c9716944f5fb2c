/*
 * Part of the native engine's stand-in (see Engine): answers CalendarManagerImpl's native setters
 * (an account's name and type, a calendar's name and colour on the engine's objects) by recording
 * each call.
 */
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.CalendarManagerImpl", isInAndroidSdk = false)
public class ShadowCalendarManagerImpl {
	private static final String CLS = "CalendarManagerImpl";

	@Implementation
	protected static void initAccount(long out, String account, String type) {
		Engine.record(CLS, "initAccount", out, account, type);
	}

	@Implementation
	protected static void setCalendarName(long out, String name, String field) {
		Engine.record(CLS, "setCalendarName", out, name, field);
	}

	@Implementation
	protected static void setCalendarColor(long out, int color, String field) {
		Engine.record(CLS, "setCalendarColor", out, color, field);
	}
}
