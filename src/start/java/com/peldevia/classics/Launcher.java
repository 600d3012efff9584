package com.peldevia.classics;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.peldevia.classics.service.BookshelfService;

import dalvik.system.CloseGuard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app with Robolectric as its host and does the host's part as a device would: mounted
 * external storage, page-load callbacks for every WebView, the JavaScript bridge's thread, the
 * download service, the network, a microphone, media info for the files played and a print
 * spooler. It delivers the page actions given on the command line in order and prints every
 * javascript: call the app makes to the page, every page load, alert and print job.
 *
 * Actions: "ios:..." URLs; JavaScript-interface calls such as
 * Android.processNativeCall('ios:loginSubmit:amy', 'reading1') ($token stands for the token the
 * page was given); network:off and network:on; back (the Back key); keyboard:open and
 * keyboard:close (the soft keyboard covers half of the window, then leaves it);
 * wait:MILLISECONDS; obb:FILE (copies a file into the app's expansion folder,
 * Android/obb/PACKAGE/); restart (the app is opened again).
 */
public class Launcher {
	static final long STEP_MS = 20, QUIET_MS = 300, LIMIT_MS = 120000;

	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	static final Map<DownloadManager.Request, Long> downloads = new HashMap<>();
	static final List<Thread> bridgeCalls = new ArrayList<>();
	static MainActivity activity;
	static NetworkInfo network;
	static String token = "";

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		if (System.getProperty("bookshelf.service") == null) {
			try {
				BookshelfService service = new BookshelfService(new File("stubs/service/students.json"), 0);
				System.setProperty("bookshelf.service", service.address());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("launcher.actions", String.join("\n", args));
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void run() throws Exception {
			print(start());
			for (String action : System.getProperty("launcher.actions").split("\n")) {
				if (!action.isEmpty()) {
					System.out.println("> " + action);
					print(perform(action));
				}
			}
		}

		private static void print(List<String> lines) {
			for (String line : lines) {
				System.out.println("  " + line);
			}
		}
	}

	/** Starts MainActivity as the launcher does and waits for it to settle. */
	public static List<String> start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CloseGuard.setReporter((message, allocationSite) -> Log.w("CloseGuard", message, allocationSite));
		ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
			return file.isFile() ? new ShadowMediaPlayer.MediaInfo(mp3Millis(file), 0) : null;
		});
		if (network == null) {
			network = connectivity().getActiveNetworkInfo();
		}
		int from = events.size();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(0);
		return since(from);
	}

	/** Performs one action as the page or the device would, then lets the app settle. */
	public static List<String> perform(String action) throws Exception {
		int from = events.size();
		long waitMs = 0;
		if (action.startsWith("ios:")) {
			WebView view = activity.webView;
			if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, action)) {
				view.loadUrl(action);
			}
		} else if (action.startsWith("network:")) {
			shadowOf(connectivity()).setActiveNetworkInfo(action.equals("network:on") ? network : null);
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		} else if (action.equals("back")) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (action.startsWith("keyboard:")) {
			// here the window's visible frame is the display's: the keyboard takes half of it
			View content = activity.findViewById(android.R.id.content);
			int height = content.getRootView().getHeight();
			shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(action.equals("keyboard:open") ? height / 2 : height);
			content.getViewTreeObserver().dispatchOnGlobalLayout();
		} else if (action.equals("restart")) {
			start();
		} else if (action.startsWith("wait:")) {
			waitMs = Long.parseLong(action.substring(5));
		} else if (action.startsWith("obb:")) {
			File file = new File(action.substring(4));
			File obb = new File(Environment.getExternalStorageDirectory(),
					"Android/obb/" + activity.getPackageName() + "/" + file.getName());
			obb.getParentFile().mkdirs();
			Files.copy(file.toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			callInterface(action.replace("$token", token));
		}
		settle(waitMs);
		return since(from);
	}

	// a JavaScript-interface call, made on the bridge's own thread as a WebView makes it
	private static void callInterface(String call) throws Exception {
		Matcher m = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)").matcher(call.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("not a page action: " + call);
		}
		Object target = shadowOf(activity.webView).getJavascriptInterface(m.group(1));
		JSONArray args = new JSONArray("[" + m.group(3) + "]");
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(m.group(2)) && method.getParameterCount() == args.length()
					&& method.isAnnotationPresent(JavascriptInterface.class)) {
				Object[] values = new Object[args.length()];
				for (int i = 0; i < values.length; i++) {
					values[i] = method.getParameterTypes()[i] == int.class ? args.getInt(i) : args.getString(i);
				}
				Thread bridge = new Thread(() -> {
					try {
						method.invoke(target, values);
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
				}, "JavaBridge");
				bridgeCalls.add(bridge);
				bridge.start();
				return;
			}
		}
		throw new IllegalArgumentException("no such JavaScript interface method: " + call);
	}

	/**
	 * Lets time pass (at least atLeastMs) until the main looper, the app's background work and its
	 * calls to the page have been quiet for a while. The looper's clock moves with real time.
	 */
	public static void settle(long atLeastMs) throws Exception {
		long start = System.currentTimeMillis(), quietSince = start, tick = start;
		int seen = events.size();
		while (true) {
			long now = System.currentTimeMillis();
			shadowMainLooper().idleFor(Duration.ofMillis(now - tick));
			tick = now;
			boolean busy = downloadService() | appThreadsBusy() | events.size() != seen;
			seen = events.size();
			if (busy) {
				quietSince = now;
			}
			if (now - start >= atLeastMs && now - quietSince >= QUIET_MS || now - start > LIMIT_MS) {
				return;
			}
			Thread.sleep(STEP_MS);
		}
	}

	private static boolean appThreadsBusy() {
		bridgeCalls.removeIf(thread -> !thread.isAlive());
		if (!bridgeCalls.isEmpty() || activity.webViewThread != null && activity.webViewThread.isAlive()) {
			return true;
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("AsyncTask") && thread.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The device's download service: a newly queued request runs for a second, then its address is
	 * fetched into its destination, it is marked successful (or failed) and ACTION_DOWNLOAD_COMPLETE
	 * goes out with its id.
	 */
	private static boolean downloadService() throws IOException {
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadow = shadowOf(manager);
		Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getField(shadow, "requestMap");
		boolean busy = false;
		for (Map.Entry<Long, DownloadManager.Request> entry : new ArrayList<>(requests.entrySet())) {
			ShadowDownloadManager.ShadowRequest request = shadowOf(entry.getValue());
			if (request.getStatus() == 0) {
				request.setStatus(DownloadManager.STATUS_RUNNING);
				downloads.put(entry.getValue(), System.currentTimeMillis());
			} else if (request.getStatus() != DownloadManager.STATUS_RUNNING) {
				continue;
			} else if (System.currentTimeMillis() - downloads.get(entry.getValue()) >= 1000) {
				request.setStatus(fetch(request.getUri().toString(), new File(request.getDestination().getPath()))
						? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
				activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
						.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) entry.getKey()));
			}
			busy = true;
		}
		return busy;
	}

	private static boolean fetch(String url, File destination) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return false;
		}
		destination.getParentFile().mkdirs();
		try (InputStream in = connection.getInputStream()) {
			Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return true;
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static List<String> since(int from) {
		synchronized (events) {
			return new ArrayList<>(events.subList(from, events.size()));
		}
	}

	static void event(String line) {
		events.add(line);
	}

	/** A microphone hearing a 440 Hz tone, handing over samples as fast as they are spoken. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		final int rate;
		long startedNanos = -1, delivered = 0;

		Microphone(int rate) {
			this.rate = rate;
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			if (startedNanos < 0) {
				startedNanos = System.nanoTime();
			}
			while ((System.nanoTime() - startedNanos) * rate / 1_000_000_000L < delivered + size) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return 0;
				}
			}
			for (int i = 0; i < size; i++) {
				data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (delivered + i) / rate));
			}
			delivered += size;
			return size;
		}
	}

	/** The playing time of an MPEG audio layer III file, from its frame headers. */
	static int mp3Millis(File file) {
		byte[] b;
		try {
			b = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		int[] kbps1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
		int[] kbps2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
		int[][] rates = { { 11025, 12000, 8000 }, { 0, 0, 0 }, { 22050, 24000, 16000 }, { 44100, 48000, 32000 } };
		double millis = 0;
		int i = 0;
		if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
		}
		while (i + 4 <= b.length) {
			int version = (b[i + 1] >> 3) & 3, bitrate = (b[i + 2] >> 4) & 15, rate = (b[i + 2] >> 2) & 3;
			if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe6) == 0xe2 && bitrate > 0 && bitrate < 15
					&& rate < 3 && version != 1) {
				int samples = version == 3 ? 1152 : 576;
				int kbps = version == 3 ? kbps1[bitrate] : kbps2[bitrate];
				millis += samples * 1000.0 / rates[version][rate];
				i += samples / 8 * kbps * 1000 / rates[version][rate] + ((b[i + 2] >> 1) & 1);
			} else {
				i++;
			}
		}
		return (int) millis;
	}

	/** A WebView as a device has it: scripts run in the page, pages load and call back. */
	@Implements(WebView.class)
	public static class DeviceWebView extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			if (url.startsWith("javascript:")) {
				if (url.startsWith("javascript:iosSubmitFunction(")) {
					try {
						token = new JSONObject(url.substring(29, url.length() - 1)).getJSONObject("data")
								.getString("token");
					} catch (JSONException e) {
						// a refused sign-in carries no token
					}
				}
				event(url);
				return;
			}
			event("load: " + url);
			performSuccessfulPageLoadClientCallbacks();
			super.loadUrl(url);
		}

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
				String encoding, String historyUrl) {
			event("load: " + mimeType + " data");
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	@Implements(AlertDialog.class)
	public static class DeviceAlertDialog extends ShadowAlertDialog {
		@Override
		@Implementation
		public void show() {
			super.show();
			event("alert: " + getMessage());
		}
	}

	/** The device's print spooler takes the job. */
	@Implements(PrintManager.class)
	public static class DevicePrintManager {
		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
				PrintAttributes attributes) {
			event("print: " + printJobName);
			return null;
		}
	}
}
