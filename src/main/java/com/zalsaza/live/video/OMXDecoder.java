/*
 * Routes video decoding calls to one process-wide IOMXDecoderAgent installed through setAgent.
 * Each instance method forwards its arguments to whichever agent is set when it is called; without
 * one it logs an error and returns, and decodeVideo gives -1. isAvailable is false until an agent
 * is set and then defers to the agent.
 */
package com.zalsaza.live.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

import com.zalsaza.live.utils.YCLog;

public class OMXDecoder {
    private static final String TAG = "OMXDecoder";
    /**
     * Static, so setAgent affects every instance; setting null switches forwarding off.
     */
    private static IOMXDecoderAgent sAgent = null;

    public interface IOMXDecoderAgent {
        boolean isAvailable();

        void openVideoDec(int codec, int width, int height, int framerate);

        void setExtraHeader(byte[] sps_pps_header_data, int len);

        int decodeVideo(byte[] dataTodecode, int len, long nTimeStamp);

        void close();
    }

    public static boolean isAvailable() {
        return sAgent == null ? false : sAgent.isAvailable();
    }

    public static void setAgent(IOMXDecoderAgent agent) {
        sAgent = agent;
    }

    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
    private void openVideoDec(int codec, int width, int height, int framerate) {
        if (sAgent == null) {
            YCLog.error(TAG, "sAgent not set yet");
            return;
        }
        sAgent.openVideoDec(codec, width, height, framerate);
    }

    @SuppressLint("NewApi")
    private int decodeVideo(byte[] dataTodecode, int len, long nTimeStamp, long pSys, long pFmtOut, long pRawPic) {
        if (sAgent == null) {
            YCLog.error(TAG, "sAgent not set yet");
            return -1;
        }
        return sAgent.decodeVideo(dataTodecode, len, nTimeStamp);
    }

    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
    private void setExtraHeader(byte[] sps_pps_header_data, int len) {
        if (sAgent == null) {
            YCLog.error(TAG, "sAgent not set yet");
            return;
        }
        sAgent.setExtraHeader(sps_pps_header_data, len);
    }

    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
    private void close() {
        if (sAgent == null) {
            YCLog.error(TAG, "sAgent not set yet");
            return;
        }
        sAgent.close();
    }
}
