/*
 * Blends a second texture onto the input. The shader scales the input colour by mixturePercent,
 * adds the second colour raised to the power gammaVal, and writes mixturePercent as alpha. With
 * the defaults 0.5 and 1.0, an input of 0.8 over a second colour of 0.2 gives 0.8*0.5 + 0.2 = 0.6.
 */
package yc.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class GPUImageWaterMarkBlendFilter extends GPUImageTwoInputFilter {
    public static final String NORMAL_BLEND_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp float mixturePercent;\n" +
            "uniform lowp float gammaVal;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "\t lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "     \n" +
            "     lowp float alpha = mixturePercent;\n" +
            "     gl_FragColor = vec4(textureColor.rgb * mixturePercent + pow(textureColor2.rgb, vec3(gammaVal)) , alpha);\n" +
            " }";
    private int mGammaValLocation;
    private int mMixturePercentLocation;
    private float mGammaVal = 1.0f;
    private float mMixturePercent = 0.5f;

    public GPUImageWaterMarkBlendFilter() {
        super(NORMAL_BLEND_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGammaValLocation = GLES20.glGetUniformLocation(getProgram(), "gammaVal");
        mMixturePercentLocation = GLES20.glGetUniformLocation(getProgram(),
                "mixturePercent");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends the stored fields once the program is ready, so the defaults, or values set
        // earlier through the setters, reach the shader.
        setGamVal(mGammaVal);
        setMixturePercent(mMixturePercent);
    }

    public void setGamVal(float val) {
        // The value is kept in the field so that onInitialized can apply it again.
        mGammaVal = val;
        setFloat(mGammaValLocation, mGammaVal);
    }

    public void setMixturePercent(float mixturePercent) {
        mMixturePercent = mixturePercent;
        setFloat(mMixturePercentLocation, mMixturePercent);
    }
}
