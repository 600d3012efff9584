package com.peldevia.classics;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.PowerManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class StartTest extends AppTest {

	@Test
	public void firstRunUnpacksTheEngineAndLaterRunsLoadItDirectly() throws Exception {
		List<String> events = start();
		String page = "file://" + MainActivity.PATH + "www/engine/student_home.html";
		File v8 = new File(MainActivity.PATH + "www/engine/v8.txt");
		assertTrue(v8.isFile());
		assertNotNull(act.webViewThread);
		assertHas(events, "javascript:onAndroidKeyboardClose(35)");
		assertEquals(List.of("load: " + page, "javascript:loggedInCheck(0)"),
				events.stream().filter(event -> !event.contains("Keyboard")).toList());
		assertTrue(shadowOf(act.webView).getWebChromeClient() instanceof AppWebChromeClient);
		assertEquals(Manifest.permission.RECORD_AUDIO,
				shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
		// file pages may not read other origins
		assertFalse(act.webView.getSettings().getAllowUniversalAccessFromFileURLs());
		// the screen stays on while the app is in front, and only then
		PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screenOn.isHeld());
		getInstrumentation().callActivityOnPause(act);
		assertFalse(screenOn.isHeld());
		getInstrumentation().callActivityOnResume(act);
		assertTrue(screenOn.isHeld());

		v8.setLastModified(1000);
		events = start();
		assertNull(act.webViewThread);
		assertEquals(1000, v8.lastModified());
		assertHas(events, "load: " + page);
		assertHas(events, "javascript:loggedInCheck(0)");
	}

	@Test
	public void signedInStudentGetsTheSplashUntilTheBookshelfIsShown() throws Exception {
		signedIn();
		start();
		assertNotNull(act.getFragmentManager().findFragmentByTag("splashScreen"));
		assertHas(perform("ios:librarycliked"), "javascript:iosSubmitFunction("
				+ act.dbManager.getBookHistorybookRecords(act.student) + ")");
		perform("wait:2500");
		assertNull(act.getFragmentManager().findFragmentByTag("splashScreen"));
		assertNull(act.mDataLoaderFragment);
	}

	@Test
	public void keyboardOpeningAndClosingReachThePage() throws Exception {
		start();
		assertEquals(List.of("javascript:onAndroidKeyboardOpen(35)"), perform("keyboard:open"));
		assertEquals(List.of("javascript:onAndroidKeyboardClose(35)"), perform("keyboard:close"));
	}

	@Test
	public void backAsksBeforeExiting() throws Exception {
		start();
		assertEquals(List.of("alert: Are you sure you want to exit?"), perform("back"));
	}
}
