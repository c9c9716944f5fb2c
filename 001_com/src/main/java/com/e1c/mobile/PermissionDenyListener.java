/*
 * Deny button of PermissionDialog. It forgets the saved grant for these permissions, reports the
 * denial to native code and removes the pending request so no later result can match it.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

class PermissionDenyListener implements DialogInterface.OnClickListener {
	final PermissionDialog dialog;

	PermissionDenyListener(PermissionDialog dlg) {
		dialog = dlg;
	}

	@Override public void onClick(DialogInterface dialogInterface, int i) {
		Utils.removeSavedPermissions(dialog.permissions);

		App.NativeOnPermission(dialog.requestId, false);
		App.pendingPermissionRequests.remove(dialog.request);
	}
}
