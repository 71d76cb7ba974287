package yc.co.cyberagent.android.gpuimage.util;

import android.opengl.GLES20;

import java.util.HashMap;

import yc.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * One linked program and the locations of its attributes and uniforms, looked up by name.
 */
public class Shader {
    private int mProgram;
    private final HashMap<String, Integer> mHandles = new HashMap<String, Integer>();

    public void setProgram(String vertexShader, String fragmentShader) {
        // mProgram is 0 when compiling or linking fails; see loadProgram.
        mProgram = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        // Locations found in the previous program don't apply to the new one.
        mHandles.clear();
    }

    public void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    /**
     * Location of the attribute of that name, else of the uniform, else -1; found once, then kept.
     */
    public int getHandle(String name) {
        // A cached -1 counts as found, so a name missing from the program is not looked up again.
        Integer handle = mHandles.get(name);
        if (handle == null) {
            handle = GLES20.glGetAttribLocation(mProgram, name);
            if (handle == -1) {
                handle = GLES20.glGetUniformLocation(mProgram, name);
            }
            mHandles.put(name, handle);
        }
        return handle;
    }
}
