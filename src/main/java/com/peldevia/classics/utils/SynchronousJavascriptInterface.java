package com.peldevia.classics.utils;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.peldevia.classics.MainActivity;

import java.util.concurrent.CountDownLatch;

/**
 * The page's bridge: window.Android.processNativeCall("ios:<action>:<arg>", data) runs
 * MainActivity.processNativeCall on the UI thread and returns once it has run, so the page's
 * calls keep their order.
 */
public class SynchronousJavascriptInterface {
	private MainActivity act;

	public SynchronousJavascriptInterface(MainActivity act, WebView webView) {
		this.act = act;
	}

	public String getInterfaceName() {
		return "Android";
	}

	@JavascriptInterface
	public void processNativeCall(final String action, final String data) {
		final CountDownLatch done = new CountDownLatch(1);
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					act.processNativeCall(action, data);
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
