/*
 * Runs tasks identified by a long id by handing their id, callback, context and priority to the
 * native RunTask, either one at a time on a single looper thread or on a pool of ten threads.
 * startQueue must run first, since it creates the thread, handler, executor and cancel list that
 * the other methods use. cancelTask only records an id. Each task checks that record when it comes
 * to run and skips itself if the id is present. release stops the looper thread and then blocks
 * until the pool has finished its submitted tasks.
 */
package com.zalsaza.live.utils;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskQueue {

	private HandlerThread mThread = null;
	private Handler mHandler = null;
	private ExecutorService mExecutor = null;
	private List<Long> mCancelList = null;

	public TaskQueue() {
		YCLog.debug(this, "TaskQueue Inited");
	}

	public void startQueue()
	{
		mThread = new HandlerThread("TaskQueue working thread");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		mExecutor = Executors.newFixedThreadPool(10);
		// Native threads cancel while the handler and executor threads run tasks.
		mCancelList = Collections.synchronizedList(new ArrayList<Long>());

		YCLog.info(this, "TaskQueue started");
	}

	public void release()
	{
		if (mThread != null)
		{
			YCLog.debug(this, "java-TaskQueue thread quit!!!!!");
			// Quitting the looper discards pending messages, so delayed tasks that are not yet due
			// never run.
			mThread.quit();
			mThread = null;
		}

		mHandler = null;

		if (mExecutor != null)
		{
			mExecutor.shutdown();
			// busy-wait until all submitted tasks have finished
			while (!mExecutor.isTerminated())
			{
			}
		}

		YCLog.info(this, "TaskQueue released");
	}

	/**
	 * Tasks posted here run in order on the one looper thread, no sooner than delayInMs later.
	 * Once release has nulled the handler, they are dropped silently.
	 */
	public void putToQueue(long id, int callback, int context, int priority, int delayInMs) {
		if (mHandler != null)
			mHandler.postDelayed(new RunningTask(id, callback, context, priority), delayInMs);
	}

	public void putToExecutor(long id, int callback, int context, int priority)
	{
		mExecutor.execute(new RunningTask(id, callback, context, priority));
	}

	/**
	 * A cancel works only if it is recorded before the task's run() checks the list. The id of a
	 * task that has already run stays in the list.
	 */
	public void cancelTask(long id)
	{
		YCLog.debug(this, "Cancel task %d", id);
		mCancelList.add(id);
	}

	private class RunningTask implements Runnable {
		private long id;
		private int callback;
		private int context;
		private int priority;

		public RunningTask(long _id, int _callback, int _context, int _priority) {
			id = _id;
			callback = _callback;
			context = _context;
			priority = _priority;
		}

		@Override
		public void run() {
			// The id is boxed to Long, so remove drops the first matching entry, not an index. One
			// cancel entry skips exactly one run of that id.
			if (!mCancelList.contains(id))
				RunTask(id, callback, context, priority);
			else {
				YCLog.debug(this, "--->>>TaskQueue: Task %d has been canceled", id);
				mCancelList.remove(id);
			}
		}
	}

	private native void RunTask(long id, int callback, int context, int priority);

}
