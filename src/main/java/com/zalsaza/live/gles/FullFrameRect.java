package com.zalsaza.live.gles;

import java.nio.FloatBuffer;

/**
 * A quad covering the whole viewport, drawn with a Texture2dProgram.
 */
public class FullFrameRect {
    // Triangle strip: bottom left, bottom right, top left, top right.
    private static final float[] FULL_RECTANGLE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final float[] FULL_RECTANGLE_TEX = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final FloatBuffer mVertices = GlUtil.createFloatBuffer(FULL_RECTANGLE);
    private final FloatBuffer mTexCoords = GlUtil.createFloatBuffer(FULL_RECTANGLE_TEX);
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /**
     * @param doEglCleanup true to delete the program now, with its context current; false when
     *            the context's own teardown takes it
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    /**
     * Draws the texture over the viewport.
     *
     * @param texMatrix the texture matrix (a SurfaceTexture's, or a crop/rotation); null for none
     * @param overlayTextureId a 2D texture laid over the frame by its alpha, or -1 for none
     */
    public void drawFrame(int textureId, float[] texMatrix, int overlayTextureId) {
        mProgram.draw(texMatrix, mVertices, mTexCoords, textureId, overlayTextureId);
    }
}
