/*
 * Positive-button handler of the rationale dialog. It issues the system permission request with
 * the dialog's permissions and request code, and the answer returns through
 * App.onRequestPermissionsResult.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

class PermissionRationaleClickListener implements DialogInterface.OnClickListener {
	final PermissionRationaleDialog dialog;

	PermissionRationaleClickListener(PermissionRationaleDialog dlg) {
		dialog = dlg;
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(DialogInterface dialogInterface, int i) {
		App.sActivity.requestPermissions(dialog.permissions, dialog.requestCode);
	}
}
