/*
 * Runs WebSocketClientConnection against a local echo server and against a closed port. The stub
 * engine's recorded calls show that open, message, close and error events arrive with the handle
 * given to connect. Engine.await blocks for up to 5000 ms for the expected count, because the
 * events arrive asynchronously.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientConnectionTest {
	static class EchoServer extends WebSocketServer {
		/**
		 * Released in onStart, so the test waits until the server is listening before it connects.
		 */
		final CountDownLatch started = new CountDownLatch(1);

		EchoServer() {
			super(new InetSocketAddress("127.0.0.1", 0));
		}

		@Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}
		@Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
		/**
		 * Sends every text message straight back on the same connection.
		 */
		@Override public void onMessage(WebSocket conn, String message) { conn.send(message); }
		@Override public void onError(WebSocket conn, Exception ex) {}
		@Override public void onStart() { started.countDown(); }
	}

	@Before
	public void setUp() {
		// The counts checked below must reflect only this test's own calls.
		Engine.reset();
	}

	@Test
	public void opensEchoesTwoMessagesAndCloses() throws Exception {
		EchoServer server = new EchoServer();
		server.start();
		try {
			// The result of await is ignored. After 5 s the test goes on regardless, and a server
			// that has not started shows up as a failed connect.
			server.started.await(5, TimeUnit.SECONDS);
			WebSocketClientConnection connection = WebSocketClientConnection.connect("ws://127.0.0.1:" + server.getPort(), 42);
			assertNotNull(connection);
			// The open event carries the handle 42 that was passed to connect.
			assertEquals(42L, Engine.await("NativeOnWebSocketOnOpenEvent", 1, 5000).get(0).args.get(0));

			// the second goes once the first has come back, so the check does not rest on the
			// library's handling of two back-to-back frames
			connection.send("first");
			Engine.await("NativeOnWebSocketOnMessageEvent", 1, 5000);
			connection.send("second");
			List<Engine.Call> messages = Engine.await("NativeOnWebSocketOnMessageEvent", 2, 5000);
			assertEquals(List.of(42L, "first"), messages.get(0).args);
			assertEquals(List.of(42L, "second"), messages.get(1).args);

			connection.close();
			assertFalse(Engine.await("NativeOnWebSocketClose", 1, 5000).isEmpty());
		} finally {
			// Waits up to 1000 ms for the server to close its connections.
			server.stop(1000);
		}
	}

	@Test
	public void refusedConnectionAndLateSendReachTheEngine() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		WebSocketClientConnection connection = WebSocketClientConnection.connect("ws://127.0.0.1:" + port, 7);
		// connect still returns an object when the connection cannot be made, and the failure
		// arrives later as events.
		assertNotNull(connection);
		Engine.Call failure = Engine.await("NativeOnWebSocketClose", 1, 5000).get(0);
		assertEquals(7L, failure.args.get(0));
		// The failure brings one error event along with the close event that carries handle 7.
		assertEquals(1, Engine.calls("NativeOnWebSocketError").size());

		connection.send("too late");
		// Sending on the failed connection reports a second error rather than throwing.
		assertEquals(2, Engine.calls("NativeOnWebSocketError").size());
	}
}
