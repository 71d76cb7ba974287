/*
 * Encodes H.264 from a Surface with MediaCodec and passes the results to a PureHardEncodeWay
 * listener. A static initializer takes the name of the platform's default AVC encoder. Init
 * configures a codec with the surface color format and the best listed profile and level, creates
 * the input Surface and starts it. The caller renders into getInputSurface and then calls
 * drainEncoder once per frame with that frame's timestamps; drainEncoder pulls the ready output
 * and reports the codec header and each encoded frame. Timestamps travel from input to output
 * through a FIFO of pts values and a 100-row table keyed by encoder time in microseconds. Any
 * failure while draining tears the codec down, and the next drainEncoder call initializes it again
 * with the saved settings.
 */
package com.zalsaza.live.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.zalsaza.live.utils.YCLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class H264SurfaceEncoder {
    /**
     * Reported by getBitrateControllMethod: ADJUST_TIMESTAMP for names starting with OMX.qcom. in
     * any case, ADJUST_FRAMERATE for any other name, UNKNOWN while no codec name is known.
     */
    public enum BitrateControllMethod{
        UNKNOWN,
        ADJUST_TIMESTAMP,
        ADJUST_FRAMERATE,
    }
    /**
     * Set only after start succeeds and cleared by DeInit; drainEncoder initializes again whenever
     * it is false.
     */
    boolean mInitialized = false;
    int mWidth;                //输入数据宽
    int mHeight;                //输入数据高
    int mFps;
    int mBps;
    /**
     * Profile and level chosen in Init; 0 means none was set on the format.
     */
    int mProfile;
    final int mPtsMapLength = 100;
    int mLevel;
    MediaCodec mEncoder;
    MediaFormat mediaFormat;
    /**
     * One pts is offered per non-EOS drainEncoder call and polled once per encoded frame, so
     * frames are paired with calls in arrival order.
     */
    Queue<Long> mPtsQueue;
    /**
     * Rows of {encoder time in µs, render pts}; -1 in both marks a free row. setPtsPair fills
     * rows, getAndRemoveEncodePts empties them, and Init clears them all.
     */
    long[][] mPtsMap = new long[mPtsMapLength][2];

    PureHardEncodeWay.OnHardEncodeWaySyncListener mListener;

    private Surface mInputSurface;
    /**
     * Reused for every dequeueOutputBuffer call in drainEncoder.
     */
    MediaCodec.BufferInfo mBufferInfo;

    static String mCodecName = null;
    /**
     * Written only by findCodecNameAndSetColorFormat; Init configures COLOR_FormatSurface
     * directly.
     */
    static int mColorFormat = 0;
    static AtomicBoolean mSecondTsWriten = new AtomicBoolean(false);
    public static String crashTsFirst = "mEncoderoderCrashTsFirst";
    public static String crashTsSecond = "mEncoderoderCrashTsSecond";
    static int[] supportedColorFormats = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};

    // white list for h264 hardware encoding
    private static final String[] supportedH264HwCodecPrefixes =
            {
                    "OMX.IMG.",
                    "OMX.Exynos.AVC.Encoder",
                    "OMX.qcom.",
            };
    private static final String[] unSupportedH264HwCodecPrefixes =
            {
            };

    static {
        // Asks the platform for its default AVC encoder, keeps only the name and releases the
        // codec at once. The whitelist is not consulted here; the name is dropped if
        // isDisabledCodec rejects it, and any Throwable leaves it null.
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType("video/avc");
            if(codec != null) {
                mCodecName = codec.getName();
                codec.release();
                codec = null;
                if (isDisabledCodec(mCodecName)) {
                    mCodecName = null;
                }
            }
        } catch(Throwable throwable) {
            if(codec != null) {
                codec.release();
            }
            mCodecName = null;
            YCLog.error("H264SurfaceEncoder", "find hard encoder fail, reason:" + throwable);
        }
    }

    public BitrateControllMethod getBitrateControllMethod(){
        if(mCodecName == null) {
            return BitrateControllMethod.UNKNOWN;
        }

        // Example: OMX.qcom.video.encoder.avc gives ADJUST_TIMESTAMP, OMX.Exynos.AVC.Encoder gives
        // ADJUST_FRAMERATE.
        return mCodecName.toLowerCase().startsWith("OMX.qcom.".toLowerCase()) ? BitrateControllMethod.ADJUST_TIMESTAMP : BitrateControllMethod.ADJUST_FRAMERATE;
    }

    /**
     * API 18 is required because Surface input comes from MediaCodec.createInputSurface, which
     * that level introduced.
     */
    public static boolean IsAvailable() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && mCodecName != null){
            return true;
        }

        return false;
    }

    /**
     * Replaces the default-encoder name with a codec-list scan that prefers the whitelist; when
     * the scan finds nothing the name becomes null and IsAvailable turns false even if a default
     * encoder existed.
     */
    public static boolean upDateCodecIgnoreCodecWhiteList() {
        mCodecName = findCodecNameAndSetColorFormat("video/avc", true);
        return mCodecName != null;
    }

    public static String getCodecName() {
        return mCodecName;
    }

    /**
     * Returns the first planar or semi-planar YUV 4:2:0 format in the codec's own order, or 0 when
     * it lists neither.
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

    public H264SurfaceEncoder() {

    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Marks all 100 rows free, discarding pairs whose frames never came out.
     */
    private void resetPtsMap() {
        for(int i = 0; i < mPtsMapLength; ++ i) {
            mPtsMap[i][0] = -1;
            mPtsMap[i][1] = -1;
        }
    }

    /**
     * Takes the first free row; when all 100 are in use the pair is dropped without notice and
     * that frame's lookup later falls back.
     */
    private void setPtsPair(long encodeTime, long renderTime) {
        for(int i = 0; i < mPtsMapLength; ++ i) {
            if(mPtsMap[i][0] == -1) {
                mPtsMap[i][0] = encodeTime;
                mPtsMap[i][1] = renderTime;
                break;
            }
        }
    }

    /**
     * Linear search for the row whose key equals the output's presentationTimeUs; a hit frees the
     * row and returns its render pts. A miss returns encodeTime / 1000, so 2000000 µs gives 2000,
     * and if no row was free the whole table is cleared so later pairs can be stored.
     */
    private long getAndRemoveEncodePts(long encodeTime){
        int emptySlots = 0;
        for(int i = 0; i < mPtsMapLength; ++ i) {
            if (mPtsMap[i][0] == encodeTime) {
                long pts = mPtsMap[i][1];
                mPtsMap[i][0] = -1; // free the slot
                mPtsMap[i][1] = -1;
                return pts;
            } else if(mPtsMap[i][0] == -1) {
                ++ emptySlots;
            }
        }

        if(emptySlots == 0) {
            // reset only when every slot is taken by unmatched pts
            YCLog.error(this, "pts doesn't map with empty slots, reset pts");
            resetPtsMap();
        }

        YCLog.error(this, "pts not found " + encodeTime / 1000);
        return encodeTime / 1000;
    }

    /**
     * Returns 0 when the codec is running and -1 otherwise. It releases any existing codec first;
     * if the capability query throws, the codec is still configured, only without profile and
     * level.
     */
    public int Init(int width, int height, int fps, int bps, PureHardEncodeWay.OnHardEncodeWaySyncListener listener){
        synchronized (this)
        {
            try
            {
                if(!IsAvailable()) {
                    YCLog.error("H264SurfaceEncoder", "h264 hardware encoder is not available");
                    return -1;
                }
                DeInit();
                YCLog.info("H264SurfaceEncoder", "Init.");

                mWidth = width;
                mHeight = height;
                mFps = fps;
                mBps = bps * 1024;
                mEncoder = MediaCodec.createByCodecName(mCodecName);
                mediaFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
                YCLog.info("H264SurfaceEncoder", "H264SurfaceEncoder::Init: create media format successfully");

                try {
                    MediaCodecInfo.CodecCapabilities cc = mEncoder.getCodecInfo()
                            .getCapabilitiesForType("video/avc");
                    MediaCodecInfo.CodecProfileLevel[] profiles = cc.profileLevels;
                    mLevel = 0;
                    mProfile = 0;
                    // Example: listings of Baseline at level 4.1, High at 4.0 and High at 5.1 end
                    // with High at 5.1, which the cap below lowers to 4.2.
                    for (MediaCodecInfo.CodecProfileLevel profile : profiles) {
                        // pick the highest profile up to High 4:4:4 and its highest level
                        if (profile.profile <= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444) {
                            if (mProfile < profile.profile) {
                                mProfile = profile.profile;
                                mLevel = profile.level;
                            } else if (mProfile == profile.profile && mLevel < profile.level) {
                                mProfile = profile.profile;
                                mLevel = profile.level;
                            }
                        }
                    }
                    if (mProfile > 0){
                        // The level is capped at 4.2. Profile and level stay unset when no profile
                        // up to High 4:4:4 was listed or the capabilities could not be read.
                        if (mLevel > MediaCodecInfo.CodecProfileLevel.AVCLevel42)
                            mLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
                        mediaFormat.setInteger(MediaFormat.KEY_PROFILE, mProfile);
                        mediaFormat.setInteger(MediaFormat.KEY_LEVEL, mLevel);
                    }
                } catch (Throwable e) {
                    YCLog.error(this, "getCodecInfo error " + e.getMessage());
                }
                /**
                 * 当format中设置COLORFORMAT前确保该format的颜色格式获取编码器支持
                 */
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBps);
                mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);

                // createInputSurface has to come after configure and before start, as MediaCodec's
                // state rules require.
                mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mInputSurface = mEncoder.createInputSurface();
                mBufferInfo = new MediaCodec.BufferInfo();
                mEncoder.start();
                // The listener and a fresh pts table and queue are set after start, so pairs left
                // from an earlier session cannot match this session's frames.
                mInitialized = true;
                mListener = listener;
                resetPtsMap();
                mPtsQueue = new LinkedList<>();
                YCLog.info("H264SurfaceEncoder", "codec=" + mCodecName + " start success, level = " +
                        mLevel + ", profile = " + mProfile);
            }
            catch(Exception e)
            {
                // mInitialized stays false, so Init returns -1.
                YCLog.error(this, e.getMessage());
                // A codec that was made but could not be configured or started is freed.
                DeInit();
            }

            if(!mInitialized)
                return -1;

            return 0;
        }
    }

    /**
     * Clears mInitialized before stopping so drainEncoder re-creates the codec on its next call,
     * and nulls mEncoder so repeated calls do nothing more.
     */
    public void DeInit()
    {
        synchronized (this)
        {
            try {
                if(mEncoder != null) {
                    mInitialized = false;
                    mEncoder.stop();
                }
            } catch (Throwable e) {
                YCLog.error(this, e.getMessage());
            } finally {
                if(mEncoder != null) {
                    mEncoder.release();
                }
                mEncoder = null;
            }
        }
    }

    /**
     * pts is the frame's render timestamp, queued for the decode time and paired with encodepts,
     * which arrives in nanoseconds. For a normal frame it drains all ready output, waiting up to
     * 10 ms per poll; with isEOS true it only signals end of input and returns without draining.
     */
    public void drainEncoder(boolean isEOS, long pts, long encodepts){
        try {
            if(!mInitialized){
                // Init expects kbps, mBps is already in bps
                Init(mWidth,mHeight,mFps,mBps / 1024,mListener);
            }

            if(!isEOS) {
                mPtsQueue.offer(pts);
                setPtsPair(encodepts / 1000, pts); // pts key in microsecond, so convert from nanosecond
                ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
                while (true) {
                    // Inside this branch isEOS is false, so the first INFO_TRY_AGAIN_LATER ends
                    // the loop and frames still inside the codec are reported by a later call.
                    int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
                    if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        if (!isEOS){
                            break;      // out of while
                        }
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        encoderOutputBuffers = mEncoder.getOutputBuffers();
                    } else if (encoderStatus < 0) {
                        // let's ignore it
                    } else {
                        ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                        // This exception, like any other here, reaches the outer catch and tears
                        // the codec down.
                        if (encodedData == null) {
                            throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                    " was null");
                        }

                        // Position and limit are narrowed to the valid bytes before the listener
                        // sees the buffer.
                        encodedData.position(mBufferInfo.offset);
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // codec config data goes to the header callback, not out as a frame
                            mListener.OnEncodedHeaderAvailable(encodedData, mBufferInfo.offset, mBufferInfo.size);
                            // Zeroing the size keeps the header buffer from also being reported as
                            // a frame below.
                            mBufferInfo.size = 0;
                        }
                        if (mBufferInfo.size != 0) {
                            // The decode time is the oldest queued pts minus 150, so a pts of 1000
                            // gives 850.
                            long milliDts = mPtsQueue.poll() - 150;
                            // encodepts becomes the render pts stored for this output's
                            // presentation time, or that time divided by 1000 when no row matches.
                            encodepts = getAndRemoveEncodePts(mBufferInfo.presentationTimeUs);
                            mListener.OnEncodedDataAvailable(encodedData, mBufferInfo.offset, mBufferInfo.size,
                                    milliDts, encodepts);
                        }
                        /*
                         * 把编码完的数据交给用户后再调用如下方法释放
                         */
                        mEncoder.releaseOutputBuffer(encoderStatus, false);
                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // reached end of stream
                            break;      // out of while
                        }
                    }
                }
            } else {
                // Tells the codec the Surface will deliver no more frames.
                mEncoder.signalEndOfInputStream();
            }
        }
        catch(Throwable e)
        {
            // DeInit clears mInitialized, so the next call re-runs Init with the stored width,
            // height, frame rate and bit rate.
            DeInit();

            YCLog.error(this, e.getMessage());
        }
    }

    /**
     * Returns null below API 17. Collects encoders for the MIME type that pass isDisabledCodec,
     * walking the codec list from last index to first, and returns the first whose name starts
     * with a whitelist prefix, recording semi-planar color format. With ignoreCodecWhiteList and
     * no match it returns the last collected entry, the candidate with the lowest list index.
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
     * Rejects every name not starting with OMX. and the listed software prefixes;
     * OMX.qcom.video.encoder.avc passes, OMX.google.h264.encoder does not.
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

    /**
     * Case-insensitive match of the MIME type against each type the codec lists.
     */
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
