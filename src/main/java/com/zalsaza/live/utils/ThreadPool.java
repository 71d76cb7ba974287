package com.zalsaza.live.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

	private static ExecutorService         mPool = null;

	public synchronized static void asyncRun(Runnable runnable) {
		// A pool that was stopped is replaced on the next call, so asyncRun still works after
		// stop.
		// Up to four tasks run at once; later ones wait their turn. Idle threads end after 60 s.
		if (mPool == null || mPool.isTerminated() || mPool.isShutdown()) {
			ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			pool.allowCoreThreadTimeOut(true);
			mPool = pool;
		}
		mPool.submit(runnable);
	}

	public synchronized static void stop() {
		if (mPool != null) mPool.shutdown();
	}
}
