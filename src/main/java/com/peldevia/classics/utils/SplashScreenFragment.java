/*
 * Shows the loading progress bar and keeps the last percent, so a view created again starts from
 * that value instead of zero.
 */
package com.peldevia.classics.utils;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.peldevia.classics.R;

/**
 * Covers the content with the loading progress until MainActivity removes it.
 */
public class SplashScreenFragment extends Fragment {
	private ProgressBar mProgressBar;
	/**
	 * Survives the view being destroyed, and onCreateView applies it.
	 */
	private int mProgress = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_splash_screen, container, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mProgressBar.setProgress(mProgress);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this, setProgress only stores the value until a new view exists.
		mProgressBar = null;
	}

	public void setProgress(int percent) {
		mProgress = percent;
		if (mProgressBar != null) {
			mProgressBar.setProgress(percent);
		}
	}
}
