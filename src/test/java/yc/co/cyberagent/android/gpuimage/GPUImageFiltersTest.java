/*
 * Robolectric tests whose GLES20 shadow records programs, shader sources, float uniforms by name,
 * texture image sizes, viewports, the attached texture and the draw count. Each test starts a
 * filter with init, setImageSize and onOutputSizeChanged, then calls onDraw with a full quad and
 * an identity matrix. The asserts check the uniform values the filters derive from image and
 * output sizes and when those values are sent. The records are reset before every test.
 */
package yc.co.cyberagent.android.gpuimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zalsaza.live.RecordingGLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;
import java.util.Map;

import yc.co.cyberagent.android.gpuimage.util.Drawable2d;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class GPUImageFiltersTest {
    /**
     * A fixed input texture id, so tests can tell a filter's own output texture apart from its
     * input.
     */
    private static final int INPUT_TEXTURE = 7;
    private final Drawable2d mQuad = new Drawable2d();
    private final float[] mIdentity = new float[16];

    @Before
    public void clearRecords() {
        RecordingGLES20.reset();
    }

    private void draw(GPUImageFilter filter, int textureTarget) {
        Matrix.setIdentityM(mIdentity, 0);
        FloatBuffer cube = mQuad.getVertexArray();
        filter.onDraw(INPUT_TEXTURE, cube, mQuad.getTexCoordArray(), textureTarget, mIdentity);
    }

    /**
     * init comes first and creates the program; image and output sizes follow.
     */
    private static void start(GPUImageFilter filter, int imageWidth, int imageHeight, int outWidth, int outHeight) {
        filter.init();
        filter.setImageSize(imageWidth, imageHeight);
        filter.onOutputSizeChanged(outWidth, outHeight);
    }

    @Test
    public void beautyFace2SendsWhitenessBoxAndStepFromImageSizeOnNextDraw() {
        GPUImageBeautyFace2Filter filter = new GPUImageBeautyFace2Filter(3f);
        start(filter, 1280, 720, 640, 360);
        // Empty before the first draw; the same map is read again after drawing, so uniforms are
        // sent at draw time, not at setup.
        Map<String, Float> sent = RecordingGLES20.floats(filter.getProgram());
        assertTrue(sent.isEmpty());

        draw(filter, GLES20.GL_TEXTURE_2D);

        assertEquals(3f, sent.get("uWhiteness"), 0f);
        assertEquals(0.01f, sent.get("uEps"), 0f);
        // Box size 31 and step 6 are divided by the image size, not the output size: uXStep is
        // 6/1280 = 0.0046875.
        assertEquals(31f / 1280, sent.get("uBoxWidth"), 1e-7f);
        assertEquals(31f / 720, sent.get("uBoxHeight"), 1e-7f);
        assertEquals(6f / 1280, sent.get("uXStep"), 1e-7f);
        assertEquals(6f / 720, sent.get("uYStep"), 1e-7f);
        assertEquals(1, RecordingGLES20.draws);
    }

    @Test
    public void beautyFace2ByDefaultWhitensThroughAFiniteCurve() {
        GPUImageBeautyFace2Filter filter = new GPUImageBeautyFace2Filter();
        start(filter, 1280, 720, 640, 360);
        draw(filter, GLES20.GL_TEXTURE_2D);

        float whiteness = RecordingGLES20.floats(filter.getProgram()).get("uWhiteness");
        // The shader's curve: log(c * (uWhiteness - 1) + 1) / log(uWhiteness), for mid grey.
        double grey = Math.log(0.5 * (whiteness - 1) + 1) / Math.log(whiteness);
        // For whiteness 3, log(2)/log(3) is about 0.631, inside the range; a whiteness of 1 makes
        // both logs zero and gives NaN, which fails.
        assertTrue("mid grey becomes " + grey, grey > 0.5 && grey < 1);
    }

    @Test
    public void cameraTextureRebuildsProgramWithExternalSamplerAndSendsValuesAgain() {
        GPUImageBeautyFace2Filter filter = new GPUImageBeautyFace2Filter(3f);
        start(filter, 1280, 720, 640, 360);
        int program2d = filter.getProgram();

        // Drawing from an external OES texture makes the filter build a second program whose
        // source declares samplerExternalOES and resend uniforms to it, still with one draw.
        draw(filter, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        int programOes = filter.getProgram();
        assertNotEquals(program2d, programOes);
        assertFalse(RecordingGLES20.source(program2d).contains("samplerExternalOES"));
        assertTrue(RecordingGLES20.source(programOes).contains("samplerExternalOES inputImageTexture;"));
        assertEquals(3f, RecordingGLES20.floats(programOes).get("uWhiteness"), 0f);
        assertEquals(31f / 1280, RecordingGLES20.floats(programOes).get("uBoxWidth"), 1e-7f);
        assertEquals(1, RecordingGLES20.draws);
    }

    @Test
    public void beautyFace3WorksAtZoomedSizeAndGivesItsOwnTexture() {
        // Both allocated textures are 640x360, the output size, not the 1280x720 image size.
        GPUImageBeautyFace3Filter filter = new GPUImageBeautyFace3Filter(20);
        start(filter, 1280, 720, 640, 360);
        assertArrayEquals(new int[]{640, 360}, RecordingGLES20.texImageSizes.get(0));
        assertArrayEquals(new int[]{640, 360}, RecordingGLES20.texImageSizes.get(1));

        draw(filter, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        // Four draws follow, the first with viewport 0,0,640,360; passes sending uBoxHeight use
        // 31/360 and step 4/360.
        assertArrayEquals(new int[]{0, 0, 640, 360}, RecordingGLES20.viewports.get(0));
        assertEquals(4, RecordingGLES20.draws);
        Map<String, Float> lastPass = null;
        for (Map<String, Float> sent : RecordingGLES20.floats.values()) {
            if (sent.containsKey("uBoxHeight")) {
                assertEquals(31f / 360, sent.get("uBoxHeight"), 1e-7f);
                assertEquals(4f / 360, sent.get("uYStep"), 1e-7f);
            }
            if (sent.containsKey("uWhiteness")) {
                lastPass = sent;
            }
        }
        assertEquals(31f / 640, lastPass.get("uBoxWidth"), 1e-7f);
        assertEquals(4f / 640, lastPass.get("uXStep"), 1e-7f);
        // uEps is the reciprocal of 0.009311, about 107.4.
        assertEquals(1f / 0.009311f, lastPass.get("uEps"), 1e-3f);
        // The filter's own texture is non-zero, differs from the input 7, and is the texture last
        // attached.
        int own = filter.getLastTextureID();
        assertTrue(own > 0 && own != INPUT_TEXTURE);
        assertEquals(own, RecordingGLES20.attachedTexture);
    }

    @Test
    public void waterMarkBlendSendsGammaAndMixOnInitAndWhenSet() {
        GPUImageWaterMarkBlendFilter filter = new GPUImageWaterMarkBlendFilter();
        start(filter, 1280, 720, 1280, 720);
        Map<String, Float> sent = RecordingGLES20.floats(filter.getProgram());

        // The first draw sends the defaults: gamma 1 and mix 0.5.
        draw(filter, GLES20.GL_TEXTURE_2D);
        assertEquals(1f, sent.get("gammaVal"), 0f);
        assertEquals(0.5f, sent.get("mixturePercent"), 0f);

        filter.setGamVal(2.2f);
        filter.setMixturePercent(0.8f);
        // The setters send nothing themselves; the new values 2.2 and 0.8 arrive with the next
        // draw.
        assertEquals(1f, sent.get("gammaVal"), 0f);
        draw(filter, GLES20.GL_TEXTURE_2D);
        assertEquals(2.2f, sent.get("gammaVal"), 0f);
        assertEquals(0.8f, sent.get("mixturePercent"), 0f);
        assertEquals(2, RecordingGLES20.draws);
    }
}
