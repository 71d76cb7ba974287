/*
 * Wraps a MediaCodec H.264 encoder that takes raw YUV frames through ByteBuffer input buffers. The
 * codec name and color format are chosen once, by a static scan of the device codec list, and
 * every instance shares them. After Init, a caller loops: DequeueInputBuffer, write a frame into
 * inputTmp, then PushAndEncodeFrame. When that returns an index, the caller reads outputTmp,
 * outSize and outPts and hands the index back through ReleaseOutputBuffer. Until an SPS/PPS header
 * has been kept, output buffers are tested as header candidates and stored in spsPpsBuffer instead
 * of being returned as frames.
 */
package com.zalsaza.live.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.zalsaza.live.utils.YCLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class H264Encoder {

    int mWidth;                //输入数据宽
    int mHeight;                //输入数据高
    int mFps;
    /**
     * Bit rate in bits per second as handed to the codec; Init stores its bps argument times 1024,
     * so 800 becomes 819200.
     */
    int mBps;
    MediaCodec h264enc;
    MediaFormat mediaFormat;
    /**
     * Refreshed on every DequeueInputBuffer call and again when the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED; an index from the codec is looked up in the latest arrays.
     */
    public ByteBuffer[] inputs;
    public ByteBuffer[] outputs;
    /**
     * Set to the dequeued input buffer and cleared, so the caller writes its frame from position 0
     * and passes the written length to PushAndEncodeFrame.
     */
    public ByteBuffer inputTmp;
    /**
     * outputTmp, outSize and outPts describe the frame whose index PushAndEncodeFrame last
     * returned; they stay meaningful until that index is passed to ReleaseOutputBuffer.
     */
    public ByteBuffer outputTmp;
    public int outSize;
    public long outPts;
    /**
     * Direct copy of the codec header with its position at 0, or null until an output buffer
     * starting with a 00 00 00 01 start code is seen; headerLen holds its byte count, or 0 without
     * one.
     */
    public ByteBuffer spsPpsBuffer;
    public int headerLen = 0;

    /**
     * Static, so a change made by upDateCodecIgnoreCodecWhiteList applies to every encoder
     * initialized afterwards.
     */
    static String mCodecName = null;
    static int mColorFormat = 0;
    static int[] supportedColorFormats = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};

    /**
     * The default scan picks a codec only if its name starts with one of these prefixes.
     */
    private static final String[] supportedH264HwCodecPrefixes = 
    {
            "OMX.IMG.",
            "OMX.Exynos.AVC.Encoder",
    };
    private static final String[] unSupportedH264HwCodecPrefixes = 
    {
    };

    static {
        // Runs once per class load with the whitelist enforced; below API 17 or with no
        // whitelisted encoder the name stays null and IsAvailable reports false.
        mCodecName = findCodecNameAndSetColorFormat("video/avc", false);
    }

    public static boolean IsAvailable() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            if(mCodecName == null)
            {
                YCLog.error("H264Encoder", "can't find h264 encoder");
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Rescans with the whitelist relaxed; the result, possibly null, replaces the shared name, so
     * a null here also makes IsAvailable false.
     */
    public static boolean upDateCodecIgnoreCodecWhiteList() {
        mCodecName = findCodecNameAndSetColorFormat("video/avc", true);
        return mCodecName != null;
    }

    /**
     * Walks the codec's color formats in the order it lists them and returns the first planar or
     * semi-planar YUV 4:2:0 one; a codec listing only other formats gives 0.
     */
    static int getSupportedColorFormat(MediaCodecInfo mci) {
        MediaCodecInfo.CodecCapabilities cc = mci.getCapabilitiesForType("video/avc");
        for (int c : cc.colorFormats) {
            for (int i = 0; i < supportedColorFormats.length; i++) {
                if (supportedColorFormats[i] == c) {
                    return c;
                }
            }
        }

        return 0;
    }

    public H264Encoder() {

    }

    /**
     * Returns 0 once the codec is configured and started, or -1 when no encoder is available or
     * any step throws.
     */
    public int Init(int width, int height, int fps, int bps){
        synchronized (this)
        {
            try
            {
                if(!IsAvailable()) {
                    YCLog.error("H264Encoder", "h264 hardware encoder is not available");
                    return -1;
                }
                YCLog.info("H264Encoder", "Init.");
                mWidth = width;
                mHeight = height;
                mFps = fps;
                mBps = bps * 1024;

                h264enc = MediaCodec.createByCodecName(mCodecName);
                mediaFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBps);

                // Names starting with OMX.qcom. (compared case-insensitively) get constant-quality
                // mode, all others constant bit rate; the whitelist has no such prefix, so that
                // name can only come from upDateCodecIgnoreCodecWhiteList.
                int bitrate_mode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
                if(mCodecName.toLowerCase().startsWith("OMX.qcom.".toLowerCase())) {
                    bitrate_mode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ;
                }

                mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrate_mode);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
                // findCodecNameAndSetColorFormat sets semi-planar YUV 4:2:0 whenever it finds a
                // codec, so input frames are expected in that layout.
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
                h264enc.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                h264enc.start();
                // Clears any header from an earlier session so the new codec's start-code output
                // is captured again.
                spsPpsBuffer = null;
                YCLog.info("H264Encoder", "codec=" + mCodecName + " start success.");
            }
            catch(Exception e)
            {
                YCLog.error(this, e);
                // A codec that was made but could not be configured or started is freed.
                DeInit();

                return -1;
            }
        }
        return 0;
    }

    /**
     * Stop failures are logged, not rethrown; the codec is released even when stop throws.
     */
    public void DeInit()
    {
        synchronized (this)
        {
            try{
                h264enc.stop();
            }catch(Exception e)
            {
                YCLog.error(this, e);
            } finally {
                if (h264enc != null) {
                    h264enc.release();
                }
            }
        }
    }

    /**
     * Returns a free input buffer index, waiting up to 200 ms (200000 µs), or a negative value
     * when none freed up in time; inputTmp is only updated for a valid index.
     */
    public int DequeueInputBuffer()
    {
        synchronized (this)
        {
            inputs = h264enc.getInputBuffers();
            outputs = h264enc.getOutputBuffers();
            int inputIndex = h264enc.dequeueInputBuffer(200000);
            if (inputIndex >= 0)
            {
                inputTmp = inputs[inputIndex];
                inputTmp.clear();
            }

            return inputIndex;
        }
    }

    //返回值不小于0为一帧数据
    public int PushAndEncodeFrame(int inputIndex, int len, long nTimeStamp)
    {
        synchronized (this)
        {
            try {
                h264enc.queueInputBuffer(inputIndex, 0, len, nTimeStamp, 0);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputIndex = 0;
                while (outputIndex >= 0)
                {
                    // A zero timeout makes this poll non-blocking, so when the codec has not
                    // finished a frame yet the call returns -1 and the frame comes out on a later
                    // call.
                    outputIndex = h264enc.dequeueOutputBuffer(bufferInfo, 0);
                    if (outputIndex < 0) {
                        // A changed buffer set is refetched, but the call still reports no frame.
                        if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            inputs = h264enc.getInputBuffers();
                            outputs = h264enc.getOutputBuffers();
                        }
                        return -1;
                    }
                    // Header path: the buffer is copied into a direct buffer with 8 spare bytes
                    // and tested, then released, and the loop polls again for a real frame in the
                    // same call.
                    if (spsPpsBuffer == null) {
                        byte[] sps_pps_header_data = new byte[bufferInfo.size];
                        outputs[outputIndex].get(sps_pps_header_data);
                        spsPpsBuffer = ByteBuffer.allocateDirect(bufferInfo.size + 8);
                        spsPpsBuffer.put(sps_pps_header_data);
                        spsPpsBuffer.position(0);

                        //keep the header only if it begins with the 00 00 00 01 start code
                        int tmpheader = spsPpsBuffer.getInt();
                        // getInt reads big-endian by default, so bytes 00 00 00 01 give 1; any
                        // other first four bytes drop the copy and leave the next output to be
                        // tested too.
                        if (tmpheader == 1) {
                            spsPpsBuffer.position(0);
                            headerLen = bufferInfo.size;
                        } else {
                            spsPpsBuffer = null;
                            headerLen = 0;
                        }
                        h264enc.releaseOutputBuffer(outputIndex, false);
                        continue;
                    }
                    // Not released here; the caller owns this buffer until ReleaseOutputBuffer is
                    // called with the returned index.
                    outputTmp = outputs[outputIndex];
                    // Build an encoded frame.
                    outSize = bufferInfo.size;
                    outPts = bufferInfo.presentationTimeUs;
                    return outputIndex;
                }
            }catch(Exception e){
                YCLog.error(this,e);
            }
        }
        return -1;
    }

    /**
     * Returns an output buffer to the codec without rendering it; call once per index returned by
     * PushAndEncodeFrame.
     */
    public void ReleaseOutputBuffer(int index)
    {
        synchronized (this)
        {
            h264enc.releaseOutputBuffer(index, false);
        }
    }

    /**
     * Returns null below API 17. Collects encoders that handle the MIME type and pass
     * isDisabledCodec, walking the codec list from the last index to the first, then returns the
     * first collected name matching a whitelist prefix and records semi-planar color format. With
     * ignoreCodecWhiteList and no match it falls back to the last collected entry, the candidate
     * with the lowest list index.
     */
    private static String findCodecNameAndSetColorFormat(String mime, boolean ignoreCodecWhiteList) {
        String name = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            List<MediaCodecInfo> availableList = new ArrayList<MediaCodecInfo>();
            for (int i = MediaCodecList.getCodecCount() - 1; i >= 0; i--) {
                MediaCodecInfo mInfo = MediaCodecList.getCodecInfoAt(i);
                if (mInfo.isEncoder()) {
                    if (isSupportMime(mInfo, mime) && !isDisabledCodec(mInfo.getName())) {
                        availableList.add(mInfo);
                    }
                }
            }

            for (MediaCodecInfo cinfo : availableList) {
                int k=0;
                for (; k < unSupportedH264HwCodecPrefixes.length; k++) {
                    if (cinfo.getName().startsWith(unSupportedH264HwCodecPrefixes[k])) {
                        break;
                    }
                }

                if (k < unSupportedH264HwCodecPrefixes.length) {
                    continue;
                }

                for (k = 0; k < supportedH264HwCodecPrefixes.length; k++) {
                    if (cinfo.getName().startsWith(supportedH264HwCodecPrefixes[k])) {
                        mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                        return cinfo.getName();
                    }
                }
            }

            if (ignoreCodecWhiteList && availableList.size() != 0) {
                MediaCodecInfo cinfo = availableList.get(availableList.size() - 1);
                mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                name = cinfo.getName();
            }
        }

        return name;
    }

    /**
     * Rejects names without the OMX. prefix and the listed software implementations;
     * OMX.google.h264.encoder is rejected by its prefix, OMX.Exynos.AVC.Encoder passes.
     */
    private static boolean isDisabledCodec(String name) {
        if (name.startsWith("OMX.google.") ||
                name.startsWith("OMX.PV.") ||
                name.startsWith("OMX.ittiam") ||
                name.endsWith(".sw.dec") ||
                !name.startsWith("OMX.")) {
            return true;
        }

        return false;
    }

    private static boolean isSupportMime(MediaCodecInfo mInfo, String mime) {
        String[] type=mInfo.getSupportedTypes();
        for (int j = 0; j < type.length; j++) {
            if (mime.equalsIgnoreCase(type[j])) {
                return true;
            }
        }
        return false;
    }
}
