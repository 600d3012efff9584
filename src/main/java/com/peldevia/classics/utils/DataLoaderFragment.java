package com.peldevia.classics.utils;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.peldevia.classics.MainActivity;

/**
 * Headless fragment, kept across recreation, whose background task runs
 * MainActivity.loaderTask() and reports progress until isComplete is set.
 */
public class DataLoaderFragment extends Fragment {

	public interface ProgressListener {
		void onProgressUpdate(int percent);

		void onCompletion(Double result);
	}

	public volatile boolean isComplete = false;

	private MainActivity mActivity;
	private ProgressListener mProgressListener;
	private Double mResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public void setActivity(MainActivity activity) {
		mActivity = activity;
	}

	public void setProgressListener(ProgressListener listener) {
		mProgressListener = listener;
	}

	public void removeProgressListener() {
		mProgressListener = null;
	}

	public boolean hasResult() {
		return mResult != null;
	}

	public Double getResult() {
		return mResult;
	}

	// on the pool, so that the wait for the bookshelf holds up no other task
	public void startLoading() {
		new LoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadingTask extends AsyncTask<Void, Integer, Double> {

		@Override
		protected Double doInBackground(Void... params) {
			mActivity.loaderTask();
			int percent = 0;
			while (!isComplete) {
				// creeps towards 99 until the bookshelf has been handed to the page
				percent += (99 - percent) / 10;
				publishProgress(percent);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			return 1.0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mProgressListener != null) {
				mProgressListener.onProgressUpdate(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Double result) {
			mResult = result;
			if (mProgressListener != null) {
				mProgressListener.onCompletion(result);
			}
		}
	}
}
