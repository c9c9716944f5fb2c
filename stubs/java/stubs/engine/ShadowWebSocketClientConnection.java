/*
 * Part of the native engine's stand-in (see Engine): answers WebSocketClientConnection's native
 * event callbacks by recording them.
 */
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native WebSocket event callback only records its name, pointer and any text through Engine,
 * and returns nothing.
 */
@Implements(className = "com.e1c.mobile.WebSocketClientConnection", isInAndroidSdk = false)
public class ShadowWebSocketClientConnection {
	private static final String CLS = "WebSocketClientConnection";

	@Implementation
	protected static void NativeOnWebSocketOnOpenEvent(long pointer) {
		Engine.record(CLS, "NativeOnWebSocketOnOpenEvent", pointer);
	}

	@Implementation
	protected static void NativeOnWebSocketOnMessageEvent(long pointer, String data) {
		Engine.record(CLS, "NativeOnWebSocketOnMessageEvent", pointer, data);
	}

	@Implementation
	protected static void NativeOnWebSocketClose(long pointer, String reason) {
		Engine.record(CLS, "NativeOnWebSocketClose", pointer, reason);
	}

	@Implementation
	protected static void NativeOnWebSocketError(long pointer, String reason) {
		Engine.record(CLS, "NativeOnWebSocketError", pointer, reason);
	}
}
