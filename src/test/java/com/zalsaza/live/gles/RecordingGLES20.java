package com.zalsaza.live.gles;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's GLES20 shadow, also keeping the state a draw leaves: named locations, uniform
 * values, vertex arrays, bound textures and framebuffer. Tests call reset() first.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    public static final Map<String, Integer> locations = new HashMap<>();
    public static final Map<Integer, Integer> uniformInts = new HashMap<>();
    public static final Map<Integer, float[]> uniformMatrices = new HashMap<>();
    public static final Map<Integer, float[]> attribArrays = new HashMap<>();
    /** "unit:target" -> texture id. */
    public static final Map<String, Integer> boundTextures = new HashMap<>();
    /** framebuffer -> the texture attached to it. */
    public static final Map<Integer, Integer> attachments = new HashMap<>();
    public static final List<String> calls = new ArrayList<>();
    public static int activeUnit;
    public static int framebuffer;

    public static void reset() {
        locations.clear();
        uniformInts.clear();
        uniformMatrices.clear();
        attribArrays.clear();
        boundTextures.clear();
        attachments.clear();
        calls.clear();
        activeUnit = 0;
        framebuffer = 0;
    }

    public static int location(String name) {
        return locations.computeIfAbsent(name, n -> locations.size() + 1);
    }

    /** The texture id drawn from on unit 0 (GL_TEXTURE0) with the target, at the draw call. */
    public static Integer drawnTexture(int unit, int target) {
        return boundTextures.get(unit + ":" + target);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return location(name);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return location(name);
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        activeUnit = texture - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        // Unbinding after the draw keeps what the draw used.
        if (texture != 0) {
            boundTextures.put(activeUnit + ":" + target, texture);
        }
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int fb) {
        framebuffer = fb;
        calls.add("bindFramebuffer " + fb);
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget,
            int texture, int level) {
        attachments.put(framebuffer, texture);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        uniformInts.put(location, x);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose,
            float[] value, int offset) {
        float[] m = new float[16];
        System.arraycopy(value, offset, m, 0, 16);
        uniformMatrices.put(location, m);
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized,
            int stride, Buffer ptr) {
        FloatBuffer fb = ((FloatBuffer) ptr).duplicate();
        float[] values = new float[fb.remaining()];
        fb.get(values);
        attribArrays.put(indx, values);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        calls.add("drawArrays " + count + " fb " + framebuffer);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        calls.add("deleteProgram " + program);
    }
}
