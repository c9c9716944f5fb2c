/*
 * Exercises the activity indicator with real pixel output. A 48 x 48 indicator with handle 5 is
 * drawn into a bitmap, and the main looper is advanced by hand, so animation ticks happen only
 * when a test lets time pass.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.engine.Engine;

/**
 * NATIVE graphics mode makes Canvas draws produce real pixels, which painted counts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIActivityIndicatorTest {
	UIActivityIndicator indicator;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.start();
		indicator = (UIActivityIndicator) Engine.create("com.e1c.mobile.UIActivityIndicator", 5);
		Engine.sync(indicator, 0, 48, 48);
	}

	Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Counts pixels whose alpha is above zero, so a result of 0 means nothing was drawn.
	 */
	static int painted(Bitmap bitmap) {
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (Color.alpha(bitmap.getPixel(x, y)) > 0)
					count++;
		return count;
	}

	@Test
	public void spinnerTicksOnTheMainLooperUntilStopped() {
		indicator.doAISync(true, 4, false, 0, 1, true, true, false, false, true, Color.BLUE);
		// Each 50 ms of looper time after a draw moves currentSegment on by one, so after tick n
		// it equals n.
		for (int tick = 1; tick <= 3; tick++) {
			draw();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			assertEquals(tick, indicator.currentSegment);
		}
		assertTrue(painted(draw()) > 0);

		// Stopping drops the handler, so the next 200 ms leaves the segment at 3, and the
		// following draw paints nothing.
		indicator.syncHourglassAI(true, false);
		assertNull(indicator.handler);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(3, indicator.currentSegment);
		assertEquals(0, painted(draw()));
	}

	@Test
	public void determinateProgressLightsTheSegmentsItReached() {
		indicator.doAISync(true, 4, true, 0.2f, 1, false, false, false, false, true, Color.BLUE);
		// The second sync moves progress from 0.2 to 0.5. The checks read the result both as pixel
		// colours and as the segment alpha array.
		indicator.doAISync(false, 0, true, 0.5f, 1, false, false, false, false, false, 0);
		Bitmap pixels = draw();

		assertEquals(Color.BLUE, pixels.getPixel(32, 38));
		assertEquals(0, Color.alpha(pixels.getPixel(10, 32)));
		assertTrue(indicator.segmentAlphas[2] == 0xFF && indicator.segmentAlphas[3] == 0);
	}
}
