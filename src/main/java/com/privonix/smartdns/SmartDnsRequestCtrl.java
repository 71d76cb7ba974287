/*
 * Schedules and dispatches DNS lookups for hosts. sendRequest starts HTTP queries on the shared
 * thread pool right away, while sendWithSchedule and scheduleGetApiTask park delayed tasks in a
 * per-host map. A one-second timer drains that map: on each tick it takes out, under the map's
 * lock, the tasks whose interval has passed, then submits them to the pool as SmartDnsRequest
 * queries. A five-minute timer expires the per-rid status entries that isSwitchFinished uses to
 * let one caller claim a rid's switch. Scheduled tasks fire only after start, and stop ends both
 * timers for good.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmartDnsRequestCtrl {
	public static final String TMTASK_KEY = "timeoutTask";
	public static final int REQ_FLAG_HTTP = 1;
	public static final int REQ_FLAG_API = 2;;
	int mtick = 0;
	
	/**
	 * A pending delayed query; it becomes due on the first send-timer tick where the time since
	 * construction (mNow) exceeds mInterval.
	 */
	public class ReqTask {
		String mHost;
		int mRid;
		String mHttpSrv;
		int mFlag;
		Integer mWaiter;
		public long mNow;
		public long mInterval;
		public ReqTask(long interval, String host,int flag,Integer waiter, String httpSrv, int rid) {
			mInterval = interval;
			mHost = new String(host);
			mHttpSrv = new String(httpSrv);
			mFlag = flag;
			mWaiter = waiter;
			mRid = rid;
			mNow = System.currentTimeMillis();
		}
		
	}
	
	/**
	 * A per-rid switch flag created by scheduleGetApiTask; onClearTimer uses mNow to expire it
	 * after five minutes.
	 */
	public class GetAPITaskStatus{
		public long mNow;
		int mRid;
		AtomicBoolean mFinished;
		public GetAPITaskStatus(int rid) {
			mNow = System.currentTimeMillis();
			mFinished = new AtomicBoolean(false);
		}
		
		/**
		 * Atomically stores the new value and returns the previous one, so among callers passing
		 * true only the first sees false.
		 */
		public boolean getAndSetFinished(boolean finished) {
			return mFinished.getAndSet(finished);
		}
	}

	SmartDnsImpl mSmart;
	// save send task 
	HashMap<String, HashMap<String, ReqTask>> mHost2TaskList;
	/**
	 * Guarded by synchronizing on the map itself, as mHost2TaskList is; the shown methods never
	 * hold both locks at once.
	 */
	HashMap<Integer, GetAPITaskStatus> mRid2GetApiStatus;
	
	Timer mSendTimer;
	TimerTask m1SecTimerTask;
	Timer mClearTimer;
	TimerTask m5MinTimerTask;
	
	public SmartDnsRequestCtrl(SmartDnsImpl smart) {
		mSmart = smart;
		mHost2TaskList = new HashMap<String,HashMap<String,ReqTask>>();
		mSendTimer = new Timer();
		m1SecTimerTask = new TimerTask() {
			@Override
			public void run() {
				onSendTimer();
				
			}
		};
		mClearTimer = new Timer();
		m5MinTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				onClearTimer();
				
			}
		};
		
		mRid2GetApiStatus = new HashMap<Integer, GetAPITaskStatus>();
	}
	
	public void start() {
		// First run comes after 100 ms, then every second; calling start twice, or after stop,
		// throws IllegalStateException because a Timer or TimerTask cannot be rescheduled.
		mSendTimer.schedule(m1SecTimerTask, 100, 1*1000);
		mClearTimer.schedule(m5MinTimerTask, 100, 5*60*1000);
	}
	
	
	/**
	 * Dispatches up to max HTTP queries at once, one per server in list order, and returns how
	 * many were submitted; only the first request gets switchByName true. Example: with five
	 * servers and max 3, three are dispatched, then the fourth pass makes i 4, which exceeds max,
	 * and 3 is returned. A null or empty list, or max 0, returns 0 without dispatching.
	 */
	public int sendRequest(ArrayList<String> httpSrvList, final String host,
			final int rid, final Integer waiter,final int max) {
		if(httpSrvList==null || httpSrvList.size()==0 || max==0)
			return 0;
		int i = 0;
		boolean once = true;
		for(String httpSrv:httpSrvList) {
			if(++i>max)
				return max;
		    final boolean switchByName = once;
		    final SmartDnsRequest request = new SmartDnsRequest(
					mSmart, host, httpSrv, rid, this);
			mSmart.getThreadPool().addTask(new Runnable() {
				@Override
				public void run() {
					request.queryByHttpDns(waiter,switchByName);
				}
			});
			once = false;
		}
		return i;
	}
	
	/**
	 * The first call after scheduleGetApiTask registers the rid returns false and marks it
	 * finished; later calls return true. A rid that was never registered, or was expired by
	 * onClearTimer, returns true at once.
	 */
	public boolean isSwitchFinished(int rid) {
		synchronized (mRid2GetApiStatus) {
		GetAPITaskStatus status =  mRid2GetApiStatus.get(rid);
		if(status!=null) {
			return status.getAndSetFinished(true);
		}
		else {
			return true;
		}
		}
	
	}
	
	/**
	 * Queues one delayed HTTP query per server not already pending for the host; a server that is
	 * already queued keeps its existing task and interval. Only newly queued servers are counted:
	 * the first three get 1000 ms and the rest 1500 ms, so five fresh servers get delays of 1000,
	 * 1000, 1000, 1500 and 1500.
	 */
	public void sendWithSchedule(ArrayList<String> httpSrvList, final String host,
			final int rid, final Integer waiter) {
		if(httpSrvList==null || httpSrvList.size()==0 || host==null)
			return ;
		int i = 0;
		synchronized (mHost2TaskList) {
			HashMap<String, ReqTask> http2Tasks = mHost2TaskList.get(host);
			if(http2Tasks==null) {
				http2Tasks = new HashMap<String, ReqTask>();
				mHost2TaskList.put(host, http2Tasks);
			}
			for(String httpSrv:httpSrvList) {
				// first 3 time 1 second interval other is 1.5
				long inter = 1000;
				if(i>=3)
					inter = 1500;
			    if(!http2Tasks.containsKey(httpSrv)) {
			    	http2Tasks.put(httpSrv, new ReqTask(inter,host,REQ_FLAG_HTTP,waiter,httpSrv,rid));
			    	++i;
			    }
			}
		}
	}
	
	
	/**
	 * Registers a fresh switch status for rid, replacing any earlier one, then queues one
	 * hostname-lookup task per host under TMTASK_KEY; a second call for the same host replaces the
	 * pending task and restarts its delay.
	 */
	public void scheduleGetApiTask(final String host, final int rid, final Integer waiter,long appTimeoutMs) {
		if(host==null)
			return ;

		synchronized (mRid2GetApiStatus) {
			mRid2GetApiStatus.put(rid, new GetAPITaskStatus(rid));
			Log.i(SDnsCommon.TAG,"sendWithSchedule, put rid"+rid);
		}
		
		synchronized (mHost2TaskList) {
			HashMap<String, ReqTask> http2Tasks = mHost2TaskList.get(host);
			
			if(http2Tasks==null) {
				http2Tasks = new HashMap<String, ReqTask>();
				mHost2TaskList.put(host, http2Tasks);
			}
			// The delay is 1000 ms when the app allows less than 1500 ms, else 1500 ms; for
			// example, appTimeoutMs 1200 gives 1000.
			long req_mode_timeout = 1500;
			if(appTimeoutMs<1500)
				req_mode_timeout = 1000;
			http2Tasks.put(TMTASK_KEY, new ReqTask(req_mode_timeout,host,REQ_FLAG_API,waiter,TMTASK_KEY,rid));
		
		}
			
	}
	
	
	/**
	 * Drops every pending HTTP and hostname task for the host; queries already handed to the
	 * thread pool keep running.
	 */
	public void cancelRequest(String host) {
		if(host==null)
			return ;
		synchronized (mHost2TaskList) {
			mHost2TaskList.remove(host);
		}
	}
	
	void stop() {
		mSendTimer.cancel();
		mClearTimer.cancel();
	}
	
	/**
	 * Runs on the send timer's thread. Due tasks are gathered and removed while mHost2TaskList is
	 * locked, and are submitted to the pool only after that lock is released.
	 */
	public void onSendTimer() {
		ArrayList<ReqTask> runTask = new ArrayList<ReqTask>();
		synchronized (mHost2TaskList) {
			if(mHost2TaskList.size()==0)
				return ;
			long now = System.currentTimeMillis();
			Set<String> keys = mHost2TaskList.keySet();
			if(keys==null)
				return ;
			// Keys are collected and removed after each loop, because removing from a HashMap
			// while iterating its key set would throw ConcurrentModificationException.
			ArrayList<String> toRemove = new ArrayList<String>();
			ArrayList<String> toRemoveOut = new ArrayList<String>();
			for(String host:keys) {
				HashMap<String, ReqTask> http2Tasks = mHost2TaskList.get(host);
				Set<String> httpKeys = http2Tasks.keySet();
				if(httpKeys!=null) {
					Iterator<String> httpIterator = httpKeys.iterator();
					while(httpIterator.hasNext()) {
						String http = httpIterator.next();
						ReqTask task = http2Tasks.get(http);
						if(now - task.mNow > task.mInterval) {
							runTask.add(task);
							toRemove.add(http);
						}
					}
					httpIterator = toRemove.iterator();
					while(httpIterator.hasNext()) {
						String http = httpIterator.next();
						http2Tasks.remove(http);
					}
					toRemove.clear();
					// A host left with no pending tasks is dropped, so the map does not keep empty
					// entries.
					if(http2Tasks.size() == 0)
						toRemoveOut.add(host);
				}
			}
			
			Iterator<String> sIterator = toRemoveOut.iterator();
			while(sIterator.hasNext()) {
				String host = sIterator.next();
				mHost2TaskList.remove(host);
			}
		}
		
		// run task
		for(final ReqTask rtask:runTask) {
			synchronized (rtask.mWaiter) {
			final Integer waiter = rtask.mWaiter;
			// Tasks from sendWithSchedule carry only REQ_FLAG_HTTP, so bSwitch is false for them;
			// tasks from scheduleGetApiTask carry REQ_FLAG_API and go to queryByHostName with the
			// task's rid.
			if((rtask.mFlag & REQ_FLAG_HTTP)!=0) {
				final boolean bSwitch = (rtask.mFlag & REQ_FLAG_API)!=0 ;
				final SmartDnsRequest request = new SmartDnsRequest(
											mSmart, rtask.mHost, rtask.mHttpSrv, rtask.mRid, this);
				mSmart.getThreadPool().addTask(new Runnable() {
					@Override
					public void run() {
						request.queryByHttpDns(waiter,bSwitch);
					}
				});
			}
			else if((rtask.mFlag& REQ_FLAG_API)!=0) {
				final SmartDnsRequest request = new SmartDnsRequest(
						mSmart, rtask.mHost, rtask.mHttpSrv, rtask.mRid, this);
				mSmart.getThreadPool().addTask(new Runnable() {
					@Override
					public void run() {
						request.queryByHostName(waiter,request.getRid());
					}
				});
				
			}
			}
			
		}
		
	}
	
	// clear 5MIN ago switch timeout task status
	private void onClearTimer() {
		// Drops statuses older than five minutes; after that, isSwitchFinished returns true for
		// their rids.
		synchronized (mRid2GetApiStatus) {
			Set<Integer> keys = mRid2GetApiStatus.keySet();
			if(keys!=null) {
				long now = System.currentTimeMillis();
				ArrayList<Integer> toRemove = new ArrayList<Integer>();
				for(Integer rid:keys) {
					GetAPITaskStatus status = mRid2GetApiStatus.get(rid);
					if(status==null || now - status.mNow > 5*60*1000) {
						toRemove.add(rid);
					}
				}
				for(Integer rid:toRemove) {
					mRid2GetApiStatus.remove(rid);
				}
			}
		}
		
		
	}
}
