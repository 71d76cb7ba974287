/*
 * Static facade over the resolver: each call forwards to the SmartDnsImpl singleton, and the cache
 * limit goes to a shared SDnsCommon value, so callers never hold an instance.
 */
package com.privonix.smartdns;

import java.util.ArrayList;

public class SmartDns {
    
    /**
     * Result of one lookup; on failure success is false, IPList is null and errMsg says why.
     */
    public static class DNS_RES {
        public boolean success;
        public ArrayList<String> IPList;
        public String errMsg;
    }
    
    public static final int GFLAG_NONE = 0x0;
    /**
     * Bit flag tested with &; it makes getByName clear the cached entry and query servers.
     */
    public static final int GFLAG_SYNC_SERVER = 0x1;

    public static void SetHttpDnsAddr(ArrayList<String> dnsSrvArray, String isp)
    {
        SmartDnsImpl.Instance().addHttpDnsSrv(dnsSrvArray, isp);
    }
    
    public static void setDefaultHttpDnsAddr(boolean enable)
    {        
        SmartDnsImpl.Instance().setDefaultHttpDnsAddr(enable);
    }
    
    public static DNS_RES getByName(String host, long timeoutMs, int flag)
    {
        return SmartDnsImpl.Instance().getByName(host, timeoutMs, flag);
    }
    
    public static void release()
    {
        SmartDnsImpl.Release();
    }
    
    public static void setDnsCacheExpireTimeMs(long expireTimeMs)
    {
        SDnsCommon.MaxDnsCacheExpireTimeMs.set(expireTimeMs);
    }
}
