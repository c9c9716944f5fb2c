/*
 * Runs two RTCProcessImpl ends in one Robolectric process, giving each JSON commands through
 * sendMessage and draining its events with receiveMessage until it answers "{}". relay records
 * each drained event in that end's list. It also turns SDP offers, answers and ICE candidates into
 * the matching set commands for the other end, with the peer id that end uses. Tests assert on the
 * last event of a type, and await runs the main looper so that work from other threads completes.
 * Camera, audio and Bluetooth state come from Robolectric shadows set up before or inside each
 * test, and both ends are shut down after every test.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.SurfaceViewRenderer;

import stubs.engine.Engine;

/** Two ends of a call in one process, each an RTCProcessImpl driven as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest {
	/** End A knows B as peer 2 and B knows A as peer 1; their own streams are 10 and 20. */
	private RTCProcessImpl a;
	private RTCProcessImpl b;
	private final List<JSONObject> eventsOfA = new ArrayList<>();
	private final List<JSONObject> eventsOfB = new ArrayList<>();
	private App app;

	@Before
	public void startApp() throws Exception {
		// The camera is registered before the app starts, so the only camera is a front one turned
		// 270 degrees; the 480x640 and 360x640 sizes asserted below follow from that turn.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, front);
		app = AppTestSupport.start().get();
		a = new RTCProcessImpl();
		b = new RTCProcessImpl();
	}

	@After
	public void shutDown() {
		// Both ends get shutdown even where a test has already shut one down; idling afterwards
		// lets posted work run before the next test starts.
		a.sendMessage("{\"type\":\"shutdown\"}");
		b.sendMessage("{\"type\":\"shutdown\"}");
		AppTestSupport.idle();
	}

	/** Reads an end's events as the engine polls them, passing its signalling on to the other end. */
	private static void relay(RTCProcessImpl from, List<JSONObject> seen, RTCProcessImpl to, int peerAtOther) throws Exception {
		// "{}" is the answer when nothing is queued, so one call drains only what is queued now;
		// events queued later need another relay.
		for (String json = from.receiveMessage(); !json.equals("{}"); json = from.receiveMessage()) {
			JSONObject event = new JSONObject(json);
			seen.add(event);
			String forward = null;
			switch (event.getString("type")) {
				case "onSDPOffer":
					forward = "setSDPOffer";
					break;
				case "onSDPAnswer":
					forward = "setSDPAnswer";
					break;
				case "onIceCandidate":
					forward = "setIceCandidate";
					break;
				default:
					break;
			}
			if (forward != null) {
				// The forward is built from the raw json rather than from event, so the recorded
				// event keeps its own type and peerId; for example, A's offer for peer 2 reaches B
				// as setSDPOffer for peer 1.
				event = new JSONObject(json).put("type", forward).put("peerId", peerAtOther);
				to.sendMessage(event.toString());
			}
		}
	}

	private void relayBoth() throws Exception {
		// Two rounds are needed because B's answer and candidates only exist after A's offer
		// reaches it, and A's replies to those need a further pass.
		relay(a, eventsOfA, b, 1);
		relay(b, eventsOfB, a, 2);
		relay(a, eventsOfA, b, 1);
		relay(b, eventsOfB, a, 2);
	}

	private static JSONObject last(List<JSONObject> events, String type) {
		// Keeps the latest match, so a repeated event type yields its newest values; it gives null
		// when none came, and callers that read from it then fail.
		JSONObject found = null;
		for (JSONObject event : events)
			if (event.optString("type").equals(type))
				found = event;
		return found;
	}

	private void call() throws Exception {
		// Ids 10 and 20 are each end's own stream, while 2 and 1 name the other end; A calls and B
		// waits to receive, both with connType 0.
		a.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":10}");
		b.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":20}");
		a.sendMessage("{\"type\":\"connect\",\"peerId\":2,\"connType\":0}");
		b.sendMessage("{\"type\":\"receive\",\"peerId\":1,\"connType\":0}");
		relayBoth();
	}

	/** Runs the main looper until the condition holds, while other threads do their part. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 1000 rounds of a 10 ms sleep plus idling, about ten seconds, and the
		// assertion then fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			AppTestSupport.idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Relays both ends' events, as the engine keeps polling, until an end has heard an event of the type. */
	private void relayUntil(List<JSONObject> events, String type) throws InterruptedException {
		// Relaying on every check forwards events that WebRTC threads queue while waiting; checked
		// exceptions are wrapped because BooleanSupplier can't throw them.
		await(() -> {
			try {
				relayBoth();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return last(events, type) != null;
		});
	}

	@Test
	public void twoEndsConnectThroughTheirSignallingAndSeeEachOthersVideo() throws Exception {
		call();

		JSONObject offer = last(eventsOfA, "onSDPOffer");
		assertEquals(2, offer.getInt("peerId"));
		assertTrue(offer.getString("sdp").contains("m=video"));
		assertEquals(1, last(eventsOfB, "onSDPAnswer").getInt("peerId"));
		assertNotNull(last(eventsOfA, "onIceCandidate").getString("sdpMid"));
		assertEquals(1, last(eventsOfB, "onNewMediaStream").getInt("peerId"));
		JSONObject stream = last(eventsOfA, "onChangeMediaStream");
		assertEquals(2, stream.getInt("peerId"));
		// The remote track is known by the remote end's peer id, 2, which is also the key
		// RtcVideoManager serves it under below.
		assertEquals(2, stream.getInt("videoTrack"));
		assertEquals("acquired", stream.getString("micStatus"));
		assertEquals("acquired", stream.getString("webcamStatus"));
		assertEquals(480, stream.getInt("width"));
		assertEquals(640, stream.getInt("height"));
		assertNotNull(RtcVideoManager.getInstance().getVideoTrack(2));

		// Closing at A is reported by A for peer 2 and, once relayed, by B for its own id of A, 1.
		a.sendMessage("{\"type\":\"closeMediaStream\",\"peerId\":2}");
		relayBoth();
		assertEquals(2, last(eventsOfA, "onCloseMediaStream").getInt("peerId"));
		assertEquals(1, last(eventsOfB, "onCloseMediaStream").getInt("peerId"));

		a.sendMessage("{\"type\":\"shutdown\"}");
		relayBoth();
		assertNotNull(last(eventsOfA, "onShutdown"));
	}

	@Test
	public void localControlsAreReportedBack() throws Exception {
		a.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":10}");
		// All five commands are sent before a single relay, which drains every event they queued.
		a.sendMessage("{\"type\":\"mute\",\"audio\":false,\"video\":true}");
		a.sendMessage("{\"type\":\"setCaptureDevice\",\"captureDevice\":\"backCamera\"}");
		a.sendMessage("{\"type\":\"setMediaInfo\",\"width\":1280,\"height\":720,\"frameRate\":24,\"defaultProfile\":true}");
		a.sendMessage("{\"type\":\"setVideoProfile\",\"profile\":\"low\"}");
		relay(a, eventsOfA, b, 1);

		JSONObject mute = last(eventsOfA, "onMute");
		assertFalse(mute.getBoolean("audio"));
		assertTrue(mute.getBoolean("video"));
		// the device has only a front camera, so it stays in use
		assertEquals("frontCamera", last(eventsOfA, "onChangeCaptureDevice").getString("captureDevice"));
		JSONObject media = last(eventsOfA, "onMediaInfoChanged");
		assertEquals(1280, media.getInt("width"));
		assertEquals(24, media.getInt("frameRate"));
		assertFalse(media.getBoolean("defaultProfile"));
		// the low profile halves the capture: the 270-degree camera's frame turns to 360x640
		JSONObject stream = last(eventsOfA, "onChangeMediaStream");
		assertEquals(360, stream.getInt("width"));
		assertEquals(640, stream.getInt("height"));
	}

	@Test
	public void aMalformedMessageIsIgnored() throws Exception {
		// Truncated JSON, an unknown type and a missing type each produce no event, so the queue
		// stays empty.
		a.sendMessage("{\"type\":\"connect\",\"peerId\":");
		a.sendMessage("{\"type\":\"dance\",\"peerId\":2}");
		a.sendMessage("{\"peerId\":2}");
		assertEquals("{}", a.receiveMessage());
	}

	/** One end shares its screen; the other opens it and its view shows the sender's screen. */
	private void shareScreen(RTCProcessImpl from, List<JSONObject> eventsOfTo, RTCProcessImpl to, int fromAtTo, int viewId) throws Exception {
		from.sendMessage("{\"type\":\"startScreenSharing\"}");
		// Screen sharing is answered from other threads, so relayUntil keeps relaying instead of a
		// fixed number of rounds.
		relayUntil(eventsOfTo, "onRemoteScreenSharing");
		assertTrue(last(eventsOfTo, "onRemoteScreenSharing").getBoolean("enabled"));

		to.sendMessage("{\"type\":\"openScreenStream\",\"peerId\":" + fromAtTo + "}");
		relayUntil(eventsOfTo, "onOpenScreen");
		JSONObject open = last(eventsOfTo, "onOpenScreen");
		// Both ends share this process and its screen, so the snapshot is what the sender shares;
		// its size must match the opened stream.
		Bitmap screen = App.createSnapshot();
		assertEquals(screen.getWidth(), open.getInt("width"));
		assertEquals(screen.getHeight(), open.getInt("height"));

		UIRTCScreenRendererView view = (UIRTCScreenRendererView) Engine.create("com.e1c.mobile.UIRTCScreenRendererView", viewId);
		view.setScreenTrack(open.getLong("videoTrack"));
		await(() -> view.contentImage != null && view.contentImage.image != null);
		Bitmap shown = view.contentImage.image;
		// the bottom right tile (x 256, y 384 in portrait) is drawn where the sender had it
		int w = screen.getWidth();
		int h = screen.getHeight();
		// Corners and centre are sampled; a difference under 8 in red and blue allows for lossy
		// video coding.
		for (int[] point : new int[][] {{10, 10}, {w - 10, h - 10}, {w / 2, h / 2}, {w - 10, 10}}) {
			int sent = screen.getPixel(point[0], point[1]);
			int got = shown.getPixel(point[0], point[1]);
			assertTrue(Math.abs(Color.red(sent) - Color.red(got)) < 8 && Math.abs(Color.blue(sent) - Color.blue(got)) < 8);
		}

		// After stopping, the latest onRemoteScreenSharing carries enabled false.
		from.sendMessage("{\"type\":\"stopScreenSharing\"}");
		relayUntil(eventsOfTo, "onCloseScreen");
		assertFalse(last(eventsOfTo, "onRemoteScreenSharing").getBoolean("enabled"));
	}

	@Test
	public void aSharedScreenAppearsInTheOtherEndsView() throws Exception {
		call();
		// fromAtTo is the sender's id at the receiver: 1 for A at B, 2 for B at A; each run uses
		// its own view id.
		shareScreen(a, eventsOfB, b, 1, 31);
		// the answering end shares too, over the channel the caller opened
		shareScreen(b, eventsOfA, a, 2, 32);
	}

	@Test
	public void theVideoViewShowsATrackFittedToItsFrame() throws Exception {
		a.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":10}");
		UIRTCVideoRendererView view = (UIRTCVideoRendererView) Engine.create("com.e1c.mobile.UIRTCVideoRendererView", 32);
		// A 480x640 frame fitted into 300x300 is 300 high and 300 * 480 / 640 = 225 wide.
		view.setBounds(0, 0, 300, 300);
		view.addVideoTrack(10);
		view.setVideoMode(2);
		AppTestSupport.idle();
		SurfaceViewRenderer renderer = (SurfaceViewRenderer) view.getChildAt(0);
		// a 640x480 capture from a camera turned 270 degrees is 480x640: fitted, it is 225 wide
		assertEquals(38, renderer.getLeft());
		assertEquals(263, renderer.getRight());
		assertEquals(300, renderer.getBottom());
		view.setMirror(true);
		// Mirroring flips the renderer with a horizontal scale of -1.
		assertEquals(-1f, renderer.getScaleX(), 0);

		// the track feeds only the renderer on show: a hidden one is no longer its sink
		List<?> sinks = ReflectionHelpers.getField(RtcVideoManager.getInstance().getVideoTrack(10), "sinks");
		// The count is taken while the view is shown; matching it after showing again means the
		// renderer was added back once, not twice.
		int fed = sinks.size();
		view.setVisible(false);
		assertEquals(0, view.getChildCount());
		assertFalse(sinks.contains(renderer));
		view.setVisible(true);
		assertEquals(1, view.getChildCount());
		assertEquals(fed, sinks.size());
		// switched to another track, the view leaves the first
		b.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":20}");
		view.addVideoTrack(20);
		assertFalse(sinks.contains(view.getChildAt(0)));
		assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());
	}

	@Test
	public void callAudioFollowsTheHeadsetAndTheEar() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		a.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":10}");
		AppTestSupport.idle();
		// A local stream puts audio in communication mode with the speaker on.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertTrue(audio.isSpeakerphoneOn());

		// A plugged wired headset (state 1) turns the speaker off; unplugging it (state 0) turns
		// it back on.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "Headset"));
		AppTestSupport.idle();
		assertFalse(audio.isSpeakerphoneOn());
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		AppTestSupport.idle();
		assertTrue(audio.isSpeakerphoneOn());

		// The proximity change is checked without idling, so the speaker must be turned off within
		// sendMessage.
		a.sendMessage("{\"type\":\"setProximityState\",\"proximityState\":true}");
		assertFalse(audio.isSpeakerphoneOn());

		a.sendMessage("{\"type\":\"shutdown\"}");
		// Shutdown restores normal mode and turns the speaker off within the call, again without
		// idling.
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	public void aBluetoothHeadsetTakesTheCallOnceItsAudioConnects() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// SCO is made available off call, and a headset proxy with one connected device stands for
		// the paired headset.
		shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

		a.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":10}");
		// Robolectric connects the profile inside getProfileProxy; the platform binds it afterwards, as here
		Map<Integer, List<BluetoothProfile.ServiceListener>> listeners = ReflectionHelpers.getField(shadowOf(adapter), "bluetoothProfileServiceListeners");
		List<BluetoothProfile.ServiceListener> headsetListeners = listeners.get(BluetoothProfile.HEADSET);
		// The newest HEADSET listener is told of the connection by hand, after makeLocalStream has
		// asked for the proxy.
		headsetListeners.get(headsetListeners.size() - 1).onServiceConnected(BluetoothProfile.HEADSET, headset);
		AppTestSupport.idle();
		// SCO is started, but the speaker stays on until the headset's audio is reported
		// connected.
		assertTrue(audio.isBluetoothScoOn());
		assertTrue(audio.isSpeakerphoneOn());

		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
		AppTestSupport.idle();
		// Once the broadcast reports STATE_AUDIO_CONNECTED, the call leaves the speaker.
		assertFalse(audio.isSpeakerphoneOn());

		a.sendMessage("{\"type\":\"shutdown\"}");
		// Shutdown also stops SCO.
		assertFalse(audio.isBluetoothScoOn());
	}
}
