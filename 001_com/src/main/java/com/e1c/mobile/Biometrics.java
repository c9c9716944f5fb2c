/*
 * The device-credential check the engine starts with request code 6000: its result goes back to
 * the engine as passed (RESULT_OK) or not.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;

class Biometrics {
	static native void NativeOnAuthenticationResult(boolean passed);

	static void onActivityResult(Intent intent, int resultCode) {
		NativeOnAuthenticationResult(resultCode == Activity.RESULT_OK);
	}
}
