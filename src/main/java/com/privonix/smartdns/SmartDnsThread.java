/*
 * Runs background tasks on an unbounded cached thread pool.
 */
package com.privonix.smartdns;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SmartDnsThread {
	private ExecutorService mCachedThreadPool;

	SmartDnsThread() {
		mCachedThreadPool = Executors.newCachedThreadPool();
	}

	/**
	 * Returns 0 when the task is queued, or -1 when the pool rejects it, as it does after stop.
	 */
	public int addTask(Runnable r) {
		try {
			mCachedThreadPool.execute(r);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	public void stop() {
		mCachedThreadPool.shutdownNow();
	}

}
