/*
 * Part of the native engine's stand-in (see Engine): answers PushNotificationService's native methods by
 * recording each call; NativeCheckNotification answers whether the engine is done with the token
 * (Engine.doneNotifications).
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.PushNotificationService", isInAndroidSdk = false)
public class ShadowPushNotificationService {
	private static final String CLS = "PushNotificationService";

	@Implementation
	protected static void NativeProcessNotification(String base, String text, String title, String data, boolean local, boolean background) {
		Engine.record(CLS, "NativeProcessNotification", base, text, title, data, local, background);
	}

	@Implementation
	protected static void NativeStoreNotification(String base, String text, String title, String data, boolean local) {
		Engine.record(CLS, "NativeStoreNotification", base, text, title, data, local);
	}

	@Implementation
	protected static boolean NativeCheckNotification(String api, String data) {
		Engine.record(CLS, "NativeCheckNotification", api, data);
		return Engine.doneNotifications.contains(api);
	}

	@Implementation
	protected static void NativeFake() {
		Engine.record(CLS, "NativeFake");
	}
}
