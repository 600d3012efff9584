/*
 * Holds the app-wide constants: numeric download status codes and their string names, alert texts
 * shown to the user, request and screen tags, and the web service endpoints, all built on one base
 * address.
 */
package com.peldevia.classics;

final public class Constants {

	public static final String RESPONSE_EXP = "2222";
	public static final String RESPONSE_DEL = "9997";
	/**
	 * Codes 0 to 4 double as indices into dnloadStatus, so a new code needs its name added there
	 * at the same position.
	 */
	public static final int DNLOAD_PENDING = 0;
	public static final int DNLOAD_ISDNLOADING = 1;
	public static final int DNLOAD_COMPLETED = 2;
	public static final int DNLOAD_FAILED = 3;
	public static final int DNLOAD_NOTSTARTED = 4;
	public static final String MSG_FILES_MISSING = "Some files required for this book are missing. Please redownload the book.";
	public static final String MSG_ACT_FILES_MISSING = "Some files required for this activity are missing. Please redownload the book.";
	public static final String MSG_RECTIMEOUT = "Timed out.";
	public static final String DNLOAD_PROG = "Download in progress.....";
	/**
	 * Index by status code: DNLOAD_FAILED (3) gives "isfailed" and DNLOAD_NOTSTARTED (4) gives
	 * "0".
	 */
	public static final String dnloadStatus[] = { "ispending", "isdownloading",
			"iscompleted", "isfailed", "0" };
	public static final String PRINT_UNSUP = "Printing is not supported on your Android device.";
	public static final String REQ_LOGIN = "LOGIN";
	public static final String REQ_GET_STU_DATA = "GET_STU_DATA";
	public static final String REQ_REC_SAVE = "REC_SAVE";
	public static final String REQ_ACT_SAVE = "ACT_SAVE";
	public static final String REQ_REV_SAVE = "REV_SAVE";
	public static final String REQ_READTIME = "READTIME";
	/**
	 * Screen names passed to analytics; SCREEN_BOOK keeps its trailing space.
	 */
	public static final String SCREEN_BOOK = "Book ";
	public static final String SCREEN_ACTIVITY = "Activity";
	public static final String SCREEN_LOGIN = "Login";
	public static final String SCREEN_BOOKSHELF = "Bookshelf";
	public static final String SCREEN_REVACTIVITY = "Revision Activity";
	public static final String IC_ALERT = "Please check your internet connection.";
	public static final String SUC_SAVE = "Data saved successfully.";
	public static final String IC_ALERT_SAVE = "Data saved successfully. Results will be sent when next online.";
	public static final String SUB_EXP = "Your subscription has expired.";
	public static final String STU_DEL = "The student has been deleted by the teacher.";

	/**
	 * The web service's address, from the system property bookshelf.service when it is set.
	 */
	public static final String SERVICE = System.getProperty("bookshelf.service",
			"https://bookshelf.service.example");

	/**
	 * SERVICE is read from a system property at class load, so it is not a compile-time constant;
	 * these URLs are built in declaration order and must stay below it to see its value.
	 */
	public static final String LOGIN_URL = SERVICE + "/webservices/login";
	public static final String DOWNLOAD_BOOKS = SERVICE + "/webservices/listassignedbooks";
	/**
	 * Ends in "?" so callers append parameters directly, as manageDnload does with
	 * "token=...&bookid=...".
	 */
	public static final String DOWNLOAD_BOOKS_ACTIVITIES = SERVICE + "/webservices/downloadbooks?";

	public static final String SAVE_REVISION_ACTIVITIES = SERVICE + "/webservices/saverevision";
	public static final String SAVE_IMAGES = SERVICE + "/webservices/saveactivitydata";

	public static final String SAVE_AUDIO = SERVICE + "/webservices/saveaudio";

	public static final String SAVE_READINGTIME = SERVICE + "/webservices/savereadingtime";

	public static final String FORGOT_P = SERVICE + "/forgetpassword";
	public static final String LOGOUT = SERVICE + "/webservices/logout";
	public static final String STORAGE_PROB = "Error setting up files for Story Shelf.\n Please make sure your device has atleast 30mb free external storage space available and relaunch the application.\n Please make sure your storage is not mounted to a computer.";

	/**
	 * Four distinct codes, 0 to 3.
	 */
	public static final int PREQ_ACT = 0;
	public static final int PREQ_REC = 1;
	public static final int PREQ_READ = 2;
	public static final int PREQ_REV = 3;

}
