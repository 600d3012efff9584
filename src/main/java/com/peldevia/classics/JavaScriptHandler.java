/*
 * Gives the page in the WebView audio playback through one shared MediaPlayer: the page calls
 * initAudio with a file path and callback names, then playAudio or playTimedAudio, then stop,
 * pause, seek or release as needed. While playing, a Timer polls the position every 50 ms and
 * calls the page for highlighting, and the completion listener rewinds and calls the page's
 * completion callback. Page calls and timer ticks arrive off the UI thread, so every call into the
 * page goes through callJS.
 */
package com.peldevia.classics;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

public class JavaScriptHandler {

	Context mContext;
	WebView webView;
	Activity parentActivity;

	JavaScriptHandler(Context context, WebView wView, Activity parentAct) {
		mContext = context;
		webView = wView;
		parentActivity = parentAct;
	}

	/**
	 * Posts to the UI thread because the WebView may only be touched there, while callers include
	 * the Timer's thread.
	 */
	public void callJS(final String jsStr) {
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl("javascript:" + jsStr);
			}
		});
	}

	MediaPlayer mediaPlayer = new MediaPlayer();
	String callBackFunc = new String();
	String RAcallBackFunc = new String();
	private Timer myTimer;
	int _stopTime;

	/**
	 * Stops and releases any current player, then starts a fresh one.
	 */
	@JavascriptInterface
	public void createAudio(int objectId) {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}

				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
			} else {
				mediaPlayer = new MediaPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@JavascriptInterface
	public void initAudio(String mediaFilePath, int objectId,
			String completeCallback, String RAcallBack) {
		try {

			// 0 means no stop time, so playback set up here runs to the end unless playTimedAudio
			// sets one.
			_stopTime = 0;
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			mediaPlayer.reset();
			callBackFunc = completeCallback;
			RAcallBackFunc = RAcallBack;
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {

							if (myTimer != null) {
								myTimer.cancel();
								myTimer.purge();
								myTimer = null;
							}
							// Only the current player reacts, so a completion from a player
							// replaced in the meantime does nothing.
							if (mediaPlayer == mp) {

								mediaPlayer.seekTo(0);
								callJS(callBackFunc + "();");
							}
						}
					});
			// The path is relative to the app's folder under Android/obb on external storage:
			// "a/b.mp3" becomes <storage>/Android/obb/<package name>/a/b.mp3.
			String mediaFileName = Environment.getExternalStorageDirectory()
					+ "/Android/obb/" + mContext.getPackageName()
					+ "/" + mediaFilePath;
			mediaPlayer.setDataSource(mediaFileName);
			mediaPlayer.prepare();
			mediaPlayer.setVolume(1.0f, 1.0f);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@JavascriptInterface
	public void playAudio() {
		try {
			_stopTime = 0;
			mediaPlayer.start();
			// The position timer runs only when a highlight callback name was given; an earlier
			// timer is cancelled first so only one polls.
			if (RAcallBackFunc.isEmpty() == false) {

				if (myTimer != null) {
					myTimer.cancel();
					myTimer.purge();
					myTimer = null;
				}
				myTimer = new Timer();
				myTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						TimerMethod();
					}
				}, 50, 50);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@JavascriptInterface
	public void playTimedAudio(int stopTime) {
		try {
			_stopTime = stopTime;
			mediaPlayer.start();
			if (RAcallBackFunc.isEmpty() == false) {

				if (myTimer != null) {
					myTimer.cancel();
					myTimer.purge();
					myTimer = null;
				}
				myTimer = new Timer();
				myTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						TimerMethod();
					}
				}, 50, 50);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@JavascriptInterface
	public void stopAudio(int objectId) {
		try {
			if (myTimer != null) {
				myTimer.cancel();
				myTimer.purge();
				myTimer = null;
			}
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(0);
			}

		} catch (Exception e) {

		}
	}

	@JavascriptInterface
	public void pauseAudio(int objectId) {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			if (myTimer != null) {
				myTimer.cancel();
				myTimer.purge();
				myTimer = null;
			}

		} catch (Exception e) {

		}

	}

	@JavascriptInterface
	public void seekTo(int objectId, int time) {
		try {
			mediaPlayer.seekTo(time);

		} catch (Exception e) {

		}
	}

	@JavascriptInterface
	public void releaseAudio(int objectId) {
		try {

			if (myTimer != null) {
				myTimer.cancel();
				myTimer.purge();
				myTimer = null;
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			// After release the field is null, so playing again needs initAudio first, which
			// creates a new player.
			mediaPlayer = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void destroy() {
		try {
			if (myTimer != null) {
				myTimer.cancel();
				myTimer.purge();
				myTimer = null;
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// stops at the requested time, otherwise drives the page's highlighting
	private void TimerMethod() {
		try {
			if (_stopTime != 0) {
				if (mediaPlayer.getCurrentPosition() >= _stopTime) {
					callJS("controller.asm.stop()");
					myTimer.cancel();
					myTimer.purge();
					myTimer = null;
					return;
				}
			}

			callJS("controller.asm.startHighlighting("
					+ mediaPlayer.getCurrentPosition() + ")");
		} catch (Exception e) {
			// the audio was stopped or released on another thread during this tick
		}

	}

}
