package com.peldevia.classics.data;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.peldevia.classics.Constants;
import com.peldevia.classics.MainActivity;
import com.peldevia.classics.utils.Utils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DnloadManager {
	
	public List<DnloadItem> dnloadQueue;	// downloads queue
	private MainActivity act;
	public DownloadManager downloadManager;
	Timer myTimer;
	final Handler myHandler = new Handler();
	Boolean recvrRegistered = false;
	
	// create the object
	public DnloadManager(MainActivity _act) {
		act = _act;
		dnloadQueue = new LinkedList<DnloadItem>();
	}
	
	// start timer to update download progress
	private void startTimer() {
		if(myTimer != null) return;
		
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				UpdateDnloadProgress();
			}
		}, 0, 1000);
	}
	
	// stop timer
	private void cancelTimer() {
		if(myTimer == null) return;
		
		myTimer.cancel();
		myTimer.purge();
		myTimer = null;
	}
	
	// cancel any downloads that are running
	public void cancelAllDnloads() {
		// cancel timer that updates status
		cancelTimer();
		
		// go through the downloads in progress and cancel them; without the service none has started
		if(downloadManager != null) {
			for(int i=0;i<dnloadQueue.size();i++) {
				downloadManager.remove(dnloadQueue.get(i).dnloadRef);
			}
		}
		// clear queue
		dnloadQueue.clear();
	}
	
	private void UpdateDnloadProgress() {
		myHandler.post(myRunnable);
	}
	
	final Runnable myRunnable = new Runnable() {
		public void run() {
			// update progress for all downloads
			for(int i=0;i<dnloadQueue.size();i++) {
				// get download status
				DownloadManager.Query q = new DownloadManager.Query();
				q.setFilterById(dnloadQueue.get(i).dnloadRef);
				Cursor cur = downloadManager.query(q);
				if (cur.moveToFirst()) {
					int bytes_downloaded = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					int bytes_total = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					// report 1% while the total size is still unknown
					int progress = 1;
					if (bytes_total > 0) progress = (int)(bytes_downloaded * 100L / bytes_total);
					
					if(progress > 0) {
						act.updateDnloadProgress(progress,dnloadQueue.get(i).id,0);
					}
				}
				cur.close();
			}
		}
	};

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			for(int i=0;i<dnloadQueue.size();i++) {
				if (dnloadQueue.get(i).dnloadRef == downloadId) {
					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(downloadId);
					Cursor cur = downloadManager.query(q);
					if (cur.moveToFirst()) {
						int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = cur.getInt(columnIndex);
                        
                        switch (status) {
	                            case DownloadManager.STATUS_PAUSED:
	                            case DownloadManager.STATUS_PENDING:
	                            case DownloadManager.STATUS_RUNNING:
	                                    break;
	                            case DownloadManager.STATUS_SUCCESSFUL:
	                                    // extract file
                                    String zipPath = Uri.parse(cur.getString(cur
	                                                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
	                                    
	                                    Utils.unZip(zipPath, dnloadQueue.get(i).unzipPath);
	                                    // update status in db
	                                    if(dnloadQueue.get(i).type.equals("BOOK"))
	                                    	act.dbManager.updateDownLoadBookStatus(dnloadQueue.get(i).id,Constants.DNLOAD_COMPLETED);
	                                    else
	                                    	act.dbManager.updateDownLoadActStatus(dnloadQueue.get(i).id,Constants.DNLOAD_COMPLETED);
	                                    // update ui for this element
	                                    act.updateDnloadProgress(100, dnloadQueue.get(i).id,1);	                                    
	                                    
	                                    File zipFile = new File(zipPath);
	                                    zipFile.delete();
	                                    // remove from list
	                                    dnloadQueue.remove(i);
	                                    startDownloading();
	                                    break;

	                            case DownloadManager.STATUS_FAILED:
	                            	// update status in db
	                            	if(dnloadQueue.get(i).type.equals("BOOK"))
	                            		act.dbManager.updateDownLoadBookStatus(dnloadQueue.get(i).id,Constants.DNLOAD_PENDING);
	                            	else
	                            		act.dbManager.updateDownLoadActStatus(dnloadQueue.get(i).id,Constants.DNLOAD_PENDING);
	                            	// remove from list, so the page can ask for it again
	                            	dnloadQueue.remove(i);
	                            	startDownloading();
	                            	break;
							}
					}
					cur.close();
				}
			}
		}
	};

	// function to check if a book has already been download
	public Boolean checkBookDownloaded(String bookref) {
		String path = MainActivity.PATH+"www/downloads/books/"+bookref;
		File f = new File(path);
		return f.exists();
	}
	
	// function to check if activity media has already been download
	public Boolean checkActDownloaded(String actref) {
		String path = MainActivity.PATH+"www/downloads/revision/"+actref;
		File f = new File(path);
		return f.exists();		
	}
	
	public void addToQueue(DnloadItem item) {
		dnloadQueue.add(item);
	}
	
	public void startDownloading() {
		// return if network is not available
		if(!Utils.isNetworkAvailable(act)) {
			return;	
		}

		// check how many are already started
		int downloads_started = 0;
		for(int i=0;i<dnloadQueue.size();i++) {
			// if downloads has already started increase count
			if(dnloadQueue.get(i).downloadstatus == Constants.DNLOAD_ISDNLOADING) downloads_started++;
		}

		// return if 3 downloads are already running
		if(downloads_started >= 3) return;
		
		int started = 0;
		for(int j=0;j<dnloadQueue.size();j++) {
			// start only 3 downloads at the most at one time
			if((dnloadQueue.get(j).downloadstatus == Constants.DNLOAD_PENDING || dnloadQueue.get(j).downloadstatus == Constants.DNLOAD_FAILED)) {
				dnloadQueue.get(j).downloadstatus = Constants.DNLOAD_ISDNLOADING;
				
				// update status in db
				if(dnloadQueue.get(j).type.equals("BOOK"))
					act.dbManager.updateDownLoadBookStatus(dnloadQueue.get(j).id,Constants.DNLOAD_ISDNLOADING);
				else
					act.dbManager.updateDownLoadActStatus(dnloadQueue.get(j).id,Constants.DNLOAD_ISDNLOADING);
				
				// start downloading using system download manager
				downloadManager = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri uri = Uri.parse(dnloadQueue.get(j).url);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setDescription("Downloading Brightleaf Readers book.");
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
				
				request.setVisibleInDownloadsUi(true);				
				request.setDestinationInExternalFilesDir(act, Environment.DIRECTORY_DOWNLOADS, dnloadQueue.get(j).savetoPath);
				
				// register receiver for download complete
				IntentFilter intfilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				act.registerReceiver(downloadReceiver, intfilter);
				recvrRegistered = true;
				

				dnloadQueue.get(j).dnloadRef = downloadManager.enqueue(request);
				act.getExternalFilesDir(null);
				started++;				
				startTimer();
				
				if((started + downloads_started) >= 3)
					break;
			}
		}

		// unable to find item to download, so the queue must be over
		if(downloads_started + started == 0) {
			cancelTimer();
		}
	}

	public void onDestroy(){
		// cancel downloads
		cancelAllDnloads();
		// unregister downloadReceiver
		if(recvrRegistered) act.unregisterReceiver(downloadReceiver);
	}
}
