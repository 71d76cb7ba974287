/*
 * Initializes the platform layer in a fixed order: store the static context, initialize
 * SysStatusManager, record the app key as the app id, send a serialized description of device,
 * network and app, and then send debug settings taken from the config file. The context and app id
 * are static and shared with Common, whose cache and device calls return nothing useful until init
 * has set them. The remaining methods forward foreground/background state to SysStatusManager.
 */
package com.privonix.platform;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.privonix.SDKParam.SDKParam;
import com.privonix.protocol.ProtoReq;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class PlatformManager {
    private static Context mContext = null;

    /**
     * An AtomicLong lets threads read the latest id; it stays 0 until setAppId is called.
     */
    private static AtomicLong mAppId = new AtomicLong(0);

    /**
     * setContext must come before systemInit, which reads mContext for network codes, device ID
     * and MAC.
     */
    public void init(Context context, SDKParam.AppInfo app) {
        setContext(context);
        SysStatusManager.init(context);
        setAppId(app.appKey);
        systemInit(app);
        configDbgInfo();
    }

    public static long getAppId() {
        return mAppId.get();
    }
    static Context getContext() {
        return mContext;
    }

    public static void setContext(Context mContext) {
        PlatformManager.mContext = mContext;
    }

    private void systemInit(SDKParam.AppInfo app) {
        // A null app skips the system info entirely, though configDbgInfo still runs.
        if (app != null) {
            int mnc = 0;
            int mcc = 0;
            WifiManager wm = null;
            TelephonyManager tm = null;
            // Without a context, mnc and mcc stay 0 and the device ID and MAC stay empty strings.
            if(mContext != null){
                mnc = mContext.getResources().getConfiguration().mnc;
                mcc = mContext.getResources().getConfiguration().mcc;
                wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            }

            String imei = new String();
            if(null != tm) {
                try {
                    // getDeviceId may throw without permission; the ID then becomes "". It may
                    // also return null, which is passed on as is.
                    imei = tm.getDeviceId();
                } catch (Exception exception) {
                    imei = "";
                    Log.i("YCSDK", "PlatformManager::systemInit: Get deviceId failed, reason:" + exception);
                }
            }

            String mac = new String();
            if(null != wm) {
                try {
                    if (null != wm.getConnectionInfo()) {
                        mac = wm.getConnectionInfo().getMacAddress();
                    }
                } catch (Exception exception) {
                    mac = "";
                }
            }

            String appVer;
            if(null == app.appVer) {
                appVer = "";
            } else {
                appVer = new String(app.appVer);
            }
            String logPath;
            if(null == app.logPath) {
                logPath = null;
            } else {
                logPath = new String(app.logPath);
            }

            // Default log path: external storage root plus LogToES.getLogPath(), so root "/sdcard"
            // and path "/x/logs" give "/sdcard/x/logs". It stays null if either part is null.
            if(null == logPath) {
                File storageDir = Environment.getExternalStorageDirectory();
                String dir = storageDir.getAbsolutePath();
                String path = LogToES.getLogPath();
                if(null != dir && null != path) {
                    logPath = "" + dir + path;
                }
            }

            ProtoReq.PlatformSystemInfoReq sysInfo = new ProtoReq.PlatformSystemInfoReq();
            sysInfo.platform = SDKParam.Platform.PLATFORM_ANDROID;
            sysInfo.netType = SysStatusManager.getNetType(mContext);
            sysInfo.mnc = mnc;
            sysInfo.mcc = mcc;
            sysInfo.appKey = app.appKey;
            sysInfo.deviceInfo = imei;
            sysInfo.phoneModel = Build.MODEL;
            sysInfo.systemVer = Build.VERSION.RELEASE;
            sysInfo.macaddr = mac;
            sysInfo.appVer = appVer;
            sysInfo.logFilePath = logPath;
            sysInfo.terminalType = app.terminalType;
            sysInfo.needAutoSubOnlineStatBC = app.needAutoSubOnlineStatBC;

            // Only the serialized bytes reach SysStatusManager; the request object is just a
            // builder.
            SysStatusManager.initSystemInfo(sysInfo.getBytes());

            Log.i("YCSdk", "PlatformManager::systemInit: platform:" + sysInfo.platform
                    + ", netType:" + sysInfo.netType
                    + ", mnc:" + sysInfo.mnc
                    + ", mcc:" + sysInfo.mcc
                    + ", appKey:" + sysInfo.appKey
                    + ", phoneModel:" + sysInfo.phoneModel
                    + ", systemVer:" + sysInfo.systemVer
                    + ", macaddr:" + sysInfo.macaddr
                    + ", appVer:" + sysInfo.appVer
                    + ", logFilePath:" + logPath
                    + ", terminalType:" + sysInfo.terminalType);
        }
    }

    private void configDbgInfo() {
        String text = ConfigLoader.readConfig();

        // No config text means no config message is sent at all.
        if(text == null || text.equals("")) {
            return;
        }

        ProtoReq.PlatformConfigInfoReq config = new ProtoReq.PlatformConfigInfoReq();

        String[] lines = text.split("\n");

        for(String s : lines) {
            String[] dbgStrArray = s.split(":");
            if(dbgStrArray.length >= 3 && dbgStrArray[0].contains("signal")) {
                config.addApInfo(1, dbgStrArray[1], dbgStrArray[2]);
                break;
            }
        }

        Log.i("YCSdk", "PlatformManager::configDbgInfo: Send config info: mode:"
                + config.mode
                + ", apInfo:" + config.apIp + ":" + config.apPort);

        SysStatusManager.setConfigInfo(config.getBytes());
    }


    public static void setAppId(long appId) {
        mAppId.set(appId);
    }

    public void sendAppStatus(boolean isForground) {
        // Foreground is sent as 1 and background as 0, together with the current time in
        // milliseconds.
        SysStatusManager.notifyAppState(isForground? 1 : 0, System.currentTimeMillis());
    }

    public Boolean isForeGround(Context ctx) {
        return SysStatusManager.isForeGround(ctx);
    }
    public static void updateAppStatus() {
        SysStatusManager.updateAppStatus();
    }
}
