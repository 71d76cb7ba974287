package com.zalsaza.live.video;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.zalsaza.live.ChannelSession;
import com.zalsaza.live.utils.YCLog;

import java.nio.ByteBuffer;

/**
 * A buffer the engine renders remote video frames into, for a view that draws them itself
 * (YCGLVideoView). The engine knows it by getContext(), the handle its native create gives for
 * this object (freed by release()), and hands frames over as it does to YCVideoView:
 * createByteBuffer(width, height, bpp) when the picture size changes, then for each frame it
 * fills that buffer and calls drawFrame.
 * drawFrame keeps a copy of the frame, so the engine may write the next one at once, and tells the
 * listener; the drawing thread then uploads the newest frame with texImage.
 */
public class RenderFrameBuffer {
    public interface FrameListener {
        /** A new frame is ready for texImage. Called on the engine's thread. */
        void onFrameAvailable(RenderFrameBuffer buffer);
    }

    static {
        // The engine's libraries, before any native method here is called.
        ChannelSession.loadLibraries();
    }

    private long mContext;
    private final FrameListener mListener;

    /* written by the engine. */
    private ByteBuffer mEngineBuffer = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mBitsPerPixel = 0;

    /* the last frame handed over, not yet uploaded while mFresh. */
    private ByteBuffer mFrame = null;
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private int mFrameBitsPerPixel = 0;
    private int mFrameRealWidth = 0;
    private boolean mFresh = false;

    /* the frame last uploaded, read on the drawing thread. */
    private int mTexWidth = 0;
    private int mTexHeight = 0;
    private int mTexRealWidth = 0;

    public RenderFrameBuffer(FrameListener listener) {
        mListener = listener;
        mContext = CreateFrameBuffer();
    }

    public long getContext() {
        return mContext;
    }

    /**
     * After this getContext returns 0.
     */
    public void release() {
        ReleaseFrameBuffer(mContext);
        mContext = 0;
    }

    private native long CreateFrameBuffer();

    private native void ReleaseFrameBuffer(long context);

    /**
     * Called by the engine: a direct buffer for frames of this size. Only 32 bpp (RGBA bytes) and
     * 16 bpp (RGB 565) are accepted; any other depth returns null.
     */
    public synchronized ByteBuffer createByteBuffer(int width, int height, int bitsPerPixel) {
        // Neither texImage nor getBitmap has a format for other depths. A null engine buffer also
        // makes drawFrame refuse frames until a supported size comes.
        if (bitsPerPixel != 32 && bitsPerPixel != 16) {
            YCLog.error(this, "unsupported bits per pixel " + bitsPerPixel);
            mEngineBuffer = null;
            return null;
        }
        mWidth = width;
        mHeight = height;
        mBitsPerPixel = bitsPerPixel;
        // Direct so the engine can write it in place. Example: 640x480 at 32 bpp takes 4 * 640 *
        // 480 = 1,228,800 bytes, and at 16 bpp half that.
        mEngineBuffer = ByteBuffer.allocateDirect(bitsPerPixel / 8 * width * height);
        return mEngineBuffer;
    }

    /**
     * Called by the engine once it has filled the buffer: picRealWidth columns of each row are
     * picture, the rest is padding.
     */
    public void drawFrame(int picRealWidth) {
        synchronized (this) {
            if (mEngineBuffer == null) {
                YCLog.error(this, "Invalid draw frame request, byte buffer is not found!");
                return;
            }
            // The copy buffer is reused while the size holds and reallocated only when the
            // engine's buffer changes capacity.
            if (mFrame == null || mFrame.capacity() != mEngineBuffer.capacity()) {
                mFrame = ByteBuffer.allocateDirect(mEngineBuffer.capacity());
            }
            // Both positions go to 0 so put copies the whole frame. The engine buffer is then
            // rewound again because put leaves its position at the end.
            mEngineBuffer.rewind();
            mFrame.rewind();
            mFrame.put(mEngineBuffer);
            mEngineBuffer.rewind();
            mFrameWidth = mWidth;
            mFrameHeight = mHeight;
            mFrameBitsPerPixel = mBitsPerPixel;
            mFrameRealWidth = picRealWidth;
            // Set under the lock with the frame's own size, so texImage never pairs one frame's
            // pixels with another's dimensions.
            mFresh = true;
        }
        // Called outside the lock, so the listener never runs while this object's monitor is held.
        if (mListener != null) {
            mListener.onFrameAvailable(this);
        }
    }

    /**
     * On the drawing thread, with a GL_TEXTURE_2D bound: uploads the newest frame into it. Returns
     * false when no frame came since the last upload.
     */
    public synchronized boolean texImage() {
        if (!mFresh) {
            return false;
        }
        mFresh = false;
        int format = mFrameBitsPerPixel == 32 ? GLES20.GL_RGBA : GLES20.GL_RGB;
        int type = mFrameBitsPerPixel == 32 ? GLES20.GL_UNSIGNED_BYTE : GLES20.GL_UNSIGNED_SHORT_5_6_5;
        mFrame.rewind();
        // Rows are read tightly packed, as the engine writes them. With the default alignment of
        // 4, a 16 bpp row of 321 pixels (642 bytes) would be read skewed.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // The full buffer width is uploaded, padding included. The viewer crops to getTexRealWidth
        // with its texture coordinates.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, mFrameWidth, mFrameHeight, 0, format, type, mFrame);
        mTexWidth = mFrameWidth;
        mTexHeight = mFrameHeight;
        mTexRealWidth = mFrameRealWidth;
        return true;
    }

    /** The last frame handed over as a bitmap at its picture size, or null before one. */
    public synchronized Bitmap getBitmap() {
        if (mFrame == null) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(mFrameWidth, mFrameHeight,
                mFrameBitsPerPixel == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        mFrame.rewind();
        bmp.copyPixelsFromBuffer(mFrame);
        // Cuts off the padding columns. Example: a 648-wide buffer with 640 real columns gives a
        // 640-wide bitmap.
        return mFrameRealWidth < mFrameWidth ? Bitmap.createBitmap(bmp, 0, 0, mFrameRealWidth, mFrameHeight) : bmp;
    }

    /** Size of the frame last uploaded by texImage: buffer width, height, and picture width. */
    public int getTexWidth() {
        return mTexWidth;
    }

    public int getTexHeight() {
        return mTexHeight;
    }

    public int getTexRealWidth() {
        return mTexRealWidth;
    }
}
