package com.zalsaza.live.video.harddecode;

import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.YCLightweightVideoView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Owns the hardware decoder of each stream that a view shows: a view links its stream, which gives
 * the stream a HardDecodeWay, and takes that decoder with its HoldDecoderStaff (views hold it only
 * weakly). Unlinking closes and drops it. The engine's hardware decoding (OMXDecoder, through
 * H264DecRender) carries no stream id, so it feeds the stream linked last that is still linked.
 */
public class VideoDecoderCenter {
    private static final String TAG = "VideoDecoderCenter";

    private static final HashMap<Long, HardDecodeWay> sDecoders = new HashMap<Long, HardDecodeWay>();
    /** Linked streams, the last linked at the end. */
    private static final ArrayList<Long> sLinkOrder = new ArrayList<Long>();

    public static synchronized HardDecodeWay getDecoderStaff(long streamId) {
        return sDecoders.get(streamId);
    }

    public static synchronized void Link(long streamId, YCLightweightVideoView view) {
        if (!sDecoders.containsKey(streamId)) {
            sDecoders.put(streamId, new HardDecodeWay(streamId));
        }
        sLinkOrder.remove(Long.valueOf(streamId));
        sLinkOrder.add(streamId);
        YCLog.info(TAG, "Link streamId %d, %d linked", streamId, sLinkOrder.size());
    }

    public static void Unlink(long streamId) {
        HardDecodeWay decoder;
        synchronized (VideoDecoderCenter.class) {
            decoder = sDecoders.remove(streamId);
            sLinkOrder.remove(Long.valueOf(streamId));
        }
        if (decoder != null) {
            decoder.close();
        }
        YCLog.info(TAG, "Unlink streamId %d", streamId);
    }

    /** The decoder the engine's frames go to: that of the stream linked last, or null. */
    static synchronized HardDecodeWay getFedDecoderStaff() {
        return sLinkOrder.isEmpty() ? null : sDecoders.get(sLinkOrder.get(sLinkOrder.size() - 1));
    }
}
