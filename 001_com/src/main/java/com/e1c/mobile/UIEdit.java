/*
 * A native text field. While one has focus, UIView keeps the visible desktop area from jumping
 * with the navigation bar; sCurrentEdit is the field in use, cleared when the app exits.
 */
package com.e1c.mobile;

import android.content.Context;
import android.widget.EditText;

class UIEdit extends EditText {
	static UIEdit sCurrentEdit;

	UIEdit(Context context) {
		super(context);
	}
}
