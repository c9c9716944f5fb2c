/*
 * Checks the floating context menu that an anchor view opens through the App. It covers where the
 * popup sits and how it draws, and how a tap, a close, Back or an outside touch answer the engine
 * through NativeActionItemClicked. It also checks that the popup hides while its anchor or
 * selection is off screen. setUp lays out one box with handle 7, opens a two-item menu on it and
 * waits out the show delay, so each test starts with the popup showing.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContextMenuTest {
	App app;
	UIView content;
	UIView anchor;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.start().get();
		content = UIViewTest.showContent();
		// Handle 7 comes back as the first value of each NativeActionItemClicked answer.
		anchor = UIViewTest.box(7, Color.RED, 100, 40, 150, 150);
		content.doSyncChildren(new IView[] {anchor});
		AppTestSupport.frame();
		// Item ids 11 and 12 pair with the titles by index, and the last array is the selection
		// area.
		anchor.showContextMenu(new String[] {"Copy", "Paste"}, new int[] {11, 12}, new int[] {0, 0, 100, 40});
		settle();
	}

	/** The popup shows 50 ms after its anchor stops moving. */
	static void settle() {
		// Idling 100 ms, twice the delay, lets the posted show run on Robolectric's paused main
		// looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	PopupWindow popup() {
		// The popup is read by reflection from the App's actionModeBar field.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(app, "actionModeBar"), "popup");
	}

	static List<List<Object>> answers() {
		return AppTest.argsOf("NativeActionItemClicked");
	}

	@Test
	public void menuShowsItsItemsAboveTheAnchorAndATapAnswersTheItem() throws Exception {
		PopupWindow popup = popup();
		assertTrue(popup.isShowing());
		LinearLayout bar = (LinearLayout) popup.getContentView();
		assertEquals("Copy", ((Button) bar.getChildAt(0)).getText().toString());
		assertEquals("Paste", ((Button) bar.getChildAt(1)).getText().toString());
		int[] anchorAt = new int[2];
		anchor.getLocationOnScreen(anchorAt);
		int[] barAt = new int[2];
		bar.getLocationOnScreen(barAt);
		// The bar's bottom edge must not pass the anchor's top, so the menu opens above the
		// anchor.
		assertTrue(barAt[1] + bar.getHeight() <= anchorAt[1]);

		Bitmap shot = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(shot));
		try (OutputStream out = new FileOutputStream("target/context-menu.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Native graphics mode draws real pixels, so a corner pixel must match the menu's
		// background colour. The PNG under target is written out as well.
		assertEquals(FloatingMenu.BACKGROUND, shot.getPixel(1, 1));

		bar.getChildAt(1).performClick();
		AppTestSupport.frame();
		// Tapping the second button answers handle 7 with item id 12.
		assertEquals(List.of(List.of(7L, 12)), answers());
		assertFalse(popup.isShowing());
	}

	@Test
	public void closingWithoutATapAnswersMinusOneOnce() throws Exception {
		PopupWindow popup = popup();
		App.hideContextMenu();
		// The second hide must not answer again, so only one -1 is recorded.
		App.hideContextMenu();
		assertEquals(List.of(List.of(7L, -1)), answers());
		assertFalse(popup.isShowing());
	}

	@Test
	public void backAndATouchElsewhereCloseTheMenu() throws Exception {
		app.onBackPressed();
		assertEquals(List.of(List.of(7L, -1)), answers());
		// Back is taken by the open menu and is not passed on as NativeOnBack.
		assertTrue(Engine.calls("NativeOnBack").isEmpty());

		anchor.showContextMenu(new String[] {"Copy"}, new int[] {11}, null);
		AppTestSupport.frame();
		long now = SystemClock.uptimeMillis();
		content.interactive = true;
		// The touch at (10, 10) on the content falls outside the anchor and answers -1 a second
		// time.
		content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(List.of(List.of(7L, -1), List.of(7L, -1)), answers());
	}

	@Test
	public void popupHidesWhileTheAnchorIsOffScreenAndFollowsItBack() throws Exception {
		// With the anchor far above the screen, the popup is hidden after one frame, without the
		// settle wait.
		anchor.setPosition(150, -500);
		AppTestSupport.frame();
		assertFalse(popup().isShowing());

		anchor.setPosition(150, 200);
		settle();
		assertTrue(popup().isShowing());
		app.onWindowFocusChanged(false);
		assertFalse(popup().isShowing());
		// Losing window focus hides the popup without answering the engine, unlike a close.
		assertTrue(answers().isEmpty());

		// a selection scrolled out of its view hides the menu too, while still on the display
		app.onWindowFocusChanged(true);
		anchor.showContextMenu(new String[] {"Copy"}, new int[] {11}, new int[] {0, 200, 100, 240});
		settle();
		assertFalse(popup().isShowing());
	}
}
