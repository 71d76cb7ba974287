package com.zalsaza.live.utils;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.zalsaza.live.ChannelSession;

/**
 * Whether the device's own H.264 codecs are used. The codecs MediaCodecList lists are looked at
 * once, off the main thread when AsyncLoad starts it, and the outcome is handed to the engine
 * through the held session's common config (1 used, 0 not).
 */
public class HwCodecConfig {
    /** Common config keys the engine reads for H.264 decoding and encoding. */
    public static final int kConfigKeyHw264Decode = 1001;
    public static final int kConfigKeyHw264Encode = 1002;

    private static final String MIME_H264 = "video/avc";

    private static ChannelSession sChannelSession = null;
    private static boolean sConfigDone = false;
    private static volatile boolean sHw264DecodeEnabled = false;
    private static volatile boolean sHw264EncodeEnabled = false;

    /**
     * A session held after the codecs were found gets the outcome at once.
     */
    public static synchronized void HoldChannelSession(ChannelSession session) {
        sChannelSession = session;
        if (sConfigDone) {
            handOver();
        }
    }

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
        sConfigDone = true;
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!supportsH264(info) || !isHardware(info)) {
                    continue;
                }
                if (info.isEncoder()) {
                    sHw264EncodeEnabled = true;
                } else {
                    sHw264DecodeEnabled = true;
                }
            }
        } catch (Throwable e) {
            YCLog.error(HwCodecConfig.class, "codec list failed: %s", e);
        }
        YCLog.info(HwCodecConfig.class, "hw264 decode %b encode %b", sHw264DecodeEnabled, sHw264EncodeEnabled);
        handOver();
    }

    private static void handOver() {
        if (sChannelSession != null) {
            sChannelSession.setCommonConfig(kConfigKeyHw264Decode, sHw264DecodeEnabled ? 1 : 0);
            sChannelSession.setCommonConfig(kConfigKeyHw264Encode, sHw264EncodeEnabled ? 1 : 0);
        }
    }

    public static boolean isHw264DecodeEnabled() {
        return sHw264DecodeEnabled;
    }

    private static boolean supportsH264(MediaCodecInfo info) {
        for (String type : info.getSupportedTypes()) {
            if (MIME_H264.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Software codecs are the platform's own (OMX.google., c2.android.). */
    private static boolean isHardware(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        }
        String name = info.getName();
        return !name.startsWith("OMX.google.") && !name.startsWith("c2.android.");
    }
}
