/*
 * The popup of the floating context menu: one row of buttons, one per visible item of the menu,
 * shown above the content rectangle (below it when there is no room above) in the window of the
 * root view. hide takes it off the screen until show; dismiss and release end it.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;

class FloatingMenu {
	static final int BACKGROUND = 0xff303030;
	static final int TEXT = Color.WHITE;

	private final Context context;
	private final View root;
	private final LinearLayout bar;
	private final PopupWindow popup;
	private final Rect contentRect = new Rect();
	private MenuBuilder menu;
	private MenuItem.OnMenuItemClickListener listener;
	private int x;
	private int y;

	FloatingMenu(Context context, Window window, View root) {
		this.context = context;
		this.root = root;
		bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundColor(BACKGROUND);
		popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setClippingEnabled(false);
	}

	FloatingMenu setMenu(MenuBuilder menu) {
		this.menu = menu;
		return this;
	}

	FloatingMenu setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
		this.listener = listener;
		return this;
	}

	/** The rectangle to keep clear, in screen coordinates. */
	void setContentRect(Rect rect) {
		contentRect.set(rect);
	}

	private void fillItems() {
		bar.removeAllViews();
		for (final MenuItem item : menu.getVisibleItems()) {
			Button button = new Button(context);
			button.setText(item.getTitle());
			button.setTextColor(TEXT);
			button.setBackgroundColor(BACKGROUND);
			button.setAllCaps(false);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onMenuItemClick(item);
				}
			});
			bar.addView(button);
		}
		bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	}

	/** Places the row centred over the content rectangle, inside the root view's width. */
	void updateCoordinates() {
		int width = bar.getMeasuredWidth();
		int height = bar.getMeasuredHeight();
		x = Math.max(0, Math.min(contentRect.centerX() - width / 2, root.getWidth() - width));
		y = contentRect.top - height >= 0 ? contentRect.top - height : contentRect.bottom;
		if (popup.isShowing())
			popup.update(x, y, -1, -1);
	}

	void show() {
		if (!popup.isShowing() && menu != null && root.getWindowToken() != null) {
			fillItems();
			updateCoordinates();
			popup.showAtLocation(root, Gravity.NO_GRAVITY, x, y);
		}
	}

	void hide() {
		if (popup.isShowing())
			popup.dismiss();
	}

	void dismiss() {
		hide();
	}

	void release() {
		hide();
		menu = null;
		listener = null;
	}
}
