package com.zalsaza.live.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

	private static ExecutorService         mPool = null;

	public synchronized static void asyncRun(Runnable runnable) {
		// A pool that was stopped is replaced on the next call, so asyncRun still works after
		// stop.
		if (mPool == null || mPool.isTerminated() || mPool.isShutdown())
			mPool = new ThreadPoolExecutor(0, 4, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		mPool.submit(runnable);
	}

	public synchronized static void stop() {
		if (mPool != null) mPool.shutdown();
	}
}
