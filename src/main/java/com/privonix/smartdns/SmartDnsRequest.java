/*
 * One query for one host through one HTTP DNS server, with the system resolver as fallback.
 * queryByHttpDns fetches and parses the server's JSON reply and stores any addresses in the shared
 * database. On failure it may run getHostByName, unless the controller reports that rid's switch
 * as finished. It then submits m_jStats under the rid. queryByHostName runs only the system
 * lookup. Either path calls notifyAll on the waiter when it succeeds, so the blocked getByName
 * rereads the cache.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartDnsRequest{
   private String mHost;
   private String mHttpDns;
   private SmartDnsImpl mSmartDns;
   /**
    * Filled along the way with httpRes, msg, httpDns, httpCost and the getApi keys.
    */
   JSONObject m_jStats;
   private int mrid;
   private SmartDnsRequestCtrl mCtrl;
   
   SmartDnsRequest(SmartDnsImpl smartDns, String host, String httpDns, int rid, SmartDnsRequestCtrl ctrl)
   {
       mHost = host;
       mHttpDns = httpDns;
       mSmartDns = smartDns;
       m_jStats = new JSONObject();
       setRid(rid);
       mCtrl = ctrl;
   }
   
   /**
    * Status 1 means message is an array of IPs, and status 0 means it is an error string. Any
    * other status or bad JSON returns false.
    */
   private boolean handleHttpJson(String jsonStr)
   {
       boolean ret = false;
       String stat_httpRes = SDnsCommon.RES_SUCCESS;
       String stats_msg = new String("0");
       
       try {
           JSONObject json = new JSONObject(jsonStr);
           int status = json.getInt("status"); 
           if (status == 1)
           {
               JSONArray ipArray = json.getJSONArray("message");
               ArrayList<String> ipList = new ArrayList<String>();
               for (int i = 0; i< ipArray.length(); i++)
               {
                   ipList.add(ipArray.getString(i));
               }
               
               // The reply sets two separate things: user_isp changes the whole resolver's ISP
               // through setIsp, while dns_isp only tags these stored addresses.
               String dns_isp = SDnsCommon.ISP_UNKNOWN;
               JSONObject resultsJson = json.optJSONObject("results");
               // A missing results, result or ISP key leaves the ISP unknown; the IPs are still stored.
               if (resultsJson != null)
               {
                   JSONObject ispInfo = resultsJson.optJSONObject("result");
                   if (ispInfo != null)
                   {
                       String user_isp = ispInfo.optString("user_isp", null);
                       if (user_isp != null)
                       {
                           Log.i(SDnsCommon.TAG, "user_isp=" + user_isp);
                           // Substring checks run in a fixed order and the first hit wins; a value
                           // matching none leaves the resolver's ISP unchanged.
                           if (user_isp.contains("DianXin"))
                           {
                               //电信
                               mSmartDns.setIsp(SDnsCommon.ISP_CTL);
                               Log.i(SDnsCommon.TAG, "user_isp=CTL");
                           }else if (user_isp.contains("JiaoYuWang")){
                               //教育网
                               mSmartDns.setIsp(SDnsCommon.ISP_EDU);
                               Log.i(SDnsCommon.TAG, "user_isp=ISP_EDU");
                            
                           }else if (user_isp.contains("LianTong")){
                               //联通
                               mSmartDns.setIsp(SDnsCommon.ISP_CNC);   
                               Log.i(SDnsCommon.TAG, "user_isp=ISP_CNC");
                               
                           }else if (user_isp.contains("YiDong")){
                               //移动
                               mSmartDns.setIsp(SDnsCommon.ISP_CMC);  
                               Log.i(SDnsCommon.TAG, "user_isp=ISP_CMC");
                           }
                       }
                       // Unlike user_isp, an unmatched dns_isp is stored as the raw string the
                       // server sent.
                       dns_isp = ispInfo.optString("dns_isp", null);
                       if (dns_isp == null)
                       {
                           dns_isp = SDnsCommon.ISP_UNKNOWN;
                       }
                       else
                       {
                           Log.i(SDnsCommon.TAG, "dns_isp=" + dns_isp);
                           if (dns_isp.contains("DianXin"))
                           {
                               //电信
                               Log.i(SDnsCommon.TAG, "dns_isp=CTL");
                               
                               dns_isp = SDnsCommon.ISP_CTL;
                           }else if (dns_isp.contains("JiaoYuWang")){
                               //教育网
                               Log.i(SDnsCommon.TAG, "user_isp=ISP_EDU");
                               dns_isp = SDnsCommon.ISP_EDU;
                            
                           }else if (dns_isp.contains("LianTong")){
                               //联通
                               Log.i(SDnsCommon.TAG, "user_isp=ISP_CNC");
                               dns_isp = SDnsCommon.ISP_CNC;
                               
                           }else if (dns_isp.contains("YiDong")){
                               //移动
                               Log.i(SDnsCommon.TAG, "user_isp=ISP_CMC");
                               dns_isp = SDnsCommon.ISP_CMC;
                           }
                       }
                   }
               }
                   
               // Success depends on how many addresses InsertIPs reports stored. Status 1 with an
               // empty list returns false, and queryByHttpDns then tries the fallback.
               int cnt = mSmartDns.getDatabase().InsertIPs(mHost, ipList, true, dns_isp);
               if (cnt <= 0)
               {
                   Log.i(SDnsCommon.TAG, "handleHttpJson shit message, status field is 1, but no valid ip in messages filed");
                   return false;
               }
               else
               {
                   return true;
               }
           } 
           else if (status == 0)
           {
               String errMsg = json.getString("message");
               Log.i(SDnsCommon.TAG, "handleHttpJson fail, err msg =" + errMsg + "rid=" + getRid());
               // The server's message becomes the stats msg, and the method returns false.
               stat_httpRes = SDnsCommon.RES_FAIL;
               stats_msg = errMsg;
           }
       } catch (JSONException e) {
           stat_httpRes = SDnsCommon.RES_FAIL;
           stats_msg = new String("res_json_exception");
           e.printStackTrace();
       }
       
       try {
           m_jStats.put("httpRes", stat_httpRes);
           m_jStats.put("msg", stats_msg);
       } catch (JSONException e) {
           e.printStackTrace();
       }
       return ret;
   }
   
   /**
    * Blocking system lookup. Addresses are stored with the HTTP flag false, and count and elapsed
    * time go to m_jStats. An unresolvable host returns false, and JSONException can come only from
    * the stats puts.
    */
   private boolean getHostByName() throws JSONException
   {
       boolean ret = false;
       long beginTime = System.currentTimeMillis();
       try {
           InetAddress[] addrArray = InetAddress.getAllByName(mHost);
           if (addrArray.length > 0)
           {
               ArrayList<String> ipList = new ArrayList<String>();
               for (InetAddress addr : addrArray){
                   ipList.add(addr.getHostAddress());
               }
               mSmartDns.getDatabase().InsertIPs(mHost, ipList, false, "ISP_UNKOWN");
               Log.i(SDnsCommon.TAG, "finish gethostbyname: name=" + mHost + " addr=" + addrArray.toString());
               m_jStats.put("getApiRes", Integer.valueOf(ipList.size()).toString());
               m_jStats.put("getApiCost", System.currentTimeMillis() - beginTime);
               ret = true;
           }
       } catch (UnknownHostException e) {
           Log.i(SDnsCommon.TAG, "InetAddress.getByName exception, name=" + mHost);
           e.printStackTrace();
           m_jStats.put("getApiRes", "UnknownHostException");
           m_jStats.put("getApiCost", System.currentTimeMillis() - beginTime);
       }
       
       return ret;
   } 
   
   
   /**
    * switchByName matters only when no reply arrives. A reply that fails to parse or yields no IPs
    * always tries the fallback.
    */
   public void queryByHttpDns(Integer waiter, boolean switchByName)
   {
       long beginTime = System.currentTimeMillis();
       boolean bSuccess = false;

       Log.i(SDnsCommon.TAG, "SmartDnsRequest.run begin, time=" + System.currentTimeMillis() + " tid=" + Thread.currentThread().getId() + " rid =" + getRid() + " httpDns=" + mHttpDns);
       String res = SDnsCommon.getHttpURLConnectionResult(mHttpDns, "dns=" + mHost );
       try {       
           if (res == null)
           {
               // A null result from the HTTP helper is recorded as a timeout.
               m_jStats.put("httpRes",SDnsCommon.UNRES_TIMEOUT);
               m_jStats.put("msg", "0");
               
               if (switchByName)
               {
                   bSuccess = switchToGetHostByName();
               }
           }
           else
           {
               Log.i(SDnsCommon.TAG, "res: " + res + " host=" + mHost + " httpdns=" + mHttpDns + " rid=" + getRid());
               bSuccess = handleHttpJson(res);
               m_jStats.put("httpDns", mHttpDns);
               m_jStats.put("httpCost", System.currentTimeMillis() - beginTime);
               if (!bSuccess)
               {
                   bSuccess = switchToGetHostByName();
               }
           }
       } catch (JSONException e) {
           e.printStackTrace();
        }
       
     //更新本次查询状态到统计
       mSmartDns.getStats().setRequestDetai(getRid(), m_jStats);
       if (bSuccess)
       {
           // This is the Integer getByName waits on, so it may block while that thread still holds
           // it during sending.
           synchronized(waiter)
           {
               Log.i(SDnsCommon.TAG, "SmartDnsRequest.run notify , time=" + System.currentTimeMillis());
               waiter.notifyAll();
           }
       }
   }
   
   private boolean switchToGetHostByName() throws JSONException
   {
    //有不成功的时候，启动一次getfromapi.保证在发现服务器IP失效的时候的可用性
       boolean ret = false;
       // When the controller reports this rid's switch as finished, no system lookup runs and
       // false is returned.
       if (mCtrl.isSwitchFinished(mrid))
       {
           Log.i(SDnsCommon.TAG, "gethostbyname for rid " + mrid + "is assigned, so return now"); 
       }
       else
       {
           ret = getHostByName();
       }
       
       return ret;
   }
   
   /**
    * The rid argument is used only in the log; storage uses the constructor's host, and stats
    * gathered here are never submitted.
    */
   public void queryByHostName(Object waiter, int rid)
   {
       Log.i(SDnsCommon.TAG, "assigned gethostbyname for rid " + rid); 
       try {
           if (getHostByName())
           {
               synchronized(waiter)
               {
                   Log.i(SDnsCommon.TAG, "SmartDnsRequest.run notify , time=" + System.currentTimeMillis());
                   waiter.notifyAll();
               }
           }
       } catch (JSONException e) {
           e.printStackTrace();
       }
   }

    public int getRid() {
        return mrid;
    }

    public void setRid(int mrid) {
        this.mrid = mrid;
    }
}
