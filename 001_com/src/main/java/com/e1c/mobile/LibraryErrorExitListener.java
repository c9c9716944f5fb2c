/*
 * Exit button of the library-error dialog. It finishes the activity the dialog was built for,
 * which triggers App's onDestroy cleanup.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

class LibraryErrorExitListener implements DialogInterface.OnClickListener {
	final LibraryErrorDialog dialog;

	LibraryErrorExitListener(LibraryErrorDialog dlg) {
		dialog = dlg;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		dialog.activity.finish();
	}
}
