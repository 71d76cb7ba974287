/*
 * Adapts strings and byte arrays to the SmartDns facade and loads the native library once; a
 * lookup result comes back as one encoded string.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class SmartDnsJni {
    
    public static AtomicReference<Boolean> mInited = new AtomicReference<Boolean>(false);

    public static void SetHttpDnsAddr(String dnsSrvs, String isp)
    {
        // split never returns null and gives at least one element, so an empty input adds one
        // empty server entry.
        String[] dnsSrvArray = dnsSrvs.split(",");
        if (dnsSrvArray != null && dnsSrvArray.length>0)
        {
            ArrayList<String> dnsSrvArrayList = new ArrayList<String>();
            
            for(String dnsSrv:dnsSrvArray)
            {
                dnsSrvArrayList.add(dnsSrv);
            }
            
            SmartDns.SetHttpDnsAddr(dnsSrvArrayList, isp);
        }
    }
    
    public static void setDefaultHttpDnsAddr(boolean enable)
    {
        SmartDns.setDefaultHttpDnsAddr(enable);
    }

    public static byte[] getHostByName(String host, long timeoutMs, int flag)
    {
        SmartDns.DNS_RES res = SmartDns.getByName(host, timeoutMs, flag);
        
        String ret = new String();
        // Success gives success| then each IP followed by a comma: IPs a and b give success|a,b,.
        // Failure gives fail| and the message. getBytes uses the default charset.
        if (res.success)
        {
            ret += "success|";
            for (String ip :res.IPList)
            {
                ret +=ip + ",";
            }
        }
        else
        {
            ret += "fail|" + res.errMsg;
        }
        Log.i("smartdns", "getHostByname ret =" + ret);
        return ret.getBytes();
    }
    
    public static void init()
    {
        Log.i("smartdns", "SmartDnsJni::init");
        if (!mInited.getAndSet(true))
        {
            System.loadLibrary("smartdns");
        }
    }
    
    public static void setCacheMaxExpireTime(long expireTimeMs)
    {
        SmartDns.setDnsCacheExpireTimeMs(expireTimeMs);
    }
    
    public static void release()
    {
        SmartDns.release();
    }
    public static native void InitSmartDNS();
   
}
