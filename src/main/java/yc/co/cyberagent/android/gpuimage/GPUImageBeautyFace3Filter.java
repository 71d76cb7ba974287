/*
 * Smooths skin in a camera frame held in an external OES texture, using four offscreen passes per
 * frame, and leaves the result in a texture that getLastTextureID returns. onDraw first squares
 * each camera pixel and averages the squares vertically. Next it averages the camera color
 * vertically and stores a YCbCr skin mask in alpha. A final pass averages both results
 * horizontally, forms a guided-filter style smoothed color, and blends a brightening curve into
 * the camera image weighted by the skin mask. All passes share one framebuffer object whose color
 * attachment is swapped per pass, and onOutputSizeChanged must run before onDraw to create it and
 * size the three intermediate textures.
 */
package yc.co.cyberagent.android.gpuimage;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import yc.co.cyberagent.android.gpuimage.util.Drawable2d;
import yc.co.cyberagent.android.gpuimage.util.GLTexture;
import yc.co.cyberagent.android.gpuimage.util.Shader;

/**
 * The first three passes run at a reduced preview size set by the zoom rate, while the last pass
 * renders at the output size.
 */
public class GPUImageBeautyFace3Filter extends GPUImageFilter {

    /**
     * Supplies the quad's vertex positions, default texture coordinates and strides that
     * renderQuad uses for every pass.
     */
    private Drawable2d mRectDrawable = new Drawable2d();
    /**
     * Set to the identity in onInit and used as the MVP matrix of every pass, and as the texture
     * matrix of the first three passes, so those sample with the quad's texture coordinates
     * unchanged.
     */
    private float[] IDENTITY_MATRIX = new float[16];

    public static final String EFEACT_V0_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTexMatrix;\n" +
                    "\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "\n" +
                    "varying vec2 vTexCoord;\n" +
                    "varying vec2 vEffectTexCoord;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * aPosition;\n" +
                    "    vTexCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                    "    vEffectTexCoord = (aTextureCoord).xy;\n" +
                    "}\n";

    /**
     * Vertex shader of the final pass, the only pass whose uTexMatrix receives the caller's
     * texture matrix.
     */
    public static final String EFEACT_V1_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTexMatrix;\n" +
                    "\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "\n" +
                    "varying vec2 vTexCoord;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * aPosition;\n" +
                    "    vTexCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                    "}\n";

    /**
     * Averages the camera color vertically over uBoxHeight in steps of uYStep, then converts the
     * mean to BT.601 Cb and Cr on a 0 to 255 scale. Alpha is 1 inside 77<Cb<127 and 133<Cr<173;
     * otherwise it is the squared mean closeness to (102, 153) over a range of 100. Example: a
     * mean gray of 0.5 gives Cb = Cr = 128, closeness 0.74 and 0.75, average 0.745, alpha about
     * 0.555; a mean of (0.8, 0.6, 0.5) gives Cb ≈ 109 and Cr ≈ 152, so alpha is 1.
     */
    public static final String EFEACT_F0_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTexCoord;         // (0.0, 0.0) to (1.0, 1.0)\n" +
                    "uniform samplerExternalOES uSrcTexture;\n" +
                    "\n" +
                    "// uniform float uBoxWidth;\n" +
                    "uniform float uBoxHeight;\n" +
                    "// uniform float uXStep;\n" +
                    "uniform float uYStep;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "//    lowp vec3 sum = vec3(0.0, 0.0, 0.0);\n" +
                    "//    sum += texture2D(uSrcTexture, vTexCoord + vBlurTextureCoord[0]).rgb * 0.05;\n" +
                    "//    sum += texture2D(uSrcTexture, vTexCoord + vBlurTextureCoord[1]).rgb * 0.09;\n" +
                    "//    sum += texture2D(uSrcTexture, vTexCoord + vBlurTextureCoord[2]).rgb * 0.12;\n" +
                    "//    sum += texture2D(uSrcTexture, vTexCoord + vBlurTextureCoord[3]).rgb * 0.15;\n" +
                    "//    sum += texture2D(uSrcTexture, vTexCoord + vBlurTextureCoord[4]).rgb * 0.18;\n" +
                    "//    sum += texture2D(uSrcTexture, vTexCoord + vBlurTextureCoord[5]).rgb * 0.15;\n" +
                    "//    sum += texture2D(uSrcTexture, vTexCoord + vBlurTextureCoord[6]).rgb * 0.12;\n" +
                    "//    sum += texture2D(uSrcTexture, vTexCoord + vBlurTextureCoord[7]).rgb * 0.09;\n" +
                    "//    sum += texture2D(uSrcTexture, vTexCoord + vBlurTextureCoord[8]).rgb * 0.05;\n" +
                    "//    gl_FragColor = vec4(sum, 1.0);\n" +
                    "\n" +
                    "    lowp vec3 sum_I = vec3(0.0, 0.0, 0.0);\n" +
                    "//    lowp float halfW = uBoxWidth / 2.0;\n" +
                    "    lowp float halfH = uBoxHeight / 2.0;\n" +
                    "    int num = 0;\n" +
                    "    for (lowp float j = -halfH; j < halfH; j += uYStep)\n" +
                    "    {\n" +
                    "        lowp vec3 pixel = texture2D(uSrcTexture, vTexCoord + vec2(0, j)).rgb;\n" +
                    "        sum_I += pixel;\n" +
                    "        // sum_II += pixel * pixel;\n" +
                    "        num ++;\n" +
                    "    }\n" +
                    "\n" +
                    "    gl_FragColor.rgb = sum_I / float(num);\n" +
                    "\n" +
                    "    lowp float Cb = -0.148 * gl_FragColor.r * 255.0 - 0.291 * gl_FragColor.g * 255.0 + 0.439 * gl_FragColor.b * 255.0 + 128.0;\n" +
                    "    lowp float Cr = 0.439 * gl_FragColor.r * 255.0 - 0.368 * gl_FragColor.g * 255.0 - 0.071 * gl_FragColor.b * 255.0 + 128.0;\n" +
                    "    if (Cb > 77.0 && Cb < 127.0 && Cr > 133.0 && Cr < 173.0)\n" +
                    "    {\n" +
                    "        gl_FragColor.a = 1.0;\n" +
                    "    }\n" +
                    "    else\n" +
                    "    {\n" +
                    "        lowp float maxSkinVal = 100.0;\n" +
                    "        lowp float skinValueCb = (maxSkinVal - abs(Cb - 102.0)) / maxSkinVal;\n" +
                    "        lowp float skinValueCr = (maxSkinVal - abs(Cr - 153.0)) / maxSkinVal;\n" +
                    "        gl_FragColor.a = (skinValueCb + skinValueCr) * 0.5;\n" +
                    "        gl_FragColor.a = pow(gl_FragColor.a, 2.0);\n" +
                    "    }\n" +
                    "}\n";

    public static final String EFEACT_F1_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTexCoord;         // (0.0, 0.0) to (1.0, 1.0)\n" +
                    "\n" +
                    "uniform samplerExternalOES uSrcTexture;\n" +
                    "uniform sampler2D uEffectTexture;\n" +
                    "uniform sampler2D uMeanIITexture;\n" +
                    "uniform float uEps;\n" +
                    "uniform float uBoxWidth;\n" +
                    "uniform float uXStep;\n" +
                    "uniform float uWhiteness;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    lowp vec4 textureColor = texture2D(uEffectTexture, vTexCoord);\n" +
                    "    lowp vec4 II = textureColor * textureColor;\n" +
                    "    lowp vec4 sum_I = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                    "    lowp vec4 sum_II = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                    "    lowp float halfW = uBoxWidth / 2.0;\n" +
                    "    int num = 0;\n" +
                    "    for (lowp float i = -halfW; i < halfW; i += uXStep)\n" +
                    "    {\n" +
                    "        sum_I += texture2D(uEffectTexture, vTexCoord + vec2(i, 0));\n" +
                    "        sum_II += texture2D(uMeanIITexture, vTexCoord + vec2(i, 0));\n" +
                    "        num ++;\n" +
                    "    }\n" +
                    "\n" +
                    "    lowp vec3 mean_I = sum_I.rgb / float(num);\n" +
                    "    lowp vec3 mean_II = sum_II.rgb / float(num);\n" +
                    "    lowp vec3 var_I = mean_II - mean_I * mean_I;\n" +
                    "    lowp vec3 uA = var_I / (var_I + uEps);\n" +
                    "    lowp vec3 uB = mean_I - uA * mean_I;\n" +
                    "    lowp vec4 epf = vec4(uA.rgb * textureColor.rgb + uB.rgb, sum_I.a / float(num));\n" +
                    "\n" +
                    "    lowp vec4 oral = texture2D(uSrcTexture, vTexCoord);\n" +
                    "    lowp vec4 curve = log(oral * (uWhiteness - 1.0) + 1.0) / log(uWhiteness);\n" +
                    "\n" +
                    "    lowp float G = oral.g;\n" +
                    "    lowp float G1 = 1.0 - epf.g;\n" +
                    "    G1 = (min(1.0, max(0.0, ((G)+2.0*(G1)-1.0))));\n" +
                    "    lowp float G2 = mix(G, G1, 0.5);\n" +
                    "\n" +
                    "    G2 = ((G2) <= 0.5 ? (G2)*(G2) / 0.5 : 1.0 - (1.0 - (G2))*(1.0 - (G2)) / 0.5);\n" +
                    "    G2 = ((G2) <= 0.5 ? (G2)*(G2) / 0.5 : 1.0 - (1.0 - (G2))*(1.0 - (G2)) / 0.5);\n" +
                    "    G2 = ((G2) <= 0.5 ? (G2)*(G2) / 0.5 : 1.0 - (1.0 - (G2))*(1.0 - (G2)) / 0.5);\n" +
                    "\n" +
                    "    lowp vec4 res = mix(curve, oral, G2);\n" +
                    "\n" +
                    "    gl_FragColor = vec4(mix(oral.rgb, res.rgb, epf.a), 1.0);\n" +
                    "}\n";

    /**
     * Vertex shader for the squaring pass; its body is the same as EFEACT_V0_SHADER.
     */
    public static final String MEAN_V0_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTexMatrix;\n" +
                    "\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "\n" +
                    "varying vec2 vTexCoord;\n" +
                    "varying vec2 vEffectTexCoord;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * aPosition;\n" +
                    "    vTexCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                    "    vEffectTexCoord = (aTextureCoord).xy;\n" +
                    "}\n";

    /**
     * Vertex shader for the vertical mean of squares; its body is the same as MEAN_V0_SHADER.
     */
    public static final String MEAN_V1_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTexMatrix;\n" +
                    "\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "\n" +
                    "varying vec2 vTexCoord;\n" +
                    "varying vec2 vEffectTexCoord;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * aPosition;\n" +
                    "    vTexCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                    "    vEffectTexCoord = (aTextureCoord).xy;\n" +
                    "}\n";

    /**
     * Writes each camera pixel's squared RGB with alpha 1, the I² input for the variance. The
     * target texture is RGBA unsigned byte, so each squared value is kept to 8 bits.
     */
    public static final String MEAN_F0_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "uniform samplerExternalOES uSrcTexture;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    lowp vec3 pixel = texture2D(uSrcTexture, vTexCoord).rgb;\n" +
                    "    gl_FragColor = vec4(pixel * pixel, 1.0);\n" +
                    "}\n";

    /**
     * Averages the squared image vertically from a regular 2D texture, not the external camera
     * one, with the same box and step as the skin-mask pass, so both vertical means cover matching
     * rows.
     */
    public static final String MEAN_F1_SHADER =
            "precision mediump float;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "uniform sampler2D uSrcTexture;\n" +
                    "uniform float uBoxHeight;\n" +
                    "uniform float uYStep;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    lowp vec3 sum_II = vec3(0.0, 0.0, 0.0);\n" +
                    "    lowp float halfH = uBoxHeight / 2.0;\n" +
                    "    int num = 0;\n" +
                    "    for (lowp float j = -halfH; j < halfH; j += uYStep)\n" +
                    "    {\n" +
                    "        sum_II += texture2D(uSrcTexture, vTexCoord + vec2(0, j)).rgb;\n" +
                    "        num ++;\n" +
                    "    }\n" +
                    "\n" +
                    "    gl_FragColor = vec4(sum_II / float(num), 1.0);\n" +
                    "    // lowp vec3 pixel = texture2D(uSrcTexture, vTexCoord).rgb;\n" +
                    "    // gl_FragColor = vec4(pixel, 1.0);\n" +
                    "}\n";

    /**
     * One program per pass, compiled in onInit: skin mask, final blend, squaring, and vertical
     * mean of squares.
     */
    private final Shader mEffect0Shader = new Shader();
    private final Shader mEffect1Shader = new Shader();
    private final Shader mMeanII0Shader = new Shader();
    private final Shader mMeanII1Shader = new Shader();

    /**
     * Size of the three intermediate textures and of the viewport for the first three passes,
     * derived from the image size and mZoomRate.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    /**
     * Regularization term of the guided-filter step; doEffect1 uploads its reciprocal, about
     * 107.4, as uEps.
     */
    private float mEps = 0.009311f;
    /**
     * Base of the log brightening curve: 2 maps 0.5 to log(1.5)/log(2) ≈ 0.585, while 1 would make
     * the denominator log(1) zero.
     */
    private float mWhiteness = 2.0f;
    /**
     * Box length in preview texels, used for both the vertical and horizontal averages.
     */
    private float mBlur = 31.0f;

    /**
     * Single framebuffer object shared by all four passes; null until onOutputSizeChanged and
     * again after destroyFramebuffers.
     */
    private IntBuffer mFramebuffer = null;
    /**
     * Preview size is image size × 10 / mZoomRate, so 10 keeps full size and 20 halves it.
     */
    private int mZoomRate = 10;

    /**
     * Holds the squared camera image first; doEffect0 then overwrites it with the vertically
     * averaged color and the skin mask in alpha.
     */
    private final GLTexture mEffectTexture = new GLTexture();
    /**
     * Vertical box mean of the squared camera image.
     */
    private final GLTexture mMeanIITexture = new GLTexture();
    /**
     * Final output at output size, returned by getLastTextureID.
     */
    private final GLTexture mEPFTexture = new GLTexture();

    /**
     * zoomRate is used as a divisor in onOutputSizeChanged, so zero there throws
     * ArithmeticException.
     */
    public GPUImageBeautyFace3Filter(int zoomRate) {
        mZoomRate = zoomRate;
    }

    @Override
    public void onInit() {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
        // Each Shader gets its vertex and fragment source here; uniform and attribute handles are
        // looked up by name through getHandle on every draw.
        mEffect0Shader.setProgram(EFEACT_V0_SHADER, EFEACT_F0_SHADER);
        mEffect1Shader.setProgram(EFEACT_V1_SHADER, EFEACT_F1_SHADER);
        mMeanII0Shader.setProgram(MEAN_V0_SHADER, MEAN_F0_SHADER);
        mMeanII1Shader.setProgram(MEAN_V1_SHADER, MEAN_F1_SHADER);
    }

    /**
     * Issues one draw into whatever framebuffer and program the caller has made current. Callers
     * must bind the target, call useProgram and bind the source textures first. Texture
     * coordinates come from textureBuffer, or from mRectDrawable's defaults when it is null, and
     * four vertices form a triangle strip.
     */
    private void renderQuad(Shader shader, float[] texMatrix, FloatBuffer textureBuffer) {

        int maPositionLoc = shader.getHandle("aPosition");
        int muMVPMatrixLoc = shader.getHandle("uMVPMatrix");
        int muTexMatrixLoc = shader.getHandle("uTexMatrix");
        int maTextureCoordLoc = shader.getHandle("aTextureCoord");

        // Every pass samples its main source on unit 0, so callers bind that source after
        // activating GL_TEXTURE0.
        GLES20.glUniform1i(shader.getHandle("uSrcTexture"), 0);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, IDENTITY_MATRIX, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, mRectDrawable.getCoordsPerVertex(),
                GLES20.GL_FLOAT, false, mRectDrawable.getVertexStride(), mRectDrawable.getVertexArray());
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        // onDraw passes null for the first three passes, so only the final pass can use caller
        // coordinates.
        if (textureBuffer != null)
        {
            GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
                    mRectDrawable.getTexCoordStride(), textureBuffer);
        }
        else
        {
            GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
                    mRectDrawable.getTexCoordStride(), mRectDrawable.getTexCoordArray());
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Renders squared camera colors into mEffectTexture at preview size, sampling with the
     * identity texture matrix.
     */
    private void doMeanII_pass0(int camtextureID, float[] texMatrix, FloatBuffer textureBuffer)
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer.get(0));
        // Attaching replaces whatever target the shared framebuffer held from the previous pass or
        // frame.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEffectTexture.getTextureId());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mEffectTexture.getTextureId(), 0);

        mMeanII0Shader.useProgram();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The camera frame is an external OES texture, so it is bound to that target rather than
        // GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camtextureID);
        renderQuad(mMeanII0Shader, IDENTITY_MATRIX, textureBuffer);
    }

    /**
     * Reads the squares in mEffectTexture and writes their vertical box mean into mMeanIITexture.
     * It must run before doEffect0 overwrites mEffectTexture.
     */
    private void doMeanII_pass1(int camtextureID, float[] texMatrix, FloatBuffer textureBuffer)
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer.get(0));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMeanIITexture.getTextureId());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mMeanIITexture.getTextureId(), 0);

        mMeanII1Shader.useProgram();

        int uBoxHeight = mMeanII1Shader.getHandle("uBoxHeight");
        int uYStep = mMeanII1Shader.getHandle("uYStep");

        // Box and step are in normalized texture units: mBlur rows and 4 rows. With mBlur 31 the
        // shader's j runs from -15.5 to 12.5 rows in steps of 4, giving 8 samples in exact
        // arithmetic.
        GLES20.glUniform1f(uBoxHeight, mBlur / mPreviewHeight);
        GLES20.glUniform1f(uYStep, 4.0f / mPreviewHeight);


        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEffectTexture.getTextureId());
        // Null picks mRectDrawable's default texture coordinates.
        renderQuad(mMeanII1Shader, IDENTITY_MATRIX, null);
    }

    /**
     * Writes the vertical mean of the camera color plus skin-mask alpha into mEffectTexture,
     * replacing the squares that doMeanII_pass1 has already consumed.
     */
    private void doEffect0(int camtextureID, float[] texMatrix, FloatBuffer textureBuffer)
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer.get(0));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEffectTexture.getTextureId());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mEffectTexture.getTextureId(), 0);

        mEffect0Shader.useProgram();

        int uBoxHeight = mEffect0Shader.getHandle("uBoxHeight");
        int uYStep = mEffect0Shader.getHandle("uYStep");

        GLES20.glUniform1f(uBoxHeight, mBlur / mPreviewHeight);
        GLES20.glUniform1f(uYStep, 4.0f / mPreviewHeight);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camtextureID);
        renderQuad(mEffect0Shader, IDENTITY_MATRIX, textureBuffer);
    }

    /**
     * Combines the camera frame on unit 0, the vertical color mean on unit 3 and the vertical mean
     * of squares on unit 2 into mEPFTexture, using the caller's texture matrix and coordinates.
     */
    private void doEffect1(int camtextureID, float[] texMatrix, FloatBuffer textureBuffer) {
        // Width and height are passed swapped, matching the mOutputHeight × mOutputWidth
        // allocation of mEPFTexture in onOutputSizeChanged.
        GLES20.glViewport(0, 0, mOutputHeight, mOutputWidth);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer.get(0));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEPFTexture.getTextureId());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mEPFTexture.getTextureId(), 0);

        mEffect1Shader.useProgram();

        int uWhiteness = mEffect1Shader.getHandle("uWhiteness");
        int uBoxWidth = mEffect1Shader.getHandle("uBoxWidth");
        int uXStep = mEffect1Shader.getHandle("uXStep");
        int uEps = mEffect1Shader.getHandle("uEps");
        int uMeanIITexture = mEffect1Shader.getHandle("uMeanIITexture");
        int uEffectTexture = mEffect1Shader.getHandle("uEffectTexture");

        // Horizontal box and step in preview columns, mirroring the vertical ones.
        GLES20.glUniform1f(uBoxWidth, mBlur / mPreviewWidth);
        GLES20.glUniform1f(uXStep, 4.0f / mPreviewWidth);
        // With colors in 0 to 1 the variance is at most 0.25, so a = var/(var+107.4) stays below
        // about 0.0023 and epf comes out close to the box mean.
        GLES20.glUniform1f(uEps, 1.0f / mEps);

        // These unit numbers must match the glActiveTexture bindings below; the camera on unit 0
        // is set in renderQuad.
        GLES20.glUniform1i(uEffectTexture, 3);
        GLES20.glUniform1i(uMeanIITexture, 2);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camtextureID);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEffectTexture.getTextureId());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMeanIITexture.getTextureId());

        GLES20.glUniform1f(uWhiteness, mWhiteness);

        // If epf.g equals the camera green at 0.5, G1 and G2 are 0.5 and the curve keeps 0.5,
        // giving an even mix of brightened and raw color. A G2 of 0.4 falls to 0.32, 0.205 and
        // then 0.084, weighting the brightened color more.
        renderQuad(mEffect1Shader, texMatrix, textureBuffer);
    }

    /**
     * Releases the three textures and the framebuffer; nulling mFramebuffer lets
     * onOutputSizeChanged tell whether anything needs releasing.
     */
    private void destroyFramebuffers() {
        mEffectTexture.destroy();
        mMeanIITexture.destroy();
        mEPFTexture.destroy();
        if (mFramebuffer != null) {
            // IntBuffer.allocate gives a heap buffer, so array() is available and holds the single
            // id.
            GLES20.glDeleteFramebuffers(mFramebuffer.array().length, mFramebuffer.array(), 0);
            mFramebuffer = null;
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        // A resize recreates every GL object, so the old ones are freed first.
        if (mFramebuffer != null)
        {
            destroyFramebuffers();
        }

        // Integer math truncates: a 1280×720 image with zoom rate 20 gives 640×360 preview
        // textures.
        mPreviewWidth = mImageWidth * 10 / mZoomRate;
        mPreviewHeight = mImageHeight * 10 / mZoomRate;

        mFramebuffer = IntBuffer.allocate(1);
        GLES20.glGenFramebuffers(1, mFramebuffer);

        mEffectTexture.init(GLES20.GL_TEXTURE_2D);
        mMeanIITexture.init(GLES20.GL_TEXTURE_2D);
        mEPFTexture.init(GLES20.GL_TEXTURE_2D);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEffectTexture.getTextureId());
        // Null data allocates storage without uploading pixels; unsigned byte storage clamps each
        // pass result to 0 to 1 in 8-bit steps.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mPreviewWidth, mPreviewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMeanIITexture.getTextureId());
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mPreviewWidth, mPreviewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEPFTexture.getTextureId());
        // Allocated at output size with width and height swapped, the same as the viewport in
        // doEffect1.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mOutputHeight, mOutputWidth, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        // The status refers to whichever framebuffer is bound at this point; any status other than
        // complete throws.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer not complete, status=" + status);
        }

        // Leaves the default framebuffer and no 2D texture bound for the code that runs next.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public int getLastTextureID() {
        // The next stage reads the final pass's texture instead of this filter drawing to the
        // screen.
        return mEPFTexture.getTextureId();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, int textureTarget, float[] texMatrix) {
        OpenGlUtils.checkGlError("glFramebufferRenderbuffer");

        // Queued tasks run before the initialized check, so they run even when drawing is skipped.
        runPendingOnDrawTasks();

        OpenGlUtils.checkGlError("glFramebufferRenderbuffer");

        if (!isInitialized()) {
            return;
        }

        // Preview-size viewport for the three intermediate passes; doEffect1 sets its own.
        GLES20.glViewport(0, 0, mPreviewWidth, mPreviewHeight);

        // The order is required: pass0 fills mEffectTexture with squares, pass1 reads them,
        // doEffect0 then reuses mEffectTexture, and doEffect1 reads both results.
        doMeanII_pass0(textureId, IDENTITY_MATRIX, null);
        doMeanII_pass1(textureId, IDENTITY_MATRIX, null);
        doEffect0(textureId, IDENTITY_MATRIX, null);
        // Only the final pass gets the caller's texture matrix and coordinates; it leaves the
        // shared framebuffer bound with mEPFTexture attached.
        doEffect1(textureId, texMatrix, textureBuffer);

        OpenGlUtils.checkGlError("glFramebufferRenderbuffer");
    }

    @Override
    public void onDestroy() {
        // Frees the GL objects and nulls mFramebuffer, so a later size change allocates fresh
        // ones.
        destroyFramebuffers();
    }
}
