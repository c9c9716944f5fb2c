/*
 * Provides a floating ActionMode whose menu appears in a FloatingMenu popup placed over the
 * content rectangle of an anchor view. The callback prepares the menu, handles item clicks and
 * supplies the content rectangle. refreshLocation samples the anchor's screen position and clipped
 * global bounds. Only when these change does updatePosition convert the content rectangle to
 * screen coordinates, clip it and pass it to the popup. A VisibilityController combines hide
 * requests, a short hide timer after moves, off-screen state and window focus into one show or
 * hide decision. attach must run before any position, hide or focus call, because those calls use
 * the controller and popup it creates.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.view.menu.MenuBuilder;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Custom floating implementation of ActionMode.
 */
class FloatingActionMode extends ActionMode {
	/** Context. */
	private final Context context;
	/** Callbacks. */
	private final App.IActionModeCallback2 callback;
	/** Items. */
	private final MenuBuilder menu;
	/** Controls view display. */
	private VisibilityController visibility;
	/** Popup controller. */
	private FloatingMenu popup;
	/** Bounds of displayed view. */
	private final Rect contentRect;
	/**
	 * Content rectangle after conversion to screen coordinates and clipping; it is emptied when
	 * the content is off screen.
	 */
	private final Rect visibleRect;
	/**
	 * Previous visibleRect, compared against the new one to decide whether the popup must be moved
	 * and briefly hidden.
	 */
	private final Rect lastVisibleRect;
	/** Used to track or view movement. */
	private final int[] screenLocation;
	/** Used to track or view movement. */
	private final int[] lastScreenLocation;
	/** Used to track or view movement. */
	private final int[] rootLocation;
	/** Used to track or view movement. */
	private final Rect globalVisibleRect;
	/** Used to track or view movement. */
	private final Rect lastGlobalRect;
	/** Used to get display metrics. */
	private final Rect screenRect;
	/** Ends a requested hide after delay. */
	private final Runnable hideRunnable;
	/** Shows menu after delay. */
	private final Runnable showRunnable;
	/** How low popup allowed to overlay the view. */
	private final int bottomOverstep;
	/** View to which our menu is anchored. */
	private final View anchorView;
	
	/** Action mode type. Currently used only for information, does not change any behavior. Default is TYPE_FLOATING. */
	@SuppressLint("InlinedApi")
	private int type = TYPE_FLOATING;
	
	/**
	 * @param ctx context used to create menu
	 * @param callback manages the action bar menu
	 */
	@SuppressWarnings("deprecation")
	FloatingActionMode(final Context ctx, final App.IActionModeCallback2 callback, final View anchorView) {
		this.context = ctx;
		this.callback = callback;
		this.menu = new MenuBuilder(ctx).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Menu item selections are forwarded to the callback together with this mode, so the
		// callback's onActionItemClicked result becomes the selection result.
		this.menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return callback.onActionItemClicked(FloatingActionMode.this, item);
			}

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
		this.contentRect = new Rect();
		this.visibleRect = new Rect();
		this.lastVisibleRect = new Rect();
		this.screenLocation = new int[2];
		this.lastScreenLocation = new int[2];
		this.rootLocation = new int[2];
		this.globalVisibleRect = new Rect();
		this.lastGlobalRect = new Rect();
		this.screenRect = new Rect();
		// Clears the short hide timer that is set after a move, so refresh shows the popup again
		// unless another flag still hides it.
		this.showRunnable = new Runnable() {
			@Override
			public void run() {
				visibility.setHideTimerPending(false);
				visibility.refresh();
			}
		};
		// Ends a hide requested through hide(delay), so the popup comes back once the delay has
		// passed.
		this.hideRunnable = new Runnable() {
			@Override
			public void run() {
				visibility.setHidePending(false);
				visibility.refresh();
			}
		};
		this.anchorView = anchorView;
		// Seeds screenLocation so updatePosition has an offset before the first refreshLocation.
		// lastScreenLocation stays at zero, so the first refreshLocation at a non-zero position
		// counts as a change.
		this.anchorView.getLocationOnScreen(this.screenLocation);
		this.bottomOverstep = ctx.getResources().getDimensionPixelSize(R.dimen.st_bottom_overstepping);
	}
	
	/**
	 * Checks two rects overlap.
	 * 
	 * @param a
	 *            Rect a
	 * @param b
	 *            Rect b
	 * @return True if overlap.
	 */
	private static boolean rectsOverlap(final Rect a, final Rect b) {
		// Edges are inclusive, so rectangles that only touch count as overlapping; for example,
		// a.right == b.left == 100 returns true.
		return (a.left <= b.right && b.left <= a.right && a.top <= b.bottom && b.top <= a.bottom);
	}
	
	/**
	 * Recalculates position above visible view.
	 */
	@SuppressLint("DiscouragedPrivateApi")
	@SuppressWarnings("JavaReflectionMemberAccess")
	private void updatePosition() {
		// Starts from the callback's content rectangle, which is in anchorView's own coordinates.
		this.visibleRect.set(this.contentRect);
		
		final ViewParent parent = this.anchorView.getParent();
		// On API 24 and later, ViewGroup.getChildVisibleRect with a Point parameter is looked up
		// by reflection to clip the rectangle against every ancestor. The result is relative to
		// the root view, so rootLocation is added to move it into screen coordinates.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (parent instanceof ViewGroup)) {
			try {
				final Method getChildVisibleRectMethod = parent.getClass().getMethod("getChildVisibleRect", View.class, Rect.class, Point.class, boolean.class);
				getChildVisibleRectMethod.invoke(parent, this.anchorView, this.visibleRect, null, true);
                this.visibleRect.offset(this.rootLocation[0], this.rootLocation[1]);
            } catch (final Throwable ignored) {
                this.visibleRect.offset(this.screenLocation[0], this.screenLocation[1]);
            }
        } else {
            this.visibleRect.offset(this.screenLocation[0], this.screenLocation[1]);
        }
		if(isOnScreen()) {
            // Clearing touchActive lets the popup show again once the content is back on screen.
            // The intersection below clips left, top and right to globalVisibleRect but lets the
            // bottom reach bottomOverstep pixels further. For example, with a visible bottom of
            // 800 and an overstep of 40, a content bottom of 900 becomes 840.
            this.visibility.setTouchActive(false);
			
			// Select intersection, allowing the bottom to overstep the visible area
			this.visibleRect.set(
					Math.max(this.visibleRect.left, this.globalVisibleRect.left),
					Math.max(this.visibleRect.top, this.globalVisibleRect.top),
					Math.min(this.visibleRect.right, this.globalVisibleRect.right),
					Math.min(this.visibleRect.bottom, this.globalVisibleRect.bottom + this.bottomOverstep)
			);

			// When the clipped rectangle moved, the popup is hidden for 50 ms and repositioned.
			// The earlier showRunnable is removed first, so repeated moves keep postponing the
			// reshow until the content settles.
			if(!this.visibleRect.equals(this.lastVisibleRect)) {
				this.anchorView.removeCallbacks(this.showRunnable);

				// Show again after a short delay
                visibility.setHideTimerPending(true);
				this.anchorView.postDelayed(this.showRunnable, 50);
				this.popup.setContentRect(this.visibleRect);
				this.popup.updateCoordinates();
			}
		} else {
            this.visibility.setTouchActive(true);
			this.visibleRect.setEmpty();
		}
        // Applies the flags just set. lastVisibleRect is also stored when the rectangle is empty,
        // so coming back on screen always counts as a change.
        this.visibility.refresh();
		this.lastVisibleRect.set(this.visibleRect);
	}
	
	/**
	 * Checks view is on screen.
	 * 
	 * @return True if view visible.
	 */
	private boolean isOnScreen() {
		// Uses the full display size in pixels from the application context as the screen bounds;
		// visibleRect must already be in screen coordinates.
		final DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
		this.screenRect.set(0, 0, metrics.widthPixels, metrics.heightPixels);
		if (!rectsOverlap(this.visibleRect, this.screenRect))
			return false;
		// Content outside the anchor's visible area, the bottom overstep aside, is off screen too.
		this.screenRect.set(this.globalVisibleRect.left, this.globalVisibleRect.top,
				this.globalVisibleRect.right, this.globalVisibleRect.bottom + this.bottomOverstep);
		return rectsOverlap(this.visibleRect, this.screenRect);
	}

	/**
	 * Cancels scheduled hide/show timer.
	 */
	private void cancelPending() {
        // dismiss deactivates the controller, so later refresh calls neither show nor hide the
        // popup until activate runs again.
        this.visibility.dismiss();
		this.anchorView.removeCallbacks(this.showRunnable);
		this.anchorView.removeCallbacks(this.hideRunnable);
	}
	
	/**
	 * Title, subtitle and custom view are not supported: the setters ignore their input and the
	 * getters return null.
	 */
	@Override
	public void setTitle(final CharSequence title) {
	}
	
	@Override
	public void setTitle(final int resId) {
	}
	
	@Override
	public CharSequence getTitle() {
		return null;
	}
	
	@Override
	public void setSubtitle(final CharSequence subtitle) {
	}
	
	@Override
	public void setSubtitle(final int resId) {
	}
	
	@Override
	public CharSequence getSubtitle() {
		return null;
	}
	
	@Override
	public void setCustomView(final View view) {
	}
	
	@Override
	public void invalidate() {
		// Asks the callback to prepare the menu again, then queries the content rectangle again
		// and repositions the popup.
		this.callback.onPrepareActionMode(this, this.menu);
		invalidateContentRect();
	}
	
	@Override
	public void invalidateContentRect() {
		// The callback fills contentRect in anchor coordinates, which updatePosition then
		// converts.
		this.callback.onGetContentRect(this, this.anchorView, this.contentRect);
		updatePosition();
	}
	
	/**
	 * Meant to be called repeatedly. It samples the anchor's screen position, the root view's
	 * position and the global visible rectangle, and repositions only if the position or the
	 * rectangle differs from the last sample.
	 */
	void refreshLocation() {
		this.anchorView.getLocationOnScreen(this.screenLocation);
		this.anchorView.getRootView().getLocationOnScreen(this.rootLocation);
		this.anchorView.getGlobalVisibleRect(this.globalVisibleRect);
		// getGlobalVisibleRect is relative to the root window; adding rootLocation gives screen
		// coordinates comparable with visibleRect.
		this.globalVisibleRect.offset(this.rootLocation[0], this.rootLocation[1]);
		final boolean notChanged = Arrays.equals(this.screenLocation, this.lastScreenLocation) && this.globalVisibleRect.equals(this.lastGlobalRect);
		if(!notChanged) {
			updatePosition();
			// The last values are stored after updatePosition, so the next call compares against
			// this sample.
			this.lastScreenLocation[0] = this.screenLocation[0];
			this.lastScreenLocation[1] = this.screenLocation[1];
			this.lastGlobalRect.set(this.globalVisibleRect);
		}
	}
	
	@Override
	public void hide(long delay) {
		// -1 selects the default delay; the delay is capped at 3 seconds
		if(delay == -1) {
            delay = 2000;
        }
		// For example, hide(-1) waits 2000 ms and hide(5000) waits 3000 ms. hide(0), or any
		// negative value other than -1, runs hideRunnable at once; that clears hidePending and
		// shows the popup immediately.
		delay = Math.min(3000, delay);
		// A new hide call replaces a pending one, so the delay restarts from now.
		this.anchorView.removeCallbacks(this.hideRunnable);
		if(delay <= 0) {
            this.hideRunnable.run();
        } else {
            // hidePending hides the popup right away, and hideRunnable clears it later.
            this.visibility.setHidePending(true);
            this.visibility.refresh();
			this.anchorView.postDelayed(this.hideRunnable, delay);
		}
	}
	
	void attach(FloatingMenu floatingMenu) {
		// Popup item clicks go through MenuBuilder.performItemAction, which reaches the
		// MenuBuilder callback set in the constructor and so callback.onActionItemClicked.
		this.popup = floatingMenu
                .setMenu(this.menu)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return menu.performItemAction(item, 0);
                    }
        });
		// The new controller starts active with every hide flag cleared.
		this.visibility = new VisibilityController(this.popup);
        this.visibility.activate();
	}
	
	/**
	 * Called when the window has gained or lost focus.
	 *
	 * @param hasWindowFocus Whether window has focus.
	 */
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
        // Losing window focus hides the popup; regaining focus shows it again unless another flag
        // still keeps it hidden.
        this.visibility.setKeepVisible(hasWindowFocus);
        this.visibility.refresh();
	}
	
	@Override
	public void finish() {
		// Timers are stopped and the popup dismissed before the callback is told the mode is
		// destroyed.
		cancelPending();
		this.callback.onDestroyActionMode(this);
	}
	
	@Override
	public Menu getMenu() {
		return this.menu;
	}
	
	@Override
	public MenuInflater getMenuInflater() {
		// Creates a new inflater on each call, bound to the mode's context.
		return new MenuInflater(this.context);
	}
	
	@Override
	public View getCustomView() {
		return null;
	}
	
	@Override
	public void setType(final int type) {
		// The value is only stored and reported back by getType.
		this.type = type;
	}
	
	@Override
	public int getType() {
		return this.type;
	}
	
	/**
	 * Keeps separate reasons to hide the popup. refresh shows the popup only while the controller
	 * is active and no reason applies, and does nothing after dismiss.
	 */
	private final static class VisibilityController {
		/** False if we must hide popup. */
		private boolean active;
		/** False if we must keep popup bar hidden. */
		private boolean keepVisible = true;
		/** True if popup hide was requested and waiting for show, false if immediate show is required. */
		private boolean hidePending;
		/** True if popup hide was requested and waiting for show timeout to show, false if hide will not break popup contract. */
		private boolean hideTimerPending;
		/** True if the content is off screen and popup must be hidden. */
		private boolean touchActive;
		/** Popup display wrapper. */
		private final FloatingMenu popup;
		
		VisibilityController(final FloatingMenu popup) {
			this.popup = popup;
		}
		
		void activate() {
			this.hidePending = false;
			this.hideTimerPending = false;
			this.touchActive = false;
			this.keepVisible = true;
			this.active = true;
		}
		
		void dismiss() {
			this.active = false;
			this.popup.dismiss();
		}
		
		/** Instructs popup controller to hide popup and wait for callback to show popup. */
		void setHidePending(final boolean pending) {
			this.hidePending = pending;
		}
		
		/** Instructs controller that popup hide does not break any contract, and hide can be canceled */
		void setHideTimerPending(final boolean pending) {
			this.hideTimerPending = pending;
		}
		
		void setTouchActive(final boolean active) {
			this.touchActive = active;
		}
		
		void setKeepVisible(final boolean visible) {
			this.keepVisible = visible;
		}
		
		void refresh() {
			if(this.active) {
                // Any single reason hides the popup. For example, with keepVisible false and every
                // other flag clear it stays hidden; once focus returns it shows.
                if(this.hidePending || this.hideTimerPending || this.touchActive || !this.keepVisible) {
                    this.popup.hide();
                } else {
                    this.popup.show();
                }
			}
		}
	}
}
