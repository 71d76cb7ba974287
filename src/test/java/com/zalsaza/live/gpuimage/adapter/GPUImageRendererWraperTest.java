/*
 * Checks how GPUImageRendererWraper drives a GPUImageFilter: once both sizes are known it
 * initializes the filter and sizes it, it draws the external texture through the filter into a
 * framebuffer of its own, and it swaps filters on request. SpyFilter records each lifecycle call
 * and the arguments of its draw. RecordingGLES20, reset before each test, records the GL state the
 * wrapper leaves behind. The texture the wrapper reports as its last one is compared with what the
 * filter rendered into.
 */
package com.zalsaza.live.gpuimage.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES11Ext;

import com.zalsaza.live.RecordingGLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yc.co.cyberagent.android.gpuimage.GPUImageFilter;
import yc.co.cyberagent.android.gpuimage.OpenGlUtils;
import yc.co.cyberagent.android.gpuimage.Rotation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingGLES20.class})
public class GPUImageRendererWraperTest {
    /** A pass-through filter that notes what the wrapper does with it. */
    static class SpyFilter extends GPUImageFilter {
        final List<String> events = new ArrayList<>();
        /**
         * At NO_TEXTURE the wrapper reports its framebuffer's texture; any other value is reported
         * in its place.
         */
        int ownTexture = OpenGlUtils.NO_TEXTURE;
        int drawnTexture;
        int drawnTarget;
        float[] drawnMatrix;
        float[] drawnTexCoords;
        /**
         * Stays -1 until onDraw runs, so a missing draw can be told apart from a draw into
         * framebuffer 0.
         */
        int framebufferAtDraw = -1;

        @Override
        public void onInit() {
            super.onInit();
            events.add("init");
        }

        @Override
        public void onOutputSizeChanged(int width, int height) {
            super.onOutputSizeChanged(width, height);
            // Records the image size as well as the output size, which shows that setImageSize
            // reached the filter before it was sized.
            events.add("output " + width + "x" + height + " image " + mImageWidth + "x" + mImageHeight);
        }

        @Override
        public void onDestroy() {
            // Records the call only; the base teardown is not run.
            events.add("destroy");
        }

        @Override
        public void onDraw(int textureId, FloatBuffer cube, FloatBuffer texCoords, int target,
                float[] texMatrix) {
            drawnTexture = textureId;
            drawnTarget = target;
            drawnMatrix = texMatrix;
            drawnTexCoords = new float[8];
            // Read through a duplicate so that the buffer's position, which super.onDraw reads
            // from, stays where the wrapper left it.
            texCoords.duplicate().get(drawnTexCoords);
            // The framebuffer bound during the draw shows where the filter's output goes.
            framebufferAtDraw = RecordingGLES20.framebuffer;
            super.onDraw(textureId, cube, texCoords, target, texMatrix);
        }

        @Override
        public int getLastTextureID() {
            return ownTexture;
        }
    }

    @Before
    public void setUp() {
        RecordingGLES20.reset();
    }

    @Test
    public void cameraFrameIsFilteredIntoTheWrapperFramebufferLeftBound() {
        SpyFilter filter = new SpyFilter();
        // 42 is the external texture the wrapper hands to the filter.
        GPUImageRendererWraper render = new GPUImageRendererWraper(filter, 42);
        render.setRotation(Rotation.NORMAL, false, true);
        render.setImageSize(1280, 720);
        // With both sizes set, the surface change initializes the filter and then passes it the
        // 480x320 output and the 1280x720 image, in that order.
        render.onSurfaceChanged(480, 320);

        assertEquals(Arrays.asList("init", "output 480x320 image 1280x720"), filter.events);

        float[] st = new float[16];
        // A marked matrix; assertSame below checks that the wrapper passes on this very array.
        st[0] = -1f;
        render.onDrawFrame(st);

        assertEquals(42, filter.drawnTexture);
        assertEquals(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, filter.drawnTarget);
        assertSame(st, filter.drawnMatrix);
        // The coordinates the filter receives for NORMAL rotation with the flags given to
        // setRotation.
        assertArrayEquals(new float[] {0, 1, 1, 1, 0, 0, 1, 0}, filter.drawnTexCoords, 0f);
        // The draw goes into a framebuffer other than the default one, that framebuffer is still
        // bound afterwards, and the wrapper's last texture is the texture attached to it.
        assertNotEquals(0, filter.framebufferAtDraw);
        assertEquals(filter.framebufferAtDraw, RecordingGLES20.framebuffer);
        assertEquals(RecordingGLES20.attachments.get(filter.framebufferAtDraw).intValue(),
                render.getLastTextureID());
    }

    @Test
    public void newFilterIsReadiedForTheSizesAndTheOldOneDestroyed() {
        SpyFilter first = new SpyFilter();
        GPUImageRendererWraper render = new GPUImageRendererWraper(first, 42);
        render.setImageSize(640, 480);
        render.onSurfaceChanged(320, 240);

        // Setting the current filter again does not destroy it.
        render.setFilter(first);
        assertFalse(first.events.contains("destroy"));

        SpyFilter second = new SpyFilter();
        second.ownTexture = 77;
        // A different filter: the old one is destroyed and the new one is initialized, then sized
        // with the stored 320x240 output and 640x480 image.
        render.setFilter(second);

        assertTrue(first.events.contains("destroy"));
        assertEquals(Arrays.asList("init", "output 320x240 image 640x480"), second.events);
        // A filter that renders into a texture of its own gives that texture.
        assertEquals(77, render.getLastTextureID());
    }
}
