/*
 * Static helpers built on the context and app id stored in PlatformManager: a Base64 string cache
 * in SharedPreferences, a fire-and-forget HTTP GET run on ThreadPool, and device identity values
 * returned as bytes. The cache and device-ID calls need PlatformManager's context to be set first;
 * otherwise they log and return without effect (null for getters).
 */
package com.privonix.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class Common {
    private final static String TAG = "hjc_platform";
    private final static String SPPrefix = "hjc";

    /**
     * 描述：存储数据到SharedPreferences
     * @param key 存储key
     * @param data 存储数据
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void cacheData(String key, byte[] data) {
        Log.i(TAG, "cache Data begin");
        // Each app id gets its own preferences file: app id 1001 uses "hjc1001", and an unset id
        // uses "hjc0".
        String SharePeferenceName = SPPrefix + PlatformManager.getAppId();
        Context ctx = PlatformManager.getContext();
        SharedPreferences sp;
        if (ctx == null ) {
            Log.i(TAG, "cache Data fail: platform is not Init");
            return;
        }
        sp = ctx.getSharedPreferences(SharePeferenceName, Context.MODE_PRIVATE);
        // SharedPreferences stores strings, so the bytes are Base64-encoded here and decoded by
        // getDataFromCache.
        String dataStr = Base64.encodeToString(data, Base64.DEFAULT);
        // apply() writes asynchronously and exists from GINGERBREAD on; older releases fall back
        // to the synchronous commit().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Log.i(TAG, "build version " + Build.VERSION.SDK_INT + " apply");
            sp.edit().putString(key,dataStr).apply();
        } else {
            Log.i(TAG, "build version " + Build.VERSION.SDK_INT + " commit");
            sp.edit().putString(key,dataStr).commit();
        }
    }

    /**
     * 描述：从SharedPreferences获取数据
     * @param key 存储key
     */
    public static byte[] getDataFromCache(String key) {
        Log.i(TAG, "getDataFromCache begin");
        String SharePeferenceName = SPPrefix + PlatformManager.getAppId();
        Context ctx = PlatformManager.getContext();
        SharedPreferences sp;
        String dataStr = "";
        byte[] data;
        if (ctx == null ) {
            Log.i(TAG, "cache Data fail: platform is not Init");
            return null;
        }
        sp = ctx.getSharedPreferences(SharePeferenceName, Context.MODE_PRIVATE);
        // A missing key returns the default "", which decodes to a zero-length array, so callers
        // get null only when the context is absent.
        dataStr=sp.getString(key, dataStr);
        data = Base64.decode(dataStr, Base64.DEFAULT);
        Log.i(TAG, "getDataFromCache appId=" + PlatformManager.getAppId() + " key=" + key + " datasize=" + data.length);
        return data;
    }

    /**
     * 描述：发送http get 请求
     * @param strUrl 请求链接
     * @param data 请求信息
     */
    public static void httpGet(final String strUrl, final byte[] data) {
        // The request runs on a ThreadPool task and this method returns at once; no result or
        // error reaches the caller.
        ThreadPool.getInstance().addTask(new Runnable() {
            // Held as a field of the Runnable so the finally block can disconnect whatever was
            // opened.
            HttpURLConnection conn = null;

            @Override
            public void run() {
                try {
                    // data is appended as the raw query string in the default charset, without URL
                    // encoding: base "h/p" with data "a=1" becomes "h/p?a=1".
                    URL url = new URL(strUrl + "?" + new String(data));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // Opening the input stream sends the request; the body is never read, and
                    // failures are only printed.
                    conn.getInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static byte[] getDeviceID() {
        Log.i(TAG, "getDeviceID");
        String strID = null;
        byte[] Id = null;
        String deviceID = null;

        Context ctx = PlatformManager.getContext();
        TelephonyManager telMgr;
        if (ctx == null ) {
            Log.i(TAG, "cache Data fail: platform is not Init");
            return null;
        }

        telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        deviceID = telMgr.getDeviceId();
        // The telephony ID is prefixed with "I" (for example "123" gives "I123"). From GINGERBREAD
        // on, the build serial is the fallback, prefixed with "S". The result is null when neither
        // is available.
        if (deviceID != null) {
            strID = "I" + deviceID;
            Id = strID.getBytes();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

            deviceID = Build.SERIAL;
            if (deviceID != null) {
                strID = "S" + deviceID;
                Id = strID.getBytes();
            }
        }
        return Id;
    }

    public static byte[] getDeviceModel() {
        Log.i(TAG, "getDeviceModel");
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This avoids repeating the maker: manufacturer "Abc" with model "Abc 5" gives "Abc 5",
        // while model "Z5" gives "Abc Z5".
        if (model.startsWith(manufacturer)) {
            return model.getBytes();
        }
        return (manufacturer + " " +model).getBytes();
    }

    public static byte[] getSystemName() {
        return "Android".getBytes();
    }

    public static byte[] getSystemVersion() {
        return Build.VERSION.RELEASE.getBytes();
    }

    /**
     * Uses the same DEFAULT flag as the cache, so the output can be decoded by base64Decode.
     */
    public static byte[] base64Encode(byte[] data) {
        return Base64.encode(data, Base64.DEFAULT);
    }
    public static byte[] base64Decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
    public static int getISPType() {
        return SysStatusManager.getISPType();
    }
}
