/*
 * Smooths and whitens skin in a single fragment pass over the input texture. The shader samples a
 * sparse grid around each pixel and gives each sample a skin likelihood in its alpha, based on
 * Cb/Cr chroma ranges. From those samples it builds a local mean and variance and derives an
 * edge-preserving smoothed value in the manner of a guided filter. The smoothed green channel,
 * pushed through three contrast curves, decides per pixel how much of a logarithmic whitening
 * curve replaces the original. The mean skin alpha of the neighbourhood then scales the whole
 * effect, so areas away from skin stay close to the original. Uniform locations are looked up in
 * onInit, and setParm sends values only once the output size is known, because box and step sizes
 * are given in texture units per pixel.
 */
package yc.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class GPUImageBeautyFace2Filter extends GPUImageFilter {
    // Box-filtered skin smoothing weighted by a YCbCr skin mask, plus a log whitening curve
    public static final String BRIGHTNESS_FRAGMENT_SHADER = "precision mediump float;" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            "uniform float uEps;\n" +
            "uniform float uBoxWidth;\n" +
            "uniform float uBoxHeight;\n" +
            "uniform float uXStep;\n" +
            "uniform float uYStep;\n" +
            "uniform float uWhiteness;\n" +
            "\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 II = textureColor * textureColor;\n" +
            "    lowp vec4 sum_I = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "    lowp vec4 sum_II = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "    int num = 0;\n" +
            "    lowp float halfW = uBoxWidth / 2.0;\n" +
            "    lowp float halfH = uBoxHeight / 2.0;\n" +
            "\n" +
            "    for (lowp float i = -halfW; i < halfW; i += 2.0*uXStep)\n" +
            "    {\n" +
            "        for (lowp float j = -halfH; j < halfH; j += 2.0*uYStep)\n" +
            "        {\n" +
            "            lowp vec4 pixel = texture2D(inputImageTexture, textureCoordinate + vec2(i, j));\n" +
            "\n" +
            "            lowp float Cb = -0.148 * pixel.r * 255.0 - 0.291 * pixel.g * 255.0 + 0.439 * pixel.b * 255.0 + 128.0;\n" +
            "            lowp float Cr = 0.439 * pixel.r * 255.0 - 0.368 * pixel.g * 255.0 - 0.071 * pixel.b * 255.0 + 128.0;\n" +
            "            if (Cb > 77.0 && Cb < 127.0 && Cr > 133.0 && Cr < 173.0)\n" +
            "            {\n" +
            "                pixel.a = 1.0;\n" +
            "            }\n" +
            "            else\n" +
            "            {\n" +
            "                lowp float maxSkinVal = 100.0;\n" +
            "                lowp float skinValueCb = (maxSkinVal - abs(Cb - 102.0)) / maxSkinVal;\n" +
            "                lowp float skinValueCr = (maxSkinVal - abs(Cr - 153.0)) / maxSkinVal;\n" +
            "                pixel.a = (skinValueCb + skinValueCr) * 0.5;\n" +
            "                pixel.a = pow(pixel.a, 2.0);\n" +
            "            }\n" +
            "            sum_I += pixel;\n" +
            "            sum_II += pixel * pixel;\n" +
            "            num++;\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    lowp vec4 mean_I = sum_I / float(num);\n" +
            "    lowp vec4 mean_II = sum_II / float(num);\n" +
            "    lowp vec4 var_I = mean_II - mean_I * mean_I;\n" +
            "    lowp vec4 uA = var_I / (var_I + uEps);\n" +
            "    lowp vec4 uB = mean_I - uA * mean_I;\n" +
            "    lowp vec4 epf = uA * textureColor + uB;\n" +
            "\n" +
            "    lowp vec4 oral = textureColor;\n" +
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
            " gl_FragColor = vec4(mix(oral.rgb, res.rgb, mean_I.a), 1.0); \n" +
            "}\n";
    private int mBoxWidthLocation;
    private int mBoxHeightLocation;
    private int mXStepLocation;
    private int mYStepLocation;
    private int mEpsLocation;
    private int mWhitenessLocation;
    private float mEps = 0.009311f;
    /**
     * Strength w of the whitening curve log(c*(w-1)+1)/log(w); with w = 2 a mid grey of 0.5 maps
     * to log(1.5)/log(2), about 0.585, so the image brightens. A value of 1 makes the divisor
     * log(1) zero.
     */
    private float mWhiteness = 2.0f;

    public GPUImageBeautyFace2Filter(float brightness) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "uniform mat4 uTexMatrix;\n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = (uTexMatrix * inputTextureCoordinate).xy;\n" +
                "}", BRIGHTNESS_FRAGMENT_SHADER);
        // The constructor argument becomes uWhiteness, but it reaches the shader only when setParm
        // runs.
        mWhiteness = brightness;
    }

    /**
     * Defaults uWhiteness to 2, a mild whitening curve.
     */
    public GPUImageBeautyFace2Filter() {
        this(2.0f);
    }

    @Override
    public void onInit() {
        super.onInit();
        // These lookups need the program linked by super.onInit, so they must come after that
        // call.
        mBoxWidthLocation = GLES20.glGetUniformLocation(getProgram(), "uBoxWidth");
        mBoxHeightLocation = GLES20.glGetUniformLocation(getProgram(), "uBoxHeight");
        mXStepLocation = GLES20.glGetUniformLocation(getProgram(), "uXStep");
        mYStepLocation = GLES20.glGetUniformLocation(getProgram(), "uYStep");
        mEpsLocation = GLES20.glGetUniformLocation(getProgram(), "uEps");
        mWhitenessLocation = GLES20.glGetUniformLocation(getProgram(), "uWhiteness");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // The super call must come first so that mImageWidth and mImageHeight hold the new size
        // before setParm divides by them.
        setParm();
    }

    public void setParm() {
        setFloat(mWhitenessLocation, mWhiteness);
        // Epsilon in uA = var/(var+eps): where local variance is well below 0.01, uA nears 0 and
        // the output nears the neighbourhood mean, while edges with higher variance keep uA near 1
        // and stay sharp.
        setFloat(mEpsLocation, 0.01f);

        // A 31-pixel box is walked with a loop step of 2*6 = 12 pixels. Offsets start at -15.5 and
        // take -15.5, -3.5 and 8.5 before 20.5 passes 15.5, so the shader averages a 3 by 3 grid
        // of 9 samples per pixel.
        setFloat(mBoxWidthLocation, 31.0f / mImageWidth);
        setFloat(mBoxHeightLocation, 31.0f / mImageHeight);

        setFloat(mXStepLocation, 6.0f / mImageWidth);
        setFloat(mYStepLocation, 6.0f / mImageHeight);
    }
}
