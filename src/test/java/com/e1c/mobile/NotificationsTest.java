/*
 * Checks push tokens, remote and local notifications, and their cancelling. push() starts
 * MessagingService with an intent shaped like a Firebase message. A push received while the
 * activity is in the foreground goes straight to NativeProcessNotification. In the background, the
 * push is shown as a notification instead, and tapping it later delivers it to the engine. Local
 * notifications are set as alarms, and the test fires them by broadcasting the alarm's saved
 * intent.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * A push carrying this data is shown on the messages channel checked in the background test.
	 */
	static final String CONVERSATION = "{\"conversationId\":\"0123456789abcdef0123456789abcdef01234567\",\"x\":1}";
	ActivityController<App> controller;
	App app;
	NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// The controller is kept so tests can send the activity to the background with pause and
		// stop.
		controller = AppTestSupport.start();
		app = controller.get();
		notifications = app.getSystemService(NotificationManager.class);
	}

	/** A push as Firebase delivers it to the app's messaging service. */
	void push(String text, String data) {
		// Extras text, title, base and data are what the service reads from a message;
		// startCommand passes flags 0 and start id 1.
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("text", text).putExtra("title", "T").putExtra("base", "b").putExtra("data", data);
		Robolectric.buildService(MessagingService.class, message).create().startCommand(0, 1);
	}

	@Test
	public void deviceIdIsThePushTokenKeptForTheInstall() {
		String token = PushNotificationService.getDeviceID(app, "FCM");
		assertTrue(PushNotificationService.isUseFCM() && !token.isEmpty());
		// Asking with another type returns the same stored token. Afterwards isUseFCM reads false,
		// so the second argument changes shared settings that later calls see.
		assertEquals(token, PushNotificationService.getDeviceID(app, "other"));
		assertTrue(!PushNotificationService.isUseFCM() && PushNotificationService.isNewPushSettings());
	}

	@Test
	public void pushInTheForegroundGoesStraightToTheEngine() {
		push("hello", "{\"id\":\"1\"}");
		// Arguments are base, text, title, data and two flags; both flags are false for a push
		// handled in the foreground.
		assertEquals(List.of(List.of("b", "hello", "T", "{\"id\":\"1\"}", false, false)), AppTest.argsOf("NativeProcessNotification"));
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void pushInTheBackgroundShowsOnItsChannelAndItsTapReopensTheApp() throws Exception {
		// Sends the activity to the background, so the push is shown as a notification instead of
		// going to the engine.
		controller.pause().stop();
		push("new message", CONVERSATION);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("1c_mobile_channel_ecsmessages", shown.getChannelId());
		// The engine hears nothing until the notification is tapped.
		assertTrue(Engine.calls("NativeProcessNotification").isEmpty());

		Uri sound = notifications.getNotificationChannel(shown.getChannelId()).getSound();
		// The channel's sound is served by the app's soundasset provider, and the stream begins
		// with the RIFF header of a WAV file.
		assertEquals("content://com.e1c.mobile.soundasset/platform_sounds/newMessage.wav.mp3", sound.toString());
		try (InputStream in = app.getContentResolver().openInputStream(sound)) {
			assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
		}
		// the provider serves those sounds alone: no way up to the app's files, no other file's size
		File secret = new File(app.getFilesDir(), "secret.txt");
		Files.writeString(secret.toPath(), "secret");
		assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(Uri.parse("content://com.e1c.mobile.soundasset/../../files/secret.txt")));
		assertNull(app.getContentResolver().query(Uri.parse("content://com.e1c.mobile.soundasset" + secret.getPath()), null, null, null, null));

		// A tap is simulated by delivering the notification's saved intent to the running
		// activity; the last flag is then true, unlike a foreground delivery.
		controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
		assertEquals(List.of(List.of("b", "new message", "T", CONVERSATION, false, true)), AppTest.argsOf("NativeProcessNotification"));
	}

	@Test
	public void localNotificationIsScheduledDeliveredAndCancelled() {
		long at = System.currentTimeMillis() + 60_000;
		// A future time gives null and schedules an alarm rather than delivering at once.
		assertNull(PushNotificationService.addLocalNotification(app, "reminder", "T", "{\"id\":\"7\"}", "b", at, 0, null, 0));
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(at, alarm.getTriggerAtMs());

		// Firing the alarm means broadcasting its saved intent and idling so the receiver runs.
		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		AppTestSupport.idle();
		// The fifth argument is true for local notifications; only the first five arguments are
		// compared.
		assertEquals(List.of("b", "reminder", "T", "{\"id\":\"7\"}", true), Engine.calls("NativeProcessNotification").get(0).args.subList(0, 5));

		PushNotificationService.cancelLocalNotifications(app);
		assertNull(alarms.getNextScheduledAlarm());

		// A time of 0 delivers at once, with no alarm, as the engine's second call shows.
		PushNotificationService.addLocalNotification(app, "now", "T", "", "b", 0, 0, null, 0);
		assertEquals(List.of("b", "now", "T", "", true, false), Engine.calls("NativeProcessNotification").get(1).args);
	}

	@Test
	public void shownNotificationsAreCancelledByKeyOrByTheEnginesCheck() {
		controller.pause().stop();
		push("one", "{\"id\":\"1\"}");
		// The clock moves one second so the second push is posted later than the first.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		push("two", "{\"id\":\"2\"}");
		assertEquals(2, shadowOf(notifications).getAllNotifications().size());

		// Removes only the notification whose data has id "1".
		PushNotificationService.cancelNotifications(app, "id", "1");
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// Each shown notification is checked through NativeCheckNotification, and none is marked
		// done yet, so both stay.
		PushNotificationService.cancelNotificationsWithCheck(app, "id");
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		// Marking "2" done lets the next check remove it.
		Engine.doneNotifications.add("2");
		PushNotificationService.cancelNotificationsWithCheck(app, "id");
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		// The second check call passes the data's id value and the base.
		assertEquals(List.of("2", "b"), Engine.calls("NativeCheckNotification").get(1).args);
	}
}
