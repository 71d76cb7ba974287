package com.zalsaza.live.gpuimage.adapter;

import com.zalsaza.live.gles.GlUtil;
import com.zalsaza.live.gles.Texture2dProgram;

import java.nio.FloatBuffer;

/**
 * The quad that puts a texture on the whole viewport, with its texture coordinates turned and
 * mirrored as setTextRotation says. Its program is the gles Texture2dProgram of the given type.
 */
public class RectSpirit2d extends Texture2dProgram {
    // Triangle strip: bottom left, bottom right, top left, top right.
    private static final float[] RECTANGLE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final FloatBuffer mVertices = GlUtil.createFloatBuffer(RECTANGLE);
    /**
     * Replaced whole by setTextRotation; the vertex buffer never changes.
     */
    private FloatBuffer mTexCoords = GlUtil.createFloatBuffer(textureCoords(0, false, false));

    public RectSpirit2d(ProgramType programType) {
        super(programType);
    }

    /**
     * Turns the picture clockwise by rotation degrees (0, 90, 180 or 270), then mirrors it
     * left-right (flipHorizontal) and upside down (flipVertical).
     */
    public void setTextRotation(int rotation, boolean flipHorizontal, boolean flipVertical) {
        mTexCoords = GlUtil.createFloatBuffer(textureCoords(rotation, flipHorizontal, flipVertical));
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        // An overlay id of -1 draws with no overlay.
        draw(texMatrix, mVertices, mTexCoords, textureId, -1);
    }

    /**
     * @param doEglCleanup true to delete the program now, with its context current; false when
     *            the context's own teardown takes it
     */
    public void release(boolean doEglCleanup) {
        if (doEglCleanup) {
            release();
        }
    }

    /**
     * The texture coordinates, in triangle-strip order, that show the picture turned clockwise by
     * rotation degrees and then mirrored. A vertex at (x, y) in 0..1 samples (1-y, x) at 90,
     * (1-x, 1-y) at 180 and (y, 1-x) at 270.
     */
    static float[] textureCoords(int rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = new float[8];
        for (int i = 0; i < 4; i++) {
            // Maps each corner from -1..1 to 0..1: -1 gives 0 and 1 gives 1.
            float x = RECTANGLE[i * 2] > 0 ? 1.0f : 0.0f;
            float y = RECTANGLE[i * 2 + 1] > 0 ? 1.0f : 0.0f;
            float s;
            float t;
            // Normalised to 0..359, so -90 acts as 270 and 450 as 90. A value that is not a
            // multiple of 90 acts as 0.
            switch (((rotation % 360) + 360) % 360) {
                case 90:
                    s = 1.0f - y;
                    t = x;
                    break;
                case 180:
                    s = 1.0f - x;
                    t = 1.0f - y;
                    break;
                case 270:
                    s = y;
                    t = 1.0f - x;
                    break;
                default:
                    s = x;
                    t = y;
                    break;
            }
            // Mirroring comes after the turn. E.g. at 90 the bottom left vertex samples (1, 0),
            // and with flipHorizontal it samples (0, 0).
            coords[i * 2] = flipHorizontal ? 1.0f - s : s;
            coords[i * 2 + 1] = flipVertical ? 1.0f - t : t;
        }
        return coords;
    }
}
