package yc.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Shader compiling and GL error checks shared by the filters.
 */
public class OpenGlUtils {
    private static final String TAG = "OpenGlUtils";
    /**
     * Stands for "no texture": GL never generates texture name -1.
     */
    public static final int NO_TEXTURE = -1;

    /**
     * Logs every pending GL error with the operation that preceded it; drawing goes on.
     */
    public static void checkGlError(String op) {
        int error;
        // Each glGetError call returns and clears one flag, so the loop drains them all; otherwise
        // stale errors would show up under a later op.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Compiles and links the two shaders; returns 0 when either fails to compile or the program
     * fails to link (the reason is logged).
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // The vertex shader is deleted here so that a failed fragment compile leaves no shader
            // object behind.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The program keeps what it linked; the shader objects are no longer needed.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            // On a failed link the program is deleted too, so callers only ever have to handle a
            // result of 0.
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        // Returns 0 on failure; GL never names a shader 0, so loadProgram can test for it.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            // type is logged as the numeric GL enum, e.g. the value of GL_VERTEX_SHADER.
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
