/*
 * Drives sign-in and sign-out through the page's bridge and checks the stored Student, the
 * database and the javascript: calls sent to the page. The service's answers come from its data
 * file, so each case depends on which account and password the call sends.
 */
package com.peldevia.classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldevia.classics.data.PendingRequest;
import com.peldevia.classics.data.Student;

import java.util.List;

import org.junit.Test;

/** Sign in and sign out. */
public class AccountTest extends AppTest {

	@Test
	public void signInStoresTheStudentAndHandsTheBookshelfToThePage() throws Exception {
		List<String> events = signedIn();
		Student saved = new Student(act);
		// The id, name and counts of 3 books and 2 activities all come from the service's data
		// file.
		assertEquals(101, saved.student_id);
		assertEquals("Amy Reed", saved.sname);
		assertEquals(3, act.dbManager.getAllBooks(101).size());
		assertEquals(2, act.dbManager.getAllActivities(101).size());
		// Order matters: the page is first told it is signed in, then handed the book history
		// built from the stored records.
		assertEquals(List.of("javascript:loggedInCheck(1)", "javascript:iosSubmitFunction("
				+ act.dbManager.getBookHistorybookRecords(act.student) + ")"), events);
	}

	@Test
	public void refusedOrOfflineSignInTellsThePage() throws Exception {
		start();
		// A wrong password and an empty user name get the same refusal.
		List<String> refused = List.of("javascript:iosSubmitFunction({\"error\":\"true\",\"responsecode\":\"1001\","
				+ "\"message\":\"Invalid username or password.\"})");
		assertEquals(refused, perform("Android.processNativeCall('ios:loginSubmit:amy', 'reading2')"));
		assertEquals(refused, perform("Android.processNativeCall('ios:loginSubmit:', 'reading1')"));
		// With no network the service is never asked, so only the connection check and the alert
		// follow, and no token is stored.
		perform("network:off");
		List<String> events = perform(SIGN_IN);
		assertEquals(List.of("javascript:checkInternetConnection()",
				"alert: Please check your internet connection."), events);
		assertEquals("", new Student(act).token);
	}

	@Test
	public void signOutClearsTheStudentAndPendingResults() throws Exception {
		signedIn();
		// Put straight into the database so that sign-out is seen to delete it.
		act.dbManager.addPendingRequest(new PendingRequest(101, 2, "7", "{}", 0));
		List<String> events = perform("ios:signout");
		assertEquals(List.of("javascript:loggedInCheck(0)", "javascript:forceSignout()"), events);
		assertEquals("", new Student(act).token);
		assertEquals(0, new Student(act).student_id);
		assertEquals(0, act.dbManager.getPendingRequestCount());
	}

	@Test
	public void expiredOrDeletedStudentIsSignedOutWithItsAlert() throws Exception {
		start();
		perform("Android.processNativeCall('ios:loginSubmit:ben', 'reading2')");
		// containsAll is used because other calls to the page may come between these.
		List<String> events = perform("ios:refreshlist");
		assertTrue(events.containsAll(List.of("javascript:loggedInCheck(0)", "javascript:forceSignout()",
				"alert: Your subscription has expired.")));
		assertEquals("", new Student(act).token);

		perform("Android.processNativeCall('ios:loginSubmit:cara', 'reading3')");
		// $token is replaced with the token that the page received at sign-in.
		events = perform(result("alphabet", "{\"token\":\"$token\",\"bookid\":3,\"activityid\":\"a1\","
				+ "\"activitytype\":\"31\"}"));
		assertTrue(events.containsAll(List.of("javascript:loggedInCheck(0)", "javascript:forceSignout()",
				"alert: The student has been deleted by the teacher.")));
		assertEquals("", new Student(act).token);
	}
}
