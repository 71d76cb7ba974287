package com.zalsaza.live.video.harddecode;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.OMXDecoder;

import java.util.Arrays;

/**
 * The Java side of the engine's hardware H.264 decoding: registered as OMXDecoder's agent when
 * the SDK starts, it passes the stream format, SPS/PPS header and frames the engine gives to the
 * HardDecodeWay that VideoDecoderCenter feeds, which decodes them onto its view. It keeps the
 * format and header, so a decoder that becomes the fed one later (a view linked after the engine
 * opened) gets them before its first frame.
 */
public class H264DecRender implements OMXDecoder.IOMXDecoderAgent {
    private static final String TAG = "H264DecRender";
    static final String MIME = "video/avc";

    private boolean mOpened = false;
    private int mCodec;
    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    private byte[] mHeader = null;
    /** The decoder that was last given the format and header. */
    private HardDecodeWay mFed = null;

    /** Whether the device has an H.264 decoder. */
    public static boolean IsAvailable() {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (MIME.equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            YCLog.error(TAG, e);
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        return IsAvailable();
    }

    @Override
    public synchronized void openVideoDec(int codec, int width, int height, int framerate) {
        YCLog.info(TAG, "openVideoDec codec %d %dx%d fps %d", codec, width, height, framerate);
        mOpened = true;
        mCodec = codec;
        mWidth = width;
        mHeight = height;
        mFrameRate = framerate;
        mFed = null;
        fedDecoder();
    }

    @Override
    public synchronized void setExtraHeader(byte[] sps_pps_header_data, int len) {
        mHeader = Arrays.copyOf(sps_pps_header_data, len);
        mFed = null;
        fedDecoder();
    }

    @Override
    public synchronized int decodeVideo(byte[] dataTodecode, int len, long nTimeStamp) {
        HardDecodeWay decoder = fedDecoder();
        return decoder == null ? -1 : decoder.decodeVideo(dataTodecode, len, nTimeStamp);
    }

    @Override
    public synchronized void close() {
        YCLog.info(TAG, "close");
        if (mFed != null) {
            mFed.close();
        }
        mOpened = false;
        mHeader = null;
        mFed = null;
    }

    private HardDecodeWay fedDecoder() {
        HardDecodeWay decoder = mOpened ? VideoDecoderCenter.getFedDecoderStaff() : null;
        if (decoder != null && decoder != mFed) {
            decoder.openVideoDec(mCodec, mWidth, mHeight, mFrameRate);
            if (mHeader != null) {
                decoder.setExtraHeader(mHeader, mHeader.length);
            }
        }
        mFed = decoder;
        return decoder;
    }
}
