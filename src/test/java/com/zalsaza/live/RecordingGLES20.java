/*
 * Keeps all recorded GL state in static fields shared by every call in the test JVM, and tests
 * read those fields directly. A program's source is the text of its shaders, appended in order as
 * they are attached. Attribute and uniform lookups search that text with a regex and give out
 * locations from a counter, and glUniform1f files each value under the program and name behind its
 * location. Textures are tracked per unit and target, as set by glActiveTexture, and attachments
 * go to whichever framebuffer was bound last.
 */
package com.zalsaza.live;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * GLES20 for tests: resolves attribute and uniform names against the shader sources linked into
 * each program, and keeps what the code sends and the state a draw leaves (uniform values per
 * program, vertex arrays, bound textures and framebuffer, attachments, viewports, texture uploads,
 * draws), and reads back the pixels a test gives. Tests call reset() first.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    /**
     * Filled by glShaderSource. glAttachShader copies the text as it is at attach time, so the
     * source must be set before the shader is attached.
     */
    private static final Map<Integer, String> shaderSources = new HashMap<>();
    /**
     * program -> the sources of its attached shaders, joined in attach order.
     */
    private static final Map<Integer, StringBuilder> programSources = new HashMap<>();
    /**
     * location -> the program it was looked up in; glUniform1f relies on this to find the program.
     */
    private static final Map<Integer, Integer> locationPrograms = new HashMap<>();
    /**
     * location -> the attribute or uniform name it was looked up by.
     */
    private static final Map<Integer, String> locationNames = new HashMap<>();
    /**
     * program -> uniform name -> the last value set through glUniform1f.
     */
    public static final Map<Integer, Map<String, Float>> floats = new HashMap<>();
    /**
     * attribute index -> the floats its pointer held from its position to its limit.
     */
    public static final Map<Integer, float[]> attribArrays = new HashMap<>();
    /** "unit:target" -> texture id. */
    private static final Map<String, Integer> boundTextures = new HashMap<>();
    /** framebuffer -> the texture attached to it. */
    public static final Map<Integer, Integer> attachments = new HashMap<>();
    /**
     * One {x, y, width, height} per glViewport call, in call order.
     */
    public static final List<int[]> viewports = new ArrayList<>();
    /**
     * One {width, height} per glTexImage2D call, including calls that only allocate with null
     * pixels.
     */
    public static final List<int[]> texImageSizes = new ArrayList<>();
    /** The last texture upload's pixels, width and format. */
    public static byte[] uploaded;
    public static int uploadWidth;
    public static int uploadFormat;
    /** What glReadPixels gives back: the framebuffer's pixels, bottom row first, as GL reads them. */
    public static byte[] framebufferPixels;
    /**
     * The texture passed to the most recent glFramebufferTexture2D, whatever framebuffer was
     * bound.
     */
    public static int attachedTexture;
    /**
     * The last framebuffer bound; 0, the default framebuffer, after reset.
     */
    public static int framebuffer;
    /**
     * The number of glDrawArrays calls since the last reset.
     */
    public static int draws;
    /**
     * The active unit counted from 0, as in GL_TEXTURE0 + unit.
     */
    private static int activeUnit;
    /**
     * reset leaves this counter alone, so locations stay unique within the process and location()
     * can take the highest one as the latest.
     */
    private static int nextLocation = 100;

    /**
     * nextLocation, uploadWidth and uploadFormat survive a reset; the two upload fields are only
     * meaningful while uploaded is non-null.
     */
    public static void reset() {
        shaderSources.clear();
        programSources.clear();
        locationPrograms.clear();
        locationNames.clear();
        floats.clear();
        attribArrays.clear();
        boundTextures.clear();
        attachments.clear();
        viewports.clear();
        texImageSizes.clear();
        uploaded = null;
        framebufferPixels = null;
        attachedTexture = 0;
        framebuffer = 0;
        draws = 0;
        activeUnit = 0;
    }

    public static String source(int program) {
        // An unknown program gives the text "null", so the regex below finds no declaration
        // instead of throwing.
        return String.valueOf(programSources.get(program));
    }

    public static Map<String, Float> floats(int program) {
        // Creates and stores an empty map for an unseen program, so callers always get the live
        // map that later glUniform1f calls fill.
        return floats.computeIfAbsent(program, p -> new HashMap<>());
    }

    /** The location last given out for the name. */
    public static int location(String name) {
        // Gives -1 when the name was never looked up. Because locations only rise, the highest key
        // is the newest; for example, lookups that returned 101 and then 105 give 105.
        int found = -1;
        for (Map.Entry<Integer, String> entry : locationNames.entrySet()) {
            if (entry.getValue().equals(name)) {
                found = Math.max(found, entry.getKey());
            }
        }
        return found;
    }

    /** The texture id drawn from on the unit with the target, at the draw call. */
    public static Integer drawnTexture(int unit, int target) {
        return boundTextures.get(unit + ":" + target);
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        shaderSources.put(shader, source);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        // A shader attached without a prior glShaderSource appends the text "null".
        programSources.computeIfAbsent(program, p -> new StringBuilder()).append(shaderSources.get(shader));
    }

    private static int locate(int program, String name, String declaration) {
        // Matches the keyword, then any words and spaces (precision, type), a word boundary, the
        // name and ";". For example, "uniform float uAlpha;" matches uAlpha, but "uniform float
        // uAlpha2;" does not, because ";" must follow the name.
        if (!Pattern.compile(declaration + "[\\w ]*\\b" + name + ";").matcher(source(program)).find()) {
            return -1;
        }
        // Every successful lookup takes a new location, even for a name already looked up.
        int location = nextLocation++;
        locationPrograms.put(location, program);
        locationNames.put(location, name);
        return location;
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return locate(program, name, "attribute ");
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return locate(program, name, "uniform ");
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        // Values for -1 or for locations this class never gave out are dropped.
        if (locationPrograms.containsKey(location)) {
            floats(locationPrograms.get(location)).put(locationNames.get(location), x);
        }
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        // GL_TEXTURE0 + n maps to unit n.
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
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        // The attachment point and level are ignored; only the bound framebuffer and the texture
        // are kept.
        attachments.put(framebuffer, texture);
        attachedTexture = texture;
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
        if (ptr instanceof FloatBuffer) {
            // Reading from a duplicate copies the floats from the current position to the limit
            // without moving the caller's buffer; other buffer types record nothing.
            FloatBuffer fb = ((FloatBuffer) ptr).duplicate();
            float[] values = new float[fb.remaining()];
            fb.get(values);
            attribArrays.put(indx, values);
        }
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        viewports.add(new int[]{x, y, width, height});
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                       int border, int format, int type, Buffer pixels) {
        texImageSizes.add(new int[]{width, height});
        if (pixels != null) {
            // Only ByteBuffer pixels are read. The duplicate leaves the caller's position as it
            // was, and uploaded gets the bytes from that position to the limit.
            ByteBuffer b = ((ByteBuffer) pixels).duplicate();
            uploaded = new byte[b.remaining()];
            b.get(uploaded);
            uploadWidth = width;
            uploadFormat = format;
        }
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        // Copies into the caller's buffer from its position without moving that position, so
        // framebufferPixels must fit in the space remaining; when it is null, the buffer is left
        // untouched.
        if (framebufferPixels != null) {
            ((ByteBuffer) pixels).duplicate().put(framebufferPixels);
        }
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // Only counts draws: mode, first and count are not kept.
        draws++;
    }
}
