/*
 * A Java-side view that mirrors a native view, identified by the long handle nativeView, and draws
 * it on Android. The native layer pushes property changes through doSync and child lists through
 * doSyncChildren; most visual values are handed to AnimationSet, and touches and action-menu
 * clicks go back through the native methods. There are two layout and render paths. Before
 * Lollipop, each setter lays the view out at once, and a native-backed root draws its whole
 * subtree iteratively through drawTree, nextChildToDraw and drawSelf. From Lollipop on, geometry
 * is applied in onLayout via applyLayout, and the normal draw pass is used with a GradientDrawable
 * background. The static paints, rectangle and pointer buffers are shared by every instance, so
 * all calls are expected on the UI thread.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.e1c.mobile.anim.AnimationSet;

public class UIView extends BaseView implements IView, MenuItem.OnMenuItemClickListener
{
	/**
	 * Chooses between the two layout and drawing paths that the rest of the class branches on.
	 */
	public static boolean isPreLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

	/**
	 * Called on the pre-Lollipop path with true only when the background alpha is exactly 255.
	 */
	native private void updateOpaqueFlags(boolean opaque);

	@Override
	public long getNativeView()
	{
		return nativeView;
	}

	/**
	 * A value of 0 means no native counterpart: detachNative sets it, and onTouchEvent and draw
	 * test for it.
	 */
	long nativeView;
	/**
	 * Compared against 4096 in isEnabledRecursive, onLayout and startActionModeForChild, and
	 * passed to CanvasPainter.draw.
	 */
	int nativeFlags = 0;
	/**
	 * When false, dispatchTouchEvent rejects every event and isEnabledRecursive reports false.
	 */
	boolean interactive;
	boolean clipToBounds;
	/**
	 * Canvas clip bounds captured in drawSelf; drawBorder uses them to skip off-screen views and
	 * to replace the clipToBounds clip.
	 */
	Rect clipRect = new Rect();

	// size
	float width;
	float height;

	// center position in the parent
	float posX;
	/**
	 * Unlike the framework's left and top, these are center coordinates; left is derived as posX -
	 * width / 2.
	 */
	float posY;
	/**
	 * Reported as the bounds origin by getBounds and applied through scrollTo.
	 */
	float scrollOffsetX;
	float scrollOffsetY;

	float cornerRadius;
	int borderColor;
	int borderWidth;
	int backgroundColor;
	PorterDuffColorFilter tintFilter;
	float shadowRadius;
	int shadowColor;
	/**
	 * Save count taken before any clip is applied, so restoring to it removes the clip before the
	 * border is drawn.
	 */
	int saveCount;
	/**
	 * Save made in nextChildToDraw for the child being drawn; restoring the parent's saveIndex
	 * undoes that child's translation.
	 */
	int saveIndex;
	/**
	 * Cursor into the children for the non-recursive walk; drawSelf resets it to -1, so the next
	 * call starts at index 0.
	 */
	int childDrawIndex;
	/**
	 * Set during drawTree so the walk can climb back up without a call stack.
	 */
	UIView parentView;
	CanvasPainter contentImage;
	/**
	 * Scratch rectangle shared by all instances; it is only valid within one draw call.
	 */
	static RectF tmpRect = new RectF();
	/**
	 * Cleared once clipPath throws; after that setCornerRadius ignores every change, so corners
	 * stay square.
	 */
	static boolean roundCornersSupported = true;
	/**
	 * A colour change never moves or resizes a view, so the colour animations report that they
	 * keep its bounds.
	 */
	public static boolean keepsBoundsOnColorChange = true;
	/**
	 * Created lazily by setBackgroundColor on the pre-Lollipop path. drawBackground runs only when
	 * backgroundColor is non-zero, which first needs that call.
	 */
	static Paint fillPaint = null;
	/**
	 * Created lazily by setBorderColor; both border-drawing paths depend on a border color having
	 * been set first.
	 */
	static Paint strokePaint = null;
	/**
	 * A single shared params object, used for every child that doSyncChildren adds or re-attaches.
	 */
	static FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Both of these are allocated together the first time a child animation is found, then reused
	 * for every child.
	 */
	Transformation transformation;
	RectF animRect;
	/**
	 * Paint for hardware layers, created only on the pre-Lollipop path where create applies
	 * layerType.
	 */
	static Paint layerPaint = isPreLollipop ? new Paint() : null;
	/**
	 * Armed by resetLayerType; the first native-backed draw reads the canvas and picks layerType
	 * for views created afterwards.
	 */
	static boolean hardwareCheckPending;
	static int layerType;

	/**
	 * Drawing must be enabled so onDraw and the custom tree drawing run. Children are not clipped
	 * so they can animate beyond the parent, and the drawing cache is kept only on the
	 * pre-Lollipop path.
	 */
	public UIView()
	{
		super(App.sActivity);
		setWillNotDraw(false);
		setWillNotCacheDrawing(!isPreLollipop);
		setAnimationCacheEnabled(false);
		setClipChildren(false);
		setVisibility(View.VISIBLE);
	}

	/**
	 * Skips all of the drawing setup done by the no-argument constructor.
	 */
	public UIView(Context context)
	{
		super(context);
	}

	/**
	 * Views created before the next draw get LAYER_TYPE_NONE, because the hardware check has not
	 * run yet.
	 */
	public static void resetLayerType()
	{
		hardwareCheckPending = isPreLollipop;
		layerType = LAYER_TYPE_NONE;
	}

	/**
	 * Entry point used from native code, which supplies the handle the view reports back in every
	 * callback.
	 */
	@Keep
	public static IView create(long nativeView)
	{
		UIView view = new UIView();
		if (isPreLollipop)
		{
			view.setLayerType(layerType, layerPaint);
		}
		view.nativeView = nativeView;
		return view;
	}

	/**
	 * Before Lollipop only the field changes, and drawBackground, drawBorder and drawSelf read it.
	 * Later versions round a GradientDrawable background, created transparent if it is missing.
	 */
	void setCornerRadius(float radius)
	{
		if (roundCornersSupported && cornerRadius != radius)
		{
			cornerRadius = radius;
			if (!isPreLollipop)
			{
				// The cast expects any background to be the GradientDrawable that this method or
				// setBackgroundColor installs.
				GradientDrawable back = (GradientDrawable) getBackground();
				if (back == null)
				{
					back = new GradientDrawable();
					back.setShape(GradientDrawable.RECTANGLE);
					back.setColor(Color.TRANSPARENT);
					setBackgroundDrawable(back);
				}
				back.setCornerRadius(radius);
			}
		}
	}

	@Override
	public void setVisible(boolean visible)
	{
		setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Holds an animation across a detach and re-attach, so that moving the view does not lose it.
	 */
	Animation pendingAnimation;

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (pendingAnimation != null)
		{
			setAnimation(pendingAnimation);
			pendingAnimation = null;
		}
	}

	/**
	 * Cancels the running animation but keeps it for onAttachedToWindow, and closes any open
	 * context menu before the view leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		final Animation animation = getAnimation();
		pendingAnimation = animation;
		if (animation != null)
		{
			animation.cancel();
		}
		if (actionMode != null)
		{
			actionMode.finish();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void removeFromParent()
	{
		ViewParent parent = getParent();
		if (parent != null)
		{
			if (actionMode != null)
			{
				actionMode.finish();
			}
			ViewGroup group = (ViewGroup)parent;
			group.removeView(this);
			// Drops any views still shown by the group as disappearing, so a removed view is not
			// drawn afterwards.
			group.clearDisappearingChildren();
		}
	}

	/**
	 * With nativeView at 0, touches are no longer forwarded and the custom tree drawing stops.
	 * Children are removed without requesting a layout pass.
	 */
	@Override
	public void detachNative()
	{
		Animation animation = getAnimation();
		if (animation != null)
		{
			animation.cancel();
			setAnimation(null);
		}
		nativeView = 0;
		// Runs after nativeView is zeroed, so the removal can no longer report anything to native
		// code.
		removeAllViewsInLayout();
		removeFromParent();
	}

	/**
	 * A view counts as enabled only if it is interactive, visible and, after Lollipop, at least
	 * 0.1 opaque, and every IView ancestor is enabled too. A detached view is disabled, and at a
	 * non-IView parent the answer depends on nativeFlags being 4096.
	 */
	@Override
	public boolean isEnabledRecursive()
	{
		if (!interactive || getVisibility() != VISIBLE
			|| !isPreLollipop && getAlpha() < 0.1f)
		{
			return false;
		}
		// The walk stops at the first parent that is not an IView, at the else-less return just
		// below.
		ViewParent parent = getParent();
		if (parent == null)
		{
			return false;
		}
		if (parent instanceof IView)
		{
			return ((IView)parent).isEnabledRecursive();
		}
		// the parent is not a native view
		return nativeFlags == 4096;
	}

	@Override
	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	/**
	 * Setting the same color again does nothing. Before Lollipop the color is painted by
	 * drawBackground; later versions color the GradientDrawable background instead.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		if (backgroundColor != color)
		{
			if (isPreLollipop) {
				if (fillPaint == null)
				{
					fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					fillPaint.setStyle(Paint.Style.FILL);
				}
				backgroundColor = color;
				// Tells native code whether the view is now fully opaque, for example true for
				// 0xFF000000 and false for 0x80000000.
				updateOpaqueFlags(Color.alpha(color) == 255);
				invalidate();
			} else {
				GradientDrawable back = (GradientDrawable) getBackground();
				if (back == null)
				{
					back = new GradientDrawable();
					back.setShape(GradientDrawable.RECTANGLE);
					back.setColor(Color.TRANSPARENT);
					setBackgroundDrawable(back);
				}
				backgroundColor = color;
				back.setColor(color);
			}
		}
	}

	@Override
	public int getBorderColor()
	{
		return borderColor;
	}

	/**
	 * The stroke paint is made on every platform, because both draw paths stroke the border with
	 * it.
	 */
	@Override
	public void setBorderColor(int c)
	{
		if (borderColor != c)
		{
			if (strokePaint == null)
			{
				strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				strokePaint.setStyle(Paint.Style.STROKE);
			}
			borderColor = c;
			invalidate();
		}
	}

	/**
	 * Called from the parent's onLayout after Lollipop. The view is laid out at the origin and
	 * moved by translation; for example width 100 and posX 200 give translationX 150. Scrolling is
	 * applied afterwards.
	 */
	@Override
	public void applyLayout()
	{
		layout(0, 0, Math.round(width), Math.round(height));
		setTranslationX(posX - width / 2f);
		setTranslationY(posY - height / 2f);
		scrollTo(Math.round(scrollOffsetX), Math.round(scrollOffsetY));
	}

	/**
	 * Stores the size and scroll only when they change. Before Lollipop it lays out immediately
	 * around the center: posX 50 and newWidth 40 give left 30 and right 70. Later versions request
	 * a layout that reaches applyLayout.
	 */
	@Override
	public void setBounds(float scrollX, float scrollY, float newWidth, float newHeight)
	{
		if (width != newWidth || height != newHeight)
		{
			width = newWidth;
			height = newHeight;
			if (isPreLollipop)
			{
				int left = Math.round(posX - newWidth / 2);
				int top = Math.round(posY - newHeight / 2);
				layout(left, top, left + Math.round(newWidth), top + Math.round(newHeight));
			} else {
				requestLayout();
			}
		}

		if (scrollOffsetX != scrollX || scrollOffsetY != scrollY)
		{
			scrollOffsetX = scrollX;
			scrollOffsetY = scrollY;
			if (isPreLollipop)
			{
				scrollTo(Math.round(scrollX), Math.round(scrollY));
			} else {
				requestLayout();
			}
		}
		// Runs even when nothing changed.
		refresh();
	}

	/**
	 * Same immediate-versus-deferred layout split as setBounds, keeping the current size around
	 * the new center.
	 */
	@Override
	public void setPosition(float x, float y)
	{
		if (posX != x || posY != y)
		{
			posX = x;
			posY = y;
			if (isPreLollipop)
			{
				int left = Math.round(x - width / 2);
				int top = Math.round(y - height / 2);
				layout(left, top, left + Math.round(width), top + Math.round(height));
			} else {
				requestLayout();
			}
		}
	}

	/**
	 * Here right and bottom hold the width and height, not edge coordinates: a scroll of 10 and a
	 * width of 100 give left 10 and right 100.
	 */
	@Override
	public void getBounds(RectF rect)
	{
		rect.left = scrollOffsetX;
		rect.top = scrollOffsetY;
		rect.right = width;
		rect.bottom = height;
	}

	@Override
	public void getPosition(PointF point)
	{
		point.x = posX;
		point.y = posY;
	}

	/**
	 * Before Lollipop the pivot is the local center; later it is the center position in the
	 * parent.
	 */
	@Override
	public void getPivot(PointF point)
	{
		if (isPreLollipop)
		{
			point.x = width / 2f;
			point.y = height / 2f;
		} else {
			point.x = posX;
			point.y = posY;
		}
	}

	/**
	 * MULTIPLY keeps the image's alpha and scales each color channel by the tint.
	 */
	void setTintColor(int c)
	{
		tintFilter = new PorterDuffColorFilter(c, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * The array is the wanted child order, and each element is moved or added to index i. Children
	 * past the array's length are removed afterwards. For example, [A,B,C] with [B,A] becomes
	 * [B,A,C] and then [B,A]. A null array leaves the children unchanged.
	 */
	@Override
	public void doSyncChildren(IView[] array)
	{
		if (array != null)
		{
			int i;
			for (i = 0; i < array.length; i++)
			{
				View v = (View) array[i];
				if (v.getParent() == this)
				{
					// Reordering via detach and attach changes the position without the window
					// callbacks, so a running animation is not cancelled.
					if (getChildAt(i) != v)
					{
						// No detachViewFromWindow() is needed:
						// the view will be attached back at the same time.
						detachViewFromParent(v);
						attachViewToParent(v, i, defaultLayoutParams);
					}
				} else {
					// View will be attached to window.
					addView(v, i, defaultLayoutParams);
				}
			}

			// remove from the end, so that a removal does not shift the children still to be checked
			for (int n = getChildCount() - 1; n >= i; n--)
			{
				View v = getChildAt(n);
				if (v instanceof IView)
				{
					((IView) v).removeFromParent();
				} else {
					// View will be detached from window.
					removeView(v);
				}
			}
		}
	}

	/**
	 * Creates the painter on first use; later calls only replace its bitmap.
	 */
	public void setContentImage(Bitmap bitmap)
	{
		if (contentImage == null) {contentImage = new CanvasPainter();}
		contentImage.setImage(bitmap);
		invalidate();
	}

	/**
	 * Each sync flag gates its own group of values, and the groups are applied in a fixed order.
	 * Colors, bounds, position, rotation, scale and alpha go through AnimationSet. Afterwards, any
	 * attached animation that has not started is started, and one that has finished is cleared.
	 */
	@Override
	public void doSync(boolean syncInteractive, boolean interactive, boolean syncEnabled, boolean enabled,
		boolean syncBorderColor, int borderColor, int borderWidth, boolean syncCornerRadius, float cornerRadius,
		boolean syncBackgroundColor, int backgroundColor, boolean syncBounds,
		float left, float top, float right, float bottom, boolean syncPosition, float x, float y,
		boolean syncRotation, float rotation, boolean syncScale, float scaleX, float scaleY,
		boolean syncAlpha, float alpha, boolean syncAnimatedBounds, boolean startAnimation,
		float dx, float dy, float scaleX2, float scaleY2,
		boolean syncImage, Object image, int[] frameNumbers,
		boolean syncTintColor, int tintColor,
		int srcLeft, int srcTop, int srcRight, int srcBottom,
		boolean syncPadding, int padLeft, int padTop, int padRight, int padBottom,
		boolean syncNativeFlags, int nativeFlags,
		boolean syncClipToBounds, boolean clipToBounds,
		boolean syncShadowRadius, float shadowRadius, int shadowColor,
		boolean syncClipChildren, boolean clipChildren)
	{
		if (syncClipChildren)
		{
			setClipChildren(clipChildren);
		}
		if (syncInteractive)
		{
			this.interactive = interactive;
		}
		if (syncEnabled)
		{
			setEnabled(enabled);
		}
		if (syncClipToBounds)
		{
			this.clipToBounds = clipToBounds;
			invalidate();
		}
		// The width is applied directly, but the color goes through AnimationSet like the other
		// animated properties.
		if (syncBorderColor)
		{
			this.borderWidth = borderWidth;
			AnimationSet.setBorderColor2(this, borderColor);
		}
		if (syncCornerRadius)
		{
			setCornerRadius(cornerRadius);
		}
		if (syncBackgroundColor)
		{
			AnimationSet.setBackgroundColor2(this, backgroundColor);
		}
		if (syncBounds)
		{
			AnimationSet.setBounds2(this, left, top, right, bottom);
		}
		if (syncPosition)
		{
			AnimationSet.setPosition2(this, x, y);
		}
		if (syncRotation)
		{
			AnimationSet.setRotation2(this, rotation);
		}
		if (syncScale)
		{
			AnimationSet.setScale(this, scaleX, scaleY);
		}
		if (syncAlpha)
		{
			AnimationSet.setAlpha2(this, alpha);
		}
		if (syncAnimatedBounds)
		{
			setAnimatedBounds(startAnimation, dx, dy, scaleX2, scaleY2);
		}
		if (syncShadowRadius)
		{
			this.shadowRadius = shadowRadius;
			this.shadowColor = shadowColor;
			invalidate();
		}
		// A new image resets the mask and the tint unless padding and tint are synced with it.
		// Without a new image, the tint is only refreshed when one is already set, so a tint
		// cannot be added on its own.
		if (syncImage)
		{
			if (contentImage == null) {contentImage = new CanvasPainter();}
			if (syncPadding)
			{
				contentImage.setPadding(padLeft, padTop, padRight, padBottom);
			} else {
				contentImage.mask = null;
			}
			contentImage.setSourceRect(srcLeft, srcTop, srcRight, srcBottom);
			if (syncTintColor)
			{
				setTintColor(tintColor);
			} else {
				tintFilter = null;
			}
			// A non-null frameNumbers means image is a Bitmap array; its first frame is shown at
			// once while AnimationSet steps through the rest.
			if (frameNumbers != null)
			{
				AnimationSet.setBitmaps(this, (Bitmap[])image, frameNumbers);
				contentImage.setImage(((Bitmap[]) image)[0]);
			} else {
				contentImage.setImage((Bitmap) image);
			}
			invalidate();
		} else if (tintFilter != null && syncTintColor)
		{
			setTintColor(tintColor);
			invalidate();
		}

		if (syncNativeFlags)
		{
			this.nativeFlags = nativeFlags;
			invalidate();
		}
		// The cast expects every animation attached to this view to be an AnimationSet.
		Animation animation = getAnimation();
		if (animation != null)
		{
			if (!animation.hasStarted())
			{
				startAnimation(animation);
			}
			else if (((AnimationSet)animation).isIdle())
			{
				clearAnimation();
			}
		}
	}

	/**
	 * When syncAlpha is true, alpha is passed to AnimationSet.setAlpha2; the same start-or-clear step
	 * as in doSync follows.
	 */
	@Keep
	public void syncHourglass(boolean syncAlpha, float alpha)
	{
		if (syncAlpha)
		{
			AnimationSet.setAlpha2(this, alpha);
		}
		Animation animation = getAnimation();
		if (animation != null)
		{
			if (!animation.hasStarted())
			{
				startAnimation(animation);
			}
			else if (((AnimationSet)animation).isIdle())
			{
				clearAnimation();
			}
		}
	}

	/**
	 * Returning false for hidden or non-interactive views leaves the event unconsumed, so it can
	 * reach views beneath.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		return interactive && getVisibility() == VISIBLE
			&& super.dispatchTouchEvent(event);
	}

	public static native void NativeOnTouchEvent(long view, int type, long millis,
			int pointerId, int points, int[] ids, float[] x, float[] y, boolean isKeyEvent);

	/**
	 * Every ACTION_DOWN notifies the activity, even for detached views. Pointers are sent to
	 * native code in screen coordinates with the status bar height removed.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	{
		int eventType = event.getActionMasked();
		if (eventType == MotionEvent.ACTION_DOWN)
		{
			App.sActivity.onTouchDown();
		}
		if (nativeView != 0)
		{
			int count = event.getPointerCount();
			int actionIndex = event.getActionIndex();
			// Offset from view to screen coordinates; for example rawX 300 at x 50 gives 250, so a
			// pointer at x 60 is sent as 310.
			float offsetX = event.getRawX() - event.getX();
			float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
			for (int i = 0; i < count; ++i)
			{
				pointerIds[i] = event.getPointerId(i);
				pointerX[i] = event.getX(i) + offsetX;
				pointerY[i] = event.getY(i) + offsetY;
			}
			NativeOnTouchEvent(nativeView, eventType, event.getEventTime(),
				pointerIds[actionIndex], count, pointerIds, pointerX, pointerY, false);
			// Consuming the event keeps the rest of the gesture coming to this view.
			return true;
		}
		return false;
	}

	/**
	 * Shared buffers of fixed size, overwritten on every touch event.
	 */
	static int[] pointerIds = new int[10];
	static float[] pointerX = new float[10];
	static float[] pointerY = new float[10];

	public static native void NativeOnAnimationEnd(long view, boolean appear);

	/**
	 * AT_MOST takes the larger of the current size and the spec, so size 80 with AT_MOST 100 gives
	 * 100; EXACTLY always uses the spec.
	 */
	public static int getDefaultSize(int size, int measureSpec)
	{
		int result = size;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		switch (specMode)
		{
			case View.MeasureSpec.AT_MOST:
				result = Math.max(size, specSize);
				break;
			case View.MeasureSpec.EXACTLY:
				result = specSize;
				break;
			case View.MeasureSpec.UNSPECIFIED:
				result = size;
				break;
		}
		return result;
	}

	/**
	 * Before Lollipop the current size is kept, because geometry is set directly by layout. Later,
	 * children are measured only to merge their states, and the view reports its own width and
	 * height.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		if (isPreLollipop)
		{
			setMeasuredDimension(getDefaultSize(getWidth(), widthSpec), getDefaultSize(getHeight(), heightSpec));
		} else {
			int count = getChildCount();
			int childState = 0;
			for (int i = 0; i < count; ++i)
			{
				View child = getChildAt(i);
				if (child.getVisibility() != View.GONE)
				{
					measureChild(child, widthSpec, heightSpec);
					childState = combineMeasuredStates(childState, child.getMeasuredState());
				}
			}
			setMeasuredDimension(resolveSizeAndState(Math.round(width), widthSpec, childState),
				resolveSizeAndState(Math.round(height), heightSpec, childState << View.MEASURED_HEIGHT_STATE_SHIFT));
		}
	}

	/**
	 * A depth-first search that returns the first match, checking the view itself before its
	 * children.
	 */
	View findViewWithId(View view, int id)
	{
		if (view.getId() == id)
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			int count = group.getChildCount();
			for (int i = 0; i < count; ++i)
			{
				View found = findViewWithId(group.getChildAt(i), id);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * After Lollipop, IView children place themselves through applyLayout, and other children are
	 * laid out again at their current place. When the size changed and nativeFlags is 4096, the
	 * visible desktop area is computed, sent to native code and stored as the new size.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (!isPreLollipop)
		{
			int count = getChildCount();
			for (int i = 0; i < count; ++i)
			{
				View child = getChildAt(i);
				if (child.getVisibility() != View.GONE)
				{
					if (child instanceof IView)
					{
						((IView) child).applyLayout();
					} else {
						int childLeft = child.getLeft();
						int childTop = child.getTop();
						child.layout(childLeft, childTop, childLeft + child.getWidth(), childTop + child.getHeight());
					}
				}
			}
		}
		if (changed && nativeFlags == 4096)
		{
			int visibleWidth = right - left;
			int visibleHeight = bottom - top;
			View decorView = App.sActivity.getWindow().getDecorView();
			View view = findViewWithId(decorView, android.R.id.content);
			// bottom paddings from the content view up to the decor view
			int bottomPadding = 0;
			// A do-while loop, so the content view's own bottom padding is counted before climbing
			// through the parents to the decor view.
			do
			{
				bottomPadding += view.getPaddingBottom();
			} while (decorView != (view = (View) view.getParent()));
			visibleHeight += bottomPadding;
			// While a UIEdit has focus, small differences are treated as navigation-bar changes
			// and ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && findFocus() instanceof UIEdit)
			{
				int orientation = Utils.getScreenOrientation();
				// Orientation values 1 and 9 are treated as portrait, where the navigation bar
				// takes height but no width.
				boolean portrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					|| orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				int navigationBarHeight = portrait ? Utils.getNavigationBarHeight() : Utils.getNavigationBarHeightLandscape();
				int navigationBarWidth = portrait ? 0 : Utils.getNavigationBarWidth();
				// For example, a stored height of 1000, a visible height of 940 and a navigation
				// bar of 60 keep 1000; a larger gap keeps the new value.
				if (Math.abs(visibleHeight - (int) height) <= navigationBarHeight)
				{
					visibleHeight = (int) height;
				}
				if (Math.abs(visibleWidth - (int) width) == navigationBarWidth)
				{
					visibleWidth = (int) width;
				}
			}
			// The stored size is replaced after the notification, so the next change is measured
			// against this area.
			App.NativeOnDesktopVisibleAreaChanged(visibleWidth, visibleHeight, bottomPadding);
			width = visibleWidth;
			height = visibleHeight;
		}
	}

	/**
	 * Logs one line per view, indented with one bar per depth, and casts every child to IView.
	 */
	@Override
	public void traceViews(int level)
	{
		StringBuilder indent = new StringBuilder();
		for (int i = 0; i < level; ++i)
		{
			indent.append("|");
		}
		Utils.log(indent.toString() + level + ": " + this + ", NView=0x" + Long.toHexString(nativeView) + " vis="
			+ getVisibility() + ", rect=" + getLeft() + ","
			+ getTop() + "," + getRight() + ","
			+ getBottom());
		int count = getChildCount();
		for (int i = 0; i < count; ++i)
		{
			((IView) getChildAt(i)).traceViews(level + 1);
		}
	}

	/**
	 * Its result decides in drawSelf whether the view paints anything.
	 */
	private static final native boolean setDrawn(View layout);

	private static final native void clearInvalidateRequiredFlag(ViewGroup layout);
	private static native boolean isInvalidateRequired(ViewGroup layout);
	private static native boolean optimizedInvalidate(ViewGroup layout);
	private static native void initAnimation(Animation animation, View view, int width, int height);
	private static native void invalidateRegion(ViewGroup layout, Animation animation, int w, int h, RectF dirty, Transformation transformation);

	/**
	 * Advances childDrawIndex to the next visible child and prepares the canvas for it: it saves
	 * the canvas, translates into the child's coordinates and applies any animation transform and
	 * alpha. A UIView child is returned with the canvas still saved, so drawTree can descend.
	 * Other views are drawn and restored here.
	 */
	@SuppressLint("WrongConstant")
	UIView nextChildToDraw(Canvas canvas)
	{
		// The condition stores i into childDrawIndex, so the next call resumes just after a
		// returned child.
		for (int i = childDrawIndex + 1, n = getChildCount(); (childDrawIndex = i) < n; ++i)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE)
			{
				int x1 = child.getLeft();
				int y1 = child.getTop();
				int x2 = child.getRight();
				int y2 = child.getBottom();
				Transformation transformToApply = null;
				boolean concatMatrix = false;
				Animation animation = child.getAnimation();
				// The animation is initialized once with the child and parent sizes, and its
				// transformation is read at the parent's drawing time.
				if (animation != null)
				{
					if (animRect == null)
					{
						animRect = new RectF();
						transformation = new Transformation();
					}
					RectF dirtyRegion = animRect;
					if (!animation.isInitialized())
					{
						int width = x2 - x1;
						int height = y2 - y1;
						animation.initialize(width, height, getWidth(), getHeight());
						initAnimation(animation, child, width, height);
					}
					boolean more = animation.getTransformation(super.getDrawingTime(), transformation);
					transformToApply = transformation;
					concatMatrix = animation.willChangeTransformationMatrix();
					x1 = child.getLeft();
					y1 = child.getTop();
					x2 = child.getRight();
					y2 = child.getBottom();
					// While it runs, only the affected area is invalidated; once finished without
					// fillAfter, the animation is removed from the child.
					if (more)
					{
						if (animation.willChangeBounds())
						{
							invalidateRegion(this, animation, x2 - x1, y2 - y1, dirtyRegion, transformToApply);
							int dirtyLeft = x1 + (int)dirtyRegion.left;
							int dirtyTop = y1 + (int)dirtyRegion.top;
							invalidate(dirtyLeft, dirtyTop, dirtyLeft + (int)(dirtyRegion.width() + .5f), dirtyTop + (int) (dirtyRegion.height() + .5f));
						} else if (optimizedInvalidate(this)) {
						    invalidate(x1, y1, x2, y2);
						}
					} else if (!animation.getFillAfter())
					{
						child.clearAnimation();
					}
				}
				setDrawn(child);
				child.computeScroll();
				int scrollX = child.getScrollX();
				int scrollY = child.getScrollY();
				// A fully transparent child is skipped before any save, so it leaves the canvas
				// unchanged.
				if (transformToApply != null)
				{
					float alpha = transformToApply.getAlpha();
					if (alpha == 0f)
					{
						continue;
					}
					saveIndex = canvas.save();
					canvas.translate(x1 - scrollX, y1 - scrollY);
					if (concatMatrix)
					{
						canvas.translate(scrollX, scrollY);
						canvas.concat(transformToApply.getMatrix());
						canvas.translate(-scrollX, -scrollY);
						transformation.clear();
					}
					if (alpha < 1f)
					{
						transformation.clear();
						canvas.saveLayerAlpha(scrollX, scrollY, scrollX + x2 - x1, scrollY + y2 - y1, (int) (alpha * 255f),
							Canvas.ALL_SAVE_FLAG);
					}
				} else {
					saveIndex = canvas.save();
					canvas.translate(x1 - scrollX, y1 - scrollY);
				}
				// The canvas stays saved and translated for the caller; drawTree restores it
				// through saveIndex once the child's subtree is done.
				if (child instanceof UIView)
				{
					return (UIView)child;
				}
				child.draw(canvas);
				canvas.restoreToCount(saveIndex);
			}
		}
		return null;
	}

	/**
	 * Insets the stroke by half its width so it stays inside the view: a width of 4 draws from 2
	 * to width minus 2.
	 */
	protected void drawBorder(Canvas canvas)
	{
		if (Color.alpha(borderColor) != 0) // any border
		{
			if (!clipRect.isEmpty() && clipRect.intersects(0, 0, getWidth(), getHeight()))
			{
				strokePaint.setStrokeWidth(borderWidth);
				strokePaint.setColor(borderColor);
				float halfWidth = borderWidth / 2f;
				tmpRect.set(halfWidth, halfWidth, width - halfWidth, height - halfWidth);
				// Replaces the clipToBounds clip with the bounds captured in drawSelf, so the
				// border is not cut off by the rounded clip.
				canvas.clipRect(clipRect, Region.Op.REPLACE);
				if (cornerRadius > 0f)
				{
					canvas.drawRoundRect(tmpRect, cornerRadius, cornerRadius, strokePaint);
				} else {
					canvas.drawRect(tmpRect, strokePaint);
				}
			}
		}
	}

	/**
	 * The shadow radius grows by half the border width using integer division: shadowRadius 3 and
	 * borderWidth 5 give 5.
	 */
	protected void drawBackground(Canvas canvas)
	{
		if (Color.alpha(backgroundColor) != 0) // any background
		{
			fillPaint.setColor(backgroundColor);
			tmpRect.set(0, 0, width, height);
			boolean shadow = shadowRadius > 0f && Color.alpha(shadowColor) != 0;
			if (shadow)
			{
				fillPaint.setShadowLayer(shadowRadius + borderWidth / 2, 0, 0, shadowColor);
			}
			if (cornerRadius > 0f)
			{
				canvas.drawRoundRect(tmpRect, cornerRadius, cornerRadius, fillPaint);
			} else {
				canvas.drawRect(tmpRect, fillPaint);
			}
			// The shadow is cleared because fillPaint is shared, and the next view would otherwise
			// draw it too.
			if (shadow)
			{
				fillPaint.setShadowLayer(0, 0, 0, 0);
			}
		}
	}

	/**
	 * The image area excludes the border on both sides, so a width of 100 with a border of 2
	 * leaves 96.
	 */
	public void onDraw(Canvas canvas)
	{
		if (contentImage != null)
		{
			contentImage.draw(canvas, getWidth() - borderWidth * 2, getHeight() - borderWidth * 2,
					nativeFlags, tintFilter,
					borderWidth);
		}
	}

	/**
	 * Draws one view's background and content and leaves its clip active for the children.
	 * saveCount is recorded before clipping so drawTree can undo the clip. Coordinates are offset
	 * by the scroll, because the canvas is in scrolled space.
	 */
	@SuppressLint("WrongCall")
	void drawSelf(Canvas canvas)
	{
		int left = getScrollX();
		int top = getScrollY();
		// Paints nothing unless this returns true, but the draw index and invalidate flag are
		// still reset.
		boolean invalidate = setDrawn(this);
		saveCount = canvas.getSaveCount();

		childDrawIndex = -1;
		clearInvalidateRequiredFlag(this);
		if (invalidate)
		{
			// Captured before the bounds clip, so drawBorder can later return to the unclipped
			// area.
			canvas.getClipBounds(clipRect);
			if (clipToBounds)
			{
				if (cornerRadius > 0f)
				{
					float halfBorder = borderWidth / 2f;
					float path_x1 = halfBorder + left;
					float path_y1 = halfBorder + top;
					try
					{
						canvas.clipPath(Utils.createRoundRectPath(
							path_x1,
							path_y1,
							getWidth() - halfBorder + left,
							getHeight() - halfBorder + top,
							cornerRadius));
					} catch (UnsupportedOperationException x)
					{
						// A rounded clip path failed, so rounded corners are turned off for all
						// views and a rectangle is clipped instead.
						setCornerRadius(0);
						roundCornersSupported = false;
						canvas.clipRect(path_x1, path_y1,
							getWidth() - halfBorder + left,
							getHeight() - halfBorder + top);
					}
				} else {
					float halfBorder = borderWidth / 2f;
					canvas.clipRect(halfBorder + left,
						halfBorder + top,
						getWidth() - halfBorder + left,
						getHeight() - halfBorder + top);
				}
			}
			int right = left + getWidth();
			int bottom = top + getHeight();
			if (!clipRect.isEmpty() && clipRect.intersects(left, top, right, bottom))
			{
				if (backgroundColor != 0)
				{
					// True only when both scroll offsets are zero, which avoids a translation.
					if ((left | top) == 0)
					{
						drawBackground(canvas);
					} else {
						canvas.translate(left, top);
						drawBackground(canvas);
						canvas.translate(-left, -top);
					}
				}
				onDraw(canvas);
			}
		}
	}

	// draws the tree of native views without recursion
	public void drawTree(Canvas canvas)
	{
		// Walks the subtree depth-first without recursion. It descends into each UIView child that
		// nextChildToDraw returns. When a view's children are done, it removes that view's clip,
		// draws the border on top, undoes the translation the parent made for it, and climbs back
		// up through parentView. The walk ends above this view, whose parentView was cleared.
		UIView view = this;
		parentView = null;
		drawSelf(canvas);
		while (view != null)
		{
			UIView nextView = view.nextChildToDraw(canvas);
			if (nextView != null)
			{
				nextView.parentView = view;
				nextView.drawSelf(canvas);
				view = nextView;
			} else {
				// The border is drawn only after the clip is removed, so it lies over the children
				// and is not clipped.
				canvas.restoreToCount(view.saveCount);
				if (view.borderWidth > 0)
				{
					view.drawBorder(canvas);
				}
				UIView parent = view.parentView;
				if (parent != null)
				{
					// Undoes the translation that nextChildToDraw applied for this child, so the
					// parent's next child starts from the parent's coordinates.
					canvas.restoreToCount(parent.saveIndex);
					if (isInvalidateRequired(parent))
					{
						parent.invalidate();
					}
				}
				view = parent;
			}
		}
	}

	/**
	 * A native-backed view before Lollipop draws its own tree. Otherwise the normal draw runs,
	 * clipped to the bounds inset by half the border, and the border is stroked on top afterwards.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		if (nativeView != 0 && isPreLollipop)
		{
			if (hardwareCheckPending)
			{
				// A hardware-accelerated canvas makes later views use software layers. The check
				// runs once until resetLayerType arms it again.
				layerType = canvas.isHardwareAccelerated() ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE;
				hardwareCheckPending = false;
			}
			drawTree(canvas);
		} else {
			// The canvas is saved before clipping only when a border will follow, because only
			// then is the clip undone.
			if (clipToBounds && !isPreLollipop)
			{
				int left = getScrollX();
				int top = getScrollY();
				float halfBorder = borderWidth / 2f;
				if (borderWidth > 0 && Color.alpha(borderColor) != 0)
				{
					saveCount = canvas.save();
				}
				if (cornerRadius > 0f)
				{
					float path_x1 = halfBorder + left;
					float path_y1 = halfBorder + top;
					try
					{
						canvas.clipPath(Utils.createRoundRectPath(
							path_x1,
							path_y1,
							getWidth() - halfBorder + left,
							getHeight() - halfBorder + top,
							cornerRadius));
					} catch (UnsupportedOperationException x)
					{
						setCornerRadius(0);
						roundCornersSupported = false;
						canvas.clipRect(path_x1, path_y1,
							getWidth() - halfBorder + left,
							getHeight() - halfBorder + top);
					}
				} else {
					canvas.clipRect(halfBorder + left,
						halfBorder + top,
						getWidth() - halfBorder + left,
						getHeight() - halfBorder + top);
				}
			}
			super.draw(canvas);
			if (!isPreLollipop && borderWidth > 0 && Color.alpha(borderColor) != 0)
			{
				if (clipToBounds)
				{
					// Restores to the save made before the clip, so the border stroke is not cut
					// off.
					canvas.restoreToCount(saveCount);
				}
				strokePaint.setStrokeWidth(borderWidth);
				strokePaint.setColor(borderColor);
				int left = getScrollX();
				int top = getScrollY();
				float half = borderWidth / 2f;
				tmpRect.set(left + half, top + half, left + getWidth() - half, top + getHeight() - half);
				if (cornerRadius > 0f)
				{
					canvas.drawRoundRect(tmpRect, cornerRadius, cornerRadius, strokePaint);
				} else {
					canvas.drawRect(tmpRect, strokePaint);
				}
			}
		}
	}

	/**
	 * When nativeFlags is 4096, action modes are started by the activity instead of being passed
	 * up the hierarchy.
	 */
	@Override
	@SuppressLint("InlinedApi")
	public android.view.ActionMode startActionModeForChild(View originalView, android.view.ActionMode.Callback callback)
	{
		if (nativeFlags == 4096)
		{
			return App.sActivity.startActionModeForView(originalView, callback);
		}
		return super.startActionModeForChild(originalView, callback);
	}

	@Override
	public ActionMode startActionModeForChild(View originalView, android.view.ActionMode.Callback callback, int type)
	{
		if (nativeFlags == 4096)
		{
			return App.sActivity.startActionModeForView(originalView, callback);
		}
		return super.startActionModeForChild(originalView, callback, type);
	}

	private static native void NativeActionItemClicked(long nativeView, int id);

	/**
	 * Builds a context menu from parallel arrays of titles and ids. The finished flag sends native
	 * code exactly one result per menu: clicking id 5 sends 5, and the -1 from the destroy that
	 * follows is then suppressed. Dismissing without a click sends -1.
	 */
	private class ActionModeCallback implements App.IActionModeCallback2, android.view.ActionMode.Callback
	{
		/**
		 * contentRect holds left, top, right and bottom; without it the view's own bounds are
		 * used, and with no view an empty rectangle.
		 */
		@Override
		public void onGetContentRect(android.view.ActionMode mode, View view, Rect outRect)
		{
			if (contentRect != null)
			{
				outRect.set(contentRect[0], contentRect[1], contentRect[2], contentRect[3]);
			} else if (view != null) {
				outRect.set(0, 0, view.getWidth(), view.getHeight());
			} else {
				outRect.set(0, 0, 0, 0);
			}
		}

		private String[] items;
		private int[] itemIds;
		private int[] contentRect;
		private boolean finished;

		/**
		 * Reports only the first result for this callback; later calls are ignored.
		 */
		private void dispatchItemClick(int id)
		{
			if (!finished)
			{
				NativeActionItemClicked(nativeView, id);
				finished = true;
			}
		}

		ActionModeCallback(String[] items, int[] itemIdsArg, int[] contentRectArg)
		{
			this.items = items;
			itemIds = itemIdsArg;
			contentRect = contentRectArg;
		}

		@Override
		public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu)
		{
			// itemIds must be at least as long as items, since ids are read by the same index.
			for (int i = 0; i < items.length; ++i)
			{
				menu.add(Menu.NONE, itemIds[i], Menu.NONE, items[i]).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu)
		{
			return true;
		}

		@Override
		public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item)
		{
			dispatchItemClick(item.getItemId());
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(android.view.ActionMode mode)
		{
			// Clears the field so that detach and removal no longer try to finish this mode.
			dispatchItemClick(-1);
			actionMode = null;
		}
	}

	/**
	 * Called from native code; the mode is kept so onDetachedFromWindow and removeFromParent can
	 * close it.
	 */
	@Keep
	public void showContextMenu(String[] items, int[] itemIds, int[] contentRect)
	{
		actionMode = startActionMode(new ActionModeCallback(items, itemIds, contentRect));
	}

	/**
	 * Null when no context menu is open.
	 */
	android.view.ActionMode actionMode;

	/**
	 * Forwards every click directly, without the one-result guard that ActionModeCallback applies.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		NativeActionItemClicked(nativeView, item.getItemId());
		return true;
	}
}
