/*
 * Part of the native engine's stand-in (see Engine): answers Biometrics's native methods by recording
 * each call.
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.Biometrics", isInAndroidSdk = false)
public class ShadowBiometrics {
	private static final String CLS = "Biometrics";

	@Implementation
	protected static void NativeOnAuthenticationResult(boolean passed) {
		Engine.record(CLS, "NativeOnAuthenticationResult", passed);
	}
}
