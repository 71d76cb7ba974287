/*
 * Plain public-field holders for the settings an app passes into the SDK: platform codes, app
 * information read by PlatformManager.init, and login credentials.
 */
package com.privonix.SDKParam;

import android.util.SparseArray;

public class SDKParam {

    public static class Platform {
        public final static int PLATFORM_IOS = 1;
        public final static int PLATFORM_ANDROID = 0;
    }

    public static class AppInfo {
        /*人工填写相关信息*/
        public int appKey;              // 根据接入端使用的appKey填入此值，此值由平台分配
        /**
         * PlatformManager turns this into a String with the default charset and sends null as an
         * empty version.
         */
        public byte[] appVer = null;    // 应用版本号

        /**
         * When null, PlatformManager builds a log path under external storage instead.
         */
        public byte[] logPath = null;   // 日志的存储路径
        public boolean needAutoSubOnlineStatBC = true;
        public long terminalType = 0;
    }

    public static class LoginInfo {
        public final static int LOGIN_TYPE_PASSPORT = 1;        // 通行证登录
        public final static int LOGIN_TYPE_3RD = 2;             // 三方平台登录

        public String account = null;                            // 如果使用通行证账号密码登陆，填充通行证账号
        public String passwd = null;                             // 如果使用通行证账号密码登陆，填充通行证密码

        public String token = null;                              // 存储使用三方平台登陆时，所获的的验证信息
        public SparseArray<byte[]> props = new SparseArray<byte[]>();

        public int loginType;

        /**
         * Starts with empty strings rather than null, with passport login as the default type.
         */
        public LoginInfo() {
            account = "";
            passwd = "";
            token = "";
            loginType = LOGIN_TYPE_PASSPORT;
        }
    }
}
