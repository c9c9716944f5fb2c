/*
 * Runs the clipboard helpers in a Robolectric app. Each kind of content is written and read back,
 * and the NativeOnClipboardChange calls are counted with the listener on and then off. An emptied
 * clipboard and a missing activity must give nothing back and must not fail.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
	@Before
	public void setUp() throws Exception {
		AppTestSupport.start();
	}

	@Test
	public void eachTypeRoundTripsAndChangesReachTheEngine() {
		// The listener goes on before the writes, because each of the five writes below is
		// expected to add one NativeOnClipboardChange call.
		Clipboard.setClipboardListener(true);
		Clipboard.setPlainText("plain");
		assertTrue(Clipboard.hasType(0));
		assertEquals("plain", Clipboard.getPlainText());

		Clipboard.setHtmlText("<b>bold</b>", "bold");
		assertTrue(Clipboard.hasType(0));
		assertEquals("<b>bold</b>", Clipboard.getHtml());

		Clipboard.setDate("20261216", "16.12.2026");
		assertTrue(Clipboard.hasType(1));
		assertEquals("20261216", Clipboard.getDate());
		// A date also carries its display form, so reading plain text gives the second argument.
		assertEquals("16.12.2026", Clipboard.getPlainText());

		Clipboard.setNumeric("42.5", "42,5");
		// Writing a number replaces the date, so type 1 no longer matches.
		assertTrue(Clipboard.hasType(2) && !Clipboard.hasType(1));
		assertEquals("42.5", Clipboard.getNumeric());

		Clipboard.setRTF("{\\rtf1 x}");
		assertEquals("{\\rtf1 x}", Clipboard.getRTF());
		assertEquals(5, Engine.calls("NativeOnClipboardChange").size());

		Clipboard.setClipboardListener(false);
		Clipboard.setPlainText("quiet");
		// The count is still 5, because a write made with the listener off does not reach the
		// engine.
		assertEquals(5, Engine.calls("NativeOnClipboardChange").size());
	}

	@Test
	public void emptyClipboardHasNothing() {
		((ClipboardManager) App.sActivity.getSystemService(ClipboardManager.class)).clearPrimaryClip();
		assertFalse(Clipboard.hasType(0));
		assertNull(Clipboard.getDate());
		assertNull(Clipboard.getRTF());

		// with no activity, the listener call does nothing, as every other call does
		App.sActivity = null;
		Clipboard.setClipboardListener(true);
		Clipboard.setClipboardListener(false);
	}
}
