/*
 * Base for app tests: the first test creates one service for the whole run and publishes its
 * address. Before each test the data file is rewritten from the stubs copy and the recorded audio
 * and requests are cleared. After each test the app's downloads, recorder and handler are stopped.
 * Tests start the app and perform actions through Launcher.
 */
package com.peldevia.classics;

import static org.junit.Assert.assertTrue;

import com.peldevia.classics.service.BookshelfService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app through the launcher's host against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String SIGN_IN = "Android.processNativeCall('ios:loginSubmit:amy', 'reading1')";
	static File data;
	static BookshelfService service;
	static long stamp;

	MainActivity act;

	@Before
	public void freshService() throws Exception {
		// Created once and shared by every test, since the fields are static.
		if (service == null) {
			data = File.createTempFile("students", ".json");
			service = new BookshelfService(data, 0);
			System.setProperty("bookshelf.service", service.address());
		}
		// The identity edit restores the unchanged stubs data.
		editData(text -> text);
		service.audio.clear();
		service.received.clear();
	}

	// timers and threads that a test leaves running must not reach the next one
	@After
	public void stopAppWork() {
		if (act != null) {
			act.dnLoadManager.cancelAllDnloads();
			act.recorder.onDestroy();
			if (act.jsHandler != null)
				act.jsHandler.destroy();
		}
	}

	/** Rewrites the service's data file, which makes it forget what it recorded. */
	static void editData(UnaryOperator<String> edit) throws Exception {
		String text = new String(Files.readAllBytes(new File("stubs/service/students.json").toPath()),
				StandardCharsets.UTF_8);
		Files.write(data.toPath(), edit.apply(text).getBytes(StandardCharsets.UTF_8));
		// Each edit gets a later modification time in whole seconds (1000 ms, 2000 ms, ...), so no
		// two writes share a timestamp.
		data.setLastModified(++stamp * 1000);
	}

	List<String> start() throws Exception {
		List<String> events = Launcher.start();
		act = Launcher.activity;
		return events;
	}

	List<String> signedIn() throws Exception {
		start();
		return Launcher.perform(SIGN_IN);
	}

	static List<String> perform(String action) throws Exception {
		return Launcher.perform(action);
	}

	/**
	 * result("alphabet", "{...}") gives Android.processNativeCall('ios:alphabet:', '{...}'), with
	 * an empty argument after the action.
	 */
	static String result(String action, String json) {
		return "Android.processNativeCall('ios:" + action + ":', '" + json + "')";
	}

	/**
	 * The failure message lists every event, so a missed call can be seen.
	 */
	static void assertHas(List<String> events, String event) {
		assertTrue(event + " not in " + events, events.contains(event));
	}

	static void assertStarts(List<String> events, String prefix) {
		assertTrue(prefix + " not in " + events, events.stream().anyMatch(e -> e.startsWith(prefix)));
	}
}
