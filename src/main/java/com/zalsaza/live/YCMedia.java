/*
 * Wraps a native media engine behind one shared instance that apps drive through init,
 * requestMethod and many small setters and getters. init checks its arguments and stores them,
 * sets up logging, loads the native libraries, and starts a single work thread. It then posts the
 * engine start onto that thread and registers a connectivity receiver and a signalling handler
 * that both feed the session. Most session calls are posted to the work thread, while getters,
 * sync requests and some setters call the session directly on the caller's thread. Results reach
 * the app through the Handlers registered with addMsgHandler. Until the posted start task has run,
 * mChannelSession is null, and calls made before then return defaults or are dropped.
 */
package com.zalsaza.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.zalsaza.live.file.FilePlayer;
import com.zalsaza.live.file.FileRecorder;
import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.RenderFrameBuffer;
import com.zalsaza.live.video.YCCameraStatusListener;
import com.zalsaza.live.yyproto.ProtoEvent;
import com.zalsaza.live.yyproto.ProtoReq;
import com.zalvinor.base.YYHandler;
import com.zalvinor.outlet.IProtoMgr;
import com.zalvinor.outlet.SDKParam;
import com.zalvinor.outlet.SigBinFmtEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Exchanger;

import yc.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The suppression covers the connectivity, network-info and external-storage calls used below,
 * which newer platform levels mark as deprecated.
 */
@SuppressWarnings("deprecation")
public class YCMedia {

    private final String TAG = "YCMedia";

    /**
     * Returns the native engine's integer version as a decimal string; init writes it into the
     * device log line.
     */
    public static String getSdkVersion() {
        return Integer.toString(MediaInterface.getSdkVersion());
    }

    /**
     * Returns the shared instance, creating it on the first call. Creating it does not initialise
     * anything, so init must be called on the returned object before any media call.
     */
    public static YCMedia getInstance() {
        // Double-checked creation. sInstance is not volatile, so correct publication depends on the
        // memory model of the runtime.
        if (sInstance == null) {
            synchronized (YCMedia.class) {
                if (sInstance == null) {
                    sInstance = new YCMedia();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the context stored by init. It is null before init and again after unInit.
     */
    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * Returns the manager stored by init. unInit does not clear it, so it stays set after
     * teardown.
     */
    public IProtoMgr getProtoMgr() {
        return mProtoMgr;
    }

    /**
     * Implemented in native code. A call made before the implementing library is loaded throws
     * UnsatisfiedLinkError.
     */
    static native void NativeSetNewAecOn(boolean isNewEngineOn);

    /**
     * Native counterpart of audioEngineReset and bound the same way as NativeSetNewAecOn, so the
     * same loading precondition applies.
     */
    native void NativeAudioEngineReset();

    /**
     * Set once by getInstance and never cleared, so the same object is reused across init and
     * unInit cycles.
     */
    private static YCMedia sInstance = null;

    /**
     * A non-null value doubles as the "already initialised" flag checked by init. It is cleared
     * only by unInit.
     */
    private Context mAppContext = null;
    private IProtoMgr mProtoMgr = null;
    /**
     * Created by the first init and never quit. Later init calls reuse it, so tasks from every
     * cycle share one queue.
     */
    private HandlerThread mWorkThread = null;
    /**
     * Target of every submitTask call. It is null until the first init, so posting methods must
     * not be called before init has run.
     */
    private Handler mThreadHandler = null;
    /**
     * Rebuilt on every init against the work-thread looper. The same object is passed to
     * addHandlerWatcher and removeHandlerWatcher, so the pair must see the same reference.
     */
    private YYHandler mSignalHandler = null;
    /**
     * Listener Handlers for outgoing messages. The list is created lazily and guarded by
     * synchronized(this) in the add, remove and send methods.
     */
    private ArrayList<Handler> mMsgHandlers = null;
    /**
     * Assigned on the work thread by the start task, so it stays null until that task has run.
     */
    private MediaInterface mMediaInterface;
    /**
     * Assigned on the work thread by the start task but read from caller threads too. Every direct
     * call first checks for null because the start task may not have run yet.
     */
    private ChannelSession mChannelSession = null;
    /**
     * Built in init before the start task is posted, so the task can attach it to the session it
     * creates.
     */
    private IChannelSessionCallback mChannelSessionCallback = null;
    private BroadcastReceiver mNetReceiver = null;
    /**
     * Set to true only after every init step has succeeded. unInit tears down only when it is
     * true.
     */
    private boolean mIsInited = false;
    /**
     * Records the last mic request made through openMic or closeMic, whether or not the session
     * call succeeded.
     */
    private boolean mIsUserOpenmic = false;
    /**
     * Holds the uid of the last LOGIN request handled by requestMethod.
     */
    private int mUid = 0;
    private BroadcastReceiver mHeadsetPlugReceiver = null;
    private final Object waitOnMe = new Object();

    // 多媒体记录
    private FileRecorder mRecorder = null;
    /**
     * Replaced on each startPlayAudio call. stopPlayAudio acts only on the latest player.
     */
    private FilePlayer mPlayer = null;
    /**
     * When true, requestMethod logs the begin and end of each call together with the elapsed
     * milliseconds.
     */
    private boolean isMatchPerformance = false;

    /**
     * Does nothing. All setup happens in init, which may succeed only once until unInit clears
     * mAppContext.
     */
    public YCMedia() {
    }


    /**
     * Returns false for a null context, a null protoMgr, a second init, or a failed library load.
     * A true result means only that the engine start was queued. The real outcome reaches the
     * listeners later as message 161 carrying a METInitResult whose succ field holds the engine's
     * answer.
     */
    public boolean init(Context context, IProtoMgr protoMgr, String logFilePath) {
        // Only the null checks and the assignment are done under the class lock. The
        // rest of init runs unlocked, so two callers cannot both pass the mAppContext check.
        synchronized (YCMedia.class) {
            if (context == null) {
                YCLog.info(TAG, "context is null.");
                return false;
            }
            if (protoMgr == null) {
                YCLog.info(TAG, "protoMgr is null.");
                return false;
            }
            if (mAppContext != null) {
                YCLog.info(TAG, "sdk initialled.");
                return false;
            }
            mAppContext = context;
            mProtoMgr = protoMgr;
        }

        // With no path given, the log path becomes the external storage directory followed by
        // "/ycmedia/" and the package name. For example, "/storage/emulated/0" with package
        // "com.example.app" gives "/storage/emulated/0/ycmedia/com.example.app".
        if (logFilePath == null) {
            File storageDir = Environment.getExternalStorageDirectory();
            logFilePath = storageDir.getAbsolutePath();
            if (null != logFilePath) {
                logFilePath += "/ycmedia";
                logFilePath += "/";
                logFilePath += context.getPackageName();
            }
        }
        // The log destination is configured before the first YCLog call below, so the device
        // information line already goes to the chosen file.
        YCLog.setFilePath(logFilePath);
        YCLog.setDebug(false);

        YCLog.info(TAG, "Brand:" + Build.BRAND + ", model:" + Build.MODEL + ", Sdk Version:" + Build.VERSION.SDK_INT + ", system Version:"
                + Build.VERSION.RELEASE + ", media sdk version:" + YCMedia.getSdkVersion());

        // Start time used for the duration logged after the receiver and watcher are registered.
        // Because the engine start is only queued, this measures the setup steps and not the
        // engine initialisation.
        final long time = System.currentTimeMillis();

        this.mChannelSessionCallback = new ChannelSessionCallbackImp();
        // When the libraries fail to load, nothing else is set up and init returns false with
        // mIsInited still false.
        if (ChannelSession.loadLibraries()) {
            // The thread and its handler must exist before startMediaInterface, because that
            // method posts to mThreadHandler.
            initWorkThread();
            // Only queues the engine start. Anything posted later runs after it, but direct calls
            // made in the meantime still see a null session.
            startMediaInterface(logFilePath);
            final IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Maps the active network to a state code for the session: 0 for Wi-Fi, 2 for no
            // usable network, and 3 or 4 for mobile depending on isFastMobileNetwork. Other
            // connected types, such as Ethernet, are only logged and send no code.
            mNetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        // The lookup uses mAppContext rather than the receiver's context argument.
                        // The receiver stays registered only while mAppContext is set.
                        ConnectivityManager connectivityManager = (ConnectivityManager) mAppContext
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                            int nType = activeNetInfo.getType();
                            // Mobile starts at 3 and rises to 4 on a fast radio. For example, LTE
                            // makes isFastMobileNetwork return true, giving 4, while EDGE returns
                            // false and leaves 3.
                            if (nType == ConnectivityManager.TYPE_MOBILE) {
                                int netType = 3;
                                if (isFastMobileNetwork(context)) {
                                    netType = 4;
                                }
                                onNetworkStateChange(netType);
                            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                                onNetworkStateChange(0);
                            }

                            YCLog.info(TAG, "current network: " + activeNetInfo.getTypeName());
                        } else {
                            // no usable network
                            onNetworkStateChange(2);
                        }
                    }
                }
            };
            // Registered on the stored application context. unInit unregisters the same receiver
            // object, so the field must not be replaced between these two calls.
            this.mAppContext.registerReceiver(mNetReceiver, mFilter);

            // From here on, signalling messages reach the annotated methods of mSignalHandler on
            // the work-thread looper.
            mProtoMgr.addHandlerWatcher(mSignalHandler);
            // The flag is set last, so unInit only runs after a full init.
            mIsInited = true;
            YCLog.info("TAG", "sdk init done,%d", System.currentTimeMillis() - time);
            return true;
        }
        return false;
    }

    /**
     * The HandlerThread is not quit here. close only posts uninitialize onto it, so the thread
     * keeps running afterwards, and a later init posts its start after the uninitialize.
     */
    public void unInit() {
        // Teardown runs in reverse order of setup: the signalling watcher is removed, the network
        // receiver is unregistered, and then uninitialize is queued behind any pending work-thread
        // tasks. mChannelSession and mMediaInterface keep their references afterwards.
        if (mIsInited) {
            mProtoMgr.removeHandlerWatcher(mSignalHandler);
            this.mAppContext.unregisterReceiver(mNetReceiver);
            close();
            mIsInited = false;
            mAppContext = null;
        }
    }

    /**
     * The signal handler is bound to the same looper as mThreadHandler, so signalling callbacks
     * and posted tasks run one after another on one thread. The thread of the first init serves
     * the later ones.
     */
    private void initWorkThread() {
        // The thread is created only once, so a second init after unInit reuses the running looper
        // and its queue.
        if (this.mWorkThread == null) {
            this.mWorkThread = new HandlerThread("MediaVideoImp");
            this.mWorkThread.start();
            this.mThreadHandler = new Handler(mWorkThread.getLooper());
        }
        // Called on every init, so each cycle registers a fresh handler bound to the same looper.
        initSignalHandler();
    }

    /**
     * Classes the current mobile radio as fast (true) or slow (false). The EVDO, HSPA, UMTS, EHRPD
     * and LTE types count as fast. The 2G-class types, IDEN, UNKNOWN and any code not listed here
     * fall to false. The caller turns true into state 4 and false into state 3.
     */
    private static boolean isFastMobileNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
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
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return false;
        }
    }

    /**
     * Posts uninitialize instead of calling it directly, so the engine is torn down on the same
     * thread that initialised it, after any tasks already queued.
     */
    private void close() {
        YCLog.info(this, "[call] close");
        submitTask(new Runnable() {
            @Override
            public void run() {
                YCLog.info(this, "MediaInterface to uninitialize");
                mMediaInterface.uninitialize();
            }
        });
    }

    /**
     * Runs entirely on the work thread: it takes the engine singleton, initialises it, fetches a
     * session bound to mThreadHandler, attaches the callback, and then broadcasts message 161. The
     * session is fetched and the result sent whether or not initialize succeeded, so listeners
     * must check result.succ.
     */
    private void startMediaInterface(final String logFilePath) {
        submitTask(new Runnable() {
            public void run() {
                mMediaInterface = MediaInterface.getInstance();

                YCLog.info(this, "MediaInterface to initialize");
                // The path goes to native code as bytes in the platform default charset, which is
                // UTF-8 on Android. A null path is passed as null.
                boolean succ = mMediaInterface.initialize(mAppContext, null != logFilePath ? logFilePath.getBytes() : null);

                YCLog.debug(this, "MediaInterface to get ChannelSession");
                // The session receives the work-thread handler, so callbacks it posts through that
                // handler share the queue with submitTask tasks.
                mChannelSession = mMediaInterface.getChannelSession(mThreadHandler);
                YCLog.debug(this, "got ChannelSession");

                mChannelSession.setChannelSessionCallback(mChannelSessionCallback);

                MediaEvent.METInitResult result = new MediaEvent.METInitResult();
                result.succ = succ;
                sendMessage(161, result);
            }
        });
    }

    /**
     * Posts to the work-thread looper. Tasks run one at a time, in the order they were enqueued,
     * which is what keeps session calls from different callers from overlapping.
     */
    private void submitTask(Runnable r) {
        this.mThreadHandler.post(r);
    }

    @SuppressWarnings("unused")
    private void submitDelayTask(Runnable r, int delayMillis) {
        this.mThreadHandler.postDelayed(r, delayMillis);
    }

    /**
     * Each annotated method is bound to one SDKParam message id and runs on the work-thread looper
     * given to the constructor, so signalling callbacks never run at the same time as posted
     * tasks.
     */
    private void initSignalHandler() {
        this.mSignalHandler = new YYHandler(this.mWorkThread.getLooper()) {
            @MessageHandler(message = SDKParam.Message.messageId)
            public void onEvent(byte[] reqBytes) {
                ProtoEvent.ProtoEventBase event = new ProtoEvent.ProtoEventBase();
                event.unmarshal(reqBytes);
                switch (event.eventType) {
                    case 1:
                        onLoginRes(reqBytes);
                        break;
                }
            }

            @MessageHandler(message = SDKParam.Message.MSG_BIN_FMT_SRVNAME_DATA)
            public void onSrvNameData(SigBinFmtEvent.SigBinSrvNameData o) {

                // Only the two allocation service names are forwarded to the session. Data for any
                // other service name is dropped without a log line.
                if (o.srvName.equals("ycVideoAlloc") || o.srvName.equals("ycAudioAlloc")) {
                    YCLog.info(this, "[call] signal2Media, uri:" + o.innerUri + " binPayload.size=" + o.binPayload.length + "now = " + System.currentTimeMillis());
                    if (mChannelSession != null) {
                        mChannelSession.signal2Media(o.innerUri, o.binPayload);
                    }
                }
            }

            @MessageHandler(message = SDKParam.Message.MSG_BIN_FMT_BROADCAST_DATA)
            public void onBroadCastData(SigBinFmtEvent.SigBinBroadcastMsg m) {
                // Broadcast data is logged and not forwarded anywhere.
                YCLog.info(this, "[signal] broadcast evtType:3,svcType:" + m.svcType);
            }

            @MessageHandler(message = SDKParam.Message.MSG_BIN_FMT_UNICAST_DATA)
            public void onUnicastData(SigBinFmtEvent.SigBinUnicastMsg m) {
                YCLog.info(this, "[signal] unicast evtType:4,svcType:" + m.svcType + ",innerUri:" + m.innerUri);
                // Unicast payloads are forwarded whatever their service type, unlike the
                // service-name path above, which filters by name.
                if (mChannelSession != null) {
                    mChannelSession.signal2Media(m.innerUri, m.binPayload);
                }
            }

            @MessageHandler(message = SDKParam.Message.MSG_BIN_FMT_USER_BROADCAST)
            public void onUserBroadCast(SigBinFmtEvent.UserBroadcastMsg m) {
                YCLog.info(this, "[signal] userbroadcast evtType:5,svcType:" + m.svcType + ",from:" + m.from
                        + ",sid:" + m.topSid + ",subsid:" + m.subSid + ",payloadlength:" + m.binPayload.length);
                // An empty payload is dropped, so the session only ever receives a non-empty
                // broadcast.
                if (mChannelSession != null && m.binPayload.length > 0) {
                    mChannelSession.signalBroadcast(m.binPayload);
                }
            }

            @MessageHandler(message = SDKParam.Message.MSG_BIN_FMT_PING_SDK_RES)
            public void onPingSdkRes(Object result) {
                // The local receive time is taken before decoding and logging, so the later steps
                // do not add to the measured delay.
                long mediaJavaRecvRspStamp = System.currentTimeMillis();
                SigBinFmtEvent.ProtoPingSdkWithDataBinRes response = (SigBinFmtEvent.ProtoPingSdkWithDataBinRes) result;
                //请求包
                MediaEvent.METMedia2SignalPing ping = new MediaEvent.METMedia2SignalPing();
                // The payload carries back the ping the media side sent earlier. Decoding it
                // recovers the original stamp, which is passed to the session together with the
                // three signalling-side times and the local receive time.
                ping.unmarshall(response.binPayload);

                if (mChannelSession != null) {
                    mChannelSession.onMedia2SignalPingRes(ping.stamp, response.javaRecvReqTime, response.cppRecvTime, response.javaRecvResTime,
                            mediaJavaRecvRspStamp);
                }
                YCLog.info(this, "[call] onPingSdkRes stamp %d signalJavaRecvReqStamp %d signalCppRecvSReqtamp %d signalJavaRecvRspStamp %d mediaJavaRecvRspStamp %d",
                        ping.stamp, response.javaRecvReqTime, response.cppRecvTime, response.javaRecvResTime, mediaJavaRecvRspStamp);
            }
        };
    }

    /**
     * 添加消息监听者
     *
     * @param msgHandler
     */
    public void addMsgHandler(Handler msgHandler) {
        // Creates the list on first use. A null handler or one already in the list is ignored, so
        // a Handler is never notified twice for one message.
        synchronized (this) {
            if (mMsgHandlers == null) {
                mMsgHandlers = new ArrayList<Handler>();
            }

            if (msgHandler != null && !mMsgHandlers.contains(msgHandler)) {
                mMsgHandlers.add(msgHandler);
                YCLog.info(this, "[call] addMsgHandler %d", mMsgHandlers.size());
            }
        }
    }

    /**
     * 删除消息监听者
     *
     * @param msgHandler
     *            待删除的监听者
     */
    public void removeMsgHandler(Handler msgHandler) {
        synchronized (this) {
            // Removing a handler that was never added, or removing one before any add, is a silent
            // no-op.
            if (msgHandler != null && mMsgHandlers != null && mMsgHandlers.contains(msgHandler)) {
                mMsgHandlers.remove(msgHandler);
                YCLog.info(this, "[call] removeMsgHandler %d", mMsgHandlers.size());
            }
        }
    }

    /**
     * 向所有监听者发送无参数的消息
     *
     * @param msgid
     *            消息ID
     */
    public void sendMessage(int msgid) {
        // Each listener gets its own Message from its own obtainMessage call, because one Message
        // object can be queued only once. The send only enqueues, so delivery happens later on
        // each handler's thread, and with no listeners the message is dropped with a warning.
        synchronized (this) {
            if (mMsgHandlers == null || mMsgHandlers.isEmpty()) {
                YCLog.warn(this, "[call] sendMessage 1 error");
                return;
            }

            for (Handler h : mMsgHandlers) {
                Message msg = h.obtainMessage();
                msg.what = msgid;
                h.sendMessage(msg);
            }
        }
    }

    /**
     * 向所有监听者发送带一个int型参数的消息
     *
     * @param msgid
     *            消息ID
     * @param arg1
     *            int参数
     */
    public void sendMessage(int msgid, int arg1) {
        synchronized (this) {
            if (mMsgHandlers == null || mMsgHandlers.isEmpty()) {
                YCLog.warn(this, "[call] sendMessage 2 error");
                return;
            }

            for (Handler h : mMsgHandlers) {
                Message msg = h.obtainMessage();
                msg.what = msgid;
                msg.arg1 = arg1;
                h.sendMessage(msg);
            }
        }
    }

    /**
     * 向所有监听者发送带两个int型参数的消息
     *
     * @param msgid
     *            消息ID
     * @param arg1
     *            int参数1
     * @param arg2
     *            int参数2
     */
    public void sendMessage(int msgid, int arg1, int arg2) {
        synchronized (this) {
            if (mMsgHandlers == null || mMsgHandlers.isEmpty()) {
                YCLog.warn(this, "[call] sendMessage 3 error");
                return;
            }

            for (Handler h : mMsgHandlers) {
                Message msg = h.obtainMessage();
                msg.what = msgid;
                msg.arg1 = arg1;
                msg.arg2 = arg2;
                h.sendMessage(msg);
            }
        }
    }

    /**
     * 向所有监听者发送带一个参数的消息
     *
     * @param msgid
     *            消息ID
     * @param para
     *            泛型参数
     */
    public void sendMessage(int msgid, Object para) {

        // All listeners receive the same para object, so a receiver that changes it affects what
        // the others see.
        synchronized (this) {
            if (mMsgHandlers == null || mMsgHandlers.isEmpty()) {
                YCLog.warn(this, "[call] sendMessage 4 error");
                return;
            }

            for (Handler h : mMsgHandlers) {
                Message msg = h.obtainMessage();
                msg.what = msgid;
                msg.obj = para;

                h.sendMessage(msg);
            }
        }
    }

    /**
     * 通知视频播放事件
     *
     * @param userGroupId
     *            用户组ID
     * @param streamId
     *            视频流序列号
     * @param type
     *            视频播放事件类型
     * @param happenTime
     *            事件发生时间
     */
    public void onViewPlayEventNotify(final long userGroupId, final long streamId, final int type, final long happenTime) {
        // The event is logged on the caller's thread, while the forwarding to the session is
        // posted. If the session is still null when the task runs, the event is dropped.
        YCLog.info(this, "[videoPlay] onViewPlayEventNotify userGroupId %d streamId %d eventType %d", userGroupId, streamId, type,
                happenTime);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (null != mChannelSession) {
                    mChannelSession.onViewPlayEventNotify(userGroupId, streamId, type, happenTime);
                }
            }
        });
    }

    /**
     * 通知视频播放渲染情况，记录渲染情况，辅助诊断问题
     *
     * @param userGroupId
     *            用户组ID
     * @param streamId
     *            视频流序列号
     * @param pts
     *            渲染PTS值
     * @param renderTimeStamp
     *            渲染时间戳
     */
    public void onVideoRenderNotify(final long userGroupId, final long streamId, final long pts, final long renderTimeStamp) {
        // Posted so the session is called on the work thread. If no session exists when the task
        // runs, the notification is dropped.
        submitTask(new Runnable() {
            @Override

            public void run() {
                if (null != mChannelSession) {
                    mChannelSession.onVideoRenderNotify(userGroupId, streamId, pts, renderTimeStamp);
                }
            }
        });
    }

    public void onVideoRenderNotify(final ArrayList<MediaInvoke.VideoRenderNotify> notifys) {
        // A shallow copy is taken at call time, so a caller that changes or clears its list
        // afterwards does not affect the posted task. The element objects themselves are still
        // shared.
        final ArrayList<MediaInvoke.VideoRenderNotify> videoRenderNotifys = new ArrayList<MediaInvoke.VideoRenderNotify>(notifys);
        submitTask(new Runnable() {
            @Override

            public void run() {
                if (null != mChannelSession) {
                    mChannelSession.onVideoRenderNotify(videoRenderNotifys);
                }
            }
        });
    }

    /**
     * 查询当前用的什么缩放等级
     *
     * @return int 当前zoom等级
     */
    public int getZoom() {
        // This and the following getters call the session directly on the caller's thread instead
        // of posting. Each returns its fallback while the session is null: 0 for zoom values,
        // false for support, and -1 for measured bitrate and fps.
        if (null != mChannelSession) {
            return mChannelSession.getZoom();
        }
        return 0;
    }

    /**
     * 查询最大缩放等级
     *
     * @return int 当前最大缩放等级
     */
    public int getMaxZoom() {
        if (null != mChannelSession) {
            return mChannelSession.getMaxZoom();
        }
        return 0;
    }

    /**
     * 查询是否支持缩放
     *
     * @return true为支持
     */
    public boolean isZoomSupported() {
        if (null != mChannelSession) {
            return mChannelSession.isZoomSupported();
        }
        return false;
    }

    /**
     * 设置当前zoom等级
     *
     * @param value
     *            zoom等级
     */
    public void setZoom(int value) {
        if (mChannelSession != null) {
            mChannelSession.setZoom(value);
        }
    }

    public int getActuallyBitrate() {
        if (mChannelSession != null) {
            return mChannelSession.getActuallyBitrate();
        }
        return -1;
    }

    public int getActuallyFps() {
        if (mChannelSession != null) {
            return mChannelSession.getActuallyFps();
        }
        return -1;
    }

    /**
     * MIC权限检测
     */
    public boolean detectMicPermission() {
        // Returns false in two cases, with no context or with no session, but only the missing
        // context is logged.
        if (null == mAppContext) {
            YCLog.info(TAG, "detect mic permission failed, because appcontext is null.");
        } else if (mChannelSession != null) {
            return mChannelSession.detectMicPermission(mAppContext);
        }
        return false;
    }

    public boolean ConnectMic() {
        if (mChannelSession != null) {
            // A direct call on the caller's thread. It returns false while no session exists.
            return mChannelSession.ConnectMic(0);
        }
        return false;
    }

    public boolean DisConnectMic() {
        if (mChannelSession != null) {
            return mChannelSession.DisConnectMic();
        }
        return false;
    }

    /* ------------------------------- 媒体播放模式调整   begin   ---------------------------------*/
    /*
    * 播放技术模式设置
    * @param mode 是否打开媒体播放模式
    */
    public void SetPlayBackModeOn(boolean mode) {
        // This and the following voice-effect setters forward directly on the caller's thread.
        // While there is no session, the call does nothing and gives no feedback.
        if (mChannelSession != null) {
            mChannelSession.SetPlayBackModeOn(mode);
        }
    }

    /*
    *EnableReverb 是否打开混响。消息结果通过vrmanStatus回调
    *@param enable 是否打开混响
    */
    public void EnableReverb(boolean enable) {
        if (mChannelSession != null) {
            mChannelSession.EnableReverb(enable);
        }
    }

    /*
    *EnableVoiceChanger 是否打开变声。消息结果通过vrmanStatus回调
    *@param enable 是否打开变声
    */
    public void EnableVoiceChanger(boolean enable) {
        if (mChannelSession != null) {
            mChannelSession.EnableVoiceChanger(enable);
        }
    }

    /*
    *SetVirtualMicVolume 调节虚拟麦音量 消息结果通过vrmanStatus回调
    *@param volume 音量值
    */
    public void SetVirtualMicVolume(int volume) {
        if (mChannelSession != null) {
            mChannelSession.SetVirtualMicVolume(volume);
        }
    }

    /*
    *SetReverbMode 设置混响模式 消息结果通过vrmanStatus回调
    *@param mode 混响模式
    */
    public void SetReverbMode(int mode) {
        if (mChannelSession != null) {
            mChannelSession.SetReverbMode(mode);
        }
    }

    /*
    *SetVoiceChangeSemitone 设置变声参数 消息结果通过vrmanStatus回调
    *@param val 变声参数
    */
    public void SetVoiceChangeSemitone(int val) {
        if (mChannelSession != null) {
            mChannelSession.SetVoiceChangeSemitone(val);
        }
    }

    /*
    *StartAudioSaver  开启保存麦克风数据到文件功能
    *@param filePath :文件保存目录
    */
    public boolean StartAudioSaver(String filePath) {
        // A direct call that returns false when no session exists. Otherwise it returns the
        // session's own result.
        if (mChannelSession != null) {
            return mChannelSession.StartAudioSaver(filePath);
        }
        return false;
    }

    /*
    *StopAudioSaver  关闭保存麦克风数据到文件功能
    */
    public boolean StopAudioSaver() {
        if (mChannelSession != null) {
            return mChannelSession.StopAudioSaver();
        }
        return false;
    }
    /* --------------------------------------------------------------------------------*/

    public void setBitrate(int btInKbps) {
        // Forwarded directly on the caller's thread and ignored when no session exists.
        if (mChannelSession != null) {
            mChannelSession.setBitrate(btInKbps);
        }
    }

    public void setGPUImageFilter(GPUImageFilter filterName) {
        if (mChannelSession != null) {
            mChannelSession.setGPUImageFilter(filterName);
        }
    }

    public void switchGpuRender(boolean isGPU) {
        if (mChannelSession != null) {
            mChannelSession.switchGpuRender(isGPU);
        }
    }

    /**
     * Wraps the checked InterruptedException in a RuntimeException, so blocking callers need no
     * throws clause.
     */
    private static <T> T exchange(final Exchanger<T> exchanger, final T t) {
        try {
            return exchanger.exchange(t);
        } catch (final InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Posts stopCamera to the work thread and blocks the caller at the Exchanger until that task
     * hands back its result. The caller's false is just the partner value and is discarded. It
     * must not be called from the work thread itself, because that thread would block before the
     * posted task could run.
     */
    public boolean onPauseCamera() {
        final Exchanger<Boolean> result = new Exchanger<Boolean>();
        submitTask(new Runnable() {
            @Override
            public void run() {
                exchange(result, mChannelSession.stopCamera());
            }
        });
        return exchange(result, false);
    }

    public boolean requestMethod(final YCMediaRequest.YCMethodRequest request) {
        YCLog.info(this, "[call] method: " + request.getTag());
        // START_CAMERA is refused below API level 18 (JELLY_BEAN_MR2) before any dispatch, in both
        // the async and the sync form.
        if (request.getMethodId() == YCMediaRequest.YCMethodRequest.START_CAMERA
                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            YCLog.error(this, "current sdk version is too low:" + android.os.Build.VERSION.SDK_INT);
            return false;
        }

        // isAsync chooses between the two switches, and each switch accepts a different set of
        // method ids. An id that appears only in the other switch, such as ADD_VIDEO_VIEW sent
        // async or LOGIN sent sync, is logged as unknown and does nothing.
        if (request.isAsync()) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    // In the async path the session is checked when the task runs, not when the
                    // request is made, so a request queued during init still works once the start
                    // task has run.
                    if (mChannelSession == null) {
                        YCLog.error(this, "requestMethod, channel session not prepare");
                        return;
                    }

                    long beginTime = 0;
                    if (isMatchPerformance) {
                        beginTime = System.currentTimeMillis();
                        YCLog.debug(this, "async method call begin, id:" + request.getMethodId() + ", tag: "
                                + request.getTag());
                    }
                    boolean ret = false;
                    switch (request.getMethodId()) {
                        case YCMediaRequest.YCMethodRequest.LOGIN:
                            YCMediaRequest.YCLogin loginRequest = (YCMediaRequest.YCLogin) request;
                            // The uid is stored before login. The unicast subscription is sent
                            // whether or not login returned true.
                            mUid = loginRequest.getUid();
                            ret = login(loginRequest);
                            joinUnicast();
                            break;
                        case YCMediaRequest.YCMethodRequest.LOGOUT:
                            // The unsubscribe is sent even when logout returns false.
                            ret = logout();
                            leaveUnicast();
                            break;
                        case YCMediaRequest.YCMethodRequest.SET_CONFIGS:
                            YCMediaRequest.YCSetConfigs audioConfig = (YCMediaRequest.YCSetConfigs) request;
                            ret = mChannelSession.setConfigs(audioConfig.getAppId(), audioConfig.getConfigs());
                            break;
                        case YCMediaRequest.YCMethodRequest.UPDATETOKEN:
                            YCMediaRequest.YCUpdateToken updateToken = (YCMediaRequest.YCUpdateToken) request;
                            ret = mChannelSession.updateToken(updateToken.getToken());
                            break;
                        case YCMediaRequest.YCMethodRequest.APP_BACKGROUD:
                            YCMediaRequest.YCAppBackgroud appBackground = (YCMediaRequest.YCAppBackgroud) request;
                            // The background or foreground switch returns nothing, so ret stays
                            // false for this request.
                            onAppBackground(appBackground.getToBackground());
                            break;
                        case YCMediaRequest.YCMethodRequest.OPEN_MIC:
                            ret = openMic();
                            break;
                        case YCMediaRequest.YCMethodRequest.CLOSE_MIC:
                            ret = closeMic();
                            break;
                        case YCMediaRequest.YCMethodRequest.MUTE_AUDIO:
                            YCMediaRequest.YCMuteAudio muteAudio = (YCMediaRequest.YCMuteAudio) request;
                            // The flag is inverted: getEnable() true means muted, so
                            // switchChannelVoice(false) is called, and false re-enables the voice.
                            ret = mChannelSession.switchChannelVoice(!muteAudio.getEnable());
                            break;
                        case YCMediaRequest.YCMethodRequest.SWITCH_VOICE_BY_UID:
                            YCMediaRequest.YCMuteAudioByUid muteAudioByUid = (YCMediaRequest.YCMuteAudioByUid) request;
                            mChannelSession.switchVoiceByUid(muteAudioByUid.getUid(), muteAudioByUid.getEnable());
                            ret = true;
                            break;
                        case YCMediaRequest.YCMethodRequest.AUDIO_DIAGNOSE:
                            YCMediaRequest.YCAudioDiagnose diagnoseRequest = (YCMediaRequest.YCAudioDiagnose) request;
                            ret = mChannelSession.diagnoseAudioIssue(diagnoseRequest.getDiagnose());
                            break;
                        case YCMediaRequest.YCMethodRequest.START_ENCODED_AUDIO_LIVE:
                            YCMediaRequest.YCStartEncodedAudioLive startAudioLive = (YCMediaRequest.YCStartEncodedAudioLive) request;
                            ret = startEncodedAudioLive(startAudioLive.getChannels(), startAudioLive.getSampleRate());
                            break;
                        case YCMediaRequest.YCMethodRequest.STOP_ENCODED_AUDIO_LIVE:
                            ret = stopEncodedAudioLive();
                            break;
                        case YCMediaRequest.YCMethodRequest.PUSH_ENCODED_AUDIO_DATA:
                            YCMediaRequest.YCPushEncodedAudioData pushEncodeData = (YCMediaRequest.YCPushEncodedAudioData) request;
                            ret = pushEncodedAudioData(pushEncodeData);
                            break;
                        case YCMediaRequest.YCMethodRequest.PUSH_PCM_AUDIO_DATA:
                            YCMediaRequest.YCPushPcmAudioData pushPcmData = (YCMediaRequest.YCPushPcmAudioData) request;
                            ret = pushPcmAudioData(pushPcmData);
                            break;
                        case YCMediaRequest.YCMethodRequest.PUSH_OUTER_AUDIO_DATA:
                            YCMediaRequest.YCPushOuterAudioData pushOuterData = (YCMediaRequest.YCPushOuterAudioData) request;
                            ret = PushOuterAudioData(pushOuterData);
                            break;
                        case YCMediaRequest.YCMethodRequest.START_CAMERA:
                            YCMediaRequest.YCStartCamera startCamera = (YCMediaRequest.YCStartCamera) request;
                            ret = mChannelSession.startCamera(mAppContext, startCamera.getCameraType());
                            break;
                        case YCMediaRequest.YCMethodRequest.STOP_CAMERA:
                            ret = mChannelSession.stopCamera();
                            break;
                        case YCMediaRequest.YCMethodRequest.SWITCH_CAMERA:
                            YCMediaRequest.YCSwitchCamera switchCamera = (YCMediaRequest.YCSwitchCamera) request;
                            ret = mChannelSession.switchCamera(switchCamera.getCameraType());
                            break;
                        case YCMediaRequest.YCMethodRequest.START_PUBLISH_VIDEO:
                            ret = mChannelSession.startPublishVideo();
                            break;
                        case YCMediaRequest.YCMethodRequest.STOP_PUBLISH_VIDEO:
                            ret = mChannelSession.stopPublishVideo();
                            break;
                        case YCMediaRequest.YCMethodRequest.START_SUBSCRIBE_VIDEO:
                            YCMediaRequest.YCStartSubscribeVideo startVideo = (YCMediaRequest.YCStartSubscribeVideo) request;
                            ret = mChannelSession.startSubcribeVideo(startVideo.getUserGroupId(),
                                    startVideo.getStreamId());
                            break;
                        case YCMediaRequest.YCMethodRequest.STOP_SUBSCRIBE_VIDEO:
                            YCMediaRequest.YCStopSubscribeVideo stopVideo = (YCMediaRequest.YCStopSubscribeVideo) request;
                            ret = mChannelSession
                                    .stopSubcribeVideo(stopVideo.getUserGroupId(), stopVideo.getStreamId());
                            break;
                        case YCMediaRequest.YCMethodRequest.START_SERVER_RECORD:
                            YCMediaRequest.YCStartServerRecord startRecord = (YCMediaRequest.YCStartServerRecord) request;
                            ret = mChannelSession.startServerRecord(startRecord.getMode(),
                                    startRecord.getBusinessId(), startRecord.getRecordUidSet());
                            break;
                        case YCMediaRequest.YCMethodRequest.STOP_SERVER_RECORD:
                            ret = mChannelSession.stopServerRecord();
                            break;
                        case YCMediaRequest.YCMethodRequest.CHANGE_VIDEO_CODE_RATE:
                            YCMediaRequest.YCChangeVideoCodeRate changeCodeRate = (YCMediaRequest.YCChangeVideoCodeRate) request;
                            mChannelSession.changeCodeRate(changeCodeRate.getCodeRate());
                            ret = true;
                            break;
                        case YCMediaRequest.YCMethodRequest.CHANGE_TORCH_MODE:
                            YCMediaRequest.YCChangeTorchMode changeTorchMode = (YCMediaRequest.YCChangeTorchMode) request;
                            // The boolean is mapped to the session's torch constants: true becomes
                            // kCameraTorchModeTorchOn and false becomes kCameraTorchModeTorchOff.
                            if (changeTorchMode.getTorchMode()) {
                                mChannelSession.setCameraTorchMode(ChannelSession.kCameraTorchModeTorchOn);
                            } else {
                                mChannelSession.setCameraTorchMode(ChannelSession.kCameraTorchModeTorchOff);
                            }
                            ret = true;
                            break;
                        case YCMediaRequest.YCMethodRequest.SET_EXTTRA_META_DATA:
                            YCMediaRequest.YCSetExtraMetaData extraMetaData = (YCMediaRequest.YCSetExtraMetaData) request;
                            mChannelSession.setExtraMetaData(extraMetaData.getMetaDatas());
                            ret = true;
                            break;
                        case YCMediaRequest.YCMethodRequest.START_ENCODED_VIDEO_LIVE:
                            YCMediaRequest.YCStartEncodedVideoLive startVideoLive = (YCMediaRequest.YCStartEncodedVideoLive) request;
                            ret = startEncodedVideoLive(startVideoLive);
                            break;
                        case YCMediaRequest.YCMethodRequest.STOP_ENCODED_VIDEO_LIVE:
                            YCMediaRequest.YCStopEncodedVideoLive stopVideoLive = (YCMediaRequest.YCStopEncodedVideoLive) request;
                            ret = stopEncodedVideoLive(stopVideoLive.getAppid());
                            break;
                        case YCMediaRequest.YCMethodRequest.PUSH_ENCODED_VIDEO_DATA:
                            YCMediaRequest.YCPushEncodedVideoData pushVideoData = (YCMediaRequest.YCPushEncodedVideoData) request;
                            ret = pushEncodedVideoData(pushVideoData);
                            break;
                        case YCMediaRequest.YCMethodRequest.SEND_CHAT_TEXT:
                            YCMediaRequest.YCSendChatText chatText = (YCMediaRequest.YCSendChatText) request;
                            ret = mChannelSession.sendChatText(chatText.getText(), chatText.getColor(),
                                    chatText.getHeight());
                            break;
                        default:
                            YCLog.warn(this, "can't find method proccess %d", request.getMethodId());
                            break;

                    }

                    // ret only reaches this timing log. The async caller already got true back
                    // when the task was queued.
                    if (isMatchPerformance
                    ) {
                        long endTime = System.currentTimeMillis();
                        YCLog.debug(this, "method call end, id:" + request.getMethodId() + ", tag: " + request.getTag()
                                + ", result: " + ret + ", spend time:" + (endTime - beginTime)

                        );
                    }
                }
            });
        } else {
            // The sync path runs on the caller's thread and does not pass through the work-thread
            // queue. It checks the session immediately and returns false while the session is
            // still null.
            if (mChannelSession == null) {
                YCLog.error(this, "requestMethod, channel session not prepare");
                return false;
            }

            long beginTime = 0;
            if (isMatchPerformance) {
                beginTime = System.currentTimeMillis();
                YCLog.debug(this, "method call begin, id:" + request.getMethodId() + ", tag: " + request.getTag());
            }

            boolean ret = false;
            switch (request.getMethodId()) {
                case YCMediaRequest.YCMethodRequest.START_CAMERA:
                    YCMediaRequest.YCStartCamera startCamera = (YCMediaRequest.YCStartCamera) request;
                    ret = mChannelSession.startCamera(mAppContext, startCamera.getCameraType());
                    break;
                case YCMediaRequest.YCMethodRequest.STOP_CAMERA:
                    ret = mChannelSession.stopCamera();
                    break;
                case YCMediaRequest.YCMethodRequest.ADD_VIDEO_VIEW:
                    YCMediaRequest.YCAddVideoView addView = (YCMediaRequest.YCAddVideoView) request;
                    ret = mChannelSession.addVideoView(addView.getView());
                    break;
                case YCMediaRequest.YCMethodRequest.REMOVE_VIDEO_VIEW:
                    YCMediaRequest.YCRemoveVideoView removeView = (YCMediaRequest.YCRemoveVideoView) request;
                    ret = mChannelSession.removeVideoView(removeView.getView());
                    break;
                case YCMediaRequest.YCMethodRequest.ADD_SP_VIDEO_VIEW:
                    YCMediaRequest.YCAddSpVideoView addSpView = (YCMediaRequest.YCAddSpVideoView) request;
                    ret = mChannelSession.addSpVideoView(addSpView.getView());
                    break;
                case YCMediaRequest.YCMethodRequest.REMOVE_SP_VIDEO_VIEW:
                    YCMediaRequest.YCRemoveSpVideoView removeSpView = (YCMediaRequest.YCRemoveSpVideoView) request;
                    ret = mChannelSession.removeSpVideoView(removeSpView.getView());
                    break;
                case YCMediaRequest.YCMethodRequest.PAUSE_ENCODE:
                    break;
                case YCMediaRequest.YCMethodRequest.RESUME_ENCODE:
                    break;
                case YCMediaRequest.YCMethodRequest.PAUSE_CAMERA_CAPTURE:
                    ret = mChannelSession.pauseCameraCapture();
                    break;
                case YCMediaRequest.YCMethodRequest.RESUME_CAMERA_CAPTURE:
                    ret = mChannelSession.resumeCameraCapture();
                    break;
                default:
                    YCLog.warn(this, "can't find method proccess %d", request.getMethodId());
                    break;

            }

            if (isMatchPerformance) {
                long endTime = System.currentTimeMillis();
                YCLog.debug(this, "method call end, id:" + request.getMethodId() + ", tag: " + request.getTag()
                        + ", result: " + ret + ", spend time:" + (endTime - beginTime));
            }
        }

        // Reaching this point always yields true, whatever ret was. Only the API-level refusal and
        // a missing session in the sync path return false.
        return true;
    }

    /**
     * 获得开机到现在的毫秒数
     */
    public static long getTickCount() {
        // Delegates to the session class, which works without an instance or a session.
        return ChannelSession.getTickCountLong();
    }

    /**
     * With no session the audio is reported as muted. Otherwise it is muted when the channel's
     * voice is off.
     */
    public boolean isAudioMuted() {
        if (mChannelSession == null)
            return true;
        else
            return !mChannelSession.isChannelVoiceEnabled();
    }

    /**
     * 登录
     *
     * @param loginReq 登录信息
     */
    private boolean login(YCMediaRequest.YCLogin loginReq) {
        // Runs on the work thread from requestMethod. The IMSI comes from the engine when
        // mMediaInterface is set and is 0 otherwise, and it is sent to the session along with the
        // login fields.
        YCLog.info(this, "YCMedia login");
        long nImsi = 0;
        if (null != this.mMediaInterface) {
            nImsi = this.mMediaInterface.getImsi();
        }
        return mChannelSession.login(loginReq.getAppid(), loginReq.getSid(), loginReq.getUid(),
                loginReq.getWanIp(), loginReq.getWanIsp(), loginReq.getAreaType(), nImsi, loginReq.getToken());
    }

    /**
     * 退出
     */
    private boolean logout() {
        YCLog.info(this, "YCMedia loginout");
        // The mic is closed before leaving the channel. The close result is ignored, and only the
        // logout result is returned.
        mChannelSession.closeMicphone();
        return mChannelSession.logout();
    }

    private boolean openMic() {
        boolean ret = mChannelSession.openMicphone();
        // Mic state 1 is sent on success and 2 on failure, through message 203 to every listener.
        // mIsUserOpenmic becomes true even when opening failed.
        int micState = ret ? 1 : 2;
        sendMessage(203, new YCMessage.MicStateInfo(micState));
        mIsUserOpenmic = true;
        return ret;
    }

    private boolean closeMic() {
        boolean ret = mChannelSession.closeMicphone();
        // The mapping here is reversed from openMic: 2 means closed on success and 1 means it
        // stays open on failure. The method returns true even on failure, so callers must read the
        // 203 message for the real state.
        int micState = ret ? 2 : 1;
        sendMessage(203, new YCMessage.MicStateInfo(micState));
        mIsUserOpenmic = false;
        return true;
    }

    /**
     * The session is checked on the caller's thread, then the query is posted. The current state
     * goes out as message 203 with the same 1 and 2 mapping as openMic.
     */
    public void queryMicState() {
        if (mChannelSession != null) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    boolean ret = mChannelSession.isMicphoneOpened();
                    int micState = ret ? 1 : 2;
                    sendMessage(203, new YCMessage.MicStateInfo(micState));
                }
            });
        }
    }

    /**
     * 设置音频模式：普通模式或通话模式
     */
    @Deprecated
    public void setAudioMode(boolean isModeNormal) {
        // Requires mAppContext, so it must be called between init and unInit. true selects
        // MODE_NORMAL and false selects MODE_IN_CALL.
        AudioManager audiomanager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        if (isModeNormal) {
            audiomanager.setMode(AudioManager.MODE_NORMAL);
            YCLog.info(this, "setAudioMode %b", isModeNormal);
        } else {
            audiomanager.setMode(AudioManager.MODE_IN_CALL);
            YCLog.info(this, "setAudioMode %b", isModeNormal);
        }
    }

    /*------------------------ Video begin ----------------------------------------------------------*/
    public void setCameraStatusListener(final YCCameraStatusListener cameraStatusListener) {
        // The session is checked when the call is made. If init has not finished yet, the listener
        // is dropped rather than queued.
        if (mChannelSession != null) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    mChannelSession.setCameraStatusListener(cameraStatusListener);
                }
            });
        }
    }

    /**
     * 注册视频帧监听
     *
     * @param buf
     *            视频帧回调
     */
    public void addRenderFrameBuffer(final RenderFrameBuffer buf) {
        // The session is checked on the caller's thread and the registration is then posted, so it
        // takes effect after earlier queued tasks. Without a session, the buffer is not
        // registered.
        if (mChannelSession != null) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    mChannelSession.addRenderFrameBuffer(buf);
                }
            });
        }
    }

    private boolean startEncodedVideoLive(YCMediaRequest.YCStartEncodedVideoLive startVideo) {
        YCLog.info(this, "YCMedia start encoded video live.");
        if (mChannelSession == null) {
            return false;
        }

        // Called from the async switch, so it runs on the work thread. The fixed value 2 is passed
        // alongside the request's format fields.
        return mChannelSession.encodedVideoLiveStart(startVideo.getAppid(), startVideo.getEncodeType(),
                2, startVideo.getVideoWidth(), startVideo.getVideoHeight(),
                startVideo.getFrameRate(), startVideo.getBitrate());
    }

    private boolean stopEncodedVideoLive(int appid) {
        YCLog.info(this, "YCMedia stop encoded video live.");
        if (mChannelSession == null) {
            return false;
        }

        return mChannelSession.encodedVideoLiveStop(appid);
    }

    private boolean pushEncodedVideoData(YCMediaRequest.YCPushEncodedVideoData pushVideoData) {
        if (mChannelSession == null) {
            return false;
        }

        // This and the audio push methods below run on the work thread through requestMethod, so
        // frames are handed to the session in the order their requests were queued.
        return mChannelSession.pushEncodedVideoData(pushVideoData.getVideoData(), pushVideoData.getDataLen(),
                pushVideoData.getPts(), pushVideoData.getDts(), pushVideoData.getFrameType(),
                pushVideoData.getEncodeType());
    }

    /*------------------------ Video end ----------------------------------------------------------*/

    /*------------------------ Audio begin ----------------------------------------------------------*/

    private boolean startEncodedAudioLive(int channels, int sampleRate) {
        YCLog.info(this, "YCMedia start encoded audio live.");
        if (mChannelSession == null) {
            return false;
        }

        // The session answer is returned to requestMethod, which only logs it.
        return mChannelSession.encodedAudioLiveStart(channels, sampleRate);
    }

    private boolean stopEncodedAudioLive() {
        YCLog.info(this, "YCMedia stop encoded audio live.");
        if (mChannelSession == null) {
            return false;
        }

        return mChannelSession.encodedAudioLiveStop();
    }

    private boolean pushEncodedAudioData(YCMediaRequest.YCPushEncodedAudioData pushAudioData) {
        if (mChannelSession == null) {
            return false;
        }

        return mChannelSession.pushEncodedAudioData(pushAudioData.getAudioData(), pushAudioData.getDataLen(),
                pushAudioData.getRawCodecId(), pushAudioData.getTimeStamp());
    }

    private boolean pushPcmAudioData(YCMediaRequest.YCPushPcmAudioData pushAudioData) {
        if (mChannelSession == null) {
            return false;
        }

        return mChannelSession.pushPcmAudioData(pushAudioData.getAudioData(), pushAudioData.getDataLen(),
                pushAudioData.getPathNum(), pushAudioData.getTimeStamp(), pushAudioData.getDenoiseEnable());
    }

    private boolean PushOuterAudioData(YCMediaRequest.YCPushOuterAudioData pushAudioData) {
        if (mChannelSession == null) {
            return false;
        }

        return mChannelSession.PushOuterAudioData(pushAudioData.getAudioData(), pushAudioData.getLength(),
                pushAudioData.getSampleRate(), pushAudioData.getChannel(), pushAudioData.getEnable());
    }

    /*------------------------ Audio end ----------------------------------------------------------*/

    /**
     * 取消注册视频帧监听
     *
     * @param buf
     *            视频帧回调
     */
    public void removeRenderFrameBuffer(final RenderFrameBuffer buf) {
        if (mChannelSession != null) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    mChannelSession.removeRenderFrameBuffer(buf);
                }

            });
        }
    }

    /**
     * Each call creates a new recorder and replaces mRecorder. stopRecorderAudio can then reach
     * only the most recent recorder.
     */
    public void startRecorderAudio(String fileName) {
        if (null == fileName) {
            YCLog.info(this, "[Audio record and play] startRecorderAudio error because fileName is null ");
            return;
        }

        YCLog.info(this, "[Audio record and play] startRecorderAudio fileName: " + fileName);

        mRecorder = new FileRecorder();
        mRecorder.startRecordToFile(0, fileName, null);

        YCLog.info(this, "[Audio record and play] startRecorderAudio ok");
    }

    public void stopRecorderAudio(String fileName) {
        if (null == fileName) {
            YCLog.info(this, "[Audio record and play] stopRecorderAudio error because fileName is null ");
            return;
        }

        if (null == mRecorder) {
            YCLog.info(this, "[Audio record and play] stopRecorderAudio error because mRecorder is null ");
            return;
        }

        YCLog.info(this, "[Audio record and play] stopRecorderAudio fileName: " + fileName);

        // The stop is passed the file name again rather than using a stored one, so the caller
        // must supply the same name that was given to start.
        mRecorder.stopRecordToFile(fileName);

        YCLog.info(this, "[Audio record and play] stopRecorderAudio ok");
    }

    public void startPlayAudio(String fileName) {
        if (null == fileName) {
            YCLog.info(this, "[Audio record and play] startPlayAudio error because fileName is null ");
            return;
        }

        YCLog.info(this, "[Audio record and play] startPlayAudio fileName: " + fileName);

        // Each call replaces mPlayer with a new player, independent of the channel session.
        mPlayer = new FilePlayer(0);
        mPlayer.startPlayback(fileName);

        YCLog.info(this, "[Audio record and play] startPlayAudio ok");
    }

    public void stopPlayAudio() {
        if (null == mPlayer) {
            YCLog.info(this, "[Audio record and play] startPlayAudio error because mPlayer is null ");
            return;
        }

        YCLog.info(this, "[Audio record and play] stopPlayAudio ");

        // mPlayer is kept after stopping, so a later stop reaches the same player again.
        mPlayer.stopPlayback();

        YCLog.info(this, "[Audio record and play] stopPlayAudio ok");
    }

    /**
     * The session is checked when the network change arrives and the call is then posted. A change
     * that arrives before the start task has run is dropped.
     */
    private void onNetworkStateChange(final int netState) {
        if (mChannelSession != null) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    mChannelSession.onNetworkStateChange(netState);
                }
            });
        }
    }

    /**
     * 调整喇叭音量
     *
     * @param speakerVolume
     *            音量
     * @return false 说明异常
     */
    public boolean adjustSystemVol(int speakerVolume) {
        if (mChannelSession == null) {
            return false;
        }

        // A direct call on the caller's thread. It returns false without a session and otherwise
        // returns the session's result.
        return mChannelSession.setSpeakerVolume(speakerVolume);
    }

    /**
     * 获得喇叭播放音量范围
     */
    public int getSpeakerVolumeRange()

    {
        // Returns 0 while no session exists.
        if (mChannelSession == null)
            return 0;

        return mChannelSession.getSpeakerVolumeRange();
    }

    /**
     * @return true:开启手电筒模式：  false: 关闭手电筒模式，或者摄像头不支持手电筒模式
     */
    public boolean getTorchMode() {
        if (mChannelSession == null)
            return false;

        return mChannelSession.getCameraTorchMode();
    }

    public boolean isCameraStarted() {
        if (mChannelSession == null)
            return false;

        return mChannelSession.isCameraStarted();
    }

    /**
     * 设置喇叭开关状态
     *
     * @param loudspeakerStatus
     * @return false 说明异常
     */
    public boolean setLoudspeakerStatus(boolean loudspeakerStatus) {
        // A direct call that returns false when no session exists.
        if (mChannelSession == null) {
            return false;
        }

        return mChannelSession.setLoudspeakerStatus(loudspeakerStatus);
    }

    /**
     * Static, so it can run before getInstance or init, but it still needs the native library
     * loaded.
     */
    public static void setNewEngineOn(boolean on) {
        YCMedia.NativeSetNewAecOn(on);
    }

    public void audioEngineReset() {
        NativeAudioEngineReset();
    }

    private void joinUnicast() {
        YCLog.info(this, "[call] media joinUnicast");
        // Sent after every LOGIN. leaveUnicast sends the matching unsubscribe for the same service
        // type after LOGOUT.
        ProtoReq.SubSvcType srvUnicast = new ProtoReq.SubSvcType(1);
        srvUnicast.context = "for unicast";
        mProtoMgr.sendRequest(srvUnicast.getBytes());
    }

    private void leaveUnicast() {
        YCLog.info(this, "[call] media leaveUnicast");
        ProtoReq.UnSubSvcType srvUnicast = new ProtoReq.UnSubSvcType(1);
        srvUnicast.context = "for unicast";
        mProtoMgr.sendRequest(srvUnicast.getBytes());
    }

    private void onAppBackground(final boolean toBackground) {
        YCLog.info(this, "[call] YCMedia.onAppBackground %b", toBackground);
        // Both the engine and the session must exist. Otherwise the event is only logged, so a
        // background switch before init completes is lost.
        if (mMediaInterface != null && mChannelSession != null) {
            try {
                if (toBackground)
                    mMediaInterface.handleAppBackgroundEvent();
                else
                    mMediaInterface.handleAppForegroundEvent();
            } catch (java.lang.UnsatisfiedLinkError e) {
                // A missing native symbol is caught here, so the work-thread task ends normally
                // instead of failing.
                YCLog.info(this, "[call] YCMedia.onAppBackground UnsatisfiedLinkError msg %s", e == null ? "null" : e.getMessage());
            }
        } else {
            YCLog.info(this, "[call] YCMedia.onAppBackground mMediaInterface is null");
        }
    }

    private void onLoginRes(byte[] reqBytes) {
        ProtoEvent.ProtoEvtLoginRes evt = new ProtoEvent.ProtoEvtLoginRes();
        evt.unmarshal(reqBytes);
        YCLog.info(this, "[applogin] loginRes:" + evt.res + " innerUid:" + evt.uid);
        // Only a result of 200 tells the session the protocol link is up, passing the client IP
        // from the event. Any other result is only logged.
        if (evt.res == 200) {
            mChannelSession.onProtoLinkConnected(evt.uClientIp);
        }
    }
}
