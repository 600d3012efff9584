/*
 * Plays narration through the page's JavaScriptHandler interface and checks the highlight and end
 * callbacks it sends to the page, as well as rewinding and calls made from another thread. It also
 * checks that printing loads the HTML and hands it to the print manager.
 */
package com.peldevia.classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Narration audio and printing. */
public class NarrationAndPrintTest extends AppTest {

	@Test
	public void narrationHighlightsAndCallsThePageBack() throws Exception {
		start();
		// Registers a 1000 ms duration for the expansion-folder path the handler plays from, since
		// no such file exists there.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Environment.getExternalStorageDirectory()
				+ "/Android/obb/com.peldevia.classics/audio/p1.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		perform("JavaScriptHandler.initAudio('audio/p1.mp3', 1, 'pageDone', 'highlight')");
		List<String> events = perform("JavaScriptHandler.playAudio()");
		assertTrue(events.contains("javascript:pageDone();"));
		// a timer tick may still land after the end; the times up to it rise
		List<Integer> highlights = highlights(events.subList(0, events.indexOf("javascript:pageDone();")));
		assertTrue(highlights.size() > 5);
		for (int i = 1; i < highlights.size(); i++) {
			assertTrue(highlights.toString(), highlights.get(i) >= highlights.get(i - 1) && highlights.get(i) <= 1000);
		}
		assertTrue(highlights.get(highlights.size() - 1) > highlights.get(0));

		events = perform("JavaScriptHandler.playTimedAudio(300)");
		assertTrue(events.contains("javascript:controller.asm.stop()"));
		// A timed play of 300 ms stops the page's highlighter before the highlight times reach
		// 500.
		assertTrue(highlights(events).stream().allMatch(millis -> millis < 500));
		perform("JavaScriptHandler.pauseAudio(1)");
		perform("JavaScriptHandler.releaseAudio(1)");
		perform("JavaScriptHandler.createAudio(1)");
		// With an empty highlight function name, a full play over 1500 ms sends nothing but the
		// end callback.
		perform("JavaScriptHandler.initAudio('audio/p1.mp3', 1, 'pageDone', '')");
		int from = Launcher.events.size();
		perform("JavaScriptHandler.playAudio()");
		perform("wait:1500");
		assertEquals(List.of("javascript:pageDone();"), Launcher.since(from));

		// stopping while paused rewinds too
		perform("JavaScriptHandler.playAudio()");
		perform("wait:300");
		perform("JavaScriptHandler.pauseAudio(1)");
		assertTrue(act.jsHandler.mediaPlayer.getCurrentPosition() > 0);
		perform("JavaScriptHandler.stopAudio(1)");
		assertEquals(0, act.jsHandler.mediaPlayer.getCurrentPosition());

		// two calls made off the UI thread before it runs them both reach the page
		from = Launcher.events.size();
		// Both calls are made and the thread has ended before the main looper runs, so neither one
		// may replace the other.
		Thread timer = new Thread(() -> {
			act.jsHandler.callJS("controller.asm.stop()");
			act.jsHandler.callJS("pageDone();");
		});
		timer.start();
		timer.join();
		Launcher.settle(0);
		assertEquals(List.of("javascript:controller.asm.stop()", "javascript:pageDone();"), Launcher.since(from));
	}

	/**
	 * Strips every non-digit, so javascript:controller.asm.startHighlighting(250) gives 250.
	 */
	static List<Integer> highlights(List<String> events) {
		return events.stream().filter(call -> call.startsWith("javascript:controller.asm.startHighlighting("))
				.map(call -> Integer.parseInt(call.replaceAll("\\D", ""))).toList();
	}

	@Test
	public void printHandsTheHtmlToThePrintManager() throws Exception {
		start();
		// The HTML is loaded as data into a WebView before the job reaches the print manager under
		// a fixed name.
		assertEquals(List.of("load: text/HTML data", "print: Sunshine Classics Document"),
				perform("Android.processNativeCall('ios:print:', '<h1>My story</h1>')"));
	}
}
