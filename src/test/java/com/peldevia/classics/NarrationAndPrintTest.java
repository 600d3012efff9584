package com.peldevia.classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Narration audio and printing (jobs 12 and 13). */
public class NarrationAndPrintTest extends AppTest {

	@Test
	public void narrationHighlightsAndCallsThePageBack() throws Exception {
		start();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Environment.getExternalStorageDirectory()
				+ "/Android/obb/com.peldevia.classics/audio/p1.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		perform("JavaScriptHandler.initAudio('audio/p1.mp3', 1, 'pageDone', 'highlight')");
		List<String> events = perform("JavaScriptHandler.playAudio()");
		assertEquals("javascript:pageDone();", events.get(events.size() - 1));
		List<String> highlights = events.subList(0, events.size() - 1);
		assertTrue(highlights.size() > 5);
		int last = -1;
		for (String call : highlights) {
			int millis = Integer.parseInt(call.replaceAll("javascript:controller.asm.startHighlighting\\((\\d+)\\)", "$1"));
			assertTrue(call, millis > last && millis <= 1000);
			last = millis;
		}

		events = perform("JavaScriptHandler.playTimedAudio(300)");
		assertEquals("javascript:controller.asm.stop()", events.get(events.size() - 1));
		perform("JavaScriptHandler.pauseAudio(1)");
		perform("JavaScriptHandler.releaseAudio(1)");
		perform("JavaScriptHandler.createAudio(1)");
		perform("JavaScriptHandler.initAudio('audio/p1.mp3', 1, 'pageDone', '')");
		int from = Launcher.events.size();
		perform("JavaScriptHandler.playAudio()");
		perform("wait:1500");
		assertEquals(List.of("javascript:pageDone();"), Launcher.events.subList(from, Launcher.events.size()));
	}

	@Test
	public void printHandsTheHtmlToThePrintManager() throws Exception {
		start();
		assertEquals(List.of("load: text/HTML data", "print: Sunshine Classics Document"),
				perform("Android.processNativeCall('ios:print:', '<h1>My story</h1>')"));
	}
}
