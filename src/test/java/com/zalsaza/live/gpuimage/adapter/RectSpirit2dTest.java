/*
 * Draws a 2D texture through RectSpirit2d while RecordingGLES20 records the calls, and checks the
 * texture bound on unit 0 and the coordinates sent to aTextureCoord after each rotation and mirror
 * setting.
 */
package com.zalsaza.live.gpuimage.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;

import com.zalsaza.live.gles.GlUtil;
import com.zalsaza.live.RecordingGLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingGLES20.class})
public class RectSpirit2dTest {
    @Before
    public void setUp() {
        RecordingGLES20.reset();
    }

    private static float[] drawnTexCoords() {
        // The last array given to the aTextureCoord attribute: eight floats, one pair per corner
        // in strip order.
        return RecordingGLES20.attribArrays.get(RecordingGLES20.location("aTextureCoord"));
    }

    @Test
    public void drawsTheFilteredTextureTurnedAndMirroredAsSet() {
        RectSpirit2d rect = new RectSpirit2d(RectSpirit2d.ProgramType.TEXTURE_2D);

        // The front camera's preview quad: mirrored both ways. Strip order: BL, BR, TL, TR.
        rect.setTextRotation(0, true, true);
        // Texture 5 must be bound as a 2D texture on unit 0.
        rect.drawFrame(5, GlUtil.IDENTITY_MATRIX);
        assertEquals(Integer.valueOf(5), RecordingGLES20.drawnTexture(0, GLES20.GL_TEXTURE_2D));
        // Each corner samples the opposite corner of the picture: BL 1,1, BR 0,1, TL 1,0 and TR
        // 0,0.
        assertArrayEquals(new float[] {1, 1, 0, 1, 1, 0, 0, 0}, drawnTexCoords(), 0f);

        // Turned a quarter clockwise: the bottom left corner shows the picture's bottom right.
        rect.setTextRotation(90, false, false);
        rect.drawFrame(5, GlUtil.IDENTITY_MATRIX);
        // BL samples 1,0, BR 1,1, TL 0,0 and TR 0,1.
        assertArrayEquals(new float[] {1, 0, 1, 1, 0, 0, 0, 1}, drawnTexCoords(), 0f);
    }
}
