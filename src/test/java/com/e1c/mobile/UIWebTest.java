/*
 * Drives UIWeb with Robolectric's shadow WebView and a local HTTP server. setUp starts the server
 * and puts a 200 x 200 web view with handle 21 under a fresh content view, and serve performs the
 * fetch and page callbacks a real WebView would. Tests check what reaches the engine (load start
 * and completion, script results, focus changes), which data and MIME types are loaded, the HTML
 * error page written on a refused connection, and the release of keyboard and focus.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class UIWebTest {
	HttpServer server;
	UIWeb web;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port. Every path gets the same page, which links to /next.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body><a href='/next'>next</a></body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		AppTestSupport.start();
		UIView content = UIViewTest.showContent();
		web = (UIWeb) UIWeb.create(21);
		Engine.sync(web, Color.WHITE, 200, 200);
		content.doSyncChildren(new IView[] {web});
		AppTestSupport.frame();
		// The platform WebView's provider sets the view's frame in layout; Robolectric's leaves it
		// at zero, so the host sets it as the provider would.
		ReflectionHelpers.setField(web, "mRight", 200);
		ReflectionHelpers.setField(web, "mBottom", 200);
	}

	@After
	public void tearDown() {
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * The platform WebView's part, which Robolectric's leaves out: fetches the URL last asked for
	 * and tells the page client it is shown, or that the connection failed.
	 */
	void serve() {
		ShadowWebView shadow = shadowOf(web);
		String url = shadow.getLastLoadedUrl();
		WebViewClient client = shadow.getWebViewClient();
		try {
			// Makes a real HTTP fetch and reads the whole body before the started, commit-visible
			// and finished callbacks fire in that order. Any IOException, such as a refused
			// connection, becomes an ERROR_CONNECT error for the URL.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				in.readAllBytes();
			}
			client.onPageStarted(web, url, null);
			client.onPageCommitVisible(web, url);
			client.onPageFinished(web, url);
		} catch (IOException e) {
			client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
		}
	}

	@Test
	public void loadReportsCompletionAndAPagesOwnNavigationGoesToTheEngine() {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		web.loadUrl(url);
		// an image of the page that can't be had leaves the page as it is
		shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url + "logo.png"); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		}, new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		});
		serve();
		// No script has run, so no error page was written over the loaded page.
		assertNull(shadowOf(web).getLastEvaluatedJavascript());
		// Completion is reported exactly once, with handle 21 and the URL.
		assertEquals(List.of(List.of(21L, url)), AppTest.argsOf("NativeOnLoadComplete"));

		// Returning true stops the WebView from following the link itself. The engine is told
		// about the navigation instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "next"));
		assertEquals(List.of(List.of(21L, url + "next")), AppTest.argsOf("NativeOnLoadStarting"));
	}

	@Test
	public void loadsHtmlDataAndFilesWithTheirTypesAndKeepsSettings() throws Exception {
		File page = File.createTempFile("page", ".html");
		Files.write(page.toPath(), "<p>file</p>".getBytes(StandardCharsets.UTF_8));
		// The file's contents are loaded as data with a type taken from the given extension. A
		// missing file makes loadFile return false.
		assertTrue(web.loadFile(page.getPath(), "html"));
		assertEquals("<p>file</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
		assertFalse(web.loadFile(page.getPath() + ".missing", "html"));

		web.loadData("{}", "json");
		assertEquals("application/json", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
		web.loadHTMLString("<b>x</b>");
		assertEquals("<b>x</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		// An unknown extension falls back to text/html.
		assertEquals("text/html", UIWeb.getMimeTypeFromExtension("no-such-ext"));

		web.setUserAgent("Engine/1.0");
		assertEquals("Engine/1.0", web.getUserAgent());
		web.setStorageEnabled(true);
		web.setSupportZoom(false);
		// Both settings reach the WebView's own WebSettings.
		assertTrue(web.getSettings().getDomStorageEnabled());
		assertFalse(web.getSettings().supportZoom());
	}

	@Test
	public void scriptResultReachesTheEngine() {
		web.runJSScript("6*7", true);
		assertEquals("6*7", shadowOf(web).getLastEvaluatedJavascript());
		// Calling the callback stands in for the WebView handing back the script's value.
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
		assertEquals(List.of(List.of(21L, "42")), AppTest.argsOf("NativeOnJSResult"));
	}

	@Test
	public void refusedConnectionShowsTheErrorPageWithRetry() throws Exception {
		int port;
		// Binding port 0 and then closing the socket leaves a port with no listener, so the fetch
		// is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/";
		web.loadUrl(url);
		serve();

		String script = shadowOf(web).getLastEvaluatedJavascript();
		assertTrue(script.startsWith("document.open();document.write('"));
		// The page is the HTML between the document.write prefix and the final "');".
		Document page = Jsoup.parse(script.substring("document.open();document.write('".length(), script.lastIndexOf("');")));
		Element box = page.selectFirst("div[align=center]");
		assertTrue(box.attr("style").contains("font-family: -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto"));
		// The error text and the button label appear as their resource ids.
		assertTrue(box.text().contains("IDS_WEBVIEW_CONNECTION_ERROR"));
		assertEquals("IDS_WEBVIEW_BTN_RETRY", page.getElementById("reload_btn").attr("value"));
		assertTrue(page.getElementById("failed_url").text().contains(url));
		// A failed load never reports completion.
		assertTrue(AppTest.argsOf("NativeOnLoadComplete").isEmpty());
	}

	/** The device's input method manager: a focused view is active while the keyboard shows. */
	@Implements(InputMethodManager.class)
	public static class ShadowActiveInputMethodManager extends ShadowInputMethodManager {
		@Implementation
		protected boolean isActive(View view) {
			// Reports the view as active only while the soft keyboard is shown and the view has
			// focus, so the test can see resetFocus end both.
			return isSoftInputVisible() && view.hasFocus();
		}
	}

	@Test
	@Config(shadows = ShadowActiveInputMethodManager.class)
	public void resetFocusHidesTheKeyboardAndDropsFocus() {
		// The platform WebView's provider takes focus as a plain view does; Robolectric's refuses it.
		ReflectionHelpers.setField(web, "mPrivateFlags", (int) ReflectionHelpers.getField(web, "mPrivateFlags") | 2);
		((ViewGroup) web.getParent()).requestChildFocus(web, web);
		// Tells the engine focus was gained, which is the first NativeOnFocusChanged call, with
		// true.
		web.onFocusChanged(true, View.FOCUS_DOWN, null);
		InputMethodManager imm = (InputMethodManager) web.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(web, 0);

		assertTrue(web.resetFocus());
		assertFalse(web.hasFocus());
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals(List.of(List.of(21L, true), List.of(21L, false)), AppTest.argsOf("NativeOnFocusChanged"));
	}
}
