/*
 * Stand-in for the radio's part of SmsManager, which Robolectric's lacks ("Sms is not supported"):
 * divideMessage cuts a message into 160-character GSM parts. Sending is Robolectric's own shadow.
 */
package stubs;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowRadioSmsManager extends ShadowSmsManager {
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<>();
		for (int start = 0; start < text.length(); start += 160)
			parts.add(text.substring(start, Math.min(text.length(), start + 160)));
		return parts;
	}
}
