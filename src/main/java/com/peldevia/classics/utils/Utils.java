/*
 * Static helpers for checking storage and network state, showing a plain alert, hashing text with
 * MD5 and unpacking a zip file.
 */
package com.peldevia.classics.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.peldevia.classics.Decompress;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	// external storage is mounted for reading and writing
	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network gives null and counts as offline.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static void showAlert(Context context, String message) {
		// It cannot be cancelled, so only OK closes it.
		new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", null).show();
	}

	// lower-case hex MD5 digest of the UTF-8 text
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest(text.getBytes("UTF-8"))) {
				// The mask keeps negative bytes at two digits: byte -1 becomes "ff", not
				// "ffffffff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Java requires every platform to provide MD5 and UTF-8, so this is not expected to
			// happen.
			throw new IllegalStateException(e);
		}
	}

	// folder must end with a separator
	public static void unZip(String zipFile, String folder) {
		// Hands the whole job to Decompress.
		new Decompress(zipFile, folder).unzip();
	}
}
