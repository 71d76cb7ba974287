/*
 * Lazily builds one resolver that owns the database cache, thread pool, stats and request
 * controller, and runs the blocking lookup. getByName answers from the cache when it can.
 * Otherwise it sends HTTP DNS requests picked by ISP through the controller, then blocks on a
 * per-host monitor until a request calls notifyAll or the timeout passes. After that it rereads
 * the cache. Release stops the workers and drops the singleton, and the next Instance() call
 * builds a fresh one.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SmartDnsImpl {

    private static SmartDnsImpl  s_pInstance = null; 
    private SmartDnsRequestCtrl mRequestCtrl;
    private SmartDatabase mDatabase;
    private SmartDnsThread mThreadPool;
    private SmartDnsStats mStats;
    
    private AtomicBoolean mRelease;
    private AtomicInteger mIndex;
    private AtomicReference<String> mIsp;
    private AtomicBoolean mDefaultEnable;
    
    public HashSet<String> mDnsSrvSet = new HashSet<String>();
    /**
     * Host to the rid of the first getByName caller for that host; its Integer is the shared
     * monitor.
     */
    ConcurrentMap<String, Integer> mHostWaiters = new ConcurrentHashMap<String, Integer>();

    public synchronized static SmartDnsImpl Instance()
    {
        if (s_pInstance == null)
        {
            s_pInstance = new SmartDnsImpl();
        }
        return s_pInstance;
    }
    
    private SmartDnsImpl ()
    {
        setDatabase(new SmartDatabase());
        setThreadPool(new SmartDnsThread());
        mRelease = new AtomicBoolean(false);
        mIndex = new AtomicInteger(1);
        mIsp = new AtomicReference<String>(SDnsCommon.ISP_UNKNOWN);
        mDefaultEnable = new AtomicBoolean(false);
        setStats(new SmartDnsStats(this));
        getStats().start();
        
        mRequestCtrl = new SmartDnsRequestCtrl(this);
        mRequestCtrl.start();
    }
    
    private void dealloc()
    {
        // After this the mRelease flag makes add, remove and getByName on this object return
        // early.
        if (!mRelease.get())
        {
            mRelease.set(true);
            getStats().stop();
            mRequestCtrl.stop();
            getThreadPool().stop();
        }
    } 
    
    public synchronized static void Release()
    {
        if (s_pInstance != null)
        {
            s_pInstance.dealloc();
            s_pInstance = null;
        }
    }
   
    public void setDefaultHttpDnsAddr(boolean enable)
    {
        // getAndSet makes both branches act only on a state change. For example, true, true, false
        // inserts the built-in lists once and removes them once.
        if (enable && !mDefaultEnable.getAndSet(true))
        {
            ArrayList<String> srvList = new ArrayList<String>();
            srvList.addAll(Arrays.asList(SDnsCommon.CMcHttpDnsArray));
            addHttpDnsSrv(srvList, SDnsCommon.ISP_CMC);
            
            // The list is reused, so it is cleared before each refill and each insert gets only
            // that ISP's entries.
            srvList.clear();
            srvList.addAll(Arrays.asList(SDnsCommon.CtlHttpDnsArray));
            addHttpDnsSrv(srvList, SDnsCommon.ISP_CTL);
            
            srvList.clear();
            srvList.addAll(Arrays.asList(SDnsCommon.CncHttpDnsArray));
            addHttpDnsSrv(srvList, SDnsCommon.ISP_CNC);
            
            srvList.clear();
            srvList.addAll(Arrays.asList(SDnsCommon.EduHttpDnsArray));
            addHttpDnsSrv(srvList, SDnsCommon.ISP_EDU);
        }
        else if(!enable && mDefaultEnable.getAndSet(false))
        {
            // Removal names entries by index, not whole arrays, so three arrays must hold at least
            // two entries and the education one at least one.
            ArrayList<String> srvList = new ArrayList<String>();
            srvList.add(SDnsCommon.CMcHttpDnsArray[0]);
            srvList.add(SDnsCommon.CMcHttpDnsArray[1]);
            
            srvList.add(SDnsCommon.CtlHttpDnsArray[0]);
            srvList.add(SDnsCommon.CtlHttpDnsArray[1]);
            
            srvList.add(SDnsCommon.CncHttpDnsArray[0]);
            srvList.add(SDnsCommon.CncHttpDnsArray[1]);
            
            srvList.add(SDnsCommon.EduHttpDnsArray[0]);
            removeHttpDnsSrv(srvList);
        }
    }
    
    public void setIsp(String isp)
    {
        mIsp.set(isp);
    }
    
    public void addHttpDnsSrv(ArrayList<String> dnsSrv, String isp){
        if (!mRelease.get())
        {
            getDatabase().InsertHttpDnsSrv(dnsSrv, isp);
        }
    }
    
    public void removeHttpDnsSrv(ArrayList<String> dnsSrv){
        if (!mRelease.get())
        {
            getDatabase().removeHttpDnsSrv(dnsSrv);
        }    
    }
    
    public SmartDns.DNS_RES getByName(String host, long timeoutMs, int flag)
    {
        SmartDns.DNS_RES res = new SmartDns.DNS_RES();
        res.success = false;
        res.IPList = null;
        res.errMsg = "unknow";
        
        if (mRelease.get())
        {
            res.errMsg = "SmartDns has been released now";
            return res;
        }

        long beginTimeMs = System.currentTimeMillis();
        Log.i(SDnsCommon.TAG, "getByName begin, host=" + host + " time=" + beginTimeMs);
        // Every call gets a new rid, even for a repeated host. The stats entry opened here is
        // closed by one of the setRequestRes calls below.
        int rid = mIndex.getAndAdd(1);
        getStats().insertRequest(rid,(int) timeoutMs, host);
        
        // Clearing first keeps the reread after waiting from returning the old cached entry.
        if ((flag & SmartDns.GFLAG_SYNC_SERVER) != 0)
        {
            getDatabase().clearCache(host);
        }
        
        ArrayList<SmartDatabase.DnsIPInfo> ipInfos;
        
        // The cache path is taken only without the sync flag and with at least one cached address.
        // Stats get a fixed cost of 10, not the elapsed time.
        if ((flag & SmartDns.GFLAG_SYNC_SERVER) == 0 && (ipInfos = getDatabase().getIPInfo(host)) != null && !ipInfos.isEmpty())
        {
            res.IPList = getDatabase().toIPArray(ipInfos);
            res.success = true;
            res.errMsg = new String("succeed");
            getStats().setRequestRes(rid, SDnsCommon.RES_SUCCESS, SDnsCommon.RES_LOC_CACHE,10);
        }
        else
        {
            // Concurrent lookups of one host get back the first caller's Integer, so they all wait
            // on the same object and one notifyAll wakes them all.
            mHostWaiters.putIfAbsent(host, rid);
            Integer waiter = mHostWaiters.get(host);
            String isp = mIsp.get();
            ArrayList<String> otherIspSrvs = getDatabase().getOnceSrvExcepte(isp);
            ArrayList<String> sameIspSrvs = getDatabase().getHttpDnsSrvWithSameIsp(isp, 2);
            ArrayList<String> defaultSrvs = getDatabase().getDefaultHttpDns();
            // Sends happen while holding the monitor. A request thread that finishes fast must
            // wait for the lock, which wait releases, so its notifyAll can't fire before this
            // thread waits.
            synchronized(waiter)
            {
                
                //sameIspSrv发成功或者失败 触发声明apiRequest 超时无响应会触发一次重试
                //如果没有相同运营商的query，则通过默认httpServer query一次
                //根据sameIspSrv的query结果结束触发http schduler的重试
                //只在超时事件发生时，才返回空
                mRequestCtrl.scheduleGetApiTask(host, rid, waiter, timeoutMs);
                // cnt is how many same-ISP servers were sent to, with a limit of 2. With 0, the
                // defaults are used (limit 7). With 1, one other-ISP server is added and the rest
                // are scheduled. With 2 or more, all other-ISP servers are scheduled.
                int cnt = mRequestCtrl.sendRequest(sameIspSrvs, host, rid, waiter, 2);
                if (cnt == 0)
                {
                    //没有相同运营商的来自服务器的httpDns，则使用缺省的httpServer发送一次请求
                    mRequestCtrl.sendRequest(defaultSrvs, host, rid, waiter, 7);
                }
                else if (cnt == 1)
                {
                    //只有一个相同运营商的服务器，此时启动一此schedule
                    //队列中的排在前面的已经被选中了
                    //schedule如果有与这个服务器相同运营商的，这样权重要排在后面，防止霸占资源
                    if (mRequestCtrl.sendRequest(otherIspSrvs, host, rid, waiter, 1) == 1)
                    {
                        //同上
                        otherIspSrvs.remove(0);
                        mRequestCtrl.sendWithSchedule(otherIspSrvs, host, rid, waiter);
                    }
                }
                else if(cnt >= 2)
                {
                    mRequestCtrl.sendWithSchedule(otherIspSrvs, host, rid, waiter);
                }
                
                //等待本次请求有结果了 getApiTask会通知到这里 
                try {
                    // Wakes on notify, timeout or spuriously. The outcome comes only from
                    // rereading the cache below. A timeout of 0 waits with no limit.
                    waiter.wait(timeoutMs); 
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    res.errMsg = "InterruptedException";
                    // Restoring the flag lets the check below keep the InterruptedException
                    // message.
                    Thread.currentThread().interrupt();
                }
            }
            
            //获取http dns查询结果
            ipInfos = getDatabase().getIPInfo(host);
            if (ipInfos != null && !ipInfos.isEmpty())
            {
                res.IPList = getDatabase().toIPArray(ipInfos);
                res.success = true;
                res.errMsg = new String("succeed");
                // Requests store HTTP replies with the flag true and system lookups with false.
                // The first entry's flag picks the stats path, and only on HTTP success are the
                // host's other requests cancelled.
                if (ipInfos.get(0).hasHttpFlag())
                {
                    getStats().setRequestRes(rid, SDnsCommon.RES_SUCCESS, SDnsCommon.RES_PATH_HTTP, System.currentTimeMillis() - beginTimeMs);
                    if (res.IPList.size() >= 1)
                    {
                        //已经获取到一个可用的IP了，舍弃其他的请求
                        mRequestCtrl.cancelRequest(host);
                    }
                }
                else
                {
                    getStats().setRequestRes(rid, SDnsCommon.RES_SUCCESS, SDnsCommon.RES_PATH_GETAPI, System.currentTimeMillis() - beginTimeMs);
                }
            }
            else
            {
                res.success = false;
                // Only an uninterrupted empty result is reported as timeout.
                if (!Thread.currentThread().isInterrupted())
                {
                    res.errMsg = new String("timeout");
                }
                getStats().setRequestRes(rid, SDnsCommon.RES_FAIL, SDnsCommon.RES_PATH_HTTP,10);
            }
            
        }
        
        Log.i(SDnsCommon.TAG, "getByName end, time=" + System.currentTimeMillis());
        
        return res;
    }

    public SmartDatabase getDatabase() {
        return mDatabase;
    }

    public void setDatabase(SmartDatabase mDatabase) {
        this.mDatabase = mDatabase;
    }

    SmartDnsStats getStats() {
        return mStats;
    }

    private void setStats(SmartDnsStats mStats) {
        this.mStats = mStats;
    }

    public SmartDnsThread getThreadPool() {
        return mThreadPool;
    }

    public void setThreadPool(SmartDnsThread mThreadPool) {
        this.mThreadPool = mThreadPool;
    }
}
