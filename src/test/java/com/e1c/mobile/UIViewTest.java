/*
 * Checks UIView against real pixels. setUp shows a white 300 x 300 content view, box and imageView
 * build children that doSyncChildren puts in place, and draw runs a frame before rendering the
 * content into a bitmap. Assertions read back positions, the child list, enabled state, calls
 * recorded by the stub engine, and pixel colours.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIViewTest {
	App app;
	UIView content;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.start().get();
		content = showContent();
		AppTestSupport.frame();
	}

	/** Shows a new white 300 x 300 content view, as the engine swaps its screens. */
	static UIView showContent() {
		UIView content = (UIView) UIView.create(100);
		App.show(content);
		Engine.sync(content, Color.WHITE, 300, 300);
		return content;
	}

	/**
	 * The x and y given are the view's centre. interactive is set so the view can take touches and
	 * count as enabled.
	 */
	static UIView box(long handle, int color, float width, float height, float x, float y) {
		UIView view = (UIView) UIView.create(handle);
		Engine.sync(view, color, width, height);
		view.setPosition(x, y);
		view.interactive = true;
		return view;
	}

	/** Draws the content as the window would and returns its pixels. */
	Bitmap draw() {
		// A frame runs first so that layout has placed the children before they are drawn.
		AppTestSupport.frame();
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void syncedViewIsPlacedByItsCentreAndReportsItsValues() {
		UIView child = box(1, Color.RED, 100, 50, 70, 45);
		content.doSyncChildren(new IView[] {child});
		AppTestSupport.frame();

		assertEquals(100, child.getWidth());
		// The translation is the centre minus half the size: 70 - 100/2 = 20 and 45 - 50/2 = 20.
		assertEquals(20f, child.getTranslationX(), 0);
		assertEquals(20f, child.getTranslationY(), 0);
		RectF bounds = new RectF();
		child.getBounds(bounds);
		assertEquals(new RectF(0, 0, 100, 50), bounds);
		PointF point = new PointF();
		child.getPivot(point);
		// The pivot comes back as the centre passed to box.
		assertEquals(new PointF(70, 45), point);
		assertEquals(Color.RED, child.getBackgroundColor());
		assertEquals(Color.RED, draw().getPixel(70, 45));

		// With the child hidden, the white content shows through at its centre.
		child.setVisible(false);
		assertEquals(Color.WHITE, draw().getPixel(70, 45));
		// Only the first visible-area change is checked, which carries the root's width and height
		// and then 0.
		assertEquals(List.of(List.of(app.rootView.getWidth(), app.rootView.getHeight(), 0)),
				AppTest.argsOf("NativeOnDesktopVisibleAreaChanged").subList(0, 1));
	}

	@Test
	public void doSyncChildrenAddsReordersAndRemoves() {
		UIView a = box(1, Color.RED, 10, 10, 5, 5);
		UIView b = box(2, Color.GREEN, 10, 10, 5, 5);
		UIView c = box(3, Color.BLUE, 10, 10, 5, 5);
		content.doSyncChildren(new IView[] {a, b, c});
		// Syncing [b, a] after [a, b, c] reorders the two views that are kept and detaches c.
		content.doSyncChildren(new IView[] {b, a});
		assertEquals(2, content.getChildCount());
		assertSame(b, content.getChildAt(0));
		assertSame(a, content.getChildAt(1));
		assertNull(c.getParent());

		// A null list leaves the children as they were.
		content.doSyncChildren(null);
		assertEquals(2, content.getChildCount());
		// a and b cover the same 10 x 10 square. a is now last, so it is drawn on top and the
		// pixel is red.
		assertEquals(Color.RED, draw().getPixel(5, 5));
	}

	@Test
	public void enabledChainRunsUpToTheRoot() {
		UIView parent = box(1, Color.RED, 100, 100, 50, 50);
		UIView child = box(2, Color.GREEN, 10, 10, 5, 5);
		content.interactive = true;
		content.doSyncChildren(new IView[] {parent});
		parent.doSyncChildren(new IView[] {child});
		assertTrue(child.isEnabledRecursive());

		// Each of these alone disables the child: a non-interactive parent, a parent alpha of
		// 0.05, root flags of 0, and having no parent. Each is undone before the next, so only one
		// cause is in effect at a time.
		parent.interactive = false;
		assertFalse(child.isEnabledRecursive());
		parent.interactive = true;
		parent.setAlpha(0.05f);
		assertFalse(child.isEnabledRecursive());
		parent.setAlpha(1f);
		app.rootView.nativeFlags = 0;
		assertFalse(child.isEnabledRecursive());
		app.rootView.nativeFlags = 4096;

		child.removeFromParent();
		assertFalse(child.isEnabledRecursive());
	}

	@Test
	public void touchesReachTheEngineInScreenCoordinatesUntilDetached() {
		UIView child = box(7, Color.RED, 100, 100, 150, 150);
		content.interactive = true;
		content.doSyncChildren(new IView[] {child});
		AppTestSupport.frame();
		int[] at = new int[2];
		// Gives the window coordinates of the child's top-left corner, used to aim the touch 30 px
		// right and 40 px down inside it.
		child.getLocationInWindow(at);

		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 30, at[1] + 40, 0);
		assertTrue(app.getWindow().getDecorView().dispatchTouchEvent(down));
		// Args 0 and 1 carry the handle and the action. Args 6 and 7 hold x and y arrays, with y
		// measured from below the status bar.
		List<Object> args = Engine.calls("NativeOnTouchEvent").get(0).args;
		assertEquals(7L, args.get(0));
		assertEquals(MotionEvent.ACTION_DOWN, args.get(1));
		assertEquals(at[0] + 30f, ((float[]) args.get(6))[0], 0.01);
		assertEquals(at[1] + 40f - Utils.getStatusBarHeight(), ((float[]) args.get(7))[0], 0.01);

		UIView grandchild = box(8, Color.GREEN, 10, 10, 5, 5);
		child.doSyncChildren(new IView[] {grandchild});
		// Detaching clears the native handle, takes the view out of its parent and drops its
		// children. Afterwards the view refuses touches.
		child.detachNative();
		assertEquals(0, child.getNativeView());
		assertNull(child.getParent());
		assertEquals(0, child.getChildCount());
		assertFalse(child.onTouchEvent(down));
	}

	@Test
	public void drawsBackgroundBorderAndRoundedCorners() {
		UIView child = (UIView) UIView.create(1);
		// The result is checked by pixels. The centre (50, 30) shows the red background, a pixel 2
		// px inside the left edge shows the blue border, and the corner pixel (1, 1) shows the
		// white content because the corner is rounded away.
		child.doSync(false, false, false, false, true, Color.BLUE, 6, true, 20,
				true, Color.RED, true, 0, 0, 100, 60, true, 50, 30,
				false, 0, false, 1, 1, false, 1, false, false, 0, 0, 1, 1,
				false, null, null, false, 0, 0, 0, 0, 0,
				false, 0, 0, 0, 0, false, 0, true, true, false, 0, 0, false, false);
		content.doSyncChildren(new IView[] {child});
		Bitmap pixels = draw();

		assertEquals(Color.RED, pixels.getPixel(50, 30));
		assertEquals(Color.BLUE, pixels.getPixel(2, 30));
		assertEquals(Color.WHITE, pixels.getPixel(1, 1));
		assertEquals(Color.BLUE, child.getBorderColor());
	}

	@Test
	public void contentImageKeepsItsSourceRectTintMaskAndFit() {
		// A 20 x 10 image whose left 10 x 10 half is green and right half white, so the colour of
		// a pixel tells which half was drawn there.
		Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				image.setPixel(x, y, Color.GREEN);
		// fit draws the whole image at (50, 50). right uses source rect (10, 0, 20, 10), which is
		// the white half only. nine draws the whole image at (50, 250) with left padding 10 on its
		// content image.
		UIView fit = imageView(1, image, 0, 0, 0, 0, 13, 50, 50);
		UIView right = imageView(2, image, 10, 0, 20, 10, 0, 150, 150);
		UIView nine = imageView(3, image, 0, 0, 0, 0, 0, 50, 250);
		nine.contentImage.setPadding(10, 0, 0, 0);
		content.doSyncChildren(new IView[] {fit, right, nine});
		Bitmap pixels = draw();

		// In fit, the black background still shows at (50, 10), while the green and white halves
		// land at x 25 and 75 on the middle row.
		assertEquals(Color.BLACK, pixels.getPixel(50, 10));
		assertEquals(Color.GREEN, pixels.getPixel(25, 50));
		assertEquals(Color.WHITE, pixels.getPixel(75, 50));
		assertEquals(Color.WHITE, pixels.getPixel(110, 110));
		// nine stays green in its first 10 px and is white by x 15.
		assertEquals(Color.GREEN, pixels.getPixel(5, 250));
		assertEquals(Color.WHITE, pixels.getPixel(15, 250));

		// The tint turns the right view's white half blue.
		right.setTintColor(Color.BLUE);
		assertEquals(Color.BLUE, draw().getPixel(110, 110));
	}

	/**
	 * Builds a 100 x 100 view on a black background, centred at (x, y), that shows image with
	 * source rect (l, t, r, b) and the given flags.
	 */
	UIView imageView(long handle, Bitmap image, int l, int t, int r, int b, int flags, float x, float y) {
		UIView view = (UIView) UIView.create(handle);
		view.doSync(false, false, false, false, false, 0, 0, false, 0,
				true, Color.BLACK, true, 0, 0, 100, 100, true, x, y,
				false, 0, false, 1, 1, false, 1, false, false, 0, 0, 1, 1,
				true, image, null, false, 0, l, t, r, b,
				false, 0, 0, 0, 0, true, flags, false, false, false, 0, 0, false, false);
		return view;
	}

	@Test
	public void uiTextWithoutImageAsksTheEngineToDraw() {
		IView text = Engine.create("com.e1c.mobile.UIText", 9);
		// The stub engine supplies "Hi" as the text for handle 9.
		Engine.texts.put(9L, "Hi");
		Engine.sync(text, Color.BLACK, 120, 40);
		content.doSyncChildren(new IView[] {text});
		Bitmap pixels = draw();

		List<Object> args = Engine.calls("NativeOnDraw").get(0).args;
		// NativeOnDraw receives the handle in arg 0 and the view's 120 x 40 size in args 2 and 3.
		assertEquals(List.of(9L, 120, 40), List.of(args.get(0), args.get(2), args.get(3)));
		boolean white = false;
		// Stops at the first white pixel in the text's 120 x 40 area. If there is none, the test
		// fails.
		for (int x = 0; x < 120 && !white; x++)
			for (int y = 0; y < 40 && !white; y++)
				white = pixels.getPixel(x, y) == Color.WHITE;
		assertTrue(white);
	}
}
