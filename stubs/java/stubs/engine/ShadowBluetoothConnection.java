/*
 * Part of the native engine's stand-in (see Engine): answers BluetoothConnection's native methods by recording
 * each call.
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.BluetoothConnection", isInAndroidSdk = false)
public class ShadowBluetoothConnection {
	private static final String CLS = "BluetoothConnection";

	@Implementation
	protected static void nativeOnPrinterFound(String model, String address, long autoReconnectInterval) {
		Engine.record(CLS, "nativeOnPrinterFound", model, address, autoReconnectInterval);
	}
}
