package com.zalsaza.live.utils;

import android.os.SystemClock;

/**
 * Counts frames over a time window: comeOne is called once a frame and says when a window is
 * over, getCurrentFps then gives that window's rate.
 */
public class FpsCounter {
	private long mInterval;
	private long mStart;
	private int mCount;
	private float mFps;

	/**
	 * Starts a new count; intervalMs is the length of each window.
	 */
	public void initCounting(int intervalMs) {
		mInterval = intervalMs;
		mStart = SystemClock.elapsedRealtime();
		mCount = 0;
		mFps = 0;
	}

	/**
	 * Counts one frame; true when this frame closes a window, with the rate updated.
	 */
	public boolean comeOne() {
		mCount++;
		long elapsed = SystemClock.elapsedRealtime() - mStart;
		if (elapsed < mInterval) {
			return false;
		}
		// E.g. 31 frames over 1033 ms gives 30.0 fps.
		mFps = mCount * 1000f / elapsed;
		// The next window starts now; the frame just counted belongs to the window that closed.
		mStart += elapsed;
		mCount = 0;
		return true;
	}

	public float getCurrentFps() {
		return mFps;
	}
}
