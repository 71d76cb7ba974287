/*
 * Keeps an in-memory DNS cache and a registry of HTTP DNS servers grouped by ISP. Resolved IPs are
 * stored per host name and per IP with a refresh time, and getIPInfo hands out copies of entries
 * younger than SDnsCommon.MaxDnsCacheExpireTimeMs while evicting older ones. InsertHttpDnsSrv and
 * removeHttpDnsSrv update the two server maps together, and the getters build shuffled server
 * orders that either put same-ISP servers first or take one server per ISP. Methods that touch the
 * maps are synchronized on the instance; toIPArray works only on its argument.
 */
package com.privonix.smartdns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmartDatabase {
    /**
     * Host name to (IP string to entry); the inner key equals the entry's ip field.
     */
    public HashMap<String, HashMap<String, DnsIPInfo>> mName2IPSet = new HashMap<String, HashMap<String, DnsIPInfo>>();
    /**
     * Server URL to its HttpDnsInfo; InsertHttpDnsSrv adds to this and mIsp2Server together, and
     * removeHttpDnsSrv uses the ISP stored here to find the right set.
     */
    public HashMap<String, HttpDnsInfo> mDnsSrvInfos = new HashMap<String, HttpDnsInfo>();
    /**
     * ISP name to its server URLs; being a set, the same URL inserted twice for one ISP is kept
     * once.
     */
    public HashMap<String, HashSet<String>> mIsp2Server = new HashMap<String, HashSet<String>>();

    /**
     * One cached IP for a host, with its last refresh time and, as bits in flag, which sources
     * supplied it.
     */
    public static class DnsIPInfo {
        public String ip;
        public long flushTimeMs;
        public int flag;
        public String mIsp;
        /**
         * Bits set by setHttpFlag: HTTP_FLAG for a true argument, GETAPI_FLAG for false.
         */
        public final int HTTP_FLAG = 0x01;
        public final int GETAPI_FLAG = 0x02;

        /**
         * Copy constructor used by getIPInfo so callers receive entries separate from the cache; a
         * null ip or mIsp in the source throws.
         */
        public DnsIPInfo(final DnsIPInfo _right) {
            ip = new String(_right.ip);
            flag = _right.flag;
            flushTimeMs =  _right.flushTimeMs;
            mIsp = new String(_right.mIsp);
        }

        public DnsIPInfo(String strIp, long ftime, boolean http, String isp) {
            ip = new String(strIp);
            flushTimeMs = ftime;
            setHttpFlag(http);
            mIsp = new String(isp);
        }

        /**
         * Only ORs a bit in and never clears one, so an IP reported by both sources ends with flag
         * 0x03.
         */
        public void setHttpFlag(boolean http) {
            if (http) {
                flag |= HTTP_FLAG;
            }
            else {
                flag |= GETAPI_FLAG;
            }
        };

        public boolean hasHttpFlag() {
            return (flag & HTTP_FLAG) != 0;
        }

        public boolean hasGetAPIFlag() {
            return (flag & GETAPI_FLAG) != 0;
        }
    }

    class Rtt {
        int rtt;
        long timeMs;
    }

    public class HttpDnsInfo {
        String mServerAddr;
        String mIsp;
        HashSet<Rtt> mRtts = null;

        public HttpDnsInfo(String isp, String srv) {
            mRtts = new HashSet<Rtt>();
            mIsp = new String(isp);
            mServerAddr = new String(srv);
        }
    }

    private boolean isValidIP(String ip){
        String reg = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
        return ip.matches(reg);
    }

    /**
     * Returns null for an unknown host, otherwise copies of the fresh entries, which is an empty
     * list when all have expired. Expired keys are collected first and removed after the loop,
     * since removing while iterating keySet would throw ConcurrentModificationException. With the
     * 180000 ms limit, an entry refreshed 200000 ms ago is evicted and one from 100000 ms ago is
     * returned. The host key stays even when its map is left empty.
     */
    public synchronized ArrayList<DnsIPInfo> getIPInfo(String name) {
        ArrayList<DnsIPInfo> ret = null;
        HashMap<String, DnsIPInfo> DnsIPMap = mName2IPSet.get(name);
        if (DnsIPMap != null) {
            Set<String> keySet = DnsIPMap.keySet();
            if (keySet != null) {
                ArrayList<String> toRemove = new ArrayList<String>();
                ret = new ArrayList<DnsIPInfo>();
                long now = System.currentTimeMillis();
                for (String ip : keySet) {
                    DnsIPInfo ipInfo = DnsIPMap.get(ip);
                    // Strict comparison: an entry exactly at the limit is still returned.
                    if ((now - ipInfo.flushTimeMs) > SDnsCommon.MaxDnsCacheExpireTimeMs.get()) {
                        toRemove.add(ip);
                    }
                    else {
                        ret.add(new DnsIPInfo(ipInfo));
                    }
                }
                for (String ip : toRemove) {
                    DnsIPMap.remove(ip);
                }
            }
        }
        return ret;
    }

    public synchronized void clearCache(String host) {
        if (host != null) {
            mName2IPSet.remove(host);
        }
    }

    /**
     * Keeps only the IP strings in input order; null in gives null out.
     */
    public ArrayList<String> toIPArray(ArrayList<DnsIPInfo> ipSet) {
        ArrayList<String> ret = null;
        if (ipSet != null) {
            ret = new ArrayList<String>();
            for (DnsIPInfo entry : ipSet) {
                String ip = new String(entry.ip);
                ret.add(ip);
            }
        }
        return ret;
    }

    /**
     * Adds or refreshes each valid IPv4 address for name and returns how many passed validation;
     * invalid ones are skipped silently. An existing entry gets a new timestamp and gains the
     * source bit but keeps its first mIsp. The host map is created even when no address is valid.
     */
    public synchronized int InsertIPs(String name, ArrayList<String> IPList, boolean bHttp, String isp) {
        int ret = 0;
        HashMap<String, DnsIPInfo> DnsIPMap = mName2IPSet.get(name);
        if (DnsIPMap == null) {
            DnsIPMap = new HashMap<String, DnsIPInfo>();
            mName2IPSet.put(name, DnsIPMap);
        }

        for (String ip : IPList) {
            if (this.isValidIP(ip)) {
                DnsIPInfo ipInfo = DnsIPMap.get(ip);
                if (ipInfo != null) {
                    ipInfo.flushTimeMs = System.currentTimeMillis();
                    ipInfo.setHttpFlag(bHttp);
                }
                else {
                    DnsIPInfo newInfo = new DnsIPInfo(ip,
                            System.currentTimeMillis(), bHttp, isp);
                    DnsIPMap.put(ip, newInfo);
                }
                ret++;
            }
        }
        return ret;
    }

    /**
     * Single-address form of the list version; an invalid ip returns 0 and creates no host map.
     */
    public synchronized int InsertIPs(String name, String ip, boolean bHttp, String isp) {
        int ret = 0;
        if (this.isValidIP(ip)) {
            HashMap<String, DnsIPInfo> DnsIPMap = mName2IPSet.get(name);
            if (DnsIPMap == null) {
                DnsIPMap = new HashMap<String, DnsIPInfo>();
                mName2IPSet.put(name, DnsIPMap);
            }

            DnsIPInfo ipInfo = DnsIPMap.get(ip);
            if (ipInfo != null) {
                ipInfo.flushTimeMs = System.currentTimeMillis();
                ipInfo.setHttpFlag(bHttp);
            } else {
                DnsIPInfo newInfo = new DnsIPInfo(ip,
                        System.currentTimeMillis(), bHttp, isp);
                DnsIPMap.put(ip, newInfo);
            }
            ret++;
        }
        return ret;
    }

    /**
     * An empty list changes nothing, not even the ISP set. Re-adding a URL replaces its
     * HttpDnsInfo, dropping any Rtt samples it held.
     */
    public synchronized void InsertHttpDnsSrv(ArrayList<String> dnsSrv, String isp) {
        if (dnsSrv.size() != 0) {
            HashSet<String> srvSet = mIsp2Server.get(isp);
            if (srvSet == null) {
                srvSet = new HashSet<String>();
                mIsp2Server.put(isp, srvSet);
            }
            for (String dns: dnsSrv) {
                mDnsSrvInfos.put(dns, new HttpDnsInfo(isp, dns));
                srvSet.add(dns);
            }
        }
    }

    /**
     * Each URL must have been inserted before, because its HttpDnsInfo is dereferenced without a
     * null check to find the ISP set.
     */
    public synchronized void removeHttpDnsSrv(ArrayList<String> dnsSrv) {
        for (String dns: dnsSrv) {
            HttpDnsInfo info = mDnsSrvInfos.get(dns);
            HashSet<String> srvSet = mIsp2Server.get(info.mIsp);
            if (srvSet != null) {
                srvSet.remove(dns);
            }
            mDnsSrvInfos.remove(dns);
        }
    }

    /**
     * Returns a shuffled copy of the ISP's servers, or null when it has none, so each call gives a
     * new random order and the stored set is left unchanged.
     */
    private List<String> getRamdonList(String isp) {
        List<String> ret = null;
        HashSet<String> srvSet = mIsp2Server.get(isp);
        if (srvSet != null && srvSet.size() > 0) {
            ret = new ArrayList<String>(srvSet);
            Collections.shuffle(ret);
        }
        return ret;
    }

    /**
     * Builds up to eight servers in two rounds: one random server from each ISP in the order CTL,
     * CNC, CMC, EDU, then a second from each ISP that has two or more. With 3 CTL, 1 CNC, 2 CMC
     * and 0 EDU servers the result is CTL, CNC, CMC, CTL, CMC.
     */
    private ArrayList<String> _getDefaultHttpDns() {
        ArrayList<String> ret = new ArrayList<String>();
        List<String> ctlList = getRamdonList(SDnsCommon.ISP_CTL);
        List<String> cncList = getRamdonList(SDnsCommon.ISP_CNC);
        List<String> cmcList = getRamdonList(SDnsCommon.ISP_CMC);
        List<String> eduList = getRamdonList(SDnsCommon.ISP_EDU);
        if (ctlList != null && ctlList.size() > 0) {
            ret.add(ctlList.get(0));
        }
        if (cncList != null && cncList.size() > 0) {
            ret.add(cncList.get(0));
        }
        if (cmcList != null && cmcList.size() > 0) {
            ret.add(cmcList.get(0));
        }
        if (eduList != null && eduList.size() > 0) {
            ret.add(eduList.get(0));
        }
        if (ctlList != null && ctlList.size() > 1) {
            ret.add(ctlList.get(1));
        }
        if (cncList != null && cncList.size() > 1) {
            ret.add(cncList.get(1));
        }
        if (cmcList != null && cmcList.size() > 1) {
            ret.add(cmcList.get(1));
        }
        if (eduList != null && eduList.size() > 1) {
            ret.add(eduList.get(1));
        }
        return ret;
    }

    /**
     * Takes one random server from each of the four ISP groups except the one named by isp.
     */
    private ArrayList<String> _getOnceSrvExcepte(String isp) {
        ArrayList<String> ret = new ArrayList<String>();
        List<String> ctlList = getRamdonList(SDnsCommon.ISP_CTL);
        List<String> cncList = getRamdonList(SDnsCommon.ISP_CNC);
        List<String> cmcList = getRamdonList(SDnsCommon.ISP_CMC);
        List<String> eduList = getRamdonList(SDnsCommon.ISP_EDU);

        if (isp != SDnsCommon.ISP_CTL) {
            if (ctlList != null && ctlList.size() > 0)
                ret.add(ctlList.get(0));
        }
        if (isp != SDnsCommon.ISP_CNC) {
            if (cncList != null && cncList.size() > 0)
                ret.add(cncList.get(0));
        }
        if (isp != SDnsCommon.ISP_CMC) {
            if (cmcList != null && cmcList.size() > 0)
                ret.add(cmcList.get(0));
        }
        if (isp != SDnsCommon.ISP_EDU) {
            if (eduList != null && eduList.size() > 0)
                ret.add(eduList.get(0));
        }
        return ret;
    }

    /**
     * For an ISP that has servers, returns all of them shuffled, followed by one server from each
     * other group; for ISP_UNKNOWN or an ISP without servers it returns the two-round default
     * list. A CTL request with CTL servers A and B and one server in each other group gives A and
     * B in random order, then one CNC, CMC and EDU server.
     */
    public synchronized ArrayList<String> getBestHttpDns(String isp) {
        ArrayList<String> ret = null;
        if (isp == SDnsCommon.ISP_UNKNOWN) {
            ret = this._getDefaultHttpDns();
        }
        else {
            List<String> sameIspList = this.getRamdonList(isp);
            if (sameIspList == null || sameIspList.size() == 0) {
                ret = _getDefaultHttpDns();
            }
            else {
                ret = new ArrayList<String>();
                ret.addAll(sameIspList);
                ret.addAll(_getOnceSrvExcepte(isp));
            }
        }
        return ret;
    }

    public synchronized ArrayList<String> getDefaultHttpDns() {
        return _getDefaultHttpDns();
    }

    /**
     * Returns at most max servers of the ISP in random order, or null when it has none; a max of 0
     * or less gives an empty list, because the first increment of cnt already exceeds it.
     */
    public synchronized ArrayList<String> getHttpDnsSrvWithSameIsp(String isp, int max) {
        ArrayList<String> ret = null;
        List<String> sameIspList = this.getRamdonList(isp);
        if (sameIspList != null) {
            ret = new ArrayList<String>();
            int cnt = 0;
            for (String srv: sameIspList) {
                if (++cnt > max) {
                    break;
                }
                ret.add(srv);
            }
        }
        return ret;
    }

    /**
     * Synchronized wrapper that returns a new list built from _getOnceSrvExcepte.
     */
    public synchronized ArrayList<String> getOnceSrvExcepte(String isp) {
        ArrayList<String> ret = new ArrayList<String>();
        ret.addAll(_getOnceSrvExcepte(isp));
        return ret;
    }
}
