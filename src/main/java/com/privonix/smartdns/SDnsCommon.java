/*
 * Holds shared constants for the DNS lookup code, namely ISP names, per-ISP lists of HTTP DNS
 * endpoint URLs, the cache age limit and result labels, plus two blocking HTTP helpers.
 * getHttpURLConnectionResult sends a body and returns the whole response as one string, or null on
 * I/O failure. httpGet appends a query string and fires a request without reading its content.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public class SDnsCommon {
    public static String TAG = "smartdns";

    /**
     * ISP keys under which SmartDatabase groups HTTP DNS servers and which its getBestHttpDns and
     * _getOnceSrvExcepte compare against.
     */
    public static final String ISP_CTL = "ISP_DianXin";
    public static final String ISP_CNC = "ISP_LianTong";
    public static final String ISP_CMC = "ISP_YiDong";
    public static final String ISP_EDU = "ISP_JiaoYuWang";
    public static final String ISP_UNKNOWN = "ISP_UNKNWON";

    // http dns url
    public static String[] CtlHttpDnsArray = new String[]{"http://203.0.113.1:15189/ip.php", "http://203.0.113.2:15189/ip.php", "http://203.0.113.3:15189/ip.php"
            , "http://203.0.113.4:15189/ip.php", "http://203.0.113.5:15189/ip.php"
    };
    public static String[] CncHttpDnsArray = new String[]{"http://203.0.113.6:15189/ip.php", "http://203.0.113.7:15189/ip.php"};
    public static String[] EduHttpDnsArray = new String[]{"http://203.0.113.8:15189/ip.php"};    // edu
    public static String[] CMcHttpDnsArray = new String[]{"http://203.0.113.9:15189/ip.php", "http://203.0.113.10:15189/ip.php"};
    /**
     * Shared, mutable cache lifetime in milliseconds: 60 * 3 * 1000 = 180000.
     * SmartDatabase.getIPInfo evicts entries older than this on each read, and AtomicLong lets it
     * change at run time without a lock.
     */
    public static AtomicLong MaxDnsCacheExpireTimeMs = new AtomicLong(60 * 3 * 1000); // cache less than 3min, return remained ip info.

    // define res-path
    public static final String RES_PATH_HTTP = "res_http";
    public static final String RES_LOC_CACHE = "res_local_cache";
    public static final String RES_PATH_GETAPI = "res_getApi";

    // define result
    public static final String UNRES_TIMEOUT = "unres_timeout";
    public static final String RES_FAIL = "res_fail";
    public static final String RES_SUCCESS = "res_success";
    public static final String UNKNOWN_ERROR = "unknow_error";

    // sdk version
    public static final String sdkVersion = "1.0.8";

    /**
     * Blocking call with a 2000 ms connect and 1500 ms read timeout. Response lines are joined
     * without separators, so a multi-line body loses its line breaks. Returns null after any
     * IOException; a null content throws NullPointerException, which is not caught here.
     */
    public static String getHttpURLConnectionResult(String urlStr, String content)
    {
        HttpURLConnection urlConn = null;
        String lines = null;
        try
        {
            URL url = new URL(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);

            urlConn.setRequestMethod("GET");
            urlConn.setUseCaches(false);
            urlConn.setConnectTimeout(2000);
            urlConn.setReadTimeout(1500);
            urlConn.connect();

            // content is written as UTF-8 bytes, and the output stream is closed before the
            // response stream is opened.
            DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
            dos.write(content.getBytes("UTF-8"));
            dos.flush();
            dos.close();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConn.getInputStream(), "utf-8"));

            StringBuffer buffer = new StringBuffer();
            String line = null;
            while (null != (line = reader.readLine()))
            {
                buffer.append(line);
            }

            reader.close();
            lines = buffer.toString();
        } catch (IOException e)
        {
            Log.i(TAG, "getHttpURLConnectionResult exception, time=" +
                    System.currentTimeMillis());
            e.printStackTrace();
        } finally
        {
            // The connection is released in every outcome, including after a caught exception.
            if (urlConn != null)
            {
                urlConn.disconnect();
            }
        }

        return lines;
    }

    /**
     * Builds urlStr + "?" + content without encoding, so content must already be URL-encoded. It
     * triggers the request by opening the input stream, with 5000 ms connect and read timeouts,
     * and never reads the response. Every exception is printed and swallowed.
     */
    public static void httpGet(final String urlStr, final String content)
    {
        HttpURLConnection conn = null;
        try
        {
            String requestUrl = urlStr + "?" + content;

            URL url = new URL(requestUrl);

            conn = (HttpURLConnection) url.openConnection();

            if (conn == null)
            {
                Log.i(TAG, "fail to url.openConnection");
                return;
            }

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.getInputStream();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }
}
