/*
 * Drives HTTPConnectionImpl against local servers and reads its results from the Engine's recorded
 * calls. The status comes from NativeResultStatus, headers from NativeAddResponseHeader, the body
 * from NativeWriteResult chunks and failures from NativeError. setUp starts three servers on free
 * loopback ports: a plain HTTP one with echo, redirect, missing, dripping and slow paths, a TLS
 * one, and a TLS one that demands a client certificate. Each test builds a connection with an id,
 * configures it and calls sendRequest, whose results are already recorded when it returns;
 * tearDown stops all three servers.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectionImplTest {
	/**
	 * Answers every method with 200 and copies the method and the X-Test header back as response
	 * headers. The header is the text null when absent. The reply body is the request body, or
	 * hello when that is empty.
	 */
	static final HttpHandler ECHO = exchange -> {
		byte[] body = exchange.getRequestBody().readAllBytes();
		exchange.getResponseHeaders().add("X-Echo-Method", exchange.getRequestMethod());
		exchange.getResponseHeaders().add("X-Echo-Test", String.valueOf(exchange.getRequestHeaders().getFirst("X-Test")));
		reply(exchange, 200, body.length > 0 ? body : "hello".getBytes(StandardCharsets.UTF_8));
	};

	HttpServer plain;
	HttpsServer tls;
	HttpsServer mutual;
	File serverKeys;

	static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
		// For HttpServer, -1 means no body, while 0 would start a chunked body of unknown length.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		// The SSL cache is static state shared by all connections, so each test starts with it
		// empty.
		HTTPConnectionImpl.clearSslCache();
		// The host's part: a device's default host-name verifier checks the name; this JVM's refuses all.
		HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
		serverKeys = TestKeys.store("server", "server");

		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(TestKeys.serverContext(serverKeys, null)));
		tls.createContext("/echo", ECHO);
		tls.start();

		// The client store holds two entries, c1 and c2, which the engine is later asked to choose
		// between.
		File clientKeys = TestKeys.store("client", "c1", "c2");
		SSLContext needsClient = TestKeys.serverContext(serverKeys, clientKeys);
		mutual = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// configure is overridden so that setNeedClientAuth(true) makes the handshake fail without
		// a client certificate.
		mutual.setHttpsConfigurator(new HttpsConfigurator(needsClient) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = needsClient.getDefaultSSLParameters();
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		mutual.createContext("/echo", ECHO);
		mutual.start();

		plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With a thread pool the plain server can answer /echo while a /drip handler sleeps;
		// HttpServer's default executor would run them one after another.
		plain.setExecutor(Executors.newCachedThreadPool());
		plain.createContext("/echo", ECHO);
		plain.createContext("/hop", exchange -> {
			// Redirects a plain request to the TLS echo, so following it needs the given server
			// certificate.
			exchange.getResponseHeaders().add("Location", "https://127.0.0.1:" + tls.getAddress().getPort() + "/echo");
			reply(exchange, 302, new byte[0]);
		});
		plain.createContext("/gone", exchange -> reply(exchange, 404, new byte[0]));
		plain.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/echo");
			reply(exchange, 302, new byte[0]);
		});
		plain.createContext("/drip", exchange -> {
			// Length 0 makes the reply chunked, so the first chunk reaches the client before the
			// two-second pause.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("first".getBytes(StandardCharsets.UTF_8));
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ignored) {
			}
			exchange.getResponseBody().write("last".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		plain.createContext("/slow", exchange -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ignored) {
			}
			reply(exchange, 200, new byte[0]);
		});
		plain.start();
	}

	@After
	public void tearDown() {
		plain.stop(0);
		tls.stop(0);
		mutual.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + plain.getAddress().getPort() + path;
	}

	static String body() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Joins the chunks in recorded order, taking each chunk from the second argument of a
		// NativeWriteResult call.
		for (Engine.Call call : Engine.calls("NativeWriteResult"))
			out.writeBytes((byte[]) call.args.get(1));
		return out.toString(StandardCharsets.UTF_8);
	}

	static int status() {
		// Only the first recorded status is read, so tests reset the Engine before a later request
		// whose status they check.
		return (Integer) Engine.calls("NativeResultStatus").get(0).args.get(1);
	}

	static boolean header(String line) {
		// Header lines are compared as "Name: value" without regard to case, since the reported
		// names may differ in case.
		return AppTest.argsOf("NativeAddResponseHeader").stream().anyMatch(args -> ((String) args.get(1)).equalsIgnoreCase(line));
	}

	static int errorCode() {
		return (Integer) Engine.calls("NativeError").get(0).args.get(2);
	}

	@Test
	public void getSendsHeadersAndReportsStatusHeadersAndBody() {
		HTTPConnectionImpl connection = HTTPConnectionImpl.create(1, url("/echo"), "GET");
		connection.addRequestHeader("X-Test", "v1");
		connection.sendRequest(null, null, false, false, null, null);

		assertEquals(200, status());
		assertTrue(header("X-Echo-Test: v1"));
		assertTrue(header("X-Echo-Method: GET"));
		assertEquals("hello", body());
	}

	@Test
	public void postSendsABodyFromBytesOrFromAFile() throws Exception {
		// This first POST has no body and gets hello back; the Engine is not reset, so body()
		// joins both replies.
		HTTPConnectionImpl.create(2, url("/echo"), "POST").sendRequest(null, null, false, false, null, null);
		HTTPConnectionImpl bytes = HTTPConnectionImpl.create(2, url("/echo"), "POST");
		bytes.setBody("abc".getBytes(StandardCharsets.UTF_8));
		bytes.sendRequest(null, null, false, false, null, null);
		assertEquals("helloabc", body());

		File file = File.createTempFile("body", ".txt");
		Files.write(file.toPath(), "from a file".getBytes(StandardCharsets.UTF_8));
		Engine.reset();
		HTTPConnectionImpl fromFile = HTTPConnectionImpl.create(3, url("/echo"), "PUT");
		// The file goes in as a NativeFileInputStream with its length, and the earlier reset
		// leaves only this reply.
		fromFile.setBodyFromFile(new NativeFileInputStream(file.getPath()), file.length());
		fromFile.sendRequest(null, null, false, false, null, null);
		assertEquals("from a file", body());
		assertTrue(header("X-Echo-Method: PUT"));
	}

	@Test
	public void lastAllowedRedirectStillSendsTheWholeRequest() throws Exception {
		HTTPConnectionImpl connection = HTTPConnectionImpl.create(4, url("/hop"), "POST");
		connection.addRequestHeader("X-Test", "moved");
		connection.setBody("xyz".getBytes(StandardCharsets.UTF_8));
		// One redirect is allowed, taking /hop's 302 to the TLS echo; the method, header and body
		// must survive that last hop.
		connection.setRedirectsNum(1);
		connection.sendRequest(null, null, false, true, null, new byte[][] {TestKeys.certificate(serverKeys, "server")});

		assertEquals(200, status());
		assertTrue(header("X-Echo-Method: POST"));
		assertTrue(header("X-Echo-Test: moved"));
		assertEquals("xyz", body());
	}

	@Test
	public void anEmptyErrorIsAStatusAndARelativeRedirectIsFollowed() {
		HTTPConnectionImpl.create(13, url("/gone"), "GET").sendRequest(null, null, false, false, null, null);
		assertEquals(404, status());
		// A 404 without a body is reported as a status, not through NativeError.
		assertTrue(Engine.calls("NativeError").isEmpty());

		Engine.reset();
		HTTPConnectionImpl moved = HTTPConnectionImpl.create(12, url("/moved"), "GET");
		// /moved gives a relative Location, which resolves against the plain server's /echo.
		moved.setRedirectsNum(2);
		moved.sendRequest(null, null, false, false, null, null);
		assertEquals(200, status());
		assertEquals("hello", body());
	}

	@Test
	public void aSlowDownloadHoldsUpNoOtherRequest() throws Exception {
		Thread slow = new Thread(() -> HTTPConnectionImpl.create(14, url("/drip"), "GET").sendRequest(null, null, false, false, null, null));
		slow.start();
		// Waits up to about five seconds (500 rounds of 10 ms) for the first chunk of /drip.
		for (int i = 0; i < 500 && Engine.calls("NativeWriteResult").isEmpty(); i++)
			Thread.sleep(10);
		HTTPConnectionImpl.create(15, url("/echo"), "GET").sendRequest(null, null, false, false, null, null);
		// The echo request finishes while /drip still sleeps, so "last" is not yet in.
		assertFalse(body().contains("last"));
		slow.join();
		// After join all pieces are in, but their order across the two requests is not fixed, so
		// only the total length is compared.
		assertEquals("firsthello".length() + "last".length(), body().length());
	}

	/**
	 * A server that asks for Basic credentials, writing its header names as real servers do (the
	 * JDK's HttpServer would rename WWW-Authenticate, which this JVM's client then can't find).
	 */
	static ServerSocket basicServer() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// This is the exact header line a client sends for user "user" with password "pw". Any
		// request without it gets 401 with a Basic challenge.
		String expected = "Authorization: Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.UTF_8));
		Thread thread = new Thread(() -> {
			try {
				// Serves one connection at a time until the socket is closed; accept then throws
				// and the loop ends.
				while (true) {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
						boolean authorized = false;
						// Reads request headers up to the blank line and never reads a body;
						// Connection: close ends each exchange.
						for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
							authorized |= line.equals(expected);
						String response = authorized
								? "HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\nwelcome"
								: "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"t\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
						socket.getOutputStream().write(response.getBytes(StandardCharsets.US_ASCII));
					}
				}
			} catch (IOException closed) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Test
	public void unauthorizedIsRetriedWithBasic() throws Exception {
		ServerSocket server = basicServer();
		HTTPConnectionImpl connection = HTTPConnectionImpl.create(5, "http://127.0.0.1:" + server.getLocalPort() + "/", "GET");
		connection.setAuth(1, 0, "user", "pw");
		connection.sendRequest(null, null, false, false, null, null);

		// The engine learns the scheme that worked, handle 5 with 1, the same value passed to
		// setAuth first.
		assertEquals(List.of(List.of(5L, 1)), AppTest.argsOf("NativeSetEffectiveAuth"));
		assertEquals(200, status());
		assertEquals("welcome", body());
		server.close();
	}

	@Test
	public void refusedConnectionAndTimeoutReportTheirCodes() throws Exception {
		int port;
		// Opening and closing a server socket yields a port with nobody listening right after.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		HTTPConnectionImpl.create(6, "http://127.0.0.1:" + port + "/", "GET").sendRequest(null, null, false, false, null, null);
		assertEquals(7, errorCode());

		Engine.reset();
		HTTPConnectionImpl slow = HTTPConnectionImpl.create(7, url("/slow"), "GET");
		// A 300 ms timeout against /slow's two-second sleep forces the timeout path.
		slow.setTimeout(300);
		slow.sendRequest(null, null, false, false, null, null);
		assertEquals(28, errorCode());
	}

	@Test
	public void serverCertificateIsCheckedAgainstTheGivenOnesOfEachRequest() throws Exception {
		String url = "https://127.0.0.1:" + tls.getAddress().getPort() + "/echo";
		byte[][] right = {TestKeys.certificate(serverKeys, "server")};
		byte[][] wrong = {TestKeys.certificate(TestKeys.store("other", "other"), "other")};

		HTTPConnectionImpl.create(8, url, "GET").sendRequest(null, null, false, true, null, wrong);
		assertEquals(60, errorCode());

		// The cache is cleared only between the failed and the good attempt. The third request
		// then shows that the earlier success is not reused for another certificate set.
		HTTPConnectionImpl.clearSslCache();
		Engine.reset();
		HTTPConnectionImpl.create(9, url, "GET").sendRequest(null, null, false, true, null, right);
		assertEquals(200, status());

		Engine.reset();
		HTTPConnectionImpl.create(10, url, "GET").sendRequest(null, null, false, true, null, wrong);
		assertEquals(60, errorCode());
	}

	@Test
	public void clientCertificateIsChosenByTheEngine() throws Exception {
		String url = "https://127.0.0.1:" + mutual.getAddress().getPort() + "/echo";
		// The client store's bytes and password are passed in, and the engine must be asked to
		// choose among both entries.
		HTTPConnectionImpl.create(11, url, "GET").sendRequest(TestKeys.bytes(TestKeys.store("client", "c1", "c2")),
				TestKeys.PASSWORD, false, true, null, new byte[][] {TestKeys.certificate(serverKeys, "server")});

		assertEquals(2, ((byte[][]) Engine.calls("NativeChooseClientCertificate").get(0).args.get(1)).length);
		assertEquals(200, status());
	}
}
