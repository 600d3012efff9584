/*
 * Records the student reading aloud through the Launcher's microphone, which hands over a 440 Hz
 * tone at real-time speed. It checks the MP3's playing time, the page turns replayed during
 * playback, and the upload that saves the recording and its activity. A separate source that
 * answers at once drives a recording to its time limit.
 */
package com.peldevia.classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldevia.classics.utils.RecMicToMp3;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

/** Recording the student reading aloud. */
public class RecordingTest extends AppTest {

	static void awaitEvent(String event) throws Exception {
		// Polls up to 300 times in 200 ms waits, about a minute, then fails unless the event has
		// appeared.
		for (int i = 0; i < 300 && !Launcher.events.contains(event); i++) {
			perform("wait:200");
		}
		assertHas(Launcher.events, event);
	}

	@Test
	public void recordingReplaysItsPageTurnsAndIsUploaded() throws Exception {
		signedIn();
		long started = System.currentTimeMillis();
		perform("ios:recordcliked:rec1");
		perform("wait:1000");
		perform("ios:nextcliked");
		perform("wait:1000");
		perform("ios:nextcliked");
		perform("wait:1000");
		long spoken = System.currentTimeMillis() - started;
		perform("ios:recordstoped");
		File mp3 = new File(MainActivity.PATH + "rec1.mp3");
		int millis = Launcher.mp3Millis(mp3);
		// The microphone runs in real time, so the recording lasts about as long as the calls
		// took; it may be up to a second short, and no more than 100 ms past the elapsed time.
		assertTrue("recorded " + millis + " of " + spoken, millis > spoken - 1000
				&& millis < System.currentTimeMillis() - started + 100);

		int from = Launcher.events.size();
		perform("ios:playrecord");
		awaitEvent("javascript:onListenRecordStop()");
		// Two page turns were recorded, so playback turns the page twice before reporting its end.
		assertEquals(List.of("javascript:iosCallBackRec_play()", "javascript:iosCallBackRec_play()",
				"javascript:onListenRecordStop()"), Launcher.since(from));

		assertEquals(List.of("javascript:onDatabaseUpdate()", "alert: Data saved successfully."),
				perform("ios:saverecord:rec1:72:7"));
		assertEquals(1, service.audio.size());
		assertEquals("72", service.audio.get(0)[2]);
		File received = File.createTempFile("received", ".mp3");
		Files.write(received.toPath(), (byte[]) service.audio.get(0)[3]);
		// The uploaded bytes must be the same recording, checked by equal playing time, and the
		// local file is then removed.
		assertEquals(millis, Launcher.mp3Millis(received));
		assertFalse(mp3.exists());
		assertEquals(0, act.dbManager.getPendingRequestCount());
		assertEquals("72", act.dbManager.getAllBooks(101).get(0).completeActivities);
	}

	@Test
	public void nextDuringPlaybackTurnsThePageAtOnce() throws Exception {
		signedIn();
		// With nothing recorded yet, playback sends nothing to the page.
		assertEquals(List.of(), perform("ios:playrecord"));
		perform("ios:recordcliked:rec2");
		perform("wait:3000");
		perform("ios:nextcliked");
		perform("wait:500");
		perform("ios:recordstoped");
		perform("ios:playrecord");
		assertEquals(List.of("javascript:iosCallBackRec_play()"), perform("ios:playnextrecord"));
		// Only one page turn was recorded, so a second skip has no turn left to send.
		assertEquals(List.of(), perform("ios:playnextrecord"));
		perform("ios:stoprecordplayer");
		// After the player stops, the rest of the recording must not turn pages later on.
		assertEquals(List.of(), perform("wait:2500"));
	}

	@Test
	public void recordingStopsAtTheTimeLimit() throws Exception {
		signedIn();
		// a microphone that hands over its sound at once
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				return size;
			}
		});
		perform("ios:recordcliked:long");
		awaitEvent("javascript:recordTimeout()");
		assertHas(Launcher.events, "alert: Timed out.");
		int millis = Launcher.mp3Millis(new File(MainActivity.PATH + "long.mp3"));
		// The recording must end within half a second of RecMicToMp3.MAX_SECONDS.
		assertTrue("recorded " + millis, Math.abs(millis - RecMicToMp3.MAX_SECONDS * 1000) < 500);
	}
}
