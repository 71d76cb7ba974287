package com.privonix.protocol;

import com.zalsaza.live.yyproto.MediaByteBufferPool;
import com.zalsaza.live.yyproto.MshBuffer;
import com.zalsaza.live.yyproto.ProtoPacket;

import java.nio.charset.Charset;

/**
 * Requests to the signalling engine (YYSdk.sendRequest and the platform calls). Each one is a
 * ProtoPacket with its own uri; the body holds its fields in the order they are declared, strings
 * as a 4-byte length and UTF-8 bytes (a null string as empty).
 */
public abstract class ProtoReq extends ProtoPacket {
    public static final int URI_LOGIN = 1;
    public static final int URI_PLATFORM_SYSTEM_INFO = 2;
    public static final int URI_PLATFORM_CONFIG_INFO = 3;
    public static final int URI_SUB_SVC_TYPE = 4;
    public static final int URI_UNSUB_SVC_TYPE = 5;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public byte[] getBytes() {
        MshBuffer buffer = new MshBuffer(4096, MediaByteBufferPool.get());
        byte[] bytes = HPmarshall(buffer);
        buffer.freeBuffer();
        return bytes;
    }

    protected void pushString(String s) {
        pushBytes32(s == null ? new byte[0] : s.getBytes(UTF8));
    }

    public static class LoginReq extends ProtoReq {
        public String account;
        public String passwd;
        public String token;
        public int loginType;

        public LoginReq(String account, String passwd, String token, int loginType) {
            setUri(URI_LOGIN);
            this.account = account;
            this.passwd = passwd;
            this.token = token;
            this.loginType = loginType;
        }

        @Override
        public byte[] marshall() {
            pushString(account);
            pushString(passwd);
            pushString(token);
            pushInt(loginType);
            return super.marshall();
        }
    }

    public static class PlatformSystemInfoReq extends ProtoReq {
        public int platform;
        public int netType;
        public int mnc;
        public int mcc;
        public int appKey;
        public String deviceInfo;
        public String phoneModel;
        public String systemVer;
        public String macaddr;
        public String appVer;
        public String logFilePath;
        public long terminalType;
        public boolean needAutoSubOnlineStatBC;

        public PlatformSystemInfoReq() {
            setUri(URI_PLATFORM_SYSTEM_INFO);
        }

        @Override
        public byte[] marshall() {
            pushInt(platform);
            pushInt(netType);
            pushInt(mnc);
            pushInt(mcc);
            pushInt(appKey);
            pushString(deviceInfo);
            pushString(phoneModel);
            pushString(systemVer);
            pushString(macaddr);
            pushString(appVer);
            pushString(logFilePath);
            pushInt64(terminalType);
            pushBool(needAutoSubOnlineStatBC);
            return super.marshall();
        }
    }

    /**
     * The access point that sigconfig.txt names; mode 0 (no access point given) until addApInfo.
     */
    public static class PlatformConfigInfoReq extends ProtoReq {
        public int mode = 0;
        public String apIp = "";
        public String apPort = "";

        public PlatformConfigInfoReq() {
            setUri(URI_PLATFORM_CONFIG_INFO);
        }

        public void addApInfo(int mode, String ip, String port) {
            this.mode = mode;
            this.apIp = ip;
            this.apPort = port;
        }

        @Override
        public byte[] marshall() {
            pushInt(mode);
            pushString(apIp);
            pushString(apPort);
            return super.marshall();
        }
    }

    public static class SubSvcType extends ProtoReq {
        public int svcType;
        public String context = "";

        public SubSvcType(int svcType) {
            setUri(URI_SUB_SVC_TYPE);
            this.svcType = svcType;
        }

        @Override
        public byte[] marshall() {
            pushInt(svcType);
            pushString(context);
            return super.marshall();
        }
    }

    public static class UnSubSvcType extends SubSvcType {
        public UnSubSvcType(int svcType) {
            super(svcType);
            setUri(URI_UNSUB_SVC_TYPE);
        }
    }
}
