/*
 * Posted to the UI thread when a permission needs an explanation. It shows a non-cancelable alert
 * with the rationale and a single OK button. The only way out is that button, which goes on to the
 * system permission request through PermissionRationaleClickListener.
 */
package com.e1c.mobile;

import android.app.AlertDialog;

final class PermissionRationaleDialog implements Runnable {
	final String message;
	final String[] permissions;
	final int requestCode;

	PermissionRationaleDialog(String msg, String[] perms, int reqCode) {
		message = msg;
		permissions = perms;
		requestCode = reqCode;
	}

	@Override public void run() {
		Utils.log("creating AlertDialog");

		final AlertDialog.Builder builder = new AlertDialog.Builder(App.sActivity);
		builder
				.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE"))
				.setMessage(message)
				.setPositiveButton(Utils.NativeLoadString("IDS_OK"), new PermissionRationaleClickListener(this))
				.setCancelable(false)
				.create()
				.show();
	}
}
