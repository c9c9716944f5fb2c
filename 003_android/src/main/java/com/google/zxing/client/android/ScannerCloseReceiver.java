/*
 * Hears the broadcast that a closing scanner sends (com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION)
 * and tells the engine.
 */
package com.google.zxing.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScannerCloseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NativeOnScannerClosed();
    }

    static native void NativeOnScannerClosed();
}
