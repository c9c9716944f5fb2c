/*
 * Part of the native engine's stand-in (see Engine): answers MapImpl's native methods by recording
 * each call.
 */
package stubs.engine;

import org.robolectric.shadows.ShadowActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.MapImpl", isInAndroidSdk = false)
public class ShadowMapImpl extends ShadowActivity {
	private static final String CLS = "MapImpl";

	@Implementation
	protected void NativeOnFinish(long handle) {
		Engine.record(CLS, "NativeOnFinish", handle);
	}
}
