/*
 * Checks TelephonyToolsImpl, ConnectionManager and BluetoothConnection with their engine
 * callbacks, which carry the tools id 9 first. setUp makes the phone GSM and resets the Bluetooth
 * state that BluetoothConnection keeps in static fields. SMS tests send messages and feed incoming
 * PDUs built by deliverPdu. Printer tests cover a TCP link and Bluetooth discovery, including a
 * scan that throws and a request to enable Bluetooth that the user cancels.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {
	App app;
	TelephonyToolsImpl tools;
	BluetoothAdapter adapter;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.start().get();
		// A GSM phone type makes supportTelephony true.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// Engine callbacks from these tools carry this id first.
		tools = new TelephonyToolsImpl(9);
		// a new process: BluetoothConnection keeps the adapter it found at class load and no search runs
		adapter = ReflectionHelpers.getStaticField(BluetoothConnection.class, "adapter");
		// discovering is static, so it is cleared in case an earlier test left a search marked as
		// running.
		ReflectionHelpers.setStaticField(BluetoothConnection.class, "discovering", false);
	}

	/** An SMS-DELIVER PDU as a phone receives it: sender in international form, text in the GSM 7-bit alphabet. */
	static byte[] deliverPdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// No service-centre address, then the SMS-DELIVER first octet.
		pdu.write(0);
		pdu.write(0x04);
		String digits = sender.replace("+", "");
		// The address length counts digits, not bytes, and 0x91 marks an international number.
		pdu.write(digits.length());
		pdu.write(0x91);
		// Digits are stored two per byte with nibbles swapped, and an odd count is padded with F.
		// For +79001234567 the 11 digits give 97 00 21 43 65 F7.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2)
			pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
		// Protocol identifier 0, then data coding 0 for the 7-bit default alphabet.
		pdu.write(0);
		pdu.write(0);
		// The seven-byte service-centre timestamp field.
		pdu.writeBytes(new byte[] {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00});
		// The user data length counts septets, one per character.
		pdu.write(text.length());
		// Each character's low 7 bits go above the bits still pending, and every full byte is
		// written out. For "Hi", 0x48 then 0x69 << 7 give 0x34C8, so 0xC8 is written and 0x34
		// stays over six bits. This holds for characters such as letters, digits and space, whose
		// GSM codes match ASCII.
		int bits = 0;
		int carry = 0;
		for (char c : text.toCharArray()) {
			carry |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(carry & 0xff);
				carry >>= 8;
				bits -= 8;
			}
		}
		// Leftover bits make one last byte; in the "Hi" example that is 0x34.
		if (bits > 0)
			pdu.write(carry);
		return pdu.toByteArray();
	}

	@Test
	public void dialOrCallTheNumber() {
		assertTrue(TelephonyToolsImpl.supportTelephony());
		// false only opens the dialer; true places the call.
		TelephonyToolsImpl.dialNumber("+100", false);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		// stripSeparators removes any formatting the tel: URI gained.
		assertEquals("+100", PhoneNumberUtils.stripSeparators(dial.getData().getSchemeSpecificPart()));
		TelephonyToolsImpl.dialNumber("+100", true);
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void smsGoesToEachRecipientInTurnOrToAMessagingApp() throws Exception {
		// Android 14 refuses a run-time receiver without an export flag from an app targeting it
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		// Registration succeeds with export flags checked, so the receivers are registered with a
		// flag.
		tools.registerSMSListeners();
		System.clearProperty("robolectric.validateReceiverExportFlags");
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Only the first recipient is sent to at once; the next waits for the sent report.
		assertTrue(TelephonyToolsImpl.sendMessage(new String[] {"+101", "+102"}, "hello", null, false));
		ShadowSmsManager.TextMultipartParams first = sms.getLastSentMultipartTextMessageParams();
		assertEquals("+101", first.getDestinationAddress());

		// the radio reports the first message sent, as Android does through its PendingIntent
		app.sendOrderedBroadcast(shadowOf(first.getSentIntents().get(0)).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		AppTestSupport.idle();
		assertEquals("+102", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(List.of("hello"), sms.getLastSentMultipartTextMessageParams().getParts());

		// true hands the message to a messaging app through a chooser, whose EXTRA_INTENT holds
		// the smsto: intent.
		TelephonyToolsImpl.sendMessage(new String[] {"+103"}, "via app", null, true);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent handOff = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("smsto:+103"), handOff.getData());

		// an attachment goes to the messaging app through the app's provider, as no file: URI may leave it
		String photo = TelephonyToolsImpl.createFileFromBinaryData(new byte[] {1, 2}, "image/png");
		// The attachment array pairs a file path with its MIME type.
		TelephonyToolsImpl.sendMessage(new String[] {"+104"}, "with photo", new String[] {photo, "image/png"}, true);
		Intent withPhoto = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		List<Uri> streams = withPhoto.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(List.of(ExFileProvider.getUriForPath(app, photo)), streams);
	}

	@Test
	public void incomingSmsAndCallStatesReachTheEngine() {
		tools.registerSMSListeners();
		tools.registerCallStateListeners();
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {deliverPdu("+79001234567", "Hi there")}).putExtra("format", "3gpp"));
		AppTestSupport.idle();
		List<Object> sms = Engine.calls("NativeOnSmsReceive").get(0).args;
		// The first three arguments are the tools id, the sender in international form and the
		// decoded text.
		assertEquals(List.of(9L, "+79001234567", "Hi there"), sms.subList(0, 3));

		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+200"));
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+200"));
		AppTestSupport.idle();
		List<Engine.Call> states = Engine.calls("NativePhoneStateChanged");
		assertEquals(List.of(9L, "+200"), states.get(0).args.subList(0, 2));
		// Ringing is reported as state 0 with CallLogImpl.callType(1), and going off the hook is
		// reported as state 1.
		assertEquals(List.of(0, CallLogImpl.callType(1)), states.get(0).args.subList(3, 5));
		assertEquals(1, states.get(1).args.get(3));

		// After unregistering, a later SMS never reaches the engine, so the count stays at one.
		tools.unregisterReceivers();
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {deliverPdu("+1", "late")}));
		AppTestSupport.idle();
		assertEquals(1, Engine.calls("NativeOnSmsReceive").size());
	}

	@Test
	public void printerLinkCarriesBytesBothWaysOverTcp() throws Exception {
		try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread peer = new Thread(() -> {
				try (Socket socket = printer.accept()) {
					InputStream in = socket.getInputStream();
					// The peer reads exactly five bytes and answers "ok:" followed by them, eight
					// bytes in all, which is what the test reads.
					byte[] job = in.readNBytes(5);
					socket.getOutputStream().write(("ok:" + new String(job, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
				} catch (Exception ignored) {
				}
			});
			peer.start();
			assertTrue(ConnectionManager.connect("printer", "127.0.0.1", printer.getLocalPort(), 1));
			OutputStream out = ConnectionManager.getOutputStream();
			out.write("PRINT".getBytes(StandardCharsets.US_ASCII));
			// Flushing sends the five bytes on, since the peer answers only after reading all of
			// them.
			out.flush();
			assertEquals("ok:PRINT", new String(ConnectionManager.getInputStream().readNBytes(8), StandardCharsets.US_ASCII));
			ConnectionManager.disconnect();
			peer.join(5000);
		}
		// a link that could not open still closes, and closing it again does nothing
		SocketConnection refused = new SocketConnection("127.0.0.1", 1);
		// Nothing listens on port 1 of loopback, so open fails.
		assertFalse(refused.open());
		// The first close of the failed link throws ConnectionException; the second returns
		// quietly.
		assertThrows(ConnectionException.class, refused::close);
		refused.close();
		// ConnectionManager reports the failed connection as false.
		assertFalse(ConnectionManager.connect("printer", "127.0.0.1", 1, 7));
	}

	@Test
	public void bluetoothDiscoveryReportsPrintersAndItsErrorCodes() throws Exception {
		adapter.enable();
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("Label printer");
		// Only the imaging-class device is expected in the report; the phone-class device has no
		// name set.
		shadowOf(printer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
		BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.PHONE));

		// The keep-alive interval is passed on to each found printer's report as 30L.
		ConnectionManager.setKeepAliveInterval(30);
		try {
			// Here startDiscovery throws BluetoothException with code 2, and the broadcasts sent
			// next are still handled.
			BluetoothConnection.startDiscovery();
			fail("a second search while one runs");
		} catch (BluetoothException e) {
			assertEquals(2, e.getCode());
		}
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AppTestSupport.idle();
		// Only the printer is reported, with its name, address and keep-alive.
		assertEquals(List.of(List.of("Label printer", "00:11:22:33:44:55", 30L)), AppTest.argsOf("nativeOnPrinterFound"));
	}

	/** A device where the app may not scan: starting a Bluetooth search throws. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowScanRefusedAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean startDiscovery() {
			throw new SecurityException("Need BLUETOOTH_SCAN permission");
		}
	}

	@Test
	@Config(shadows = ShadowScanRefusedAdapter.class)
	public void aBluetoothSearchThatMayNotStartLeavesNoSearchRunning() {
		// A new adapter using the refusing shadow replaces the static one; finally restores the
		// original for later tests.
		BluetoothAdapter refusing = Shadow.newInstanceOf(BluetoothAdapter.class);
		refusing.enable();
		ReflectionHelpers.setStaticField(BluetoothConnection.class, "adapter", refusing);
		try {
			// Two attempts must both give code 1; if the first left a search marked as running,
			// the second would fail with another code.
			for (int attempt = 0; attempt < 2; attempt++) {
				try {
					BluetoothConnection.startDiscovery();
					fail("no permission to scan");
				} catch (BluetoothException e) {
					assertEquals(1, e.getCode());
				}
			}
		} finally {
			ReflectionHelpers.setStaticField(BluetoothConnection.class, "adapter", adapter);
		}
	}

	@Test
	public void bluetoothEnableRequestDoesNotTakeOverAnAppsResult() throws Exception {
		// With Bluetooth off, startDiscovery asks the user to enable it and waits, so it runs on
		// its own thread.
		adapter.disable();
		Thread search = new Thread(() -> {
			try {
				BluetoothConnection.startDiscovery();
			} catch (BluetoothException e) {
				// Records the error code under "refused" so the test thread can read it.
				Engine.record("test", "refused", e.getCode());
			}
		});
		search.start();
		ShadowActivity.IntentForResult request = AppTestSupport.awaitStartedForResult(app);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertTrue(request.requestCode != 2000);
		// Cancelling the enable request by its own request code ends the waiting search with
		// BluetoothException code 1.
		app.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		search.join(5000);
		assertArrayEquals(new Object[] {1}, Engine.calls("refused").get(0).args.toArray());
	}
}
