/*
 * Drives the app through page actions and checks two things: the javascript: calls and alerts it
 * sends back, in order, and the student's books and revisions stored afterwards. Each test starts
 * from a signed-in student, number 101, and the service's data is edited between steps to see how
 * a refresh follows it.
 */
package com.peldevia.classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldevia.classics.data.Activity;
import com.peldevia.classics.data.Book;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** The bookshelf and its refresh from the service. */
public class BookshelfTest extends AppTest {

	@Test
	public void libraryShowsTheStoredBookshelfThenTheServicesOne() throws Exception {
		long before = System.currentTimeMillis();
		signedIn();
		// The first book's downloadDate must fall between the test's start and now, so the
		// bookshelf was stored during sign-in and not carried over from an earlier run.
		long synced = act.dbManager.getAllBooks(101).get(0).downloadDate;
		assertTrue(synced >= before && synced <= System.currentTimeMillis());
		// The expected call is built from the stored records, so it matches whatever bookshelf
		// sign-in saved.
		String stored = "javascript:iosSubmitFunction(" + act.dbManager.getBookHistorybookRecords(act.student) + ")";
		List<String> events = perform("ios:librarycliked");
		// The stored shelf is sent at once, then the page is told to refresh, then the service's
		// copy arrives; the service's data is unchanged, so it equals the stored one.
		assertEquals(List.of(stored, "javascript:refreshBookListScreen()", stored), events);
		assertTrue(act.firstPageLoaded);
	}

	@Test
	public void refreshFollowsTheService() throws Exception {
		signedIn();
		perform("ios:downloadbooks:books:7");
		perform("ios:downloadbooks:books:9");
		// the teacher takes book 12 and a revision away and publishes a new version of book 7
		editData(text -> text.replace("\"allActivityIds\": \"71,72,73\", \"version\": 1",
				"\"allActivityIds\": \"71,72,73\", \"version\": 2")
				.replaceAll(",\\s*\\{\"bookid\": 12[^}]*\\}", "")
				.replaceAll("\\{\"id\": 57[^}]*\\},", ""));
		// The edit gives book 7 a new version and removes book 12 and revision 57 from the
		// service.
		assertStarts(perform("ios:refreshlist"), "javascript:iosSubmitFunction(");

		List<Book> books = act.dbManager.getAllBooks(101);
		assertEquals(2, books.size());
		assertEquals(7, books.get(0).bookid);
		// A new version resets book 7 to not started and removes its unpacked folder, while book
		// 9, unchanged, keeps its files and its completed status.
		assertEquals(Constants.DNLOAD_NOTSTARTED, books.get(0).downloadStatus);
		assertFalse(new File(MainActivity.PATH + "www/downloads/books/7").exists());
		assertEquals(9, books.get(1).bookid);
		assertEquals(Constants.DNLOAD_COMPLETED, books.get(1).downloadStatus);
		assertTrue(new File(MainActivity.PATH + "www/downloads/books/9").exists());
		List<Activity> revisions = act.dbManager.getAllActivities(101);
		assertEquals(1, revisions.size());
	}

	@Test
	public void refreshOfflineAlerts() throws Exception {
		signedIn();
		perform("network:off");
		assertEquals(List.of("javascript:refreshBookListScreen()",
				"alert: Please check your internet connection."), perform("ios:refreshlist"));
		// a bookshelf fetch that finds the network gone ends the refresh as a failed fetch does
		int from = Launcher.events.size();
		// With the network off, a direct bookshelf fetch also ends the refresh, but first calls
		// checkInternetConnection on the page.
		act.networkReqManager.getStudentData(act.student.token);
		Launcher.settle(0);
		assertEquals(List.of("javascript:refreshBookListScreen()", "javascript:checkInternetConnection()",
				"alert: Please check your internet connection."), Launcher.since(from));
	}
}
