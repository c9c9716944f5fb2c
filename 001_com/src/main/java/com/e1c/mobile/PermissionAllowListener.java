/*
 * Allow button of PermissionDialog. It asks the system for the permissions and leaves the pending
 * request queued, so App.onRequestPermissionsResult can match the code, save or remove the grant
 * and notify native code.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

class PermissionAllowListener implements DialogInterface.OnClickListener {
	final PermissionDialog dialog;

	PermissionAllowListener(PermissionDialog dlg) {
		dialog = dlg;
	}

	@SuppressLint("NewApi")
	@Override public void onClick(DialogInterface dialogInterface, int i) {
		App.sActivity.requestPermissions(dialog.permissions, dialog.requestCode);
	}
}
