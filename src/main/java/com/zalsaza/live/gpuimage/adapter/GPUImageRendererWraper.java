package com.zalsaza.live.gpuimage.adapter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.zalsaza.live.gles.GlUtil;

import java.nio.FloatBuffer;

import yc.co.cyberagent.android.gpuimage.GPUImageFilter;
import yc.co.cyberagent.android.gpuimage.OpenGlUtils;
import yc.co.cyberagent.android.gpuimage.Rotation;

/**
 * Draws the camera's external (OES) texture through a GPUImageFilter into a framebuffer of its
 * own at the output size. All calls run on the GL thread. After onDrawFrame the framebuffer the
 * filter drew into is left bound, for the caller to read back; getLastTextureID names the texture
 * holding the result.
 */
public class GPUImageRendererWraper {
    // Triangle strip: bottom left, bottom right, top left, top right.
    private static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private GPUImageFilter mFilter;
    private final int mOesTextureId;
    private final FloatBuffer mCubeBuffer = GlUtil.createFloatBuffer(CUBE);
    /**
     * Texture coordinates for the camera picture; setRotation replaces the whole buffer.
     */
    private FloatBuffer mTextureBuffer = GlUtil.createFloatBuffer(
            RectSpirit2d.textureCoords(0, false, false));
    private int mImageWidth;
    private int mImageHeight;
    private int mOutputWidth;
    private int mOutputHeight;
    /**
     * -1 and NO_TEXTURE mean nothing has been made yet; deleteFrameBuffer deletes only positive
     * names.
     */
    private int mFrameBuffer = -1;
    private int mFrameBufferTexture = OpenGlUtils.NO_TEXTURE;

    public GPUImageRendererWraper(GPUImageFilter filter, int oesTextureId) {
        mFilter = filter;
        mOesTextureId = oesTextureId;
    }

    /**
     * Turns the camera picture clockwise by rotation, then mirrors it left-right (flipHorizontal)
     * and upside down (flipVertical).
     */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        int degrees;
        switch (rotation) {
            case ROTATION_90:
                degrees = 90;
                break;
            case ROTATION_180:
                degrees = 180;
                break;
            case ROTATION_270:
                degrees = 270;
                break;
            // Any other rotation value counts as 0 degrees.
            default:
                degrees = 0;
                break;
        }
        mTextureBuffer = GlUtil.createFloatBuffer(
                RectSpirit2d.textureCoords(degrees, flipHorizontal, flipVertical));
    }

    /**
     * The camera picture's size, which filters work in; set before onSurfaceChanged.
     */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        // The size is kept as well, so prepareFilter can pass it on to a filter set later.
        mFilter.setImageSize(width, height);
    }

    /**
     * (Re)makes the output framebuffer at width x height and readies the filter for that size.
     */
    public void onSurfaceChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
        // The old framebuffer and texture are freed first, so a repeated size change does not pile
        // them up.
        deleteFrameBuffer();

        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        mFrameBuffer = frameBuffers[0];
        mFrameBufferTexture = GlUtil.createTextureObject(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTexture);
        // Only storage is allocated here (null data); the filter's draw fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFrameBufferTexture, 0);
        // The status is read while the framebuffer is bound. Both bindings are dropped before a
        // failure throws, so the default state is back either way.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("output framebuffer not complete, status 0x"
                    + Integer.toHexString(status));
        }

        // The filter learns the output size only once the framebuffer for it exists.
        prepareFilter(mFilter);
    }

    /**
     * Initialises the filter if needed and gives it the image size, then the output size.
     */
    private void prepareFilter(GPUImageFilter filter) {
        if (!filter.isInitialized()) {
            filter.init();
        }
        filter.setImageSize(mImageWidth, mImageHeight);
        // The output size is 0 until onSurfaceChanged, and a filter prepared before then gets the
        // size there.
        if (mOutputWidth > 0 && mOutputHeight > 0) {
            filter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
        }
    }

    /**
     * Draws the latest camera frame, its coordinates moved by the SurfaceTexture's matrix, through
     * the filter into the output framebuffer, which stays bound.
     */
    public void onDrawFrame(float[] surfaceTextureMatrix) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        // Cleared to opaque black, so parts the filter does not cover keep nothing of the previous
        // frame.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The filter is told the camera texture sits on the external OES target; the matrix is the
        // SurfaceTexture's transform for this frame.
        mFilter.onDraw(mOesTextureId, mCubeBuffer, mTextureBuffer,
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTextureMatrix);
    }

    /**
     * Swaps the filter: the new one is readied for the current sizes and the old one destroyed.
     * Call on the GL thread.
     */
    public void setFilter(GPUImageFilter filter) {
        // Null, or the filter already in use, is ignored, so the running filter is never destroyed
        // by this call.
        if (filter == null || filter == mFilter) {
            return;
        }
        GPUImageFilter old = mFilter;
        mFilter = filter;
        // The old filter is destroyed before the new one is initialised; both steps need the GL
        // context current.
        old.destroy();
        prepareFilter(filter);
    }

    /**
     * The texture holding the last drawn frame: the filter's own when it renders into one,
     * otherwise the output framebuffer's.
     */
    public int getLastTextureID() {
        int id = mFilter.getLastTextureID();
        return id != OpenGlUtils.NO_TEXTURE ? id : mFrameBufferTexture;
    }

    private void deleteFrameBuffer() {
        // Names are positive once made, so a second call deletes nothing.
        if (mFrameBuffer > 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {mFrameBuffer}, 0);
            mFrameBuffer = -1;
        }
        if (mFrameBufferTexture > 0) {
            GLES20.glDeleteTextures(1, new int[] {mFrameBufferTexture}, 0);
            mFrameBufferTexture = OpenGlUtils.NO_TEXTURE;
        }
    }
}
