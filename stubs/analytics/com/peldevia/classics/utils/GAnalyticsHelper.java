package com.peldevia.classics.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Google Analytics helper, whose SDK is not served here: it logs each screen
 * and event instead of sending them.
 */
public class GAnalyticsHelper {
	private static final String TAG = "GAnalytics";

	public static void initGA(Activity activity) {
		Log.i(TAG, "init " + activity.getPackageName());
	}

	public static void sendScreen(String screenName) {
		Log.i(TAG, "screen " + screenName);
	}

	public static void sendEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}
}
