/*
 * Hosts a WebView app for reading books, doing activities and making recordings, and connects its
 * page scripts to native storage, networking and printing. onCreate first sets PATH and creates
 * the student record and managers in checkUserDb. checkForBaseFiles then unpacks the bundled asset
 * zip when needed and loads student_home.html into the WebView. Page calls reach
 * processNativeCall, and each save is stored in the database as a pending request before it is
 * sent. processHTTPResult handles each reply on the UI thread, deletes confirmed rows and updates
 * the page through javascript: URLs. The flags currentReqPending, flushingRequests and
 * updateStudentData, with the in-memory sentPendingRequests list, keep flushPendingRequests from
 * sending a row twice.
 */
package com.peldevia.classics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.peldevia.classics.data.DbManager;
import com.peldevia.classics.data.DnloadManager;
import com.peldevia.classics.data.PendingRequest;
import com.peldevia.classics.data.Student;
import com.peldevia.classics.network.NetworkReqManager;
import com.peldevia.classics.utils.DataLoaderFragment;
import com.peldevia.classics.utils.GAnalyticsHelper;
import com.peldevia.classics.utils.RecMicToMp3;
import com.peldevia.classics.utils.SplashScreenFragment;
import com.peldevia.classics.utils.SynchronousJavascriptInterface;
import com.peldevia.classics.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives progress and completion callbacks from the data-loader fragment, which drive the
 * splash screen.
 */
public class MainActivity extends Activity implements
		DataLoaderFragment.ProgressListener {
	
	public static final String PREFS_NAME = "bookshelf";
	/**
	 * Both tags let a recreated activity find its retained loader and splash fragments again
	 * through findFragmentByTag, so it does not add duplicates.
	 */
	private static final String TAG_DATA_LOADER = "dataLoader";
	private static final String TAG_SPLASH_SCREEN = "splashScreen";

	/**
	 * Set in checkUserDb to the app's external files directory with a trailing slash. Every asset
	 * and download path in this class is built by appending to it, so it must be set before
	 * checkForBaseFiles or unpackZip runs.
	 */
	public static String PATH ;
	public static String PACKAGE_NAME;
	/**
	 * Filled from the package versionCode in initUI, so it reads 0 until initUI has run.
	 */
	public static int VERSION;
	public static long COMPRESSED_LENGTH;
	
	
	/**
	 * A screen-dim lock acquired in onCreate and onResume and released in onPause, which keeps the
	 * screen on while the activity is in front.
	 */
	protected PowerManager.WakeLock mWakeLock;
	
	public DataLoaderFragment mDataLoaderFragment;
	private SplashScreenFragment mSplashScreenFragment;
	public DnloadManager dnLoadManager;
	public DbManager dbManager;
	public NetworkReqManager networkReqManager;
	public RecMicToMp3 recorder;
	/**
	 * Requests already handed to the network manager in this process. flushPendingRequests skips
	 * any database row that matches one by reqid and type, and each result handler removes its
	 * entry through removeSentPRequest.
	 */
	public List<PendingRequest> sentPendingRequests;
	
	public SynchronousJavascriptInterface jsInterface;
	public JavaScriptHandler jsHandler;
	protected Thread webViewThread;

	/**
	 * Static, so finishAll can reach every live instance. Each instance adds itself in onCreate
	 * and removes itself in onDestroy.
	 */
	private static ArrayList<Activity> activities = new ArrayList<Activity>();
	
	protected WebView webView;
	protected FrameLayout webViewPlaceholder;
	
	public Student student;
	protected String appName;
	private ProgressDialog progress;
	/**
	 * Cleared when a student-data reply arrives in processGetStudentDataResult.
	 */
	public  Boolean isLibUpdating = false;
	/**
	 * Set when flushPendingRequests resends a row, and cleared when no pending rows remain or
	 * after a login reply.
	 */
	public  Boolean flushingRequests = false;
	/**
	 * Asks for a fresh student-data download once the pending queue is empty. processHTTPResult
	 * checks it after every reply, and flushPendingRequests checks it when there is nothing to
	 * send.
	 */
	public  Boolean updateStudentData = false;
	/**
	 * True while a user-started send (attempt 0) awaits its reply. While it is set,
	 * flushPendingRequests returns without sending anything.
	 */
	public  Boolean currentReqPending = false;
	public  Boolean firstRun = true;
	
	/**
	 * Book-history JSON built by loaderTask. It is reset to an empty string once it has been
	 * pushed into the page.
	 */
	public String firstPageJSON = "";
	/**
	 * Holds the offscreen print WebView while its HTML loads, and is cleared once the print job
	 * has been created.
	 */
	private WebView mWebView;
	public boolean firstPageLoaded = false;
	/**
	 * True only while loaderTask queries the database. flushPendingRequests retries every 400 ms
	 * until it drops back to false.
	 */
	private boolean gettingFirstPageJSON;
	
	/**
	 * These three hold the most recently parsed activity, reading-time and revision payloads.
	 */
	private JSONObject activityJson;
	private JSONObject readingJson;
	private JSONObject revJson;
	

	/**
	 * The order of the calls matters. checkUserDb sets PATH and creates student, dbManager and the
	 * other managers. checkForBaseFiles uses PATH and either builds the WebView or starts the
	 * unpack thread. The student token then decides whether a data loader and splash screen are
	 * needed. When a retained loader has already finished, onCreate returns early and does not
	 * register the keyboard listener.
	 */
	@SuppressLint("Wakelock")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		GAnalyticsHelper.initGA(this);	
		activities.add(this);
		this.appName = this.getResources().getString(R.string.app_name);
		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"SunshineClassics2015");
        // start the wakelock

		mWakeLock.acquire();

		// Asks for microphone access at runtime before any recording can start.
		requestRecordAudioPermission();
		
		// Must run before checkForBaseFiles, because it sets PATH.
		checkUserDb();
		checkForBaseFiles();

		// An empty token means no one is logged in, so no data loader or splash screen is started.
		if (student.token.isEmpty()) {
			firstRun = false;
		} else {
			FragmentManager fragmentManager = getFragmentManager();
			mDataLoaderFragment = (DataLoaderFragment) fragmentManager
					.findFragmentByTag(TAG_DATA_LOADER);
			// A fresh loader is wired to this activity and starts loading before it is committed.
			// A retained loader is reused as it is.
			if (mDataLoaderFragment == null) {

				mDataLoaderFragment = new DataLoaderFragment();
				mDataLoaderFragment.setActivity(this);
				mDataLoaderFragment.setProgressListener(this);
				mDataLoaderFragment.startLoading();

				fragmentManager.beginTransaction()
						.add(mDataLoaderFragment, TAG_DATA_LOADER).commit();
				


			} else if (checkCompletionStatus()) {
				super.onCreate(savedInstanceState);
				return;
			}
			// Data is loading, display the loading fragment
			mSplashScreenFragment = (SplashScreenFragment) fragmentManager
					.findFragmentByTag(TAG_SPLASH_SCREEN);
			if (mSplashScreenFragment == null) {
				mSplashScreenFragment = new SplashScreenFragment();
				fragmentManager
						.beginTransaction()
						.add(android.R.id.content, mSplashScreenFragment,
								TAG_SPLASH_SCREEN).commit();
			}
			
		}

		
		// Detects the soft keyboard by comparing the visible frame with the root view height on
		// every layout pass, and tells the page about it on KitKat and later.
		final View activityRootView = findViewById(android.R.id.content);

		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						activityRootView.getWindowVisibleDisplayFrame(r);

						int screenHeight = activityRootView.getRootView()
								.getHeight();

						// r.bottom is the position above soft keypad or device
						// button.
						// if keypad is shown, the r.bottom is smaller than that
						// before.
						int keypadHeight = screenHeight - r.bottom;

						Log.i("sunshine", "keyboard shown " + keypadHeight);

						if (keypadHeight > screenHeight * 0.20) {
							// keyboard is opened
							Log.i("sunshine", "keyboard is opened new");
							// Exceptions are swallowed, for example when a layout pass runs before
							// initUI has assigned webView on the first run.
							try {
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
									webView.loadUrl("javascript:onAndroidKeyboardOpen("+android.os.Build.VERSION.SDK_INT+")");
								}
							} catch (Exception e) {
							}
						} else {
							// keyboard is closed
							Log.i("sunshine", "keyboard is closed new");
							try {
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
									webView.loadUrl("javascript:onAndroidKeyboardClose("+android.os.Build.VERSION.SDK_INT+")");
								}
							} catch (Exception e) {
							}
						}
					}
				});
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Runtime permissions only apply above Lollipop. Request code 1 is the value matched in
	 * onRequestPermissionsResult.
	 */
	private void requestRecordAudioPermission() {

	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
	        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
	        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
	        	 // Permissions have not been granted.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.RECORD_AUDIO},
	                    1);
	    	}
	    }
	}
	
	/**
	 * Both branches are empty, so granting or denying the microphone changes nothing here.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
            	
            } else {
                // permission denied
            }
            return;
        }
        }
    }
	
	/**
	 * Builds the book-history JSON, with gettingFirstPageJSON set around the query so
	 * flushPendingRequests waits for it. When the page has already loaded, the JSON is posted to
	 * it on the UI thread and the loader is marked complete. Otherwise the JSON stays in
	 * firstPageJSON. isComplete is set before the posted runnable runs.
	 */
	public void loaderTask(){
		gettingFirstPageJSON = true;
		firstPageJSON = dbManager.getBookHistorybookRecords(student);
		gettingFirstPageJSON = false;
		if(firstPageLoaded){
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:iosSubmitFunction(" + firstPageJSON + ")");
					firstPageJSON = "";
				}
			});
			mDataLoaderFragment.isComplete = true;
			firstRun = false;
		}
	}
	

	
	/**
	 * Passes loader progress on to the splash fragment.
	 */
	@Override
	public void onProgressUpdate(int percent) {
		mSplashScreenFragment.setProgress(percent);
	}

	/**
	 * Either finishes up a loader that completed while the activity was stopped, or reattaches
	 * this activity as its progress listener.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (mDataLoaderFragment != null) {
			checkCompletionStatus();
		}
	}

	/**
	 * Detaches the listener so a stopped activity gets no progress calls. onStart reattaches it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mDataLoaderFragment != null) {
			mDataLoaderFragment.removeProgressListener();
		}
	}

	/**
	 * The result value is ignored. Dropping mDataLoaderFragment stops onStart from checking the
	 * loader again.
	 */
	@Override
	public void onCompletion(Double result) {
		firstRun = false;
		if (mSplashScreenFragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().remove(mSplashScreenFragment)
					.commit();
		}
		mDataLoaderFragment = null;

	}
	
	/**
	 * When the loader has a result, this runs onCompletion and then looks the splash screen up by
	 * tag again, which also covers a recreated activity whose field does not yet point at it.
	 * Otherwise it re-registers the listener that onStop removed. Returns whether loading had
	 * finished.
	 */
	private boolean checkCompletionStatus() {
		if (mDataLoaderFragment.hasResult()) {
			onCompletion(mDataLoaderFragment.getResult());
			FragmentManager fragmentManager = getFragmentManager();

			mSplashScreenFragment = (SplashScreenFragment) fragmentManager
					.findFragmentByTag(TAG_SPLASH_SCREEN);

			if (mSplashScreenFragment != null) {
				fragmentManager.beginTransaction()
						.remove(mSplashScreenFragment).commit();
			}
			return true;
		}
		mDataLoaderFragment.setProgressListener(this);
		return false;
	}
	
    /**
     * Deletes depth-first, because File.delete fails on a directory that still has children. The
     * return values of delete are ignored.
     */
    void DeleteRecursive(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory())
	    	for (File child : fileOrDirectory.listFiles())
	    		DeleteRecursive(child);
	    fileOrDirectory.delete();

	}
    
    
    /**
     * Moves book and revision folders from the www/root layout into www/downloads. Any entry that
     * cannot be renamed is deleted instead, so nothing is left behind under www/root.
     */
    public void transferV1Files()
    {
    	String path = PATH+"www/root/books";
        File folder = new File(path);
        File[] listOfFiles = folder.listFiles(); 

        if(listOfFiles!=null)
        {
	        for (File file : listOfFiles)
	        {
	            if (!file.renameTo(new File(PATH+"www/downloads/books/"+file.getName())))
	            DeleteRecursive(file);
	        }
        }
        
    	path = PATH+"www/root/RevisionActivity/revision";
        folder = new File(path);
        listOfFiles = folder.listFiles(); 

        if(listOfFiles!=null)
        {
	        for (File file : listOfFiles)
	        {
	            if (!file.renameTo(new File(PATH+"www/downloads/revision/"+file.getName())))
	            DeleteRecursive(file);
	        }
        }
        
    	// The js, css, images and top-level student_home.html are removed only when a www/root
    	// directory was present.
    	folder = new File(PATH+"www/root");
    	
    	if(folder.exists())
    	{
    		DeleteRecursive(folder);
    		
    		folder = new File(PATH+"www/js");
    		if(folder.exists())
    			DeleteRecursive(folder);
    		folder = new File(PATH+"www/css");
    		if(folder.exists())
    			DeleteRecursive(folder);
    		folder = new File(PATH+"www/images");
    		if(folder.exists())
    			DeleteRecursive(folder);

    		File folder2 = new File(PATH+"www/student_home.html");
    		if(folder2.exists())
    			folder2.delete();
    	}
    	
    }
	
	/**
	 * Unpacks the bundled zip when either the engine marker v8.txt or engine/student_home.html is
	 * missing. Otherwise it builds the UI and loads the home page right away. Unpacking runs on a
	 * background thread behind a non-cancelable progress dialog, and initUI then runs back on the
	 * UI thread. If storage is not writable or unpacking fails, an alert is shown and the process
	 * exits.
	 */
	public void checkForBaseFiles()
	{
		if(Utils.isExternalStorageWritable()) 
		{
			// A missing marker forces a fresh unpack even when the home page already exists, so an
			// install without this marker gets the current assets.
			File check = new File(PATH+"www/engine/v8.txt");
			boolean startFirstRun = ! check.exists();
			
			check = new File(PATH+"www/engine/student_home.html");
			boolean checkFail = ! check.exists();
			
			if(checkFail || startFirstRun)
			{
				progress = new ProgressDialog(MainActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			    progress.setTitle("Please Wait ...");
			    progress.setMessage("Setting up Sunshine Classics for first run ...");
			    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			    progress.setProgress(0);
			    progress.setMax(100);
			    progress.setCancelable(false);
			    progress.show();
			    
				// unpackZip and transferV1Files run on this thread. Only the UI work is posted
				// back to the UI thread.
				webViewThread = new Thread() {
					public void run() {
						if (unpackZip()) {
							transferV1Files();
							// Storage is checked again after the long unpack. If it was unmounted
							// in the meantime, no UI is built.
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								MainActivity.this.runOnUiThread(new Runnable() {

									@Override
									public void run() {

										initUI();

										webView.loadUrl("file://" + PATH+ "www/engine/student_home.html");
									}
								});
							}
						}
						else
						{
							MainActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Utils.showAlert(MainActivity.this, "Error setting up files for Sunshine Classics.\n" +
											" Please make sure your device has atleast 30mb free external storage space " +
											"available and relaunch the application.\n" +
											" Please make sure your storage is not mounted to a computer.");
									System.exit(0);
								}
							});
						}
					}
				};
				
				webViewThread.start();
			}
			else
			{
				// The files are already in place, so the UI is built and loaded directly on the
				// calling thread.
				initUI();
				webView.loadUrl("file://" + PATH+ "www/engine/student_home.html");
			}			
		}
		else
		{
			// External storage cannot be written, so the app cannot continue.
			Utils.showAlert(MainActivity.this, "Error setting up files for Sunshine Classics.\n" +
					" Please make sure your device has atleast 30mb free external storage space " +
					"available and relaunch the application.\n" +
					" Please make sure your storage is not mounted to a computer.");
			System.exit(0);
		}
	}
	
	
	/**
	 * Sets PATH before anything else uses it, loads the saved student, then creates the database,
	 * download, network and recorder managers that the rest of the class relies on.
	 */
	private void checkUserDb(){

		PATH = this.getExternalFilesDir(null).getAbsolutePath() + "/";
		student = new Student(this);
		student.load();
		
		dbManager = new DbManager(this.getBaseContext());
		dnLoadManager = new DnloadManager(this);
		networkReqManager = new NetworkReqManager(this);
		sentPendingRequests = new LinkedList<PendingRequest>();
		recorder = new RecMicToMp3(this, PATH, 44100);
		
		if(!student.token.isEmpty())
		{
		}
		
	}


	
	/**
	 * Replaces the default back action with a confirmation. Only Yes finishes the activity, and
	 * the dialog cannot be cancelled.
	 */
	@Override
	public void onBackPressed() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				new AlertDialog.Builder(MainActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
						.setMessage("Are you sure you want to exit?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										finish();

									}
								}).setNegativeButton("No", null).show();
			}
		});
	}

	/**
	 * Wake locks are reference-counted by default, so each acquire needs a matching release.
	 * Pausing releases the single acquire.
	 */
	@Override
	protected void onPause() {

		mWakeLock.release();
		super.onPause();
	}

	/**
	 * onCreate has already acquired the lock before the first onResume, so the isHeld check keeps
	 * the count at one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!mWakeLock.isHeld())
			mWakeLock.acquire();
	}



	

	/**
	 * The message doubles the required size. For example, req 15 and aval 10 show Available 10MB
	 * and Required 30MB. Pressing Yes finishes the activity.
	 */
	public void lowMemorySpaceDialog(int req, int aval) {
		new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle("Alert")
				.setMessage(
						"Not enough memory, Insert sdcard!!!" + " \n"
								+ " Available Space : " + aval + "MB" + " \n"
								+ " Required Space : " + (req * 2) + "MB")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						finish();

					}
				}).show();

	}

	/**
	 * Inflates the layout, switches file-URL universal access off and allows media to play without
	 * a gesture where the platform supports it, then enables JavaScript and file access. It
	 * registers both JavaScript bridges, the clients and the connectivity receiver, and reads the
	 * version code.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	protected void initUI() {

		setContentView(R.layout.activity_main);

		webView = (WebView) findViewById(R.id.webViewPlaceholder);

	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
	    {
		    // This setter exists only on Jelly Bean and later, so it is looked up by reflection.
		    // getMethod throws NoSuchMethodException rather than returning null when it is
		    // missing.
		    Class cls = webView.getSettings().getClass();
		    try 
		    {
		    	Method method = cls.getMethod("setAllowUniversalAccessFromFileURLs", new Class[] { boolean.class });
		    
		    	if( method!=null )
		    	{
		    		try {
		    			method.invoke( webView.getSettings(), false);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
		    	}
		    } catch (NoSuchMethodException e) {
					e.printStackTrace();
			}
	    	
	    }
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
	    }
		
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		webView.getSettings().setLoadsImagesAutomatically(true);
		
		// The page reaches native code through these two objects. jsInterface is registered under
		// its own name, and jsHandler under "JavaScriptHandler".
		jsInterface = new  SynchronousJavascriptInterface(this, this.webView);
		webView.addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());
		

		jsHandler = new JavaScriptHandler(this, webView, this);
		webView.addJavascriptInterface(jsHandler, "JavaScriptHandler");

		webView.setWebViewClient(new AppWebViewClient(this));
		webView.setWebChromeClient(new AppWebChromeClient());
		
		// The receiver is registered only here, which is why onDestroy wraps unregisterReceiver in
		// a try.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(NetworkChangeReceiver, filter);
		

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Multiplies available blocks by block size as a long to avoid int overflow, then truncates to
	 * whole mebibytes. For example, 3,000,000 bytes gives 2.
	 */
	public long FreeMemory() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long bytesAvailable = (long) stat.getAvailableBlocks()
				* stat.getBlockSize();
		long megAvailable = bytesAvailable / 1048576;

		return megAvailable;
	}

	public long TotalMemory() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		long bytesTotal = (long) stat.getBlockCount()
				* stat.getBlockSize();
		long megTotal = bytesTotal / 1048576;

		return megTotal;
	}

	/**
	 * Each total is truncated before subtracting. For example, 10.5 MiB total and 2.9 MiB free
	 * give 10 - 2 = 8, although 7.6 MiB are used.
	 */
	public long BusyMemory() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		long bytesTotal = (long) stat.getBlockCount()
				* stat.getBlockSize();
		long megTotal = bytesTotal / 1048576;

		long bytesAvailable = (long) stat.getAvailableBlocks()
				* stat.getBlockSize();
		long megAvailable = bytesAvailable / 1048576;

		long busy = megTotal - megAvailable;
		return busy;
	}

	/**
	 * Streams each entry of the asset zip into PATH, creating directories for directory entries
	 * and writing files in 64 KB chunks. A file's parent directory must already exist, or
	 * FileOutputStream throws and the method returns false. Progress is the running sum of
	 * compressed entry sizes against a fixed 9,000,000. It only changes when a new entry starts,
	 * so lastcompletedPer limits updates to one per entry.
	 */
	private boolean unpackZip() {
		progress.setProgress(0);
		progress.setMax(100);
		
		float totalCompressed  = 0;
		
		String name;
		InputStream is;
		BufferedInputStream bis;
		FileOutputStream fos;
		AssetManager assetManager;
		float percentCompleted,lastcompletedPer;
		
		lastcompletedPer = -1;
		
		ZipInputStream zis;
		String currentName = "com.peldevia.classics.zip";
		byte[] buffer = new byte[65536]; // 64KB

		assetManager = getResources().getAssets();
		
		
		try {
			is = assetManager.open(currentName);
			bis = new BufferedInputStream(is);
			zis = new ZipInputStream(bis);

			ZipEntry ze;

			while ((ze = zis.getNextEntry()) != null) {				
				name = ze.getName();
				totalCompressed += ze.getCompressedSize();
				if (ze.isDirectory()) {
					File fmd = new File(PATH + name);
					fmd.mkdirs();
					continue;
				}
				
				
				fos = new FileOutputStream(PATH + name);
				int bytecount = 0;
				while ((bytecount = zis.read(buffer)) != -1) {
					fos.write(buffer,0,bytecount);
					// progress is measured against an estimated total compressed size
					percentCompleted = 100*totalCompressed/9000000;
					if(lastcompletedPer!=percentCompleted)
					{
						progress.setProgress( (int)percentCompleted);
						if((int)percentCompleted >= 99)
						{
							progress.setProgress(100);
							progress.dismiss();
						}
						lastcompletedPer = percentCompleted;
					}
				}				
				fos.close();
				zis.closeEntry();
			}

			zis.close();
			progress.dismiss();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Interrupts the unpack thread and unregisters the receiver, which may never have been
	 * registered if initUI did not run. It then stops downloads, the recorder and the handler, and
	 * drops this instance from the static list. System.exit then ends the whole process after
	 * teardown.
	 */
	@Override
	public void onDestroy() {
		if(webViewThread!=null)
		{
			webViewThread.interrupt();
		}
		try {
			this.unregisterReceiver(NetworkChangeReceiver);
	    } catch (Exception e) {
	    }
		dnLoadManager.onDestroy();
		recorder.onDestroy();
		if (jsHandler != null)
			jsHandler.destroy();
		
		activities.remove(this);
		super.onDestroy();
		
		System.exit(0);
	}

	/**
	 * Calls finish on every tracked instance.
	 */
	public static void finishAll() {
		for (Activity activity : activities) {
			activity.finish();
		}
	}

	// -------------------------------

	public Boolean getLoginStatus() {
		// Logged in means a non-empty token. logoutStudent resets it to empty.
		if (student.token.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	
	
	/**
	 * Updates are forwarded only while the bookshelf page is shown. JSONObject.quote turns the id
	 * into an escaped JS string literal, so abc"1 becomes "abc\"1".
	 */
	public void updateDnloadProgress(int progress, String id,
			int done) {
		if (this.isWebViewOnBookshelfPage())
			webView.loadUrl("javascript:returnDownloadProgress(" + progress + ","
					+ JSONObject.quote(id) + "," + done + ")");
	}


	/**
	 * An empty reply is treated as no connection. Success is recognised only by the exact message
	 * "Login Successful.". The student fields are then saved, books and revisions are merged into
	 * the database, and the page is told the user is logged in and given the book list. Any other
	 * reply is passed to the page unchanged, and any parse or key error shows the connection
	 * alert.
	 */
	public void processLoginResult(String result) {

		if (result.isEmpty()) {
			webView.loadUrl("javascript:checkInternetConnection()");
			Utils.showAlert(this, Constants.IC_ALERT);
		} else {
			try {
				final JSONObject jresult = new JSONObject(result);
				if (jresult.getString("message").equals("Login Successful.")) {
					
					JSONObject jsonData = jresult.getJSONObject("data");
					student.token = jsonData.getString("token");
					student.username = jsonData.getString("username");
					student.group = jsonData.getString("group");
					student.level = jsonData.getString("level");
					student.sclass = jsonData.getString("class");
					student.sname = jsonData.getString("name");
					student.student_id = jsonData.getInt("student_id");

					student.save();

					
					JSONArray jArrBooks = jsonData.getJSONArray("books");
					JSONArray jArrRev = jsonData.getJSONArray("revisions");

					dbManager.insertIntoBookHistory(jArrBooks, student.student_id);					
					dbManager.insertIntoActivityHistory(jArrRev, student.student_id);
					
					//Update JS
					webView.loadUrl("javascript:loggedInCheck(1)");
					webView.loadUrl("javascript:iosSubmitFunction("+dbManager.getBookHistorybookRecords(student) + ")");
					GAnalyticsHelper.sendScreen(Constants.SCREEN_BOOKSHELF);
					
				} else {
					//post the login-error result back to the webview
					webView.loadUrl("javascript:iosSubmitFunction("+jresult.toString() + ")");
				}

			} catch (Exception e) {
				webView.loadUrl("javascript:checkInternetConnection()");
				Utils.showAlert(this, Constants.IC_ALERT);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The update flag is cleared and the list refreshed before parsing. A deleted or expired
	 * account forces a logout, any other error is ignored, and on success the data is merged and
	 * pushed to the page when the bookshelf is shown.
	 */
	public void processGetStudentDataResult(String result) {
		isLibUpdating = false;
		webView.loadUrl("javascript:refreshBookListScreen()");
		
		//-----------------------------------
		try {
			final JSONObject jresult = new JSONObject(result);
			Boolean error = jresult.getBoolean("error");
			String code = jresult.getString("responsecode");
			if (error && (code.equals(Constants.RESPONSE_DEL) || code.equals(Constants.RESPONSE_EXP))) {
				this.logoutStudent(true, code);
			} else if (!error) {
				JSONObject json = jresult.getJSONObject("data");
				JSONArray jArrBooks = json.getJSONArray("books");
				JSONArray jArrRev = json.getJSONArray("revisions");

				dbManager.insertIntoBookHistory(jArrBooks, student.student_id);
				dbManager.insertIntoActivityHistory(jArrRev, student.student_id);
				
				if (this.isWebViewOnBookshelfPage())
					webView.loadUrl("javascript:iosSubmitFunction("+dbManager.getBookHistorybookRecords(student)+ ")");
			}

		} catch (Exception e) {
			webView.loadUrl("javascript:checkInternetConnection()");
			Utils.showAlert(this, Constants.IC_ALERT);
			e.printStackTrace();
		}
	}

	/**
	 * The in-flight entry is removed first, so a failed request can be resent by a later flush.
	 * The database row is deleted only on success. Alerts appear only for attempt 0, the
	 * user-started send, while flush retries use attempt 1 and stay silent.
	 */
	public void processActResult(String result, int attempt, String pid) {
		webView.loadUrl("javascript:onDatabaseUpdate()");
		removeSentPRequest(pid, Constants.PREQ_ACT);
		if (result.isEmpty()) {
			if (attempt == 0)
				Utils.showAlert(this, Constants.IC_ALERT_SAVE);
		} else {

			try {
				final JSONObject jresult = new JSONObject(result);
				// Comparing with "true" works whether the server sends a JSON boolean or a string,
				// because getString converts the value to text.
				String error = jresult.getString("error");
				String code = jresult.getString("responsecode");
				if (error.equals("true") && (code.equals(Constants.RESPONSE_DEL) || code.equals(Constants.RESPONSE_EXP))) {
					this.logoutStudent(true, code);
				} else if (error.equals("true")) {
					if (attempt == 0)
						Utils.showAlert(this, Constants.IC_ALERT_SAVE);
					
				} else {
					dbManager.delPendingRequest(pid,Constants.PREQ_ACT,student.student_id);
					if (attempt == 0)
						Utils.showAlert(this, Constants.SUC_SAVE);
				}

			} catch (Exception e) {
				if (attempt == 0)
					Utils.showAlert(this, Constants.IC_ALERT_SAVE);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same steps as processActResult but never shows an alert. An empty or error reply
	 * leaves the row in the database for the next flush.
	 */
	public void processReadTimeResult(String result, int attempt, String pid) {
		webView.loadUrl("javascript:onDatabaseUpdate()");
		removeSentPRequest(pid, Constants.PREQ_READ);
		if (result.isEmpty()) {
		} else {

			try {
				final JSONObject jresult = new JSONObject(result);
				String error = jresult.getString("error");
				String code = jresult.getString("responsecode");

				if (error.equals("true")
						&& (code.equals(Constants.RESPONSE_DEL) || code.equals(Constants.RESPONSE_EXP))) {
					this.logoutStudent(true, code);
				} else if (error.equals("true")) {
				} else {
					dbManager.delPendingRequest(pid,Constants.PREQ_READ,student.student_id);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drawing revisions, whose pid contains "r_draw_", never show an alert. Other revisions behave
	 * like processActResult.
	 */
	public void processRevResult(String result, int attempt, String pid) {
		removeSentPRequest(pid, Constants.PREQ_REV);
		webView.loadUrl("javascript:onDatabaseUpdate()");
		if (result.isEmpty()) {
			if (attempt == 0 && ! pid.contains("r_draw_"))
				Utils.showAlert(this, Constants.IC_ALERT_SAVE);
		} else {
			try {
				final JSONObject jresult = new JSONObject(result);
				String error = jresult.getString("error");
				String code = jresult.getString("responsecode");
				if (error.equals("true")
						&& (code.equals(Constants.RESPONSE_DEL) || code.equals(Constants.RESPONSE_EXP))) {
					this.logoutStudent(true, code);
				} else if (error.equals("true")) {
					if (attempt == 0 && ! pid.contains("r_draw_"))
						Utils.showAlert(this, Constants.IC_ALERT_SAVE);
				} else {
					dbManager.delPendingRequest(pid,Constants.PREQ_REV,student.student_id);
					if (attempt == 0 && ! pid.contains("r_draw_"))
						Utils.showAlert(this, Constants.SUC_SAVE);
				}
			} catch (Exception e) {
				if (attempt == 0 && ! pid.contains("r_draw_"))
					Utils.showAlert(this, Constants.IC_ALERT_SAVE);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same steps as processActResult for recording uploads.
	 */
	public void processRecResult(String result, int attempt, String pid) {

		removeSentPRequest(pid,Constants.PREQ_REC);
		webView.loadUrl("javascript:onDatabaseUpdate()");

		if (result.isEmpty()) {
			if (attempt == 0)
				Utils.showAlert(this, Constants.IC_ALERT_SAVE);
		} else {
			try {
				final JSONObject jresult = new JSONObject(result);
				String error = jresult.getString("error");
				String code = jresult.getString("responsecode");

				if (error.equals("true") && (code.equals(Constants.RESPONSE_DEL) || code.equals(Constants.RESPONSE_EXP))) {
					this.logoutStudent(true, code);
				} else if (error.equals("true")) {
					if (attempt == 0)
						Utils.showAlert(this, Constants.IC_ALERT_SAVE);
				} else {
					dbManager.delPendingRequest(pid,Constants.PREQ_REC,student.student_id);
					if (attempt == 0)
						Utils.showAlert(this, Constants.SUC_SAVE);
				}
			} catch (Exception e) {
				if (attempt == 0)
					Utils.showAlert(this, Constants.IC_ALERT_SAVE);
				e.printStackTrace();
			}

		}
	}

	/**
	 * Removes at most one entry, the first whose reqid and type both match. When nothing matches,
	 * the list is left as it is.
	 */
	public void removeSentPRequest(String reqId, int type){
		for(int i=0; i<sentPendingRequests.size(); i++)
		{
			if(sentPendingRequests.get(i).reqid.equals(reqId) &&
					sentPendingRequests.get(i).type == type)
			{
				sentPendingRequests.remove(i);
				break;
			}
				
		}		
	}
	
	/**
	 * Network callbacks arrive off the UI thread, and the handlers touch the WebView. A login
	 * reply clears both flags and returns before the queue checks. Other replies go to their
	 * handler by id. Only attempt 0 clears currentReqPending. When no pending rows remain,
	 * flushing ends, and a queued student-data request is sent once.
	 */
	public void processHTTPResult(final String result, final String id,final int attempt,final String pid) {
		// run on ui thread because we are interacting with a javascript enabled webview from a new thread
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				Log.i("result", result);
				
				if (id.equals(Constants.REQ_LOGIN)) {					
					processLoginResult(result);					
					currentReqPending = false;
					flushingRequests = false;
					return;
				}
				else if (id.equals(Constants.REQ_ACT_SAVE))
					processActResult(result,attempt,pid);
				else if(id.equals(Constants.REQ_REC_SAVE))
					processRecResult(result,attempt,pid);
				else if (id.equals(Constants.REQ_READTIME))
					processReadTimeResult(result,attempt,pid);
				else if (id.equals(Constants.REQ_REV_SAVE))
					processRevResult(result, attempt,pid);
				else if(id.equals(Constants.REQ_GET_STU_DATA))
					processGetStudentDataResult(result);
				
				if(attempt == 0)
					currentReqPending = false;
				
				if(dbManager.getPendingRequestCount() == 0)
					flushingRequests = false;
				
				// For example, with two rows queued by getUpdatedStudentData, the first reply
				// leaves one row and nothing is fetched. When the second succeeds, the count
				// reaches 0 and student data is fetched.
				if(dbManager.getPendingRequestCount() == 0 && updateStudentData)
				{
					updateStudentData = false;					
					Log.i("processHTTPResult","getStudentData");
					networkReqManager.getStudentData(student.token);
				}
			}			
		});
	}

	
	public void sendRecording(){
		
		// Stores the data as "id|type|path", the form flushPendingRequests splits on "|" into the
		// three arguments for sendRecording. Unlike the other send methods, this one does not set
		// currentReqPending.
		String filepath = recorder.activityid + "|" + recorder.activitytype + "|" +	recorder.mFilePath;
		PendingRequest pr = new PendingRequest(student.student_id, Constants.PREQ_REC, String.valueOf(recorder.activityid) , filepath, 0);
		dbManager.addPendingRequest(pr);
		networkReqManager.sendRecording(recorder.activityid,recorder.activitytype, recorder.mFilePath, 0);
	}

	/**
	 * currentReqPending is set first so a concurrent flush sends nothing. The activity is marked
	 * as played, then queued under its activityid, then sent. A parse failure clears the flag
	 * again.
	 */
	public void sendActData(String result, int attempt) {
		try {
			currentReqPending = true;
			activityJson = new JSONObject(result);

			dbManager.updatePlayedActivityStatus(activityJson.getInt("bookid"),activityJson.getString("activitytype"),student.student_id);
			String pid = activityJson.getString("activityid");
			PendingRequest pr = new PendingRequest(student.student_id, Constants.PREQ_ACT, pid ,activityJson.toString(),0);
			dbManager.addPendingRequest(pr);
			networkReqManager.sendActivityDetails(activityJson,attempt,pid);
		} catch (JSONException e) {
			currentReqPending = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * Follows the same steps and request type as sendActData.
	 */
	public void sendDwgActData(String result, int attempt) {
		try {
			currentReqPending = true;
			activityJson = new JSONObject(result);

			dbManager.updatePlayedActivityStatus(activityJson.getInt("bookid"),activityJson.getString("activitytype"),student.student_id);
			String pid = activityJson.getString("activityid");
			PendingRequest pr = new PendingRequest(student.student_id, Constants.PREQ_ACT, pid ,activityJson.toString(),0);
			dbManager.addPendingRequest(pr);
			networkReqManager.sendActivityDetails(activityJson,attempt,pid);
		} catch (JSONException e) {
			currentReqPending = false;
			e.printStackTrace();
		}
	}

	/**
	 * Reading time is queued under the book id.
	 */
	public void sendReadingTime(String result, int attempt) {
		try {
			currentReqPending = true;
			readingJson = new JSONObject(result);
			String pid = readingJson.getString("bookid");
			PendingRequest pr = new PendingRequest(student.student_id, Constants.PREQ_READ, pid ,readingJson.toString(),0);
			dbManager.addPendingRequest(pr);
			networkReqManager.sendReadingTime(readingJson,attempt,pid);
		} catch (JSONException e) {
			currentReqPending = false;
			e.printStackTrace();
		}
	}

	/**
	 * A drawing revision gets its score appended to the pid, so "r_draw_5" with score "80" is
	 * queued as "r_draw_580". Each score then has its own row, and processRevResult still
	 * recognises it as a drawing.
	 */
	public void sendRevComplete(String result, int attempt) {

		try {
			currentReqPending = true;
			revJson = new JSONObject(result);
			String pid = revJson.getString("revision");
			if(pid.contains("r_draw_"))
			{
				dbManager.updatePlayedRevDwgActivityStatus(pid, student.student_id,
						revJson.getString("score"));
				pid = pid + revJson.getString("score");
			}
			else
			{
				dbManager.updatePlayedRevActivityStatus(pid, student.student_id);
			}
			
			PendingRequest pr = new PendingRequest(student.student_id, Constants.PREQ_REV, pid ,revJson.toString(),0);
			dbManager.addPendingRequest(pr);
			networkReqManager.sendRevisionDetail(revJson,attempt,pid);
		} catch (JSONException e) {
			currentReqPending = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints through PrintManager using the WebView's own print adapter, default attributes and
	 * the app name plus " Document" as the job name. Callers reach it only on KitKat and later.
	 */
	@SuppressLint("NewApi")
	private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager)this.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " Document";
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }
	
    /**
     * Below KitKat an alert is shown instead. Otherwise the HTML is loaded into an offscreen
     * WebView, and the print job is created only in onPageFinished, once the content exists.
     * mWebView holds that view until then.
     */
    private void doWebViewPrint(final String html) {
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    	{
    		Utils.showAlert(this, Constants.PRINT_UNSUP);
    	}
    	else
    	{
    		this.runOnUiThread(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() 
				{
					WebView webView = new WebView(MainActivity.this);
		            webView.setWebViewClient(new WebViewClient() {

		                @Override
		                public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                    return false;
		                }

		                @Override
		                public void onPageFinished(WebView view, String url) {
		                    createWebPrintJob(view);
		                    mWebView = null;
		                }
		            });

		            webView.loadDataWithBaseURL(null,html,"text/HTML", "UTF-8", null); 
		            mWebView = webView;				
				}
			});
    	}
    }
    

	/**
	 * Drops the first four characters of action and splits the rest on ':' with limit -1, which
	 * keeps empty trailing parts. For example, "abcdloginSubmit:user1" gives
	 * ["loginSubmit","user1"]. loginSubmit expects that second part. Unknown commands are ignored,
	 * and both "drawing" and "updateRevionCompleted" lead to sendRevComplete.
	 */
	public void processNativeCall(String action, String data) {
		String command = action.substring(4);
		String[] parts = command.split(":", -1);

		if (parts[0].equals("alphabet")) {
			sendActData(data, 0);
		}
		else if (parts[0].equals("drawing")) {
			sendRevComplete(data, 0);
		}
		else if (parts[0].equals("loginSubmit")) {
			networkReqManager.loginRequest(parts[1], data);
		} else if (parts[0].equals("readingtime")) {	
			sendReadingTime(data, 0);
		} else if (parts[0].equals("updateRevionCompleted")) {
			Log.i("REV", "update revision");
			sendRevComplete(data, 0);
		}
		else if(parts[0].equals("print")){
			doWebViewPrint(data);
		}
	}

	/**
	 * While loaderTask is reading, this retries every 400 ms on the current thread's looper. It
	 * does nothing while a user-started send is pending. Each stored row not already in flight is
	 * added to sentPendingRequests and resent with attempt 1. When no rows exist and a token is
	 * present, it fetches student data instead. When logged out with no rows, the loop simply runs
	 * zero times.
	 */
	public void flushPendingRequests (){
		
		
		if(gettingFirstPageJSON)
		{
			new Handler().postDelayed(new Runnable() {
                public void run() {
                	flushPendingRequests();
                }
            }, 400);
		}
		else
		{
			if(currentReqPending)
				return;
			
			List<PendingRequest> lpr  = dbManager.getPendingRequests(student.student_id);
			if(lpr.size() != 0 || student.token.equals("")){
				
				for(int i=0;i<lpr.size();i++){
					Boolean toContinue = false;
					PendingRequest pr = lpr.get(i);									
					
					for(int k=0;k<sentPendingRequests.size();k++){
						if(pr.reqid.equals(sentPendingRequests.get(k).reqid) && pr.type == sentPendingRequests.get(k).type){
							toContinue = true;
							break;
						}
					}
					
					if(toContinue)
						continue;
					
					flushingRequests = true;
					
					sentPendingRequests.add(pr);
					
					try {
						if(pr.type == Constants.PREQ_READ)//reading time
						{
						JSONObject jo1 = new JSONObject(pr.data);
						networkReqManager.sendReadingTime(jo1,1, pr.reqid);
						}
						else if(pr.type == Constants.PREQ_ACT)//activity
						{
							JSONObject jo1 = new JSONObject(pr.data);
							networkReqManager.sendActivityDetails(jo1, 1 , pr.reqid );
						}
						else if(pr.type == Constants.PREQ_REC)//recording
						{
							String input = pr.data;  
						    String delimiter = "\\|";  
						    
						    @SuppressWarnings("unused")
							String reqid = input.substring(0, input.indexOf("|"));
						    
						    // For example, the data "12|read|/p/a.mp3" splits into id 12, type
						    // read and path /p/a.mp3.
						    String[] temp;									   
						    temp = input.split(delimiter);
						    networkReqManager.sendRecording(temp[0], temp[1], temp[2],1);
						    
						}
						else if(pr.type == Constants.PREQ_REV)//revision
						{
							JSONObject jo1 = new JSONObject(pr.data);
							networkReqManager.sendRevisionDetail(jo1,1, pr.reqid);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Nothing is pending and the student is logged in, so fresh data is fetched right
				// away and the queued request is cleared.
				flushingRequests = false;
				updateStudentData = false;
				networkReqManager.getStudentData(student.token);
			}
		}

	}
	
	/**
	 * The fetch happens either directly inside flushPendingRequests when nothing is queued, or
	 * later in processHTTPResult once the queue is empty.
	 */
	public void getUpdatedStudentData(){	
		updateStudentData = true;
		flushPendingRequests();
	}
	
	/**
	 * Pending rows are cleared while student_id still holds the real id, before it is zeroed. The
	 * saved student is then wiped, and the page is told to sign out.
	 */
	public void logoutStudent(){
		
		sentPendingRequests.clear();
		dbManager.clearAllPendingRequests(student.student_id);
		dnLoadManager.cancelAllDnloads();
		
		student.token = "";
		student.group = "";
		student.level = "";
		student.sclass = "";
		student.student_id = 0;
		student.sname = "";
		student.username = "";
		student.save();
		webView.loadUrl("javascript:loggedInCheck(0)");
		webView.loadUrl("javascript:forceSignout()");
        GAnalyticsHelper.sendScreen(Constants.SCREEN_LOGIN);
	}

	/**
	 * After logging out, this shows a message matching the deleted or expired response code.
	 */
	public void logoutStudent(Boolean force, final String code) {

		this.logoutStudent();
		if (code.equals(Constants.RESPONSE_DEL))
			Utils.showAlert(this, Constants.STU_DEL);
		else if (code.equals(Constants.RESPONSE_EXP))
			Utils.showAlert(this, Constants.SUB_EXP);
		


	}

	/**
	 * True whenever the current URL contains "student_home" anywhere.
	 */
	public Boolean isWebViewOnBookshelfPage() {
		return webView.getUrl().indexOf("student_home") != -1 ? true : false;
	}

	/**
	 * When the network is connected, this resends queued requests and resumes downloads on the UI
	 * thread. Disconnects are ignored.
	 */
	private BroadcastReceiver NetworkChangeReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        ConnectivityManager cm =
	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

	        if (isConnected)
	        {
	        	MainActivity.this.runOnUiThread(new Runnable() {
	    			public void run() {
	    				
	    				flushPendingRequests();
	    				dnLoadManager.startDownloading();
	    			}
	    		});
	        }
	    }
	};
	
	
	/**
	 * Tells the user the recording time ran out and notifies the page.
	 */
	public void stopRecordByTimer(){
		Utils.showAlert(this, Constants.MSG_RECTIMEOUT);
		webView.loadUrl("javascript:recordTimeout()");
	}
	
	
	/**
	 * These two methods forward recorder playback events to the page.
	 */
	public void recChangePage()
	{
		webView.loadUrl("javascript:iosCallBackRec_play()");
	}
	
	public void stopRecordPlay()
	{
		webView.loadUrl("javascript:onListenRecordStop()");
	}
	
	public void showBookShelfonFirstRun()
	{
		return;
	}
	
}
