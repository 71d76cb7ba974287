package com.zalsaza.live.video;

import android.opengl.GLES20;
import android.view.Surface;

import com.zalsaza.live.YCConstant;
import com.zalsaza.live.gles.EglCore;
import com.zalsaza.live.gles.FullFrameRect;
import com.zalsaza.live.gles.GlUtil;
import com.zalsaza.live.gles.Texture2dProgram;
import com.zalsaza.live.gles.WindowSurface;
import com.zalsaza.live.utils.YCLog;

import java.nio.ByteBuffer;

/**
 * Feeds the hardware H.264 encoder from a GL texture: each frame is drawn, with the watermark laid
 * over it, into a window surface on the encoder's input Surface, and the encoder's output is
 * drained to the listener. Every method runs on the caller's GL thread, on the EglCore recording
 * was started with. A draw leaves the encoder's surface current, so the caller makes its own
 * surface current again before drawing to it.
 */
public class TextureMovieEncoder {
    private static final String TAG = "TextureMovieEncoder";

    public static class VideoConfig {
        public final int mEncodeWidth;
        public final int mEncodeHeight;
        public final int mPreviewWidth;
        public final int mPreviewHeight;
        public final int mFrameRate;
        /** kbps */
        public final int mBitRate;
        public final int mCameraFacing;

        public VideoConfig(int encodeWidth, int encodeHeight, int previewWidth, int previewHeight,
                int frameRate, int bitRate, int cameraFacing) {
            mEncodeWidth = encodeWidth;
            mEncodeHeight = encodeHeight;
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFrameRate = frameRate;
            mBitRate = bitRate;
            mCameraFacing = cameraFacing;
        }
    }

    /**
     * An RGBA picture put on the encoded frames, offsetx/offsety pixels in from the corner that
     * origin names.
     */
    public static class WaterMark {
        public byte[] rgba32data;
        public int width;
        public int height;
        public int offsetx;
        public int offsety;
        public YCConstant.WaterMarkOrigin origin;
    }

    private EglCore mEglCore;
    private VideoConfig mConfig;
    private H264SurfaceEncoder mEncoder;
    private H264SurfaceEncoder.BitrateControllMethod mBitrateMethod;
    private WindowSurface mInputWindowSurface;
    private Surface mInputSurface;
    private FullFrameRect mFullScreen;
    /**
     * -1 means no watermark texture. drawFrame is handed it as is.
     */
    private int mWaterMarkTextureId = -1;

    // Bitrate control: the wanted rate over the configured one.
    private float mRateFactor = 1.0f;
    /**
     * -1 means no frame since start, so the next one resets the encode clock.
     */
    private long mLastTimestampNs = -1;
    private long mEncodeTimestampNs;
    private float mFrameCredit;

    /**
     * Starts the encoder at the config's encode size, frame rate and bitrate, and makes a window
     * surface on its input, which is left current. When no hardware encoder can start, nothing is
     * recorded and the other calls do nothing.
     */
    public void handleStartRecording(EglCore eglCore, VideoConfig config,
            PureHardEncodeWay.OnHardEncodeWaySyncListener listener) {
        mEglCore = eglCore;
        mConfig = config;
        mEncoder = new H264SurfaceEncoder();
        if (mEncoder.Init(config.mEncodeWidth, config.mEncodeHeight, config.mFrameRate,
                config.mBitRate, listener) != 0) {
            YCLog.error(TAG, "hardware encoder did not start, nothing is recorded");
            mEncoder = null;
            return;
        }
        mBitrateMethod = mEncoder.getBitrateControllMethod();
        mRateFactor = 1.0f;
        mLastTimestampNs = -1;
        mFrameCredit = 0;
        prepareInputSurface();
        mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        YCLog.info(TAG, "recording " + config.mEncodeWidth + "x" + config.mEncodeHeight + " "
                + config.mFrameRate + "fps " + config.mBitRate + "kbps, " + mBitrateMethod);
    }

    /**
     * (Re)makes the window surface when the encoder's input Surface is new: the encoder makes a
     * new one when it restarts after an error.
     */
    private void prepareInputSurface() {
        Surface surface = mEncoder.getInputSurface();
        // Compared by identity, because a restarted encoder hands out a new Surface object.
        if (surface != mInputSurface || mInputWindowSurface == null) {
            if (mInputWindowSurface != null) {
                mInputWindowSurface.release();
            }
            mInputSurface = surface;
            mInputWindowSurface = new WindowSurface(mEglCore, surface, true);
        }
        mInputWindowSurface.makeCurrent();
    }

    /**
     * Encodes one frame of the 2D texture, its coordinates moved by transform, stamped with
     * timestampNs; tickMs is the frame's capture tick, which the listener gets back with the
     * encoded frame.
     */
    public void handleFrameAvailable(int textureId, float[] transform, long timestampNs,
            long tickMs) {
        if (mEncoder == null) {
            return;
        }
        long encodeTimestampNs = timestampNs;
        if (mBitrateMethod == H264SurfaceEncoder.BitrateControllMethod.ADJUST_TIMESTAMP) {
            // The encoder spends its bitrate per second of presentation time: stretching or
            // shrinking the time between frames by the factor scales what it puts out per real
            // second.
            if (mLastTimestampNs >= 0) {
                // Example: at factor 0.5, frames 33 ms apart get stamps 16.5 ms apart, so the
                // encoder spends half the bits per real second. At 2.0 it spends double.
                mEncodeTimestampNs += (long) ((timestampNs - mLastTimestampNs) * mRateFactor);
            } else {
                // The first frame after a start begins the encode clock at the source timestamp.
                mEncodeTimestampNs = timestampNs;
            }
            mLastTimestampNs = timestampNs;
            encodeTimestampNs = mEncodeTimestampNs;
        } else if (mBitrateMethod == H264SurfaceEncoder.BitrateControllMethod.ADJUST_FRAMERATE) {
            // Fewer frames at the same bits per frame: the factor is the share of frames kept.
            mFrameCredit += Math.min(mRateFactor, 1.0f);
            if (mFrameCredit < 1.0f) {
                return;
            }
            // The remainder carries over, so 0.75 keeps 3 frames of every 4 without drift.
            mFrameCredit -= 1.0f;
        }

        // Also makes the encoder's surface current, since the caller's surface is current between
        // frames.
        prepareInputSurface();
        // Draws to the window surface itself, not to whatever framebuffer the caller had bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mConfig.mEncodeWidth, mConfig.mEncodeHeight);
        mFullScreen.drawFrame(textureId, transform, mWaterMarkTextureId);
        // The stamp must be set before swapBuffers, which submits the frame to the encoder.
        mInputWindowSurface.setPresentationTime(encodeTimestampNs);
        mInputWindowSurface.swapBuffers();
        // Drained after every frame. tickMs rides along so the listener can match the output to
        // its capture.
        mEncoder.drainEncoder(false, tickMs, encodeTimestampNs);
    }

    /**
     * Puts the watermark on the frames that follow; null data or an empty size takes it off.
     * Ignored while not recording.
     */
    public void handleSetVideoWaterMarkRGBA32WithOrigin(byte[] data, int width, int height,
            int offsetx, int offsety, YCConstant.WaterMarkOrigin origin) {
        if (mEncoder == null) {
            return;
        }
        // An RGBA picture needs 4 bytes per pixel, so shorter data is treated as no watermark.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height * 4) {
            deleteWaterMark();
            return;
        }
        int frameWidth = mConfig.mEncodeWidth;
        int frameHeight = mConfig.mEncodeHeight;
        byte[] overlay = placeWaterMark(data, width, height, offsetx, offsety, origin,
                frameWidth, frameHeight);
        if (mWaterMarkTextureId <= 0) {
            mWaterMarkTextureId = GlUtil.createTextureObject(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWaterMarkTextureId);
        // The texture is frame-sized with the watermark already placed, so it lines up with the
        // full-frame draw.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameWidth, frameHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(overlay));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.checkGlError("watermark upload");
    }

    /**
     * A transparent frame-sized RGBA picture (first row on top) with the watermark copied in at
     * its corner and offsets; what falls outside the frame is cut off.
     */
    static byte[] placeWaterMark(byte[] data, int width, int height, int offsetx, int offsety,
            YCConstant.WaterMarkOrigin origin, int frameWidth, int frameHeight) {
        boolean right = origin == YCConstant.WaterMarkOrigin.RightTop
                || origin == YCConstant.WaterMarkOrigin.RightBottom;
        boolean bottom = origin == YCConstant.WaterMarkOrigin.LeftBottom
                || origin == YCConstant.WaterMarkOrigin.RightBottom;
        // Example: a 200-wide mark at RightTop, offsetx 20 on a 1280-wide frame, starts at column
        // 1060.
        int left = right ? frameWidth - width - offsetx : offsetx;
        int top = bottom ? frameHeight - height - offsety : offsety;

        byte[] overlay = new byte[frameWidth * frameHeight * 4];
        // Columns left of the frame are skipped. Example: left -50 starts the copy at column 50 of
        // the mark.
        int fromX = Math.max(0, -left);
        int toX = Math.min(width, frameWidth - left);
        // Rows above or below the frame are skipped the same way. The overlay stays transparent
        // outside the mark.
        for (int row = Math.max(0, -top); row < height && top + row < frameHeight; row++) {
            if (toX > fromX) {
                System.arraycopy(data, (row * width + fromX) * 4, overlay,
                        ((top + row) * frameWidth + left + fromX) * 4, (toX - fromX) * 4);
            }
        }
        return overlay;
    }

    /**
     * Sets the bitrate in kbps, as the encoder's control method allows: by presentation time on
     * encoders that budget by time, by dropping frames (never above the configured rate) on the
     * others.
     */
    public void handleSetBitrate(int bitrateKbps) {
        if (mEncoder == null || bitrateKbps <= 0 || mConfig.mBitRate <= 0) {
            return;
        }
        // Example: 600 kbps on a 1200 kbps config gives 0.5.
        mRateFactor = (float) bitrateKbps / mConfig.mBitRate;
        YCLog.info(TAG, "bitrate " + bitrateKbps + "kbps, factor " + mRateFactor);
    }

    /**
     * Ends the stream and stops the encoder, then releases the input surface and GL objects. Safe
     * to call when recording never started.
     */
    public void handleStopRecording() {
        if (mEncoder != null) {
            // The stream is ended and its last output drained before the encoder is torn down.
            mEncoder.drainEncoder(true, 0, 0);
            mEncoder.DeInit();
            mEncoder = null;
        }
        // Deleting the texture needs the GL context current, so this must run on the recording
        // thread.
        deleteWaterMark();
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
            mInputSurface = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(true);
            mFullScreen = null;
        }
    }

    private void deleteWaterMark() {
        if (mWaterMarkTextureId > 0) {
            GLES20.glDeleteTextures(1, new int[] {mWaterMarkTextureId}, 0);
            mWaterMarkTextureId = -1;
        }
    }
}
