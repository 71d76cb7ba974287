/*
 * Keeps one JSON statistics record per request id and sends stale ones to a stats endpoint.
 * insertRequest creates a record with its start time, and setRequestRes and setRequestDetai add
 * the result and per-query details. A five-second timer sends each record older than 30 seconds
 * through SDnsCommon.httpGet and deletes it. All record access is synchronized on the instance, so
 * timer runs and callers do not interleave.
 */
package com.privonix.smartdns;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseValueOf")
public class SmartDnsStats {
	public final String StatSrv = "http://stats.example/dns.jpg";
    SmartDnsImpl m_SmartDns;
    SparseArray<JSONObject> mStats;
    
    Timer mSendTimer;
	TimerTask m5SecTimerTask;
	
    @SuppressLint("UseValueOf")
	SmartDnsStats(SmartDnsImpl impl) {
    	m_SmartDns = impl;
    	mStats = new SparseArray<JSONObject>();
    	mSendTimer = new Timer();
    	m5SecTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				onSendTimer();
				
			}
		};
    }
    
    /**
     * Starts a record stamped with beginMs; SparseArray.append replaces any existing record with
     * the same rid. Nothing is stored if a JSON error occurs.
     */
    public synchronized void insertRequest(int rid, int rtmout, String host)
    {
		JSONObject json = new JSONObject();
		try {
			json.put("rid", rid);
			json.put("rtmout", rtmout);
			json.put("host", host);
			json.put("platform", "android");
			json.put("version", SDnsCommon.sdkVersion);
			json.put("beginMs", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
			return ;
		}
        mStats.append(rid, json);
    }
    
    public void start() {
    	mSendTimer.schedule(m5SecTimerTask, 100, 5*1000);
    }
    
    public void stop() {
    	mSendTimer.cancel();
    }

    /**
     * Does nothing when the rid has no record, for example after onSendTimer has sent it. req_cost
     * is measured from beginMs: a record begun at 1000 ms and finished at 1350 ms gets 350.
     */
    public synchronized void setRequestRes(int rid, String result,
			String resPath, long req_cost) {
		JSONObject jstats = mStats.get(rid);
		if (jstats != null) {
			try {
				jstats.put("result", result);
				jstats.put("resPath", resPath);
				if(jstats.has("beginMs")) {
				   jstats.put("req_cost", System.currentTimeMillis()-jstats.getLong("beginMs"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
    
    public synchronized void setRequestDetai(int rid,JSONObject req_detail) {
    	JSONObject jstats = mStats.get(rid);
		if (jstats != null) {
			try {
				// Copied through its JSON text, so later changes to the caller's object do not
				// alter the stored record; details accumulate in the reqs_detail array, which is
				// created on first use.
				JSONObject copy_detail = new JSONObject(req_detail.toString());
				if(!jstats.has("reqs_detail"))
					jstats.put("reqs_detail", new JSONArray());
				((JSONArray)jstats.get("reqs_detail")).put(copy_detail);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    //5*seconds onSendTimer
    public synchronized void onSendTimer(){
    	// clear timeout task
    	long now = System.currentTimeMillis();
    	HashSet<Integer> toRemove = new HashSet<Integer>();
    	for(int i =0;i<mStats.size();i++) {
    		JSONObject jstats = mStats.valueAt(i);
    		int rid = mStats.keyAt(i);
    		try {
				long beginTime = jstats.getLong("beginMs") ;
				// A record with beginMs 0 is never sent; a record begun at time t is sent by the
				// first check after t plus 30 s, so within about 35 s given the five-second
				// period.
				if(beginTime!=0 && (now - beginTime) > 30*1000) {
					SDnsCommon.httpGet(StatSrv, "stats="+jstats.toString());
					toRemove.add(rid);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	}
    	// Removal waits until after the index loop, because deleting during it would shift entries
    	// and skip some.
    	for(Integer rid:toRemove) {
    		mStats.remove(rid);
    	}
    }
}
