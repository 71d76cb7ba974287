/*
 * Plays remote streams through YCMedia: each test subscribes to a group and stream, adds a view
 * and links it, then hands the view pictures or encoded frames and checks what is drawn and what
 * the listener and the log report. setUp registers a pass-through H.264 decoder, resets the GL
 * records and the log, and waits for message 161 after init. Software views receive bytes through
 * createByteBuffer and then a draw call. Hardware views get a Surface from a proxy holder or a
 * SurfaceTexture callback and are fed through OMXDecoder's open, header and decode methods.
 */
package com.zalsaza.live.video;

import static com.zalsaza.live.TestSupport.await;
import static com.zalsaza.live.TestSupport.engineCalls;
import static com.zalsaza.live.TestSupport.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.zalsaza.live.EngineProbe;
import com.zalsaza.live.RecordingGLES20;
import com.zalsaza.live.TestSupport;
import com.zalsaza.live.YCMedia;
import com.zalsaza.live.YCMediaRequest;
import com.zalsaza.live.video.glutils.tools.GLVersionUtils;
import com.zalsaza.live.video.glvideo.YCGLVideoView;
import com.zalsaza.live.video.harddecode.VideoDecoderCenter;
import com.zalvinor.outlet.IProtoMgr;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Remote video through YCMedia on the engine stand-in: a subscribed stream shown in each
 * view YCVideoViewLayout picks. The test plays the engine where it hands frames to Java: into a
 * YCVideoView's or a RenderFrameBuffer's byte buffer, or encoded through OMXDecoder's private
 * methods, which the engine calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class RemoteVideoTest {
    /**
     * The listener strings and the log line carry these ids as 7 and 1234.
     */
    private static final long GROUP = 7;
    private static final long STREAM = 1234;
    /**
     * Fixed frames for decodeVideo; the tests expect decoding to begin or restart only on IDR.
     */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
    private static final byte[] P_FRAME = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x03};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized so that reports and the test's reads don't interleave.
     */
    private final List<String> played = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The shared listener that watch sets on every view; start and end entries carry ids, frame
     * entries only the running count.
     */
    private final PlayNotify.PlayListner listner = new PlayNotify.PlayListner() {
        @Override
        public void onPlayStart(long groupId, long streamId) {
            played.add("start " + groupId + " " + streamId);
        }

        @Override
        public void onFrameDrawn(long groupId, long streamId, long frameCount) {
            played.add("frame " + frameCount);
        }

        @Override
        public void onPlayEnd(long groupId, long streamId, long frameCount) {
            played.add("end " + groupId + " " + streamId + " after " + frameCount);
        }
    };
    private YCMedia media;

    @Before
    public void setUp() throws Exception {
        // The device has an H.264 decoder; Robolectric's codec passes its input through.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // Robolectric's decoder with 64-byte input and output buffers, copying each input to its
        // output; the frames above fit.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        TestSupport.freshSdks();
        RecordingGLES20.reset();
        ShadowLog.clear();
        media = YCMedia.getInstance();
        // An array so that the anonymous handler can set it; it becomes true once message 161
        // reaches the main looper.
        final boolean[] started = {false};
        media.addMsgHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                started[0] |= msg.what == 161;
            }
        });
        // init must succeed, and no test starts before message 161 has been seen.
        assertTrue(media.init(context, IProtoMgr.instance(), tmp.getRoot().getPath()));
        await("msg 161", () -> started[0]);
    }

    @After
    public void tearDown() {
        // media is null only if setUp failed before assigning it, and then there is nothing to
        // stop.
        if (media == null) {
            return;
        }
        TestSupport.stopSdks();
    }

    private static int[] lastViewport() {
        // The most recent glViewport call.
        return RecordingGLES20.viewports.get(RecordingGLES20.viewports.size() - 1);
    }

    /** The engine was told of the view's play event (1 start, 2 end) for GROUP/STREAM. */
    private static void awaitEngineToldOfPlay(int eventType) {
        final String text = "onViewPlayEventNotify userGroupId:" + GROUP + " streamId:" + STREAM + " eventType:" + eventType;
        // Polled because the log line may come after the listener's report, which the tests read
        // at once.
        await(text, () -> logged(text));
    }

    /** What an app does to watch a stream: subscribe, add the view, listen, link. */
    private void watch(YCSpVideoView view, long streamId) {
        // Subscribing and adding the view must both succeed; the listener is set before
        // linkToStream so that no report from the link is missed.
        assertTrue(media.requestMethod(new YCMediaRequest.YCStartSubscribeVideo(GROUP, streamId)));
        assertTrue(media.requestMethod(new YCMediaRequest.YCAddSpVideoView(view)));
        view.setPlayListner(listner);
        view.linkToStream(GROUP, streamId);
    }

    /** The engine's calls into an OMXDecoder (its private methods). Returns decodeVideo's result. */
    private static int engine(String method, Object... args) throws Exception {
        // Each call builds a new OMXDecoder, so open, header and decode calls on different
        // instances only work together through state they share beyond the object.
        Object r = engineCalls(OMXDecoder.class, new OMXDecoder(), method, args);
        // Void methods give null, read as 0; decodeVideo's int is returned as it is, 0 for an
        // accepted frame and -1 for a refused one in these tests.
        return r == null ? 0 : (Integer) r;
    }

    private static int engineDecodes(byte[] frame, long timeStamp) throws Exception {
        // The length is the whole array, and the three trailing longs are zero.
        return engine("decodeVideo", frame, frame.length, timeStamp, 0L, 0L, 0L);
    }

    private static void engineOpensTheStream() throws Exception {
        // 320x240 at 15, the picture size the sizing test fits; the SPS_PPS header follows.
        engine("openVideoDec", 0, 320, 240, 15);
        engine("setExtraHeader", SPS_PPS, SPS_PPS.length);
    }

    private static SurfaceHolder holderOf(final Surface surface) {
        // Only getSurface answers, with the given surface; every other method returns null.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, m, args) -> m.getName().equals("getSurface") ? surface : null);
    }

    private static void setGlEsVersion(Context context, int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        // Reports the given version as the device's; holdGLVersion then reads it, and the layout's
        // choice of view follows it.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        GLVersionUtils.holdGLVersion(context);
    }

    @Test
    public void withoutGles2TheLayoutPicksTheCanvasViewWhichPlaysTheEnginesPictures() {
        setGlEsVersion(context, 0x10001);
        // Index 0 with this version gives the canvas view.
        YCSpVideoView view = new YCVideoViewLayout(context).clearAndCreateNewView(0);
        assertEquals(YCSpVideoView.ViewType.SFView, view.getViewType());
        watch(view, STREAM);

        YCVideoView canvasView = (YCVideoView) view;
        // A 4x2, 32-byte zero picture is drawn once; that draw is the single frame counted at
        // unlink.
        canvasView.createByteBuffer(4, 2, 32).put(new byte[32]);
        canvasView.drawCanvas(0, 0, 4, 2, 4);

        // Read without waiting: the start report is already there once the picture is drawn.
        assertEquals("start 7 1234", played.get(0));
        awaitEngineToldOfPlay(1);
        // Unlinking reports the end with the number of frames drawn, and the engine is then told
        // event type 2.
        view.unLinkFromStream(GROUP, STREAM);
        assertEquals("end 7 1234 after 1", played.get(played.size() - 1));
        awaitEngineToldOfPlay(2);
    }

    @Test
    public void withGles2TheLayoutPicksTheGlViewWhichDrawsWhatTheEngineRendersIntoItsBuffer() {
        // With this version the same index gives the GL view.
        setGlEsVersion(context, 0x20000);
        YCSpVideoView view = new YCVideoViewLayout(context).clearAndCreateNewView(0);
        assertEquals(YCSpVideoView.ViewType.GLView, view.getViewType());
        watch(view, STREAM);

        YCGLVideoView glView = (YCGLVideoView) view;
        RenderFrameBuffer buffer = glView.getRenderFrameBuffer();
        byte[] picture = new byte[32];
        // Distinct byte values, so the upload check catches any reordering or offset.
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) i;
        }
        buffer.createByteBuffer(4, 2, 32).put(picture);
        buffer.drawFrame(4);
        // The picture is rendered before the surface exists and stays in the buffer until the
        // first draw uploads it.
        glView.onSurfaceCreated(null, null);
        glView.onSurfaceChanged(null, 100, 200);
        glView.onDrawFrame(null);

        assertArrayEquals(picture, RecordingGLES20.uploaded);
        assertEquals("start 7 1234", played.get(0));
        awaitEngineToldOfPlay(1);
    }

    /** A GL view watching the stream on a 100x200 surface; its play reports go to plays. */
    private YCGLVideoView glViewWatching(long streamId, final List<String> plays) {
        YCGLVideoView view = new YCGLVideoView(context);
        watch(view, streamId);
        // Set after watch, so this listener gets the reports in place of the shared one.
        view.setPlayListner(new PlayNotify.PlayListner() {
            public void onPlayStart(long groupId, long streamId) {
                plays.add("start " + streamId);
            }

            public void onFrameDrawn(long groupId, long streamId, long frameCount) {
                plays.add("frame " + streamId + " " + frameCount);
            }

            public void onPlayEnd(long groupId, long streamId, long frameCount) {
                plays.add("end " + streamId + " after " + frameCount);
            }
        });
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 100, 200);
        return view;
    }

    /** The engine renders a 4x2 picture of value into the buffer it has linked to the stream. */
    private static byte[] engineRenders(long streamId, int value) {
        // The buffer the engine has linked to this stream, found through EngineProbe.
        RenderFrameBuffer buffer = (RenderFrameBuffer) EngineProbe.bufferLinkedTo(GROUP, streamId);
        byte[] picture = new byte[32];
        Arrays.fill(picture, (byte) value);
        // Every byte is set to value, so pictures of different streams differ.
        buffer.createByteBuffer(4, 2, 32).put(picture);
        buffer.drawFrame(4);
        return picture;
    }

    @Test
    public void twoGlViewsEachDrawTheStreamTheEngineKnowsLinkedToTheirBufferAndUnlinkingOneLeavesTheOther() {
        List<String> one = new ArrayList<String>();
        List<String> two = new ArrayList<String>();
        YCGLVideoView viewOne = glViewWatching(1, one);
        YCGLVideoView viewTwo = glViewWatching(2, two);

        byte[] pictureOne = engineRenders(1, 1);
        // viewOne uploads its own stream's picture.
        viewOne.onDrawFrame(null);
        assertArrayEquals(pictureOne, RecordingGLES20.uploaded);
        // viewTwo has no picture yet, so it counts no frame; its list ends up with only two frames
        // for three draws.
        viewTwo.onDrawFrame(null);
        byte[] pictureTwo = engineRenders(2, 2);
        viewTwo.onDrawFrame(null);
        assertArrayEquals(pictureTwo, RecordingGLES20.uploaded);
        // Drawing the same picture again counts no new frame for viewOne.
        viewOne.onDrawFrame(null);

        // Unlinking drops the engine's buffer link for stream 1, and viewOne reports its end after
        // its single frame.
        viewOne.unLinkFromStream(GROUP, 1);
        assertNull(EngineProbe.bufferLinkedTo(GROUP, 1));
        // Stream 2 still renders, and viewTwo counts its second frame.
        engineRenders(2, 3);
        viewTwo.onDrawFrame(null);
        assertEquals(Arrays.asList("start 1", "frame 1 1", "end 1 after 1"), one);
        assertEquals(Arrays.asList("start 2", "frame 2 1", "frame 2 2"), two);
    }

    @Test
    public void theGlViewFitsThePictureTurnsItWhenAskedAndCountsOnlyNewFrames() {
        YCGLVideoView view = new YCGLVideoView(context);
        view.setPlayListner(listner);
        // Linked without subscribing; the buffer is taken straight from the view.
        view.linkToStream(GROUP, STREAM);
        RenderFrameBuffer buffer = view.getRenderFrameBuffer();
        // null for 24 bytes; the 16-byte size that follows is accepted.
        assertNull(buffer.createByteBuffer(4, 2, 24));
        buffer.createByteBuffer(4, 2, 16);
        // Rendered before any surface exists, then drawn once the surface is set up.
        buffer.drawFrame(3);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 100, 200);

        // A 3x2 picture (4 columns with padding) fitted into a 100x200 portrait surface.
        view.onDrawFrame(null);
        assertEquals(GLES20.GL_RGB, RecordingGLES20.uploadFormat);
        assertEquals(4, RecordingGLES20.uploadWidth);
        // Width limits: 3x2 scaled to width 100 is 66 high (66.7 truncated), centred at y = (200 -
        // 66) / 2 = 67.
        assertArrayEquals(new int[] {0, 67, 100, 66}, lastViewport());

        // Auto turns the landscape picture on the portrait surface: 2x3 fitted.
        view.setOrientation(YCSpVideoView.OrientationType.Auto, 90, true);
        // Auto with 90 turns the picture because it is landscape on a portrait surface.
        view.onDrawFrame(null);
        // 2x3 at width 100 is 150 high, centred at y = (200 - 150) / 2 = 25.
        assertArrayEquals(new int[] {0, 25, 100, 150}, lastViewport());
        // The start and one frame only; the second draw of the same picture is not counted.
        assertEquals(2, played.size());
        assertEquals("frame 1", played.get(1));
    }

    @Test
    public void theHardwareViewsShowTheStreamTheEngineDecodesThroughOMXDecoder() throws Exception {
        // Checked first, since the hardware views below depend on OMXDecoder.
        assertTrue(OMXDecoder.isAvailable());
        // Index 1 gives SFHardView.
        YCSpVideoView surfaceView = new YCVideoViewLayout(context).clearAndCreateNewView(1);
        assertEquals(YCSpVideoView.ViewType.SFHardView, surfaceView.getViewType());
        watch(surfaceView, STREAM);
        // A Surface over a SurfaceTexture, handed to the view's surface callbacks through the
        // proxy holder.
        SurfaceHolder holder = holderOf(new Surface(new SurfaceTexture(0)));
        ((YCSurfaceVideoView) surfaceView).surfaceCreated(holder);
        ((YCSurfaceVideoView) surfaceView).surfaceChanged(holder, 0, 320, 240);
        // The view already has its surface, so the first key frame is decoded and returns 0.
        engineOpensTheStream();
        assertEquals(0, engineDecodes(IDR, 40));
        assertEquals("start 7 1234", played.get(0));
        awaitEngineToldOfPlay(1);
        surfaceView.unLinkFromStream(GROUP, STREAM);
        assertEquals("end 7 1234 after 1", played.get(played.size() - 1));
        // Closed so that the texture-view run opens the decoder again.
        engine("close");

        // Cleared so that the second view's start is again the first entry.
        played.clear();
        YCSpVideoView textureView = new YCVideoViewLayout(context).clearAndCreateNewViewPreferTextureView(1);
        assertEquals(YCSpVideoView.ViewType.TXHardView, textureView.getViewType());
        watch(textureView, STREAM);
        // init() made the view its own listener, so its surface reaches the decoder.
        ((YCTextureVideoView) textureView).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // The surface again comes first, so the first key frame is decoded.
        engineOpensTheStream();
        assertEquals(0, engineDecodes(IDR, 40));
        assertEquals("start 7 1234", played.get(0));
        textureView.unLinkFromStream(GROUP, STREAM);
        engine("close");
    }

    @Test
    public void hardwareDecodingWaitsForTheViewsSurfaceAndThenForAKeyFrame() throws Exception {
        // The engine opens before any view is linked: the format reaches the decoder at its link.
        engineOpensTheStream();
        YCTextureVideoView view = new YCTextureVideoView(context);
        watch(view, STREAM);
        // Linked but with no surface, so even a key frame is refused with -1.
        assertEquals(-1, engineDecodes(IDR, 0));

        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // With a surface, a P frame is still refused and nothing is reported.
        assertEquals(-1, engineDecodes(P_FRAME, 40));
        assertTrue(played.isEmpty());
        // The first key frame starts decoding, and the P frame after it decodes too, making two
        // frames.
        assertEquals(0, engineDecodes(IDR, 80));
        assertEquals(0, engineDecodes(P_FRAME, 120));
        assertEquals("frame 2", played.get(played.size() - 1));

        // Without its surface the decoder stops; a new surface starts it again at a key frame.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        // With its surface destroyed, the decoder refuses even a key frame.
        assertEquals(-1, engineDecodes(IDR, 160));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // After a new surface the wait for a key frame starts over: the P frame is refused and the
        // key frame accepted.
        assertEquals(-1, engineDecodes(P_FRAME, 200));
        assertEquals(0, engineDecodes(IDR, 240));
        view.unLinkFromStream(GROUP, STREAM);
        engine("close");
    }

    @Test
    public void theEngineFeedsTheStreamLinkedLastAndAnUnlinkedStreamLosesItsDecoder() throws Exception {
        final List<String> first = new ArrayList<String>();
        YCTextureVideoView firstView = new YCTextureVideoView(context);
        YCTextureVideoView lastView = new YCTextureVideoView(context);
        // Stream 1 is linked first and stream 2 last; both views get surfaces before the engine
        // opens.
        watch(firstView, 1);
        // A separate listener so that the first view's reports stay out of played, which the last
        // view's reports go to.
        firstView.setPlayListner(new PlayNotify.PlayListner() {
            public void onPlayStart(long groupId, long streamId) {
                first.add("start " + streamId);
            }

            public void onFrameDrawn(long groupId, long streamId, long frameCount) {
            }

            public void onPlayEnd(long groupId, long streamId, long frameCount) {
            }
        });
        watch(lastView, 2);
        firstView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        lastView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        engineOpensTheStream();

        assertEquals(0, engineDecodes(IDR, 0));
        // The frame goes to stream 2, the last one linked, and the first view reports nothing.
        assertEquals("start 7 2", played.get(0));
        assertTrue(first.isEmpty());

        lastView.unLinkFromStream(GROUP, 2);
        // Unlinking removes stream 2's decoder, and the next key frame goes to stream 1.
        assertNull(VideoDecoderCenter.getDecoderStaff(2));
        assertEquals(0, engineDecodes(IDR, 40));
        assertEquals("start 1", first.get(0));
        firstView.unLinkFromStream(GROUP, 1);
        // With no linked stream left, decoding returns -1.
        assertEquals(-1, engineDecodes(IDR, 80));
        engine("close");
    }

    @Test
    public void theHardwareViewIsSizedToThePictureInItsParentAndTurnedWhenForced() throws Exception {
        // An activity hosts the layout so that the view has a parent and layout params.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YCVideoViewLayout layout = new YCVideoViewLayout(activity);
        YCTextureVideoView view = (YCTextureVideoView) layout.clearAndCreateNewViewPreferTextureView(1);
        activity.setContentView(layout);
        // Runs the layout posted by setContentView before linking.
        shadowOf(Looper.getMainLooper()).idle();
        watch(view, STREAM);
        // A 200x100 parent, the same size as the surface.
        view.onParentSizeChanged(200, 100);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 200, 100);
        engineOpensTheStream();
        // The resize runs through the main looper, so the looper is idled before the params are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // 320x240 in 200x100, aspect fit: 133x100.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Height limits: 100 * 320 / 240 = 133 (truncated) by 100.
        assertEquals(133, lp.width);
        assertEquals(100, lp.height);
        assertEquals(0f, view.getRotation(), 0f);

        // Turned, 240x320 fits as 75x100; the view is laid out unturned, 100x75.
        view.setOrientation(YCSpVideoView.OrientationType.Force, 90, true);
        // Force applies the 90 turn; the layout change is posted, so the looper is idled again.
        shadowOf(Looper.getMainLooper()).idle();
        lp = view.getLayoutParams();
        // 75x100 turned a quarter is laid out as 100x75, and the view's own rotation is 90.
        assertEquals(100, lp.width);
        assertEquals(75, lp.height);
        assertEquals(90f, view.getRotation(), 0f);
        // Turning the view does not release it.
        assertFalse(view.isReleased());
        view.unLinkFromStream(GROUP, STREAM);
        engine("close");
    }
}
