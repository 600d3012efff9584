package com.peldevia.classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.peldevia.classics.data.PendingRequest;

import java.util.List;

import org.junit.Test;

/** Activity results, reading time, revisions and the offline queue. */
public class ResultsTest extends AppTest {
	static final String ACTIVITY = "{\"token\":\"$token\",\"bookid\":7,\"activityid\":\"7-71\",\"activitytype\":\"71\",\"score\":%d}";

	String status(String revision) throws Exception {
		String shelf = act.dbManager.getBookHistorybookRecords(act.student);
		int at = shelf.indexOf("\"revisionActivityId\":\"" + revision + "\"");
		return shelf.substring(shelf.lastIndexOf("\"status\":", at), shelf.lastIndexOf("\"status\":", at) + 12);
	}

	@Test
	public void activityResultIsSavedAndSent() throws Exception {
		signedIn();
		List<String> events = perform(result("alphabet", String.format(ACTIVITY, 5)));
		assertEquals(List.of("javascript:onDatabaseUpdate()", "alert: Data saved successfully."), events);
		assertEquals("71", act.dbManager.getAllBooks(101).get(0).completeActivities);
		assertEquals(1, act.dbManager.getAllBooks(101).get(0).totalCompleted);
		assertEquals(0, act.dbManager.getPendingRequestCount());
		perform("ios:refreshlist");
		assertEquals("71", act.dbManager.getAllBooks(101).get(0).completeActivities);
	}

	@Test
	public void readingTimeIsSent() throws Exception {
		signedIn();
		assertEquals(List.of("javascript:onDatabaseUpdate()"),
				perform(result("readingtime", "{\"token\":\"$token\",\"bookid\":7,\"time\":95,\"note\":\"Zoë 読む\"}")));
		assertEquals(1, service.received.size());
		assertTrue(service.received.get(0).startsWith("savereadingtime {\"token\":\""));
		assertTrue(service.received.get(0).contains("\"note\":\"Zoë 読む\""));
		assertEquals(0, act.dbManager.getPendingRequestCount());
	}

	@Test
	public void revisionIsMarkedCompleted() throws Exception {
		signedIn();
		assertEquals("\"status\":\"0\"", status("r_rhyme_57"));
		List<String> events = perform(result("updateRevionCompleted",
				"{\"token\":\"$token\",\"revision\":\"r_rhyme_57\",\"score\":\"4\"}"));
		assertEquals(List.of("javascript:onDatabaseUpdate()", "alert: Data saved successfully."), events);
		assertEquals("\"status\":\"1\"", status("r_rhyme_57"));
	}

	@Test
	public void drawingCompletesOnceEveryLetterIsPlayed() throws Exception {
		signedIn();
		// a row kept from before the score column was added
		act.dbManager.getWritableDatabase().execSQL("UPDATE activities SET score = NULL");
		for (char letter = 'z'; letter >= 'b'; letter--) {
			act.processNativeCall("ios:drawing:", "{\"revision\":\"r_draw_58\",\"score\":\"" + letter + "\"}");
		}
		act.processNativeCall("ios:drawing:", "{\"revision\":\"r_draw_58\",\"score\":\"c\"}");
		assertEquals("\"status\":\"0\"", status("r_draw_58"));
		act.processNativeCall("ios:drawing:", "{\"revision\":\"r_draw_58\",\"score\":\"a\"}");
		assertEquals("\"status\":\"1\"", status("r_draw_58"));
		Launcher.settle(0);
	}

	@Test
	public void offlineResultsWaitAndTheNewestIsSentOnceWhenTheNetworkIsBack() throws Exception {
		signedIn();
		perform("network:off");
		perform(result("alphabet", String.format(ACTIVITY, 5)));
		assertEquals(List.of("javascript:onDatabaseUpdate()",
				"alert: Data saved successfully. Results will be sent when next online."),
				perform(result("alphabet", String.format(ACTIVITY, 9))));
		List<PendingRequest> pending = act.dbManager.getPendingRequests(101);
		assertEquals(1, pending.size());
		assertTrue(pending.get(0).data.contains("\"score\":9"));

		perform("network:on");
		assertEquals(1, service.received.size());
		assertTrue(service.received.get(0).startsWith("saveactivitydata ") && service.received.get(0).contains("\"score\":9"));
		assertEquals(0, act.dbManager.getPendingRequestCount());
	}

	@Test
	public void refreshSendsPendingResultsFirstThenFetchesTheBookshelf() throws Exception {
		signedIn();
		perform("network:off");
		perform(result("readingtime", "{\"token\":\"$token\",\"bookid\":9,\"time\":30}"));
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(Launcher.network);
		List<String> events = perform("ios:refreshlist");
		assertEquals(1, service.received.size());
		assertEquals(0, act.dbManager.getPendingRequestCount());
		assertStarts(events, "javascript:iosSubmitFunction(");
	}

	@Test
	public void resultTheServiceRefusesStaysPending() throws Exception {
		signedIn();
		editData(text -> text.replace("\"username\": \"amy\"", "\"username\": \"amelia\""));
		assertEquals(List.of("javascript:onDatabaseUpdate()",
				"alert: Data saved successfully. Results will be sent when next online."),
				perform(result("alphabet", String.format(ACTIVITY, 5))));
		assertEquals(1, act.dbManager.getPendingRequestCount());
	}
}
