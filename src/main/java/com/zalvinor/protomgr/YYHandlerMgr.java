package com.zalvinor.protomgr;

import com.zalvinor.base.YYHandler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The handlers that signalling events go to; each event is posted to every added handler's Looper.
 */
public class YYHandlerMgr {
    private static final YYHandlerMgr sInstance = new YYHandlerMgr();

    private final CopyOnWriteArrayList<YYHandler> mHandlers = new CopyOnWriteArrayList<YYHandler>();

    public static YYHandlerMgr instance() {
        return sInstance;
    }

    public void add(YYHandler handler) {
        mHandlers.addIfAbsent(handler);
    }

    public void remove(YYHandler handler) {
        mHandlers.remove(handler);
    }

    /**
     * One argument is posted as msg.obj as it is; several are posted as an Object[].
     */
    public void notify2UIThreadWithMsgId(int msgId, Object... args) {
        Object obj = (args.length == 1) ? args[0] : args;
        for (YYHandler handler : mHandlers) {
            handler.obtainMessage(msgId, obj).sendToTarget();
        }
    }
}
