/*
 * Covers the download queue and the opening of books and revisions. It follows the progress calls
 * sent to the page, the files unpacked under MainActivity.PATH and the status stored for each
 * book. Most tests use perform, which lets the Launcher's download service finish requests. The
 * queue test instead calls the WebViewClient and idles only the main looper, so requests stay as
 * queued until it sets their status itself.
 */
package com.peldevia.classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebViewClient;

import com.peldevia.classics.data.DnloadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Downloading and opening books and revisions. */
public class DownloadTest extends AppTest {

	@Test
	public void downloadedBookAndRevisionUnzipAndOpen() throws Exception {
		signedIn();
		List<String> events = perform("ios:downloadbooks:books:7");
		// Progress starts at 1 with status 0 and ends at 100 with status 1; the id is
		// double-quoted here.
		assertEquals("javascript:returnDownloadProgress(1,\"7\",0)", events.get(0));
		assertEquals("javascript:returnDownloadProgress(100,\"7\",1)", events.get(events.size() - 1));
		assertTrue(new File(MainActivity.PATH + "www/downloads/books/7/index.html").isFile());
		assertEquals(Constants.DNLOAD_COMPLETED, act.dbManager.getAllBooks(101).get(0).downloadStatus);
		// Asking again for a completed book sends one finished-progress call with the id in single
		// quotes and starts no new download.
		assertEquals(List.of("javascript:returnDownloadProgress(100,'7',1)"),
				perform("ios:downloadbooks:books:7"));

		// Revisions unpack under www/downloads/revision/, in the singular, unlike books.
		events = perform("ios:downloadbooks:revisions:r_draw_58");
		assertEquals("javascript:returnDownloadProgress(100,\"r_draw_58\",1)", events.get(events.size() - 1));
		assertTrue(new File(MainActivity.PATH + "www/downloads/revision/r_draw_58/index.html").isFile());

		assertEquals(List.of("javascript:openLinks(1)"), perform("ios:openbooks:7"));
		assertEquals(List.of("javascript:openLinks(1)"), perform("ios:openrevisions:r_draw_58"));
	}

	@Test
	public void openingMissingFilesResetsTheStatus() throws Exception {
		signedIn();
		// Book 9 is marked completed although none of its files exist, so opening it finds them
		// missing.
		act.dbManager.updateDownLoadBookStatus("9", Constants.DNLOAD_COMPLETED);
		List<String> events = perform("ios:openbooks:9");
		assertEquals("alert: " + Constants.MSG_FILES_MISSING, events.get(0));
		assertEquals("javascript:openLinks(0,'books',9)", events.get(1));
		// Books come back in id order, so index 1 is book 9.
		assertEquals(Constants.DNLOAD_NOTSTARTED, act.dbManager.getAllBooks(101).get(1).downloadStatus);
		events = perform("ios:openrevisions:r_rhyme_57");
		assertEquals("javascript:openLinks(0,'revisions','r\\u005frhyme\\u005f57')", events.get(0));
		assertEquals("alert: " + Constants.MSG_ACT_FILES_MISSING, events.get(1));
	}

	@Test
	public void downloadOfflineAlerts() throws Exception {
		signedIn();
		perform("network:off");
		assertEquals(List.of("alert: Please check your internet connection."),
				perform("ios:downloadbooks:books:7"));
		// Offline, the download is refused before anything is queued.
		assertTrue(act.dnLoadManager.dnloadQueue.isEmpty());
	}

	@Test
	public void queueRunsThreeAtOnceQueuesAnIdOnceAndDropsFailures() throws Exception {
		signedIn();
		WebViewClient client = shadowOf(act.webView).getWebViewClient();
		for (String url : new String[] { "ios:downloadbooks:books:7", "ios:downloadbooks:books:9",
				"ios:downloadbooks:books:12", "ios:downloadbooks:revisions:r_draw_58",
				"ios:downloadbooks:books:7" }) {
			client.shouldOverrideUrlLoading(act.webView, url);
		}
		shadowMainLooper().idle();
		List<DnloadItem> queue = act.dnLoadManager.dnloadQueue;
		// Five requests give four queue entries because the second request for book 7 is not
		// queued again; it raises the DNLOAD_PROG alert.
		assertEquals(4, queue.size());
		// Three downloads run at once, so the fourth waits with status 0.
		assertEquals(List.of(1, 1, 1, 0), queue.stream().map(item -> item.downloadstatus).toList());
		assertTrue(Launcher.events.contains("alert: " + Constants.DNLOAD_PROG));

		DownloadManager manager = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
		long failed = queue.get(0).dnloadRef;
		// Failing the first running request and sending its completion broadcast plays the part of
		// the device's download service for that one request.
		shadowOf(shadowOf(manager).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
		act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, failed));
		shadowMainLooper().idle();
		// the failed book leaves the queue and the waiting revision starts in its place
		assertEquals(List.of("9", "12", "r_draw_58"), queue.stream().map(item -> item.id).toList());
		assertEquals(List.of(1, 1, 1), queue.stream().map(item -> item.downloadstatus).toList());
		// Three requests were made at first and one more when the revision started, so there are
		// four in all.
		assertEquals(4, shadowOf(manager).getRequestCount());
		assertEquals(Constants.DNLOAD_PENDING, act.dbManager.getAllBooks(101).get(0).downloadStatus);
		// the page can ask for it again
		int from = Launcher.events.size();
		client.shouldOverrideUrlLoading(act.webView, "ios:downloadbooks:books:7");
		// Book 7 is no longer queued, so asking again appends it at the end without the duplicate
		// alert.
		assertEquals("7", queue.get(3).id);
		assertFalse(Launcher.since(from).contains("alert: " + Constants.DNLOAD_PROG));
	}

	@Test
	public void unzipMakesMissingFoldersAndSkipsEntriesOutsideTheTarget() throws Exception {
		start();
		File zip = new File(MainActivity.PATH, "test.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The second entry would land at PATH/escaped.txt if it were written, because out/../
			// leads back to PATH.
			for (String name : new String[] { "5/pages/1.html", "../escaped.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
				out.closeEntry();
			}
		}
		new Decompress(zip.getPath(), MainActivity.PATH + "out/").unzip();
		assertTrue(new File(MainActivity.PATH + "out/5/pages/1.html").isFile());
		assertFalse(new File(MainActivity.PATH + "escaped.txt").exists());
	}
}
