/*
 * Robolectric tests that drive the shared protocol manager through init, sends, engine callbacks,
 * token requests, system-state reports and platform helpers. They check results through captured
 * log lines, return codes and the objects handlers receive. setUp fetches the singleton before
 * each test and tearDown deInits it, so every test calls init itself. Engine-to-app events are
 * posted to the main looper, so tests idle that looper before asserting.
 */
package com.zalvinor.protomgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.privonix.SDKParam.SDKParam;
import com.privonix.platform.Common;
import com.privonix.platform.SysStatusManager;
import com.privonix.protocol.ProtoReq;
import com.zalsaza.live.EngineProbe;
import com.zalsaza.live.TestSupport;
import com.zalsaza.live.yyproto.ProtoEvent;
import com.zalsaza.live.yyproto.ProtoPacket;
import com.zalvinor.base.YYHandler;
import com.zalvinor.jni.YYSdk;
import com.zalvinor.outlet.IProtoMgr;
import com.zalvinor.outlet.SigBinFmtEvent;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SignallingTest {
    private Application app;
    /**
     * Shared singleton behind the interface; ProtoMgrImpl.instance() reaches the same object's
     * engine field in several tests.
     */
    private IProtoMgr mgr;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshSdks();
        app = RuntimeEnvironment.getApplication();
        mgr = IProtoMgr.instance();
    }

    @After
    public void tearDown() {
        // Ends each test with deInit; the token test shows this nulls the engine reference and
        // makes sendRequest return -1.
        mgr.deInit();
    }

    /**
     * The key 1234 shows up in the "appKey:1234" log line, in PlatformManager.getAppId and in the
     * shared-preferences name "hjc1234" checked later.
     */
    private static SDKParam.AppInfo appInfo() {
        SDKParam.AppInfo info = new SDKParam.AppInfo();
        info.appKey = 1234;
        info.appVer = "1.0".getBytes();
        return info;
    }

    /**
     * Scans Robolectric's captured log items for the tag and returns true on the first message
     * containing the text as a substring; a tag with no items gives false.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initSendsSystemInfoConfigAndLogin() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "yysdk");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "sigconfig.txt"))) {
            w.write("# debug\nsignal:127.0.0.1:4000\n");
        }
        SDKParam.LoginInfo login = new SDKParam.LoginInfo();
        login.account = "anchor";

        // A single init with login info produces the system-init, app-info, config and login log
        // lines asserted below.
        mgr.init(app, appInfo(), login);

        assertTrue(logged("YCSdk", "PlatformManager::systemInit: platform:0"));
        assertTrue(logged("YCSdk", "appKey:1234"));
        assertTrue(logged("YCSdk", "Send config info: mode:1, apInfo:127.0.0.1:4000"));
        assertTrue(logged("YCSdk", "IProtoMgr::login: account=anchor, type:1"));
        assertEquals(app, IProtoMgr.getAppContext());
        assertEquals(1234, com.privonix.platform.PlatformManager.getAppId());
    }

    @Test
    public void sendsReturnTheEngineCode() {
        // Init with null login info; sends still reach the engine.
        mgr.init(app, appInfo(), null);
        byte[] payload = {1, 2, 3};

        assertEquals(0, mgr.sendRequest(new ProtoReq.SubSvcType(1).getBytes()));
        assertEquals(0, mgr.sendData2SrvName("ycVideoAlloc", true, 7, payload));
        // A null service name or an empty payload gives -1, while a non-empty payload to a named
        // service gives 0.
        assertEquals(-1, mgr.sendData2SrvName(null, true, 7, payload));
        assertEquals(-1, mgr.sendData2SrvName("ycVideoAlloc", true, 7, new byte[0]));
        assertEquals(0, mgr.sendUserBroadcastMsg(10, 11, 0, payload));
        assertEquals(0, mgr.pingSdkWithDataBin(payload));
    }

    /** Records what reaches its @MessageHandler methods. */
    public static class Recorder extends YYHandler {
        /**
         * Holds events in arrival order, so the indices in the event test follow the order the
         * engine callbacks are made.
         */
        final List<Object> got = new ArrayList<Object>();

        Recorder() {
            super(Looper.getMainLooper());
        }

        /**
         * Message 1 carries raw bytes, so this handler unmarshals them into a login-result event
         * before recording it.
         */
        @MessageHandler(message = 1)
        public void onEvent(byte[] data) {
            ProtoEvent.ProtoEvtLoginRes evt = new ProtoEvent.ProtoEvtLoginRes();
            evt.unmarshal(data);
            got.add(evt);
        }

        @MessageHandler(message = 2)
        public void onSrvNameData(SigBinFmtEvent.SigBinSrvNameData m) {
            got.add(m);
        }

        @MessageHandler(message = 4)
        public void onUnicast(SigBinFmtEvent.SigBinUnicastMsg m) {
            got.add(m);
        }

        @MessageHandler(message = 5)
        public void onUserBroadcast(SigBinFmtEvent.UserBroadcastMsg m) {
            got.add(m);
        }

        /**
         * Takes Object; the test casts what arrives to ProtoPingSdkWithDataBinRes.
         */
        @MessageHandler(message = 6)
        public void onPingRes(Object m) {
            got.add(m);
        }
    }

    @Test
    public void engineEventsReachHandlerMethodsUntilRemoved() {
        mgr.init(app, appInfo(), null);
        // Calls the engine-side callbacks directly on the engine object, as native code would.
        YYSdk sdk = ProtoMgrImpl.instance().mSdk;
        // An anonymous handler, as the SDK's own are.
        final List<Object> broadcasts = new ArrayList<Object>();
        // Handles message 3, which Recorder lacks, so broadcast messages reach only this list.
        YYHandler anonymous = new YYHandler(Looper.getMainLooper()) {
            @MessageHandler(message = 3)
            public void onBroadcast(SigBinFmtEvent.SigBinBroadcastMsg m) {
                broadcasts.add(m);
            }
        };
        Recorder recorder = new Recorder();
        mgr.addHandlerWatcher(recorder);
        mgr.addHandlerWatcher(anonymous);

        // Builds a login-result packet by pushing four ints in the order the asserts read them
        // back (eventType 1, res 200, uid 42, client IP) and marshals it into a 4096-byte pooled
        // buffer.
        byte[] loginRes = new ProtoPacket() {
            @Override
            public byte[] marshall() {
                pushInt(1);
                pushInt(200);
                pushInt(42);
                pushInt(0x0100007f);
                return super.marshall();
            }
        }.HPmarshall(new com.zalsaza.live.yyproto.MshBuffer(4096, com.zalsaza.live.yyproto.MediaByteBufferPool.get()));
        byte[] ctx = {9};
        byte[] payload = {1, 2, 3};
        sdk.onEvent(loginRes);
        sdk.onSrvNameData("ycAudioAlloc", ctx, 7, payload);
        sdk.onUnicastMsg(ctx, 1, 8, payload);
        sdk.onUserBroadcastMsg(ctx, 5000000000L, 10, 11, 2, payload);
        sdk.onPingSdkWithDataBinRes(111L, 222L, payload);
        sdk.onBroadcastMsg(ctx, 3, payload);
        sdk.onBroadcastReliableMsg(ctx, 3, payload); // message 7: no method, dropped
        // Drains the messages posted to the main looper so the handler methods have run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Five callbacks match Recorder's messages 1, 2, 4, 5 and 6; the broadcast goes to the
        // anonymous handler and the reliable broadcast is dropped.
        assertEquals(5, recorder.got.size());
        ProtoEvent.ProtoEvtLoginRes login = (ProtoEvent.ProtoEvtLoginRes) recorder.got.get(0);
        assertEquals(1, login.eventType);
        assertEquals(200, login.res);
        assertEquals(42, login.uid);
        assertEquals(0x0100007f, login.uClientIp);
        SigBinFmtEvent.SigBinSrvNameData srv = (SigBinFmtEvent.SigBinSrvNameData) recorder.got.get(1);
        assertEquals("ycAudioAlloc", srv.srvName);
        assertEquals(7, srv.innerUri);
        assertArrayEquals(ctx, srv.context);
        assertArrayEquals(payload, srv.binPayload);
        SigBinFmtEvent.SigBinUnicastMsg uni = (SigBinFmtEvent.SigBinUnicastMsg) recorder.got.get(2);
        assertEquals(1, uni.svcType);
        assertEquals(8, uni.innerUri);
        assertArrayEquals(payload, uni.binPayload);
        SigBinFmtEvent.UserBroadcastMsg user = (SigBinFmtEvent.UserBroadcastMsg) recorder.got.get(3);
        // 5000000000 exceeds the int range, so this checks that the sender field keeps the full
        // long.
        assertEquals(5000000000L, user.from);
        assertEquals(10, user.topSid);
        assertEquals(11, user.subSid);
        assertEquals(2, user.svcType);
        SigBinFmtEvent.ProtoPingSdkWithDataBinRes ping = (SigBinFmtEvent.ProtoPingSdkWithDataBinRes) recorder.got.get(4);
        assertEquals(111L, ping.javaRecvReqTime);
        assertEquals(222L, ping.cppRecvTime);
        // The callback does not pass this time; it is only required to be positive.
        assertTrue(ping.javaRecvResTime > 0);
        assertArrayEquals(payload, ping.binPayload);
        assertEquals(1, broadcasts.size());
        assertEquals(3, ((SigBinFmtEvent.SigBinBroadcastMsg) broadcasts.get(0)).svcType);

        // After both handlers are removed, the same events are posted again and the counts must
        // stay at 5 and 1.
        mgr.removeHandlerWatcher(recorder);
        mgr.removeHandlerWatcher(anonymous);
        sdk.onEvent(loginRes);
        sdk.onBroadcastMsg(ctx, 3, payload);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, recorder.got.size());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void tokensComeFromTheEngineAreEmptyAfterDeInitAndComeBackOnInit() {
        mgr.init(app, appInfo(), null);
        byte[] props = {1, 2, 3, 4};
        // Tokens are non-empty while initialised; after deInit both come back as empty arrays, and
        // a second init restores them.
        assertTrue(mgr.getYCTokenBin(props).length > 0);
        assertTrue(mgr.getYCTokenHex(props).length > 0);

        mgr.deInit();
        assertEquals(0, mgr.getYCTokenBin(props).length);
        assertEquals(0, mgr.getYCTokenHex(props).length);
        assertEquals(-1, mgr.sendRequest(props));
        assertNull(ProtoMgrImpl.instance().mSdk);

        mgr.init(app, appInfo(), null);
        assertTrue(mgr.getYCTokenBin(props).length > 0);
        assertEquals(0, mgr.sendRequest(props));
    }

    /**
     * A negative type clears the active network (null info); any other type installs a connected
     * NetworkInfo of that type.
     */
    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkAlarmAndAppStateReportsReachTheEngine() {
        mgr.init(app, appInfo(), null);
        String tag = SysStatusManager.class.getName();

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // The connectivity receiver runs only once the main looper is idled, then logs the network
        // state it reads.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged(tag, "netState: TYPE_MOBILE"));

        setNetwork(-1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged(tag, "netState: No usable network!!"));

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Init is expected to have scheduled a repeating RTC_WAKEUP alarm every 60000 ms; firing
        // it must log that it was received.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(60000, alarm.getIntervalMs());
        shadowOf(am).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged(tag, "alarm Manager onRecive"));

        // The engine asks for the state itself; the app reports foreground and background.
        assertEquals(0, ProtoMgrImpl.instance().mSdk.updateAppStatus().length);
        // The pull logs the current net type; at this point the last setNetwork was -1, and the
        // test expects 2.
        assertTrue(logged(tag, "updateAppStatus: netType:2"));
        // Foreground is reported to the engine as 1 and background as 0.
        mgr.sendAppStatus(true);
        assertEquals(1, EngineProbe.lastAppState());
        mgr.sendAppStatus(false);
        assertEquals(0, EngineProbe.lastAppState());
    }

    @Test
    public void helpersTheEngineCallsAnswerFromThePlatform() {
        mgr.init(app, appInfo(), null);

        byte[] data = {0, 1, 2, (byte) 0xff};
        // Cached data round-trips byte for byte and is stored in shared preferences named "hjc"
        // followed by the app key 1234.
        Common.cacheData("dns", data);
        assertArrayEquals(data, Common.getDataFromCache("dns"));
        assertTrue(app.getSharedPreferences("hjc1234", Context.MODE_PRIVATE).contains("dns"));

        // With WiFi active both the JNI net type and the ISP type are 0; once WiFi is off, the ISP
        // type comes from the SIM operator: "46001" gives 2 and "46007" gives 32.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(0, SysStatusManager.getNetTypeJNI());
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        assertEquals(0, Common.getISPType());
        wm.setWifiEnabled(false);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("46001");
        assertEquals(2, Common.getISPType());
        shadowOf(tm).setSimOperator("46007");
        assertEquals(32, Common.getISPType());
    }
}
