/*
 * Robolectric tests of AnimationSet on one box view inside the shown content. Animations are added
 * with an id as the last argument of addAnimation, and run advances the clock in 16 ms frames
 * while drawing the content and stepping the view's animation. ends() returns each
 * NativeOnAnimationEnd call as an id and a flag: the flag is true for an animation that ran out
 * and false for one that was cancelled. The tests check that each end is reported once, that
 * removal returns an id without reporting an end, and that a frame animation survives a sync.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationSetTest {
	UIView content;
	UIView view;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.start();
		// Frames come every 16 ms as the clock moves, as on a device; Robolectric's own frames would
		// let an endless animation ask for its next frame at the same instant forever.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// The box is synced as the content's only child, and a frame runs before any test adds an
		// animation.
		content = UIViewTest.showContent();
		view = UIViewTest.box(1, Color.RED, 100, 100, 50, 50);
		content.doSyncChildren(new IView[] {view});
		AppTestSupport.frame();
	}

	/**
	 * Runs 16 ms frames for the given time. Each draws the content and steps the view's animation
	 * to the frame's time, as the platform's draw pass does (a draw here keeps the window's last
	 * drawing time, which Robolectric doesn't move).
	 */
	void run(int millis) {
		// The bitmap is only a target; drawing into it is what moves the animations each frame.
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// Frames come at t = 0, 16, 32 and so on, so run(400) runs 25 frames (400 ms) and run(100)
		// runs 7 frames (112 ms).
		for (int t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			content.draw(new Canvas(bitmap));
			Animation animation = view.getAnimation();
			// Stepping to AnimationUtils' current time lets an animation finish and report its end
			// even when drawing does not reach it.
			if (animation != null)
				animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		}
	}

	static List<List<Object>> ends() {
		return AppTest.argsOf("NativeOnAnimationEnd");
	}

	@Test
	public void everyKindRunsToItsEndAndReportsItOnce() {
		// There is one animation per kind, with ids 1 to 7; the bounds animation is the only one
		// whose fourth argument is 50 instead of 0.
		AnimationSet.addAnimation(view, AnimationSet.createRotateAnimation(false, 0, 90, view), 100, 0, 0, false, 0, 1);
		AnimationSet.addAnimation(view, AnimationSet.createAlphaAnimation(false, 1, 0.5f, view), 100, 0, 0, false, 1, 2);
		AnimationSet.addAnimation(view, AnimationSet.createScaleAnimation(false, 1, 2, 1, 2, view), 100, 0, 0, false, 2, 3);
		AnimationSet.addAnimation(view, AnimationSet.createPositionAnimation(false, 50, 150, 50, 150, view), 100, 0, 0, false, 3, 4);
		AnimationSet.addAnimation(view, AnimationSet.createBackgroundColorAnimation(false, Color.RED, Color.BLUE, view), 100, 0, 0, false, 4, 5);
		AnimationSet.addAnimation(view, AnimationSet.createBorderColorAnimation(false, Color.RED, Color.GREEN, view), 100, 0, 0, false, 5, 6);
		AnimationSet.addAnimation(view, AnimationSet.createBoundsAnimation(false, 0, 0, 100, 100, 0, 0, 60, 40, view), 100, 50, 0, false, 0, 7);
		// the engine syncs the end values while the animations run
		view.doSync(false, false, false, false, true, Color.GREEN, 2, false, 0,
				true, Color.BLUE, true, 0, 0, 60, 40, true, 150, 150,
				true, 90, true, 2, 2, true, 0.5f, false, false, 0, 0, 1, 1,
				false, null, null, false, 0, 0, 0, 0, 0,
				false, 0, 0, 0, 0, false, 0, false, false, false, 0, 0, false, false);
		// After 400 ms, each of ids 1 to 7 must have ended with the flag true, and the view must
		// hold the synced end colours and position (150, 150).
		run(400);

		assertEquals(7, ends().size());
		for (long id = 1; id <= 7; id++)
			assertTrue(ends().toString(), ends().contains(List.of(id, true)));
		assertEquals(Color.BLUE, view.getBackgroundColor());
		assertEquals(Color.GREEN, view.getBorderColor());
		PointF position = new PointF();
		view.getPosition(position);
		assertEquals(new PointF(150, 150), position);

		// Another 200 ms adds no end, so no id is reported twice.
		run(200);
		assertEquals(7, ends().size());
	}

	@Test
	public void removeHandsBackTheIdAndCancelEndsOnce() {
		AnimationSet.addAnimation(view, AnimationSet.createPositionAnimation(false, 50, 150, 50, 150, view), 1000, 0, -1, true, 0, 8);
		AnimationSet.addAnimation(view, AnimationSet.createBackgroundColorAnimation(true, 0, Color.BLUE, view), 1000, 0, 0, false, 0, 9);
		run(100);

		// A removal returns the id of the removed animation (8 here), and 0 when there is no
		// animation of that kind.
		assertEquals(8L, AnimationSet.removePositionAnimation(view));
		assertEquals(0L, AnimationSet.removeAlphaAnimation(view));
		// a fade of a view at full alpha, removed before its end, leaves the view at full alpha
		AnimationSet.addAnimation(view, AnimationSet.createAlphaAnimation(false, 1, 0.5f, view), 1000, 0, 0, false, 0, 10);
		run(100);
		assertEquals(10L, AnimationSet.removeAlphaAnimation(view));
		assertEquals(1f, view.getAlpha(), 0);
		// Neither the removals nor the fade's removal reported an end.
		assertTrue(ends().isEmpty());

		view.getAnimation().cancel();
		view.getAnimation();
		run(100);
		// Only id 9 is still running, and the cancel reports it once, with the flag false, during
		// the next 112 ms.
		assertEquals(List.of(List.of(9L, false)), ends());
	}

	@Test
	public void frameAnimationOutlivesTheNextSyncAndDraw() {
		Bitmap[] frames = new Bitmap[3];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
			// Three 4 by 4 frames: red, green and blue.
			frames[i].eraseColor(new int[] {Color.RED, Color.GREEN, Color.BLUE}[i]);
		}
		view.doSync(false, false, false, false, false, 0, 0, false, 0,
				false, 0, false, 0, 0, 0, 0, false, 0, 0,
				false, 0, false, 1, 1, false, 1, false, false, 0, 0, 1, 1,
				true, frames, new int[] {100, 100, 100}, false, 0, 0, 0, 0, 0,
				false, 0, 0, 0, 0, false, 0, false, false, false, 0, 0, false, false);
		Animation frameSet = view.getAnimation();
		assertNotNull(frameSet);
		// 48 ms of frames run before the engine stub syncs the view again.
		run(40);
		Engine.sync(view, Color.RED, 100, 100);
		run(100);

		// The frame animation outlives the sync, and after 160 ms in all (48 plus 112) the second
		// bitmap is the view's image.
		assertSame(frameSet, view.getAnimation());
		assertSame(frames[1], view.contentImage.image);
	}
}
