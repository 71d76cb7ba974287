package com.zalsaza.live.utils;

import android.content.Context;

import com.zalsaza.live.ChannelSession;
import com.zalsaza.live.video.H264SurfaceEncoder;
import com.zalsaza.live.video.harddecode.H264DecRender;

/**
 * Whether the device's own H.264 codecs are used: the answers of the classes that use them
 * (H264DecRender for decoding, H264SurfaceEncoder for encoding) are taken once, on a thread of its
 * own when AsyncLoad starts it or on the caller's thread when YCVideoViewLayout calls
 * doCodecConfigOnce first, and handed to the engine through the held session's common config
 * (1 used, 0 not).
 */
public class HwCodecConfig {
    /** Common config keys the engine reads for H.264 decoding and encoding. */
    public static final int kConfigKeyHw264Decode = 1001;
    public static final int kConfigKeyHw264Encode = 1002;

    private static ChannelSession sChannelSession = null;
    /**
     * Guarded by the class lock. The enabled flags are volatile, so isHw264DecodeEnabled can read
     * them without the lock.
     */
    private static boolean sConfigDone = false;
    private static volatile boolean sHw264DecodeEnabled = false;
    private static volatile boolean sHw264EncodeEnabled = false;

    /**
     * A session held after the codecs were found gets the outcome at once.
     */
    public static synchronized void HoldChannelSession(ChannelSession session) {
        sChannelSession = session;
        // Before the codecs are found the session is only stored; doCodecConfigOnce hands the
        // outcome over when it finishes.
        if (sConfigDone) {
            handOver();
        }
    }

    /**
     * Returns at once; the codec lookup runs on the new thread.
     */
    public void AsyncLoad(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doCodecConfigOnce();
            }
        }, "HwCodecConfig").start();
    }

    /**
     * Finds the codecs on the first call only; later calls return at once.
     */
    public static synchronized void doCodecConfigOnce() {
        if (sConfigDone) {
            return;
        }
        // The class lock is held through the lookups, so a concurrent caller waits and then finds
        // the flag set.
        sConfigDone = true;
        sHw264DecodeEnabled = H264DecRender.IsAvailable();
        sHw264EncodeEnabled = H264SurfaceEncoder.IsAvailable();
        YCLog.info(HwCodecConfig.class, "hw264 decode %b encode %s", sHw264DecodeEnabled, H264SurfaceEncoder.getCodecName());
        handOver();
    }

    /**
     * Runs under the class lock. With no session held, the outcome waits for HoldChannelSession.
     */
    private static void handOver() {
        if (sChannelSession != null) {
            sChannelSession.setCommonConfig(kConfigKeyHw264Decode, sHw264DecodeEnabled ? 1 : 0);
            sChannelSession.setCommonConfig(kConfigKeyHw264Encode, sHw264EncodeEnabled ? 1 : 0);
        }
    }

    public static boolean isHw264DecodeEnabled() {
        return sHw264DecodeEnabled;
    }
}
