/*
 * Receives the alarm that addLocalNotification scheduled and delivers its notification.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PushNotificationService.handleIntentNotification(context, intent);
	}
}
