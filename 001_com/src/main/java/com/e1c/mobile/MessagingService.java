/*
 * Receives push messages and hands each one's data to PushNotificationService.
 */
package com.e1c.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		PushNotificationService.handlePushNotification(this, message.getData());
	}
}
