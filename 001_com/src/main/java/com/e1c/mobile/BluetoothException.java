/*
 * A failure of the printer link over Bluetooth, with the code the engine tells apart: 1 no adapter
 * or no permission, 2 a search already running, 3 no stream, 6 closing failed.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

class BluetoothException extends RuntimeException {
	final int code;

	BluetoothException(String message, int code) {
		super(message);
		this.code = code;
	}

	@Keep int getCode() {
		return code;
	}
}
