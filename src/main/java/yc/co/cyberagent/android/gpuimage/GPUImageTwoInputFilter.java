/*
 * Runs a filter whose fragment shader samples a second picture next to the usual input. setBitmap
 * queues the upload for the GL thread, and onInit looks up the second coordinate attribute and
 * sampler once the program is linked. Before every draw, onDrawArraysPre binds the texture on unit
 * 3 and points the attribute at fixed coordinates. The texture name stays in mFilterSourceTexture2
 * from the first upload until onDestroy deletes it.
 */
package yc.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Filter with a second picture beside the input: the fragment shader reads it as
 * inputImageTexture2 at textureCoordinate2, which spans it whole and upright.
 */
public class GPUImageTwoInputFilter extends GPUImageFilter {
    /**
     * Only the first coordinate goes through uTexMatrix; the second is passed on unchanged, so the
     * second picture keeps its fixed mapping.
     */
    public static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            " \n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (uTexMatrix * inputTextureCoordinate).xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    /**
     * Coordinates of the quad's corners (bottom left, bottom right, top left, top right) in the
     * second picture, whose first row GL holds at t = 0.
     */
    private static final float[] TEXTURE2_COORDINATES = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * Direct and in native byte order because glVertexAttribPointer reads the floats straight from
     * it.
     */
    private final FloatBuffer mTexture2CoordinatesBuffer;
    private int mFilterSecondTextureCoordinateAttribute;
    private int mFilterInputTextureUniform2;
    private int mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
        // 8 floats of 4 bytes each take 32 bytes.
        mTexture2CoordinatesBuffer = ByteBuffer.allocateDirect(TEXTURE2_COORDINATES.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexture2CoordinatesBuffer.put(TEXTURE2_COORDINATES).position(0);
    }

    @Override
    public void onInit() {
        super.onInit();
        mFilterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(),
                "inputTextureCoordinate2");
        // A name the linked shader lacks or never uses gives -1 here.
        mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    /**
     * Uploads the second picture at the next draw; the bitmap may be recycled after that draw.
     */
    public void setBitmap(final Bitmap bitmap) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // A name is generated only once, so later bitmaps replace the image in the same
                // texture.
                if (mFilterSourceTexture2 == OpenGlUtils.NO_TEXTURE) {
                    int[] textures = new int[1];
                    GLES20.glGenTextures(1, textures, 0);
                    mFilterSourceTexture2 = textures[0];
                }
                // onDrawArraysPre also binds unit 3 and gives it to the sampler, so the two must
                // change together.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture2);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // Clamped edges and non-mipmap filters let OpenGL ES 2.0 sample a bitmap whose
                // sides are not powers of two.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
        });
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture2);
        // The sampler takes the unit index, not the texture name.
        GLES20.glUniform1i(mFilterInputTextureUniform2, 3);
        // The pointer reads from the buffer's current position, so the buffer is rewound to the
        // first corner.
        mTexture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mFilterSecondTextureCoordinateAttribute, 2, GLES20.GL_FLOAT,
                false, 0, mTexture2CoordinatesBuffer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the field lets a later setBitmap generate a new name and makes a second
        // onDestroy do nothing.
        if (mFilterSourceTexture2 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture2}, 0);
            mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        }
    }
}
