/*
 * Watches the device's network state and a repeating one-minute alarm, and forwards both to native
 * code through the static native notify methods. init stores the context in a static field,
 * registers a connectivity receiver, and schedules an alarm broadcast through AlarmManager that a
 * second receiver turns into notifyAlarm calls. getNetTypeJNI, updateAppStatus and getISPType read
 * that same stored context, so before init they return a default or do nothing. Connectivity is
 * reduced to the SysNetState codes, and the raw telephony network type and the WiFi SSID are sent
 * alongside.
 */
package com.privonix.platform;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class SysStatusManager {
    private static final String TAG = SysStatusManager.class.getName();
    /**
     * Set only by init and read by both receivers and the JNI-facing helpers; while it is null
     * those helpers fall back to their defaults.
     */
    private static Context mContext = null;
    private static BroadcastReceiver mNetReceiver = null;

    /**
     * Repeat period of the heartbeat alarm in milliseconds: 60 * 1 * 1000 = 60000, one minute; the
     * same value is passed to notifyAlarm on every firing.
     */
    private static final int AlarmInterval = 60 * 1 * 1000;
    /**
     * Used both as the action of the Intent wrapped in the alarm's PendingIntent and as the
     * receiver's filter and check, so all three must stay equal.
     */
    private static final String AlarmAction = "Heartbeat";
    private static BroadcastReceiver mAlarmReceiver = null;

    /**
     * Integer codes passed as netType to notifyNetState; getNetType yields only WIFI, MOBILE,
     * DISCONNECT or UNKNOWN.
     */
    class SysNetState {
        public static final int SYSNET_WIFI = 0;
        public static final int SYSNET_MOBILE = 1;
        public static final int SYSNET_DISCONNECT = 2;
        public static final int SYSNET_2G = 3;
        public static final int SYSNET_3G = 4;
        public static final int SYSNET_4G = 5;
        public static final int SYSNET_UNKNOWN = 127;
    }

    class Platform {
        public static final byte PLATFORM_ANDROID = 0;
        public static final byte PLATFORM_IOS = 1;
        public static final byte PLATFORM_WINPHONE = 2;
        public static final byte PLATFORM_UNKNOWN = 127;
    }

    /**
     * Codes returned by getISPType; AUTO_DETECT is also the result when WiFi is enabled, the SIM
     * is not ready, the operator code matches no list, or a lookup throws.
     */
    class ISPType {
        public static final byte AUTO_DETECT = 0;
        public static final byte CTL = 1; // 电信网络
        public static final byte CNC = 2; // 联通网络
        public static final byte MOB = 32;// 移动网络
    }

    /**
     * Stores the context, registers the connectivity receiver, then schedules the heartbeat and
     * registers its receiver; the alarm's trigger time is the current time, so its first firing is
     * due at once.
     */
    public static void init(Context _ctx) {
        mContext = _ctx;

        // net receiver
        mNetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each connectivity change leads to one notifyNetState call, except when the
                // active network is available but neither mobile nor WiFi, which is only logged.
                if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Log.i(TAG, "connectivity action");
                    // Uses the stored mContext rather than the context argument, so this depends
                    // on init having set it.
                    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    if(activeNetInfo != null && activeNetInfo.isAvailable()) {
                        int type = activeNetInfo.getType();
                        // The telephony network type is read on WiFi as well and always sent as
                        // subType.
                        int subType = getTelephoneNetType(context);
                        if(type == ConnectivityManager.TYPE_MOBILE) {
                            // Mobile links carry no SSID, so an empty byte array fills that slot.
                            notifyNetState(SysNetState.SYSNET_MOBILE, subType, "".getBytes(), System.currentTimeMillis());
                            Log.i(TAG, "netState: TYPE_MOBILE");
                        } else if(type == ConnectivityManager.TYPE_WIFI) {
                            Log.i(TAG, "netState: TYPE_WIFI");
                            String ssid = getWiFiSsid(context);
                            // getWiFiSsid returns an empty string when WifiManager or its
                            // connection info is missing or the lookup throws; getBytes uses the
                            // platform default charset.
                            notifyNetState(SysNetState.SYSNET_WIFI, subType, ssid.getBytes(), System.currentTimeMillis());
                        } else {
                            Log.i(TAG, "netState: " + activeNetInfo.getTypeName());
                        }
                    }else {
                        Log.i(TAG, "netState: No usable network!!");
                        // Loss of a usable network is reported with subType 0 and an empty SSID.
                        notifyNetState(SysStatusManager.SysNetState.SYSNET_DISCONNECT, 0, "".getBytes(), System.currentTimeMillis());
                    }
                }
            }
        };

        mAlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast with the heartbeat action produces one notifyAlarm call carrying
                // the 60000 ms interval and the current wall-clock time.
                if (intent.getAction().equals(AlarmAction)) {
                    notifyAlarm(AlarmInterval, System.currentTimeMillis());
                    Log.i(TAG, "alarm Manager onRecive tid name " + Thread.currentThread().getName() + ", tid " + Thread.currentThread().getId());
                }
            }
        };

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetReceiver, mFilter);

        // alarm manager
        Intent intent = new Intent(AlarmAction);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each init, so
        // setRepeating replaces an earlier alarm for it instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device; later firings follow every
        // AlarmInterval, with exact timing left to the system.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmInterval, pi);

        mContext.registerReceiver(mAlarmReceiver, new IntentFilter(AlarmAction));
    }

    /**
     * Finds this app's own process by comparing processName with the package name, and returns
     * true only if its importance is IMPORTANCE_FOREGROUND; a null context, no matching process or
     * any other importance gives false.
     */
    public static Boolean isForeGround(Context context)
    {
        if (context != null)
        {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
            for (RunningAppProcessInfo processInfo : list)
            {
                // The first process whose name equals the package name decides the result;
                // processes of the app running under other names are never considered.
                if (processInfo.processName.equals(context.getPackageName()))
                {
                    if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    {
                        return true;
                    } else
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public static int getNetType(Context context) {
        // UNKNOWN survives only when a network is available but is neither mobile nor WiFi.
        int netState = SysNetState.SYSNET_UNKNOWN;
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null or unavailable active network counts as disconnected.
        if (networkInfo != null && networkInfo.isAvailable()) {
            int nType = networkInfo.getType();
		 if (nType == ConnectivityManager.TYPE_MOBILE) {
			netState = SysNetState.SYSNET_MOBILE;
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netState = SysNetState.SYSNET_WIFI;
		}
        } else {
            netState = SysNetState.SYSNET_DISCONNECT;
        }
        return netState;
    }

    /**
     * Returns the raw TelephonyManager network type constant; it is not mapped to the SysNetState
     * codes.
     */
    public static int getTelephoneNetType(Context context){
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkType();
    }
    
    /**
     * Returns the SSID as WifiInfo reports it, which on Android is usually wrapped in double
     * quotes; the empty string is the fallback.
     */
    public static String getWiFiSsid(Context context) {
        String ssid = "";
        try {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.getConnectionInfo() != null) {
                ssid = wm.getConnectionInfo().getSSID();
            }
        } catch (Exception e) {
            Log.i(TAG, "getWiFiSsid exception, message=" + e.toString());
        }
        return ssid;
    }

    /**
     * Classifies the current telephony network type: the older listed types give false, the faster
     * listed types give true, and any unlisted type falls through to isFast, which is false.
     */
    private static boolean isFastMobileNetwork(Context context) {
        boolean isFast = false;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
        }
        return isFast;
    }

    /**
     * Entry point for native callers: UNKNOWN until init has stored a context, otherwise the same
     * mapping as getNetType.
     */
    public static int getNetTypeJNI() {
        int netState = SysNetState.SYSNET_UNKNOWN;
        if (mContext != null) {
            netState = getNetType(mContext);
        }
        return netState;
    }
    
    /**
     * Pushes a snapshot on demand with the same fields as the connectivity receiver, but netState
     * comes from getNetType, so UNKNOWN can be sent here while the receiver skips that case; does
     * nothing before init.
     */
    public static void updateAppStatus() {
        if (mContext != null) {
            int netState = getNetType(mContext);
            int subType = getTelephoneNetType(mContext);
            String ssid = getWiFiSsid(mContext);
            notifyNetState(netState, subType, ssid.getBytes(), System.currentTimeMillis());
            Log.i(TAG, "updateAppStatus: netType:" + netState);
        }
    }

    /**
     * With WiFi enabled (not necessarily connected) it returns AUTO_DETECT without checking the
     * SIM; otherwise a READY SIM's operator string from getSimOperator is matched against three
     * fixed lists, e.g. "46001" yields CNC and "46003" yields CTL, and any other string leaves
     * AUTO_DETECT.
     */
    public static int getISPType() {
        int ispType = ISPType.AUTO_DETECT;
        try {
            WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                int wifiState = wm.getWifiState();
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    Log.i("YCSDK", "SysStatusManager::getISPType: wifiState:" + wifiState);
                    return ispType;
                }
            }

            TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = tm.getSimOperator();
            int simState = tm.getSimState();
            if (simState == TelephonyManager.SIM_STATE_READY) {
                if (simOperator.equals("46000") || simOperator.equals("46002")
                        || simOperator.equals("46007") || simOperator.equals("46020")) {
                    ispType = ISPType.MOB;
                } else if (simOperator.equals("46001") || simOperator.equals("46006")) {
                    ispType = ISPType.CNC;
                } else if (simOperator.equals("46003") || simOperator.equals("46005")) {
                    ispType = ISPType.CTL;
                }
            }
            Log.i("YCSDK", "SysStatusManager::getISPType: state:" + simState + ", op:" + simOperator + ", isp:" + ispType);

        } catch (Exception e) {
            Log.i("YCSDK", "SysStatusManager::getISPType: Exception:" + e.getMessage());
            ispType = ISPType.AUTO_DETECT;
        }
        return ispType;
    }

    /**
     * Implemented in a native library that must be loaded before any of these run; the receivers
     * call notifyNetState and notifyAlarm directly on each broadcast.
     */
    public static native void notifyNetState(int netType, int subType, byte[] ssid, long timeMs);     //for callback native function
    public static native void notifyAppState(int appState, long timeMs);
    public static native void notifyAlarm(int alarmInterval, long timeMs);

    public static native void setConfigInfo(byte[] confInfo);
    public static native void initSystemInfo(byte[] sysInfo);                // for init system info.
}
