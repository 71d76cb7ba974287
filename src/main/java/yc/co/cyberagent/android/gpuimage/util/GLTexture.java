package yc.co.cyberagent.android.gpuimage.util;

import android.opengl.GLES20;

import yc.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * A texture name with linear filtering and edges clamped, which a framebuffer of any size can
 * render into.
 */
public class GLTexture {
    private int mTextureId = OpenGlUtils.NO_TEXTURE;

    /**
     * Creates the name and sets its parameters only; no storage is allocated, so the size comes
     * from whatever fills it later.
     */
    public void init(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(target, mTextureId);
        // Linear filtering with no mipmaps and clamped edges keep the texture complete under GLES
        // 2.0 at sizes that are not powers of two.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinding keeps later parameter calls on this target from changing this texture.
        GLES20.glBindTexture(target, 0);
    }

    public int getTextureId() {
        return mTextureId;
    }

    /**
     * Deletes the texture; does nothing before init or when already destroyed.
     */
    public void destroy() {
        if (mTextureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = OpenGlUtils.NO_TEXTURE;
        }
    }
}
