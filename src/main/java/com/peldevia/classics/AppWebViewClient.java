/*
 * Bridges the page in the WebView and the app: the page sends commands by navigating to URLs of
 * the form ios:<command>:<args>, which shouldOverrideUrlLoading intercepts. The app answers by
 * loading javascript: URLs that call page functions such as iosSubmitFunction, openLinks and
 * returnDownloadProgress. Commands act on the shared MainActivity: its database manager records
 * download status, its download manager queues and starts downloads, and its recorder records and
 * plays audio. manageDnload is the download path; ids sent back to the page go through jsString or
 * jsNumberOrString so they land in the script as literals.
 */
package com.peldevia.classics;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldevia.classics.data.DnloadItem;
import com.peldevia.classics.utils.GAnalyticsHelper;
import com.peldevia.classics.utils.Utils;

public class AppWebViewClient extends WebViewClient {
	/**
	 * Commands read or change state held on this activity (student token, firstRun, firstPageJSON,
	 * isLibUpdating) or go through its managers.
	 */
	MainActivity act;

	public AppWebViewClient(MainActivity act) {
		super();
		this.act = act;
	}

	/**
	 * Runs after every page load, so each page gets loggedInCheck(1) when getLoginStatus() is true
	 * and loggedInCheck(0) otherwise.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		// tell the page whether a student is logged in
		view.loadUrl("javascript:loggedInCheck("
				+ (act.getLoginStatus() == false ? 0 : 1) + ")");
	}

	private void login(WebView view) {
		act.networkReqManager.loginRequest("", "");
	}

	/**
	 * Handles type "books" or "revisions"; any other type only reaches the final startDownloading
	 * call. Example: type "books", id "12" queues item "12" with file "12.zip" under
	 * www/downloads/books/ and a URL ending token=<student token>&bookid=12.
	 */
	public void manageDnload(String type, String id, WebView view) {
		Boolean isdownloading = false;

		if (type.equals("books")) {
			// A non-numeric book id throws NumberFormatException here, before any status is
			// written; the parsed value builds the URL and file name, so "012" downloads as
			// bookid=12 and 12.zip while "012" stays the key for the database and queue.
			int idInt = Integer.parseInt(id);
			// check book downloaded or not
			if (!act.dnLoadManager.checkBookDownloaded(id)) {
				String url = Constants.DOWNLOAD_BOOKS_ACTIVITIES + "token="
						+ act.student.token + "&bookid=" + idInt;
				String fname = idInt + ".zip";
				String path = MainActivity.PATH + "www/downloads/books" + "/";
				act.dbManager.updateDownLoadBookStatus(id,
						Constants.DNLOAD_PENDING);
				// check for already download initiated
				for (int i = 0; i < act.dnLoadManager.dnloadQueue.size(); i++) {
					// Queue entries match on id alone, whatever their status or type, so a book
					// and a revision sharing an id count as one download.
					if (id.equals(act.dnLoadManager.dnloadQueue.get(i).id)) {
						isdownloading = true;
						Utils.showAlert(act, Constants.DNLOAD_PROG);
						break;
					}
				}
				if (!isdownloading) {
					DnloadItem item = new DnloadItem(id,
							Constants.DNLOAD_PENDING, url, fname,
							"BOOK", path);
					// update the value for book type
					act.updateDnloadProgress(1, id, Constants.DNLOAD_PENDING);
					act.dnLoadManager.addToQueue(item);
					GAnalyticsHelper.sendEvent("ACTION", "Download Book", id);
					act.dbManager.updateDownLoadBookStatus(id,
							Constants.DNLOAD_PENDING);
				}
			} else {
				// already downloaded, report it as complete
				act.dbManager.updateDownLoadBookStatus(id,
						Constants.DNLOAD_COMPLETED);
				int prog = 100;
				// Reports the item as finished without downloading, e.g.
				// returnDownloadProgress(100,'12',1) for id "12".
				view.loadUrl("javascript:returnDownloadProgress(" + prog + ","
						+ jsString(id) + ",1)");
			}
		}

		else if (type.equals("revisions")) {
			// check revision downloaded or not
			if (!act.dnLoadManager.checkActDownloaded(id)) {
				// Revision ids go into the URL unparsed, as revisionid=<id>&type=revision, and
				// name the file <id>.zip under www/downloads/revision/.
				String url = Constants.DOWNLOAD_BOOKS_ACTIVITIES + "token="
						+ act.student.token + "&revisionid=" + id
						+ "&type=revision";
				String fname = id + ".zip";
				String path = MainActivity.PATH + "www/downloads/revision"
						+ "/";
				act.dbManager.updateDownLoadActStatus(id,
						Constants.DNLOAD_PENDING);
				// check for already download initiated
				for (int i = 0; i < act.dnLoadManager.dnloadQueue.size(); i++) {
					DnloadItem item = act.dnLoadManager.dnloadQueue.get(i);
					if (id.equals(item.id)) {
						isdownloading = true;
						Utils.showAlert(act, Constants.DNLOAD_PROG);
						break;
					} else if (id.equals(item.id)
							&& item.downloadstatus == Constants.DNLOAD_FAILED) {
						item.downloadstatus = Constants.DNLOAD_PENDING;
					}
				}
				if (!isdownloading) {
					DnloadItem item = new DnloadItem(id,
							Constants.DNLOAD_PENDING, url, fname,
							"ACT", path);
					// update the value for revision type
					act.updateDnloadProgress(0, id,
							Constants.DNLOAD_PENDING);
					act.dnLoadManager.addToQueue(item);
					act.dbManager.updateDownLoadActStatus(id,
							Constants.DNLOAD_PENDING);
					GAnalyticsHelper.sendEvent("ACTION",
							"Download Revision Activity", id);
				}
			} else {
				// already downloaded, report it as complete
				act.dbManager.updateDownLoadActStatus(id,
						Constants.DNLOAD_COMPLETED);
				int prog = 100;
				view.loadUrl("javascript:returnDownloadProgress(" + prog + ","
						+ jsString(id) + ",1)");
			}
		}
		// Called after either branch, also when nothing was queued, so the download manager is
		// prompted to work through whatever is already waiting.
		act.dnLoadManager.startDownloading();
	}

	// quoted JavaScript string literal; anything but letters and digits is
	// written as a \\u escape so it cannot end the literal or be URL-decoded
	private static String jsString(String value) {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	// numeric ids stay numbers, anything else becomes a string literal
	private static String jsNumberOrString(String value) {
		// "42" and "-7" pass through as numbers, while "4a" becomes a quoted string.
		return value.matches("-?\\d+") ? value : jsString(value);
	}

	/**
	 * Returning true stops the WebView from loading the URL itself; URLs not starting with "ios",
	 * or with an unknown command, return false and load normally.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// commands from the page arrive as "ios:<command>:<args>"
		if (url.startsWith("ios")) {
			// Drops the four characters "ios:", then splits on colons:
			// "ios:downloadbooks:books:12" gives ["downloadbooks", "books", "12"].
			String tmp = url.substring(4);
			String[] splitdata = tmp.split(":");

			if (splitdata[0].equals("librarycliked")) {
				// With no student token nothing is pushed to the page, but the command is still
				// consumed.
				if (!act.student.token.isEmpty()) {
					act.firstPageLoaded = true;
					// Only two combinations push data: a later run with no cached first-page JSON
					// sends the history from the database, and the first run with cached JSON
					// sends that cache once; the other two send nothing.
					if (act.firstPageJSON.isEmpty() && !act.firstRun) {
						view.loadUrl("javascript:iosSubmitFunction("
								+ act.dbManager
										.getBookHistorybookRecords(act.student)
								+ ")");
					} else if (act.firstRun && !act.firstPageJSON.isEmpty()) {
						view.loadUrl("javascript:iosSubmitFunction("
								+ act.firstPageJSON + ")");
						act.firstPageJSON = "";
						Handler handler = new Handler();
						// Two seconds after the cached data is sent, the loader fragment is marked
						// complete and the activity is told loading reached 1.0.
						handler.postDelayed(new Runnable() {
							public void run() {

								act.mDataLoaderFragment.isComplete = true;
								act.onCompletion(1.0);
							}
						}, 2000);
					}

					if (Utils.isNetworkAvailable(act))
						act.getUpdatedStudentData();
				}
				return true;
			} else if (splitdata[0].equals("openbooks")) {
				String IdToOpen = splitdata[1];
				// check book downloaded or not
				if (act.dnLoadManager.checkBookDownloaded(IdToOpen)) {
					view.loadUrl("javascript:openLinks(" + 1 + ")");
					GAnalyticsHelper.sendEvent("ACTION", "Open Book",
							IdToOpen);
					GAnalyticsHelper.sendScreen(Constants.SCREEN_BOOK);
				} else {
					Utils.showAlert(act, Constants.MSG_FILES_MISSING);
					// The page is told the open failed and for which book, the status is reset to
					// not started, and the history is resent so the page can show the new status.
					view.loadUrl("javascript:openLinks(" + 0 + ",'books',"
							+ jsNumberOrString(IdToOpen) + ")");
					act.dbManager.updateDownLoadBookStatus(IdToOpen,
							Constants.DNLOAD_NOTSTARTED);

					view.loadUrl("javascript:iosSubmitFunction("
							+ act.dbManager
									.getBookHistorybookRecords(act.student)
							+ ")");
				}
				return true;
			} else if (splitdata[0].equals("openrevisions")) {
				String IdToOpen = splitdata[1];
				if (act.dnLoadManager.checkActDownloaded(IdToOpen)) {
					view.loadUrl("javascript:openLinks(" + 1 + ")");
					GAnalyticsHelper.sendEvent("ACTION",
							"Open Revision Activity", IdToOpen);
					GAnalyticsHelper.sendScreen(Constants.SCREEN_REVACTIVITY);
				} else {
					// Unlike books, revision ids are always sent as quoted strings.
					view.loadUrl("javascript:openLinks(" + 0 + ",'revisions',"
							+ jsString(IdToOpen) + ")");
					Utils.showAlert(act, Constants.MSG_ACT_FILES_MISSING);
					act.dbManager.updateDownLoadActStatus(IdToOpen,
							Constants.DNLOAD_NOTSTARTED);
					view.loadUrl("javascript:iosSubmitFunction("
							+ act.dbManager
									.getBookHistorybookRecords(act.student)
							+ ")");
				}
				return true;
			} else if (splitdata[0].equals("loginsubmit")) {
				return true;
			} else if (splitdata[0].equals("signout")) {
				act.logoutStudent();
				return true;
			} else if (splitdata[0].equals("iccheck")) {
				return true;
			} else if (splitdata[0].equals("readingtime")) {
				return true;
			} else if (splitdata[0].equals("alphabet")) {
				return true;
			} else if (splitdata[0].equals("stopaudioplayer")) {
				act.recorder.stopPlaying();
				return true;
			} else if (splitdata[0].equals("updaterevioncompleted")) {
				return true;
			} else if (splitdata[0].equals("updateactivitycompleted")) {
				return true;
			} else if (splitdata[0].equals("refreshlist")) {

				// refresh student data
				if (Utils.isNetworkAvailable(act)) {
					// While a library update is already running, an online refresh does nothing.
					if (!act.isLibUpdating)
						act.getUpdatedStudentData();
				} else {
					// Offline, the page is still told to refresh its list before the connection
					// alert shows.
					view.loadUrl("javascript:refreshBookListScreen()");
					Utils.showAlert(act, Constants.IC_ALERT);
				}
				return true;
			} else if (splitdata[0].equals("recordcliked")) {
				act.recorder.startRecording(splitdata[1] + ".mp3");
				return true;
			} else if (splitdata[0].equals("nextcliked")) {
				act.recorder.nextClicked();
				return true;
			} else if (splitdata[0].equals("playnextrecord")) {
				act.recorder.changePageWhenNextCliked();
				return true;
			} else if (splitdata[0].equals("recordstoped")) {
				act.recorder.stopRecording();
				return true;
			} else if (splitdata[0].equals("playrecord")) {
				act.recorder.startPlaying();
				return true;
			} else if (splitdata[0].equals("stoprecordplayer")) {
				act.recorder.stopPlaying();
				return true;
			} else if (splitdata[0].equals("saverecord")) {
				// Expects "ios:saverecord:<activity id>:<type>:<book id>"; playback stops and the
				// recorder's fields are set before the database update and sendRecording run.
				act.recorder.stopPlaying();
				act.recorder.activityid = splitdata[1];
				act.recorder.bookid = Integer.parseInt(splitdata[3]);

				act.recorder.activitytype = splitdata[2];
				act.dbManager.updatePlayedActivityStatus(act.recorder.bookid,
						act.recorder.activitytype, act.student.student_id);
				act.sendRecording();
				return true;
			} else if (splitdata[0].equals("downloadbooks")) {
				// Offline requests only show the connection alert; nothing is queued or marked
				// pending.
				if (Utils.isNetworkAvailable(act)) {
					String type = splitdata[1];
					String id = splitdata[2];
					manageDnload(type, id, view);
				} else
					Utils.showAlert(act, Constants.IC_ALERT);
				return true;

			}

		}
		return false;
	}

}
