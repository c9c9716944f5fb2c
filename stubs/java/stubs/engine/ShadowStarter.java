/*
 * Part of the native engine's stand-in (see Engine): answers Starter's native methods by recording
 * each call.
 */
package stubs.engine;

import android.os.Bundle;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.Starter", isInAndroidSdk = false)
public class ShadowStarter extends ShadowBroadcastReceiver {
	private static final String CLS = "Starter";

	@Implementation
	protected static void startWithDeepLink(String uri, boolean hasClient, Bundle extras) {
		Engine.record(CLS, "startWithDeepLink", uri, hasClient, extras);
	}

	@Implementation
	protected static void startCmd(String cmd) {
		Engine.record(CLS, "startCmd", cmd);
	}
}
