/*
 * Records the microphone into an MP3 file on a background thread, notes the page turns made during
 * the recording, and replays the file turning the activity's page at those times. startRecording
 * starts a thread that reads 16-bit mono PCM, encodes it with LameEncoder and writes it to folder
 * + fileName until isRecording is cleared or MAX_SECONDS of samples have been taken. nextClicked
 * turns the running sample count into a millisecond mark. startPlaying stops any recording first,
 * then a main-looper Handler fires turnPage at each mark, which calls act.recChangePage.
 */
package com.peldevia.classics.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.peldevia.classics.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records the microphone to an MP3 file, remembers where the student turned the page, and plays
 * the recording back turning the page at the same places.
 */
public class RecMicToMp3 {
	// a recording stops by itself after this many seconds
	public static final int MAX_SECONDS = 60;

	public String activityid = "";
	public String activitytype = "";
	public int bookid;
	/**
	 * Set by startRecording; startPlaying does nothing while it is still null.
	 */
	public String mFilePath;

	private MainActivity act;
	private String folder;
	private int sampleRate;
	/**
	 * Bound to the main looper, so turnPage runs on the main thread whichever thread scheduled it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Written by the caller's thread and by the record thread, and polled by the record loop,
	 * hence volatile.
	 */
	private volatile boolean isRecording = false;
	private Thread recordThread;
	/**
	 * Advanced by the record thread and read by nextClicked on another thread.
	 */
	private volatile long recordedSamples;
	// page turns, in milliseconds from the start of the recording
	private List<Long> pageMarks = new ArrayList<Long>();
	/**
	 * Index in pageMarks of the next page turn still to be made during playback.
	 */
	private int nextMark;
	private MediaPlayer player;

	public RecMicToMp3(MainActivity act, String folder, int sampleRate) {
		this.act = act;
		this.folder = folder;
		this.sampleRate = sampleRate;
	}

	public void startRecording(String fileName) {
		if (isRecording) {
			return;
		}
		stopPlaying();
		mFilePath = folder + fileName;
		// A new recording starts with no marks, so marks from an earlier take are never replayed
		// with it.
		pageMarks.clear();
		recordedSamples = 0;
		// Set before the thread starts, so the record loop cannot see false on its first check.
		isRecording = true;
		recordThread = new Thread() {
			public void run() {
				record(mFilePath);
			}
		};
		recordThread.start();
	}

	private void record(String path) {
		int minBuffer = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer holds at least one second of 16-bit samples, e.g. 16000 Hz gives 32000 bytes.
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, sampleRate) * 2);
		// Signed little-endian 16-bit mono, which matches the low-byte-first packing below.
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(
				sampleRate, 16, 1, true, false), 32, LameEncoder.CHANNEL_MODE_MONO,
				LameEncoder.QUALITY_LOW, false);
		// Sized so that the read * 2 bytes passed to encodeBuffer never exceed the encoder's PCM
		// buffer.
		short[] samples = new short[encoder.getPCMBufferSize() / 2];
		byte[] pcm = new byte[samples.length * 2];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		boolean timedOut = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			audioRecord.startRecording();
			while (isRecording) {
				int read = audioRecord.read(samples, 0, samples.length);
				// Zero or a negative error code ends the loop, but encodeFinish still flushes what
				// was encoded.
				if (read <= 0) {
					break;
				}
				for (int i = 0; i < read; i++) {
					pcm[2 * i] = (byte) samples[i];
					pcm[2 * i + 1] = (byte) (samples[i] >> 8);
				}
				out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read * 2, mp3));
				recordedSamples += read;
				// A 16000 Hz recording stops after 960000 samples; the product is taken as a long.
				if (recordedSamples >= (long) sampleRate * MAX_SECONDS) {
					timedOut = true;
					break;
				}
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		} catch (IOException e) {
			Log.e("RecMicToMp3", "recording", e);
		} finally {
			// Cleared here as well, so a recording that ended on its own lets startRecording run
			// again and stops nextClicked adding marks.
			isRecording = false;
			audioRecord.stop();
			audioRecord.release();
			encoder.close();
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
		// Only a timeout tells the activity; a stop through stopRecording does not.
		if (timedOut) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					act.stopRecordByTimer();
				}
			});
		}
	}

	// the student turned the page at this point of the recording
	public void nextClicked() {
		if (isRecording) {
			// For example, 24000 samples at 16000 Hz give a mark at 1500 ms; the count grows one
			// read at a time, so marks fall on read boundaries.
			pageMarks.add(recordedSamples * 1000 / sampleRate);
		}
	}

	public void stopRecording() {
		isRecording = false;
		if (recordThread != null) {
			try {
				// Waits until the file is finished and closed, so playback right after this reads
				// a complete MP3.
				recordThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			recordThread = null;
		}
	}

	public void startPlaying() {
		if (mFilePath == null) {
			return;
		}
		stopRecording();
		stopPlaying();
		try {
			player = new MediaPlayer();
			player.setDataSource(mFilePath);
			player.prepare();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
					act.stopRecordPlay();
				}
			});
			player.start();
			nextMark = 0;
			scheduleNextMark();
		} catch (IOException e) {
			Log.e("RecMicToMp3", "playing " + mFilePath, e);
			stopPlaying();
		}
	}

	private Runnable turnPage = new Runnable() {
		public void run() {
			if (player == null || nextMark >= pageMarks.size()) {
				return;
			}
			// If the player has not yet reached the mark, nothing turns and the check is scheduled
			// again for the time remaining.
			if (player.getCurrentPosition() >= pageMarks.get(nextMark)) {
				nextMark++;
				act.recChangePage();
			}
			scheduleNextMark();
		}
	};

	private void scheduleNextMark() {
		// Only one turnPage is ever pending, because any earlier one is removed first.
		handler.removeCallbacks(turnPage);
		if (player != null && nextMark < pageMarks.size()) {
			long wait = pageMarks.get(nextMark) - player.getCurrentPosition();
			// A mark at 1500 ms with the player at 1200 ms waits 300 ms; a mark already passed
			// runs at once.
			handler.postDelayed(turnPage, Math.max(wait, 0));
		}
	}

	// next clicked while playing: go on to the next page turn straight away
	public void changePageWhenNextCliked() {
		if (player == null || nextMark >= pageMarks.size()) {
			return;
		}
		// The skipped-to mark counts as turned, so the timer moves on to the mark after it.
		player.seekTo(pageMarks.get(nextMark).intValue());
		nextMark++;
		act.recChangePage();
		scheduleNextMark();
	}

	public void stopPlaying() {
		// Removing the pending turn first means no page turns once playback has stopped.
		handler.removeCallbacks(turnPage);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public void onDestroy() {
		stopRecording();
		stopPlaying();
	}
}
