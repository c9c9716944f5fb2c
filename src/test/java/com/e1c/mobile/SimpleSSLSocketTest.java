/*
 * Checks SimpleSSLSocket against a local TLS echo server. setUp makes the server's certificate
 * trusted through the javax.net.ssl system properties and sets the default host-name verifier. It
 * then starts a thread that serves one connection and sends back whatever it reads. tearDown
 * closes the server and clears the properties, so other tests are not affected. One test covers a
 * full connect, send, read and disconnect cycle, and the other checks that a host name the
 * certificate does not cover is refused.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleSSLSocketTest {
	SSLServerSocket server;

	@Before
	public void setUp() throws Exception {
		File keys = TestKeys.store("server", "server");
		// The host's part, as on a device: the server's certificate is a trusted CA, and the default
		// host-name verifier checks the name (this JVM's refuses all).
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty key store, which then gets the server's certificate
		// as its only trusted entry.
		trusted.load(null, null);
		trusted.setCertificateEntry("server", TestKeys.load(keys).getCertificate("server"));
		File trustFile = new File("target/test-keys/trusted.p12");
		try (OutputStream out = new FileOutputStream(trustFile)) {
			trusted.store(out, TestKeys.PASSWORD.toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", TestKeys.PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());

		// Port 0 picks any free port; the server listens on loopback only, with a backlog of 5.
		server = (SSLServerSocket) TestKeys.serverContext(keys, null).getServerSocketFactory()
				.createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread echo = new Thread(() -> {
			try (SSLSocket socket = (SSLSocket) server.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				byte[] buffer = new byte[256];
				// Echoes until the client's end of the stream, then closes; the exception from a
				// closed socket ends the thread quietly.
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} catch (Exception closed) {
			}
		});
		// Daemon, so a thread still blocked in accept cannot keep the JVM running.
		echo.setDaemon(true);
		echo.start();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
	}

	@Test
	public void connectSendReadAndDisconnect() throws Exception {
		SimpleSSLSocket socket = new SimpleSSLSocket();
		assertTrue(socket.Connect("127.0.0.1", server.getLocalPort()));
		assertTrue(socket.isWritable() && socket.isReadable());

		byte[] ping = "ping".getBytes(StandardCharsets.US_ASCII);
		assertEquals(4, socket.SendBytes(ping, 4));
		byte[] buffer = new byte[16];
		// The echo returns the four bytes sent; read gives their count, which bounds the decoded
		// string.
		int read = socket.ReadBytes(buffer, buffer.length);
		assertEquals("ping", new String(buffer, 0, read, StandardCharsets.US_ASCII));

		socket.Disconnect();
		// Waits up to about one second, 100 times 10 ms, for the disconnect to show as unreadable.
		for (int i = 0; i < 100 && socket.isReadable(); i++)
			Thread.sleep(10);
		assertFalse(socket.isReadable());
		// Sending after the disconnect returns -1.
		assertEquals(-1, socket.SendBytes(ping, 4));
	}

	@Test
	public void aNameTheCertificateDoesNotCoverIsRefused() throws Exception {
		assertFalse(new SimpleSSLSocket().Connect("localhost", server.getLocalPort()));
	}
}
