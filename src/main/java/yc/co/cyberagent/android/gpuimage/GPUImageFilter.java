package yc.co.cyberagent.android.gpuimage;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base filter: draws the input texture through one program onto a full quad. Alone it passes the
 * picture through unchanged. Subclasses give their own shaders and uniforms; a shader names the
 * attributes position and inputTextureCoordinate and the uniforms uTexMatrix (applied to the
 * texture coordinates) and inputImageTexture. All GL calls must run on the GL thread.
 */
public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (uTexMatrix * inputTextureCoordinate).xy;\n" +
            "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * The texture target the program samples; an external (OES) camera texture needs
     * samplerExternalOES where the shader says sampler2D.
     */
    private int mTextureTarget = GLES20.GL_TEXTURE_2D;
    private int mGLProgId;
    private int mGLAttribPosition;
    private int mGLUniformTexture;
    private int mGLAttribTextureCoordinate;
    private int mGLUniformTexMatrix;
    private boolean mIsInitialized;
    /**
     * Size of the input picture; set before onOutputSizeChanged.
     */
    protected int mImageWidth;
    protected int mImageHeight;
    protected int mOutputWidth;
    protected int mOutputHeight;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    public final void init() {
        onInit();
        onInitialized();
        mIsInitialized = true;
    }

    public void onInit() {
        String fragmentShader = mFragmentShader;
        if (mTextureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            fragmentShader = "#extension GL_OES_EGL_image_external : require\n"
                    + fragmentShader.replace("sampler2D inputImageTexture;",
                    "samplerExternalOES inputImageTexture;");
        }
        mGLProgId = OpenGlUtils.loadProgram(mVertexShader, fragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mGLUniformTexMatrix = GLES20.glGetUniformLocation(mGLProgId, "uTexMatrix");
    }

    public void onInitialized() {
    }

    public final void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgId);
        onDestroy();
    }

    public void onDestroy() {
    }

    /**
     * Sets the size of the input picture; call it before onOutputSizeChanged, which filters use to
     * work out sizes in texture units.
     */
    public void setImageSize(final int width, final int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void onOutputSizeChanged(final int width, final int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Draws textureId, of textureTarget (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES), into the
     * bound framebuffer. cubeBuffer holds 4 vertices (x, y) and textureBuffer their texture
     * coordinates (s, t), which texMatrix transforms.
     */
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer, final int textureTarget, final float[] texMatrix) {
        if (mIsInitialized && textureTarget != mTextureTarget) {
            // The sampler type is fixed when the program compiles: what is queued goes to the old
            // program, then the program is built for the new target and every subclass sends its
            // uniforms again.
            GLES20.glUseProgram(mGLProgId);
            runPendingOnDrawTasks();
            GLES20.glDeleteProgram(mGLProgId);
            mTextureTarget = textureTarget;
            init();
            onOutputSizeChanged(mOutputWidth, mOutputHeight);
        }
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return;
        }

        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glUniformMatrix4fv(mGLUniformTexMatrix, 1, false, texMatrix, 0);
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(textureTarget, textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(textureTarget, 0);
    }

    /**
     * Runs with the program in use and the input bound, just before the quad is drawn.
     */
    protected void onDrawArraysPre() {
    }

    /**
     * The texture holding this filter's result, or OpenGlUtils.NO_TEXTURE when the filter draws
     * into the caller's framebuffer.
     */
    public int getLastTextureID() {
        return OpenGlUtils.NO_TEXTURE;
    }

    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public int getProgram() {
        return mGLProgId;
    }

    /**
     * Sends the value to the uniform at the next draw, on the GL thread.
     */
    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }
}
