package yc.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * GLES20 for tests: resolves attribute and uniform names against the shader sources linked into
 * each program, and records what the code sends (uniform values per program, viewports, texture
 * sizes, framebuffer attachments, draws).
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    static final Map<Integer, String> shaderSources = new HashMap<>();
    static final Map<Integer, StringBuilder> programSources = new HashMap<>();
    static final Map<Integer, int[]> locations = new HashMap<>(); // location -> {program}
    static final Map<Integer, String> locationNames = new HashMap<>();
    static final Map<Integer, Map<String, Float>> floats = new HashMap<>();
    static final List<int[]> viewports = new ArrayList<>();
    static final List<int[]> texImageSizes = new ArrayList<>();
    static int attachedTexture;
    static int draws;
    private static int nextLocation = 100;

    static void reset() {
        shaderSources.clear();
        programSources.clear();
        locations.clear();
        locationNames.clear();
        floats.clear();
        viewports.clear();
        texImageSizes.clear();
        attachedTexture = 0;
        draws = 0;
    }

    static String source(int program) {
        return String.valueOf(programSources.get(program));
    }

    static Map<String, Float> floats(int program) {
        return floats.computeIfAbsent(program, p -> new HashMap<>());
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        shaderSources.put(shader, source);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        programSources.computeIfAbsent(program, p -> new StringBuilder()).append(shaderSources.get(shader));
    }

    private static int locate(int program, String name, String declaration) {
        if (!Pattern.compile(declaration + "[\\w ]*\\b" + name + ";").matcher(source(program)).find()) {
            return -1;
        }
        int location = nextLocation++;
        locations.put(location, new int[]{program});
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
        if (locations.containsKey(location)) {
            floats(locations.get(location)[0]).put(locationNames.get(location), x);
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
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        attachedTexture = texture;
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws++;
    }
}
