/*
 * Keeps location tracking going while the app is in the background: LocationTools binds it and
 * makes it a foreground service, with its notification, while App is paused.
 */
package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class LocationForegroundService extends Service {
	class LocalBinder extends Binder {
		LocationForegroundService getService() {
			return LocationForegroundService.this;
		}
	}

	private final LocalBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
