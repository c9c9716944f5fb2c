/*
 * Stand-in for Firebase's push message: its data, the string extras it arrived with.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	private final Map<String, String> data = new HashMap<>();

	public RemoteMessage(Bundle extras) {
		for (String key : extras.keySet())
			if (extras.get(key) instanceof String)
				data.put(key, extras.getString(key));
	}

	public Map<String, String> getData() {
		return data;
	}
}
