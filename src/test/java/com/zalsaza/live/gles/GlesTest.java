package com.zalsaza.live.gles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingGLES20.class, GlesTest.ConfigRecordingEGL14.class})
public class GlesTest {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /** Keeps the attribute lists EglCore asks configs for. */
    @Implements(EGL14.class)
    public static class ConfigRecordingEGL14 extends ShadowEGL14 {
        static final List<int[]> requested = new ArrayList<>();

        @Implementation
        protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attribList, int offset,
                EGLConfig[] configs, int configsOffset, int configSize, int[] numConfig,
                int numConfigOffset) {
            requested.add(attribList.clone());
            return ShadowEGL14.eglChooseConfig(dpy, attribList, offset, configs, configsOffset,
                    configSize, numConfig, numConfigOffset);
        }

        static boolean asked(int[] attribs, int name, int value) {
            for (int i = 0; i + 1 < attribs.length && attribs[i] != EGL14.EGL_NONE; i += 2) {
                if (attribs[i] == name && attribs[i + 1] == value) {
                    return true;
                }
            }
            return false;
        }
    }

    private EglCore mEglCore;

    @Before
    public void setUp() {
        RecordingGLES20.reset();
        ConfigRecordingEGL14.requested.clear();
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
    }

    @Test
    public void cameraFrameDrawsFromItsExternalTextureWithTheMatrixGiven() {
        SurfaceTexture preview = new SurfaceTexture(0);
        WindowSurface window = new WindowSurface(mEglCore, preview);
        window.makeCurrent();
        int oes = GlUtil.createTextureObject(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        FullFrameRect rect = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        float[] crop = GlUtil.IDENTITY_MATRIX.clone();
        crop[0] = 0.75f;

        rect.drawFrame(oes, crop, -1);
        window.swapBuffers();

        assertEquals(Integer.valueOf(oes),
                RecordingGLES20.drawnTexture(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES));
        assertArrayEquals(crop, RecordingGLES20.uniformMatrices.get(
                RecordingGLES20.location("uTexMatrix")), 0f);
        assertEquals(0, (int) RecordingGLES20.uniformInts.get(RecordingGLES20.location("uHasOverlay")));
        assertArrayEquals(new float[] {-1, -1, 1, -1, -1, 1, 1, 1},
                RecordingGLES20.attribArrays.get(RecordingGLES20.location("aPosition")), 0f);
        assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1, 1, 1},
                RecordingGLES20.attribArrays.get(RecordingGLES20.location("aTextureCoord")), 0f);
        assertTrue(RecordingGLES20.calls.contains("drawArrays 4 fb 0"));
        window.release();
        rect.release(true);
        mEglCore.makeNothingCurrent();
        mEglCore.release();
    }

    @Test
    public void overlayTextureIsLaidOverOnlyWhenGivenAndANullMatrixIsIdentity() {
        FullFrameRect rect = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));

        rect.drawFrame(7, null, 9);

        assertEquals(Integer.valueOf(7), RecordingGLES20.drawnTexture(0, GLES20.GL_TEXTURE_2D));
        assertEquals(Integer.valueOf(9), RecordingGLES20.drawnTexture(1, GLES20.GL_TEXTURE_2D));
        assertEquals(1, (int) RecordingGLES20.uniformInts.get(RecordingGLES20.location("sOverlay")));
        assertEquals(1, (int) RecordingGLES20.uniformInts.get(RecordingGLES20.location("uHasOverlay")));
        assertArrayEquals(GlUtil.IDENTITY_MATRIX, RecordingGLES20.uniformMatrices.get(
                RecordingGLES20.location("uTexMatrix")), 0f);

        rect.drawFrame(7, null, -1);
        assertEquals(0, (int) RecordingGLES20.uniformInts.get(RecordingGLES20.location("uHasOverlay")));

        // Released without EGL clean-up, the program is left to the context's teardown.
        rect.release(false);
        assertFalse(RecordingGLES20.calls.stream().anyMatch(c -> c.startsWith("deleteProgram")));
    }

    @Test
    public void onlyARecordableCoreAsksForAConfigAnEncoderSurfaceCanUse() {
        new EglCore(null, 0).release();

        int[] recordable = ConfigRecordingEGL14.requested.get(0);
        int[] plain = ConfigRecordingEGL14.requested.get(1);
        assertTrue(ConfigRecordingEGL14.asked(recordable, EGL_RECORDABLE_ANDROID, 1));
        assertTrue(ConfigRecordingEGL14.asked(recordable,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT));
        assertFalse(ConfigRecordingEGL14.asked(plain, EGL_RECORDABLE_ANDROID, 1));
    }

    @Test
    public void windowSurfaceReleasesOnlyASurfaceHandedToIt() {
        Surface encoderInput = new Surface(new SurfaceTexture(0));
        Surface viewSurface = new Surface(new SurfaceTexture(0));
        WindowSurface owned = new WindowSurface(mEglCore, encoderInput, true);
        WindowSurface borrowed = new WindowSurface(mEglCore, viewSurface, false);

        owned.release();
        borrowed.release();
        owned.release();

        assertFalse(encoderInput.isValid());
        assertTrue(viewSurface.isValid());
    }
}
