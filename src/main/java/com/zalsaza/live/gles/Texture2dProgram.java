package com.zalsaza.live.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import yc.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * A GL program that draws a texture, 2D or external (camera OES), over a quad, with the texture
 * coordinates moved by a texture matrix. An optional second 2D texture is laid over the picture
 * in screen space by its alpha (the encoder's watermark).
 */
public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    /**
     * Position (-1, 1), the top left corner, gives overlay coordinate (0, 0) and (1, -1) gives (1,
     * 1). So the overlay always spans the whole target, whatever the texture matrix does to the
     * picture.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vOverlayCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            // The overlay's first row is its top line, drawn at the top of the target.
            "    vOverlayCoord = vec2(aPosition.x * 0.5 + 0.5, 0.5 - aPosition.y * 0.5);\n" +
            "}\n";

    /**
     * Shared by both program types; each prefix declares sTexture with the sampler type its target
     * needs. The overlay replaces the colour by its own alpha while the picture keeps its alpha,
     * so an overlay pixel with alpha 0.5 gives an even mix.
     */
    private static final String FRAGMENT_BODY =
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vOverlayCoord;\n" +
            "uniform sampler2D sOverlay;\n" +
            "uniform int uHasOverlay;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    if (uHasOverlay == 1) {\n" +
            "        vec4 over = texture2D(sOverlay, vOverlayCoord);\n" +
            "        color = vec4(mix(color.rgb, over.rgb, over.a), color.a);\n" +
            "    }\n" +
            "    gl_FragColor = color;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "uniform sampler2D sTexture;\n" + FRAGMENT_BODY;

    /**
     * The #extension line has to come before any other token of the shader, so it leads the
     * source.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" + FRAGMENT_BODY;

    /**
     * The target the picture texture is bound to in draw; it must match the sampler type of the
     * chosen fragment shader.
     */
    private final int mTextureTarget;
    private int mProgramHandle;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;
    private final int muTexMatrixLoc;
    private final int muTextureLoc;
    private final int muOverlayLoc;
    private final int muHasOverlayLoc;

    /**
     * Needs a current GL context. The program is compiled and linked first, then its attribute and
     * uniform locations are looked up once and kept.
     */
    public Texture2dProgram(ProgramType programType) {
        if (programType == ProgramType.TEXTURE_EXT) {
            mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            mProgramHandle = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        } else {
            mTextureTarget = GLES20.GL_TEXTURE_2D;
            mProgramHandle = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        muTextureLoc = GLES20.glGetUniformLocation(mProgramHandle, "sTexture");
        muOverlayLoc = GLES20.glGetUniformLocation(mProgramHandle, "sOverlay");
        muHasOverlayLoc = GLES20.glGetUniformLocation(mProgramHandle, "uHasOverlay");
        GlUtil.checkGlError("program locations");
    }

    /**
     * Deletes the program; the context it was made in must be current.
     */
    public void release() {
        // A handle of 0 marks a released program, so a second call does nothing.
        if (mProgramHandle != 0) {
            GLES20.glDeleteProgram(mProgramHandle);
            mProgramHandle = 0;
        }
    }

    /**
     * Draws a 4-vertex triangle strip of 2D positions and texture coordinates into whatever
     * framebuffer and viewport are set.
     *
     * @param texMatrix applied to the texture coordinates; null leaves them as they are
     * @param overlayTextureId a 2D texture laid over the picture, or -1 (any value <= 0) for none
     */
    public void draw(float[] texMatrix, FloatBuffer vertices, FloatBuffer texCoords,
            int textureId, int overlayTextureId) {
        GLES20.glUseProgram(mProgramHandle);

        // Unit 0 holds the picture and unit 1 the overlay; each sampler uniform is given the
        // number of its unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniform1i(muTextureLoc, 0);
        // 0 is the GL name for no texture, so only positive ids are bound as the overlay.
        boolean overlay = overlayTextureId > 0;
        if (overlay) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTextureId);
            GLES20.glUniform1i(muOverlayLoc, 1);
        }
        // Set on every draw, because a uniform keeps its last value in the program from one draw
        // to the next.
        GLES20.glUniform1i(muHasOverlayLoc, overlay ? 1 : 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false,
                texMatrix == null ? GlUtil.IDENTITY_MATRIX : texMatrix, 0);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // A stride of 8 bytes is two packed floats per vertex.
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords);

        // Both buffers must hold at least four x, y pairs.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        // The overlay branch left unit 1 active, so unit 0 is made active again before the picture
        // texture is unbound.
        if (overlay) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
