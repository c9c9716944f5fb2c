/*
 * Bridges a Java-WebSocket client to a native object, forwarding each socket event (open, text
 * message, close, error) to a native callback with the stored pointer. connect parses the address
 * and turns off the lost-connection check. For wss addresses it also supplies a TLS socket built
 * from the system trust store. It then starts connecting and returns the connection, or null if
 * any step throws. close clears the pointer and closes only if the socket has not already reported
 * closing.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.net.Socket;
import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

class WebSocketClientConnection extends WebSocketClient {
	private long nativePointer;
	private boolean closed;

	static native void NativeOnWebSocketOnOpenEvent(long pointer);
	static native void NativeOnWebSocketOnMessageEvent(long pointer, String data);
	static native void NativeOnWebSocketClose(long pointer, String reason);
	static native void NativeOnWebSocketError(long pointer, String reason);

	@Keep
	private WebSocketClientConnection(URI serverURI, long pointer) {
		super(serverURI);
		nativePointer = pointer;

		closed = false;
	}

	@Keep
	public static WebSocketClientConnection connect(String serverURI, long pointer) {
		try {
			URI uri = new URI(serverURI);
			WebSocketClientConnection connection = new WebSocketClientConnection(uri, pointer);
			// A timeout of 0 turns off the library's lost-connection ping check.
			connection.setConnectionLostTimeout(0);

			// SSL workaround
			
			if (serverURI.substring(0,3).equals("wss")){
				// Initialize TrustManagerFactory with the system trust store
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null keystore makes the factory use the system's default trust store.
				tmf.init((KeyStore) null);
				TrustManager[] trustManagers = tmf.getTrustManagers();

				// Initialize SSLSocketFactory
				SSLContext sslc = SSLContext.getInstance("TLS");
				sslc.init(null, trustManagers, null);
				Socket socket = sslc.getSocketFactory().createSocket();
				((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
				socket.setTcpNoDelay(false);

				connection.setSocket(socket);
			}
			// End of SSL workaround

			connection.connect();
			return connection;
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		NativeOnWebSocketOnOpenEvent(nativePointer);
	}

	@Override
	public void onMessage(String message) {
		NativeOnWebSocketOnMessageEvent(nativePointer, message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// Recording the close keeps a later close() from closing again.
		closed = true;
		NativeOnWebSocketClose(nativePointer, reason);
	}

	@Override
	public void onError(Exception ex) {
		NativeOnWebSocketError(nativePointer, ex.getMessage());
	}

	@Override
	@Keep
	public void close() {
		// Clearing the pointer first means any callback after this passes 0 to native code.
		nativePointer = 0;
		if (!closed)
			super.close();
	}
	
	@Override
	@Keep
	public void send(String text) {
		try {
			super.send(text);
		} catch (NotYetConnectedException e) {
			NativeOnWebSocketClose(nativePointer, e.getMessage());
		} catch (WebsocketNotConnectedException e) {
			NativeOnWebSocketError(nativePointer, e.getMessage());
		}
	}
}
