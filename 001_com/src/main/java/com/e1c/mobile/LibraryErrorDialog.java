/*
 * Posted to the UI thread when native libraries fail to load. It shows an alert whose only button,
 * Exit, finishes the activity through LibraryErrorExitListener.
 */
package com.e1c.mobile;

import android.app.AlertDialog;

class LibraryErrorDialog implements Runnable {
	final App activity;

	LibraryErrorDialog(App context) {
		activity = context;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.error)
				.setMessage(R.string.err_libs)
				.setNegativeButton(R.string.exit, new LibraryErrorExitListener(this))
				.create()
				.show();
	}
}
