/*
 * Posted to the UI thread when the system already grants the permissions but the app has no saved
 * record of them. It shows a non-cancelable in-app Allow/Deny prompt and carries what both buttons
 * need: the permissions and request code for Allow, and the request id and pending request for
 * Deny.
 */
package com.e1c.mobile;

import android.app.AlertDialog;

final class PermissionDialog implements Runnable {
	final String message;
	final String[] permissions;
	final int requestCode;
	final long requestId;
	final App.PermissionRequest request;

	PermissionDialog(String msg, String[] perms, int reqCode, long reqId, App.PermissionRequest req) {
		message = msg;
		permissions = perms;
		requestCode = reqCode;
		requestId = reqId;
		request = req;
	}

	@Override public void run() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(App.sActivity);
		builder
				.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
				.setMessage(message)
				.setPositiveButton(Utils.NativeLoadString("IDS_ALLOW"), new PermissionAllowListener(this))
				.setNegativeButton(Utils.NativeLoadString("IDS_DENY"), new PermissionDenyListener(this))
				.setCancelable(false)
				.create()
				.show();
	}
}
