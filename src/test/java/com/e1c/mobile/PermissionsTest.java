/*
 * Checks how App asks for run-time permissions and reports each answer through NativeOnPermission
 * with the caller's id. A request returns true only when it is already settled. Otherwise the
 * request waits in App.pendingPermissionRequests until a dialog or the system answers. answer()
 * feeds the system's reply the way Android delivers it, and click() presses a button on the latest
 * dialog.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;
import java.util.function.LongPredicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
	App app;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.start().get();
		// The pending list is static, so it is cleared in case earlier tests left entries in it.
		App.pendingPermissionRequests.clear();
	}

	/** The system's answer to the last request, delivered as Android does (which ends that request). */
	void answer(int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
		// Every permission in the request gets the same result.
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, result);
		Intent data = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		// Calls Activity's dispatchRequestPermissionsResult by reflection, so the app's own
		// permission callback runs as it does on a device.
		ReflectionHelpers.callInstanceMethod(Activity.class, app, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
	}

	void click(int button) {
		// Idling first lets the dialog appear, and idling afterwards runs the work the click
		// posts.
		AppTestSupport.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppTestSupport.idle();
	}

	@Test
	public void everyRequestAsksOnlyForDeclaredPermissions() throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		List<String> declared = Arrays.asList(info.requestedPermissions);
		// Each request method takes a long id and returns a boolean, which fits LongPredicate.
		List<LongPredicate> requests = List.of(App::requestCameraPermission, App::requestMicrophonePermission,
				App::requestCalendarPermission, App::requestContactsPermission, App::requestGeolocationPermission,
				App::requestBackgroundGeolocationPermission, App::requestSendSMSPermission, App::requestReceiveSMSPermission,
				App::requestReadSMSLogPermission, App::requestDialNumberPermission, App::requestHandlePhoneCallsPermission,
				App::requestReadCallLogPermission, App::requestStoragePermission);
		for (int i = 0; i < requests.size(); i++) {
			// Nothing is granted, so each request returns false and asks the system. The loop
			// index serves as the id.
			assertFalse(requests.get(i).test(i));
			for (String permission : shadowOf(app).getLastRequestedPermission().requestedPermissions)
				assertTrue(permission, declared.contains(permission));
			// Denying each request ends it, giving 13 engine reports and an empty pending list.
			answer(PackageManager.PERMISSION_DENIED);
		}
		assertEquals(13, Engine.calls("NativeOnPermission").size());
		assertTrue(App.pendingPermissionRequests.isEmpty());
	}

	@Test
	public void grantedIsTrueAtOnceAndOtherwiseTheSystemAnswersLater() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// An already granted permission returns true at once and leaves nothing pending.
		assertTrue(App.requestCameraPermission(1));
		assertTrue(App.pendingPermissionRequests.isEmpty());

		assertFalse(App.requestMicrophonePermission(2));
		assertEquals(0x303a, shadowOf(app).getLastRequestedPermission().requestCode);
		answer(PackageManager.PERMISSION_GRANTED);
		assertFalse(App.requestStoragePermission(3));
		answer(PackageManager.PERMISSION_DENIED);
		// Each answer is reported once with its id: 2 granted, then 3 denied.
		assertEquals(List.of(List.of(2L, true), List.of(3L, false)), AppTest.argsOf("NativeOnPermission"));
		assertTrue(App.pendingPermissionRequests.isEmpty());
		assertFalse(App.backgroundGeolocationPermissionGranted());
	}

	@Test
	public void rationaleDialogLeadsToTheSystemRequest() {
		// With a rationale due, the app first shows its own dialog instead of asking the system.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		assertFalse(App.requestCameraPermission(4));
		AppTestSupport.idle();
		assertEquals("IDS_PERMISSION_TITLE", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		// Accepting the dialog asks the system for the camera permission alone.
		click(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(app).getLastRequestedPermission().requestedPermissions);

		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals(List.of(List.of(4L, true)), AppTest.argsOf("NativeOnPermission"));
	}

	@Test
	public void systemGrantNotSavedInTheAppAsksAllowOrDeny() {
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// The system grant alone is not enough: the app shows an allow-or-deny dialog and returns
		// false.
		assertFalse(App.requestDialNumberPermission(5));
		// Denying reports false without asking the system.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of(List.of(5L, false)), AppTest.argsOf("NativeOnPermission"));
		assertTrue(App.pendingPermissionRequests.isEmpty());

		assertFalse(App.requestDialNumberPermission(6));
		click(DialogInterface.BUTTON_POSITIVE);
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals(List.of(6L, true), Engine.calls("NativeOnPermission").get(1).args);
		// After the grant through the dialog and the system, a later request returns true at once.
		assertTrue(App.requestDialNumberPermission(7));
	}
}
