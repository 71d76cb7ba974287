/*
 * Exercises the media SDK end to end under Robolectric. Each test initialises signalling and media
 * through start, sends requests through YCMedia.requestMethod, and idles the main looper until the
 * effect shows up. That effect can be a handler message, a log line, a common-config value, an
 * EngineProbe reading or shadowed camera state. Messages reaching the app's handler are copied
 * into msgs and taken out by awaitMsg, while camera listener callbacks append strings to camera,
 * which awaitCamera polls. Traffic from the engine into Java is injected as bytes built by event
 * and passed to ChannelSession.handleMediaEvent, or as private MediaInterface calls through
 * engineCalls. setUp resets the SDK singletons and the cached codec findings, and tearDown stops
 * the SDKs only for tests that reached init.
 */
package com.zalsaza.live;

import static com.zalsaza.live.TestSupport.await;
import static com.zalsaza.live.TestSupport.awaitLog;
import static com.zalsaza.live.TestSupport.engineCalls;
import static com.zalsaza.live.TestSupport.giveSurface;
import static com.zalsaza.live.TestSupport.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.privonix.SDKParam.SDKParam;
import com.zalsaza.live.utils.HwCodecConfig;
import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.CameraClient;
import com.zalsaza.live.video.H264Encoder;
import com.zalsaza.live.video.H264SurfaceEncoder;
import com.zalsaza.live.video.TextureMovieEncoder;
import com.zalsaza.live.video.YCCameraStatusListener;
import com.zalsaza.live.video.YCTexVideoPreview;
import com.zalsaza.live.video.YCVideoPreview;
import com.zalsaza.live.yyproto.MediaByteBufferPool;
import com.zalsaza.live.yyproto.MshBuffer;
import com.zalsaza.live.yyproto.ProtoPacket;
import com.zalvinor.outlet.IProtoMgr;
import com.zalvinor.outlet.SigBinFmtEvent;
import com.zalvinor.protomgr.YYHandlerMgr;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The media SDK's jobs through YCMedia as an app calls it, on the engine stand-in. Where the
 * engine would call Java (events, signalling, queued tasks) the test plays its part.
 */
@RunWith(RobolectricTestRunner.class)
public class YCMediaTest {
    /**
     * Each test gets its own folder root, used as the SDK's log path;
     * aFailedNativeInitIsReportedInMessage161 instead passes a plain file from it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the app handler on the main looper and drained by awaitMsg, which iterates it
     * inside synchronized (msgs), as a synchronized list requires for iteration.
     */
    private final List<Message> msgs = Collections.synchronizedList(new ArrayList<Message>());
    /**
     * Callback names in arrival order; awaitCamera checks with contains, so an event counts once
     * it has happened at any point in the test.
     */
    private final List<String> camera = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Taken after freshSdks, so it is a new instance in every test.
     */
    private YCMedia media;
    /**
     * The latest preview handed to onPreviewCreated; a camera switch replaces it, which the
     * switching test detects by identity.
     */
    private YCVideoPreview preview;
    /**
     * Set once init has been accepted; tests that never call start, such as
     * beforeInitRequestsAndQueriesAreRefused, skip stopSdks, whose wait for "TaskQueue released"
     * could not finish.
     */
    private boolean started;

    @Before
    public void setUp() throws Exception {
        // Must come before YCMedia.getInstance below; otherwise media would be the previous test's
        // singleton.
        TestSupport.freshSdks();
        // Camera infos are registered before any request can open a camera, giving id 0 the back
        // camera and id 1 the front one.
        TestSupport.addCameras();
        media = YCMedia.getInstance();
        // The handler runs on the main looper, so messages arrive only while await idles that
        // looper.
        media.addMsgHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied with Message.obtain because the looper recycles the original once
                // handleMessage returns, which would clear what and obj before awaitMsg reads
                // them.
                msgs.add(Message.obtain(msg));
            }
        });
        // Clearing after setup means logged and awaitLog see only lines written from here on.
        ShadowLog.clear();
        // With no codecs added yet, the scan finds no H.264 codec; encoderDevice rescans after
        // adding one.
        lookAtTheCodecs();
    }

    @After
    public void tearDown() throws Exception {
        // stopSdks waits for the engine's task queue to be released, which can only happen if
        // start reached init.
        if (started) {
            TestSupport.stopSdks();
        }
        // enableGpuRender is static on CameraClient and outlives the test; some tests call
        // switchGpuRender(false), so it is turned back on for the next test.
        CameraClient.enableGpuRender(true);
        // Clears codecs added by encoderDevice, and the rescan below lets the next test start from
        // an empty codec list.
        ShadowMediaCodecList.reset();
        lookAtTheCodecs();
    }

    /**
     * The SDK looks at the device's codecs once a process (the encoder classes when loaded,
     * HwCodecConfig on its first run): each test's device is looked at afresh.
     */
    private static void lookAtTheCodecs() throws Exception {
        // Asks each encoder class to look at the current codec list again.
        H264SurfaceEncoder.upDateCodecIgnoreCodecWhiteList();
        H264Encoder.upDateCodecIgnoreCodecWhiteList();
        // Clearing sConfigDone makes HwCodecConfig run its first-run check again at the next init,
        // which hands the codec finding to the engine's common config.
        Field done = HwCodecConfig.class.getDeclaredField("sConfigDone");
        done.setAccessible(true);
        done.set(null, false);
    }

    /** A device whose only codec is the hardware H.264 encoder named. */
    private static void encoderDevice(String name) throws Exception {
        // Drops any earlier codecs so the named one is the device's only codec.
        ShadowMediaCodecList.reset();
        // A hardware-accelerated video/avc encoder at 1280x720 taking COLOR_FormatSurface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // The rescan must follow addCodec, since the encoder classes and HwCodecConfig look only
        // when told to.
        lookAtTheCodecs();
    }

    /** init with the stand-in engines (signalling first, as an app does); returns msg 161's result. */
    private boolean start(String logPath) throws Exception {
        // appKey 7 is the value the signalling layer is initialised with here.
        SDKParam.AppInfo appInfo = new SDKParam.AppInfo();
        appInfo.appKey = 7;
        // Signalling is initialised first because media.init is given IProtoMgr.instance().
        IProtoMgr.instance().init(RuntimeEnvironment.getApplication(), appInfo, null);
        // init returning true only means the call was accepted; the native outcome arrives later
        // in message 161, as aFailedNativeInitIsReportedInMessage161 shows with true here and succ
        // false.
        assertTrue(media.init(RuntimeEnvironment.getApplication(), IProtoMgr.instance(), logPath));
        // Set before waiting on message 161, so tearDown still stops the SDKs when the native init
        // fails.
        started = true;
        // The obj of message 161 is a METInitResult whose succ field this method returns.
        return ((MediaEvent.METInitResult) awaitMsg(161).obj).succ;
    }

    private void start() throws Exception {
        // The test's temporary folder is a valid directory, so the native init is expected to
        // succeed.
        assertTrue(start(tmp.getRoot().getPath()));
    }

    private static ChannelSession session() {
        // The session the tests inspect for engine-side state (configs, prepared, volume,
        // loudspeaker) and feed engine events into.
        return MediaInterface.getInstance().getChannelSession(null);
    }

    /** Takes the first message with this id the app's handler got. */
    private Message awaitMsg(final int what) {
        // One-element array so the lambda can hand the found message back out.
        final Message[] got = new Message[1];
        await("msg " + what, () -> {
            synchronized (msgs) {
                for (Message m : msgs) {
                    if (m.what == what) {
                        // The match is removed and the loop left at once, so a second awaitMsg for
                        // the same id gets the next one, as the two 302 messages in the chat test
                        // need.
                        msgs.remove(m);
                        got[0] = m;
                        return true;
                    }
                }
            }
            // No match yet: await idles the looper, sleeps 10 ms and calls this again, failing
            // after five seconds.
            return false;
        });
        return got[0];
    }

    private int awaitMicState() {
        // The obj of message 203 is a MicStateInfo; the mic test sees 1 after opening and 2 after
        // closing.
        return ((YCMessage.MicStateInfo) awaitMsg(203).obj).state;
    }

    private interface Fields {
        /**
         * Pushes the event's fields onto the packet after its type.
         */
        void push(ProtoPacket p);
    }

    /** An engine event's bytes: the packet header, the type, then the fields. */
    private static byte[] event(final int type, final Fields fields) {
        // marshall is overridden so the type is pushed before the fields and super.marshall packs
        // both; event(105, p -> p.pushInt(42)) yields the header, then 105, then 42.
        ProtoPacket packet = new ProtoPacket() {
            @Override
            public byte[] marshall() {
                pushInt(type);
                fields.push(this);
                return super.marshall();
            }
        };
        // A 256-byte buffer from the shared pool, returned to the pool once HPmarshall has
        // produced the bytes.
        MshBuffer buffer = new MshBuffer(256, MediaByteBufferPool.get());
        byte[] bytes = packet.HPmarshall(buffer);
        buffer.freeBuffer();
        return bytes;
    }

    @Test
    public void initStartsTheEngineAndUnInitStopsIt() throws Exception {
        start();
        // isLibraryLoaded turns true as part of a successful start.
        assertTrue(MediaInterface.isLibraryLoaded());
        // The codec finding is handed to the engine's common config (no H.264 codec here).
        await("codec config", () -> session().getCommonConfig(HwCodecConfig.kConfigKeyHw264Decode) == 0);

        // unInit stops the engine asynchronously, so the flag is polled rather than checked at
        // once.
        media.unInit();
        await("engine stopped", () -> !MediaInterface.isLibraryLoaded());
    }

    @Test
    public void initAfterUnInitStartsTheEngineAgain() throws Exception {
        start();
        media.unInit();
        // The second init is issued right after unInit, without waiting for the first engine to
        // finish stopping.
        assertTrue(media.init(RuntimeEnvironment.getApplication(), IProtoMgr.instance(), tmp.getRoot().getPath()));
        assertTrue(((MediaEvent.METInitResult) awaitMsg(161).obj).succ);
        // Waits for the first engine's shutdown line, so the loaded flag checked next comes from
        // the second start.
        awaitLog("TaskQueue released");
        assertTrue(MediaInterface.isLibraryLoaded());
        // The stop at the end waits for this start's engine, not the first one's.
        ShadowLog.clear();
    }

    @Test
    public void theEngineGetsTheWifiAddressWhateverItsLastOctet() throws Exception {
        start();
        Context app = RuntimeEnvironment.getApplication();
        // An active Wi-Fi connection lets the engine's request for network type 1 be answered from
        // the Wi-Fi info.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.200"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The engine asks for the Wi-Fi address (network type 1); this one packs to a negative int.
        assertEquals(wifi.getIpAddress(), MediaInterface.getInstance().getLocalAddress(1));
    }

    @Test
    public void loginAndLogoutReachTheEngineAndTheUnicastSubscription() throws Exception {
        start();
        // Login with appid 7, sid 1000 and uid 42, as the awaited log line echoes them.
        media.requestMethod(new YCMediaRequest.YCLogin(7, 1000, 42, 0, 0, 0, new byte[] {1, 2}));
        awaitLog("channelsession appid=7 sid =1000, uid=42, wanIp=0, wanIsp=0, areaType=0, result=1");
        awaitLog("[call] media joinUnicast");
        // A successful login leaves the channel session prepared.
        assertTrue(session().isPrepared());

        // Logout undoes both steps: the unicast subscription is left and the session is
        // unprepared.
        media.requestMethod(new YCMediaRequest.YCLogout());
        awaitLog("[call] media leaveUnicast");
        assertTrue(logged("channelsession Unprepare."));
        assertFalse(session().isPrepared());
    }

    @Test
    public void micOpenCloseAndQueryGiveMessage203() throws Exception {
        start();
        media.requestMethod(new YCMediaRequest.YCOpenMic());
        assertEquals(1, awaitMicState());
        // queryMicState reports the current state again as a fresh message 203 without changing
        // it.
        media.queryMicState();
        assertEquals(1, awaitMicState());

        media.requestMethod(new YCMediaRequest.YCCloseMic());
        assertEquals(2, awaitMicState());
        media.queryMicState();
        assertEquals(2, awaitMicState());
    }

    /**
     * Records each callback as a string; a preview that is a View is recorded as "created view",
     * so checks need no toString of the preview.
     */
    private final YCCameraStatusListener cameraListener = new YCCameraStatusListener() {
        public void onPreviewCreated(YCVideoPreview preview) {
            YCMediaTest.this.preview = preview;
            camera.add(preview instanceof View ? "created view" : "created " + preview);
        }
        public void onPreviewStartSuccess() { camera.add("start success"); }
        public void onPreviewStartFailed() { camera.add("start failed"); }
        public void onPreviewStopped() { camera.add("stopped"); }
        public void onOpenCameraFailed(FailReason reason, String message) { camera.add("failed " + reason); }
        public void onVideoRecordStarted() { camera.add("record started"); }
        public void onVideoRecordStopped() { camera.add("record stopped"); }
    };

    /**
     * Passes as soon as the event has been recorded at any time in the test, not only when it was
     * the latest.
     */
    private void awaitCamera(final String event) {
        await(event, () -> camera.contains(event));
    }

    private void startBackCamera() throws Exception {
        start();
        openBackCamera();
    }

    /** The back camera under Robolectric's camera shadow, opened through YCStartCamera. */
    private void openBackCamera() {
        // The engine opens the camera in the encode mode the codec finding set.
        await("codec config", () -> session().getCommonConfig(HwCodecConfig.kConfigKeyHw264Encode) != -1);
        // The listener is set before the start request so onPreviewCreated cannot be missed.
        media.setCameraStatusListener(cameraListener);
        // Camera id 0 is the back camera registered by TestSupport.addCameras.
        assertTrue(media.requestMethod(new YCMediaRequest.YCStartCamera(0)));
        awaitCamera("created view");
    }

    private void stopCamera() {
        assertTrue(media.requestMethod(new YCMediaRequest.YCStopCamera()));
        // Polls isCameraStarted instead of the "stopped" callback, so this works whether or not a
        // listener event arrives.
        await("camera stopped", () -> !media.isCameraStarted());
    }

    @Test
    public void theEngineOpensTheCameraAndHandsOverItsPreview() throws Exception {
        startBackCamera();
        assertTrue(media.isCameraStarted());
        assertFalse(camera.toString(), camera.contains("failed UNKNOWN"));

        // The GPU render path starts on the preview's surface.
        giveSurface((SurfaceView) preview, 360, 640);
        awaitCamera("start success");

        // With no hardware encoder, publishing reads each frame the camera's texture tells of back.
        media.requestMethod(new YCMediaRequest.YCStartPublishVideo());
        awaitCamera("record started");
        // The render thread reached through session.camera.offRender also acts as the camera
        // texture's frame listener.
        Object render = getField(getField(getField(session(), "camera"), "offRender"), "mRenderThread");
        // Read before the frame is fired so the wait below needs a strictly larger count.
        long pushed = EngineProbe.framesPushed();
        ((SurfaceTexture.OnFrameAvailableListener) render).onFrameAvailable(getField(render, "mCameraTexture"));
        await("frame to the engine", () -> EngineProbe.framesPushed() > pushed);

        assertTrue(media.requestMethod(new YCMediaRequest.YCStopCamera()));
        awaitCamera("stopped");
        assertFalse(media.isCameraStarted());
    }

    @Test
    public void switchingCameraOpensTheOtherCameraWithANewPreview() throws Exception {
        startBackCamera();
        YCVideoPreview back = preview;

        // Id 1 is the front camera; the switch closes the back camera and creates a new preview.
        assertTrue(media.requestMethod(new YCMediaRequest.YCSwitchCamera(1)));
        await("front camera's preview", () -> preview != back);
        // The shadow's last opened id proves the front camera was the one opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        stopCamera();
    }

    @Test
    public void withoutGpuRenderTheRawPreviewSendsCameraFrames() throws Exception {
        start();
        // GPU render is turned off before opening, so the camera comes up with a raw preview,
        // which here is a TextureView.
        media.switchGpuRender(false);
        openBackCamera();
        assertTrue(preview instanceof YCTexVideoPreview);
        ((TextureView) preview).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        media.requestMethod(new YCMediaRequest.YCStartPublishVideo());
        awaitCamera("record started");

        // The device's camera hands the client a preview frame.
        Field open = CameraClient.class.getDeclaredField("mCamera");
        open.setAccessible(true);
        // mCamera is a static field, hence get(null).
        Camera device = (Camera) open.get(null);
        Camera.Size size = device.getParameters().getPreviewSize();
        long pushed = EngineProbe.framesPushed();
        // A YUV 4:2:0 preview frame takes width*height*3/2 bytes; a 640x480 preview would get
        // 460800.
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        await("frame to the engine", () -> EngineProbe.framesPushed() > pushed);
        stopCamera();
    }

    @Test
    public void withAnEncoderTheSdkAcceptsTheCameraIsEncodedInHardware() throws Exception {
        encoderDevice("OMX.qcom.video.encoder.avc");
        start();
        media.switchGpuRender(false);
        openBackCamera();
        // With a matching hardware encoder found, the engine's encode config reads 1, where the
        // codec-less device reads 0.
        assertEquals(1, session().getCommonConfig(HwCodecConfig.kConfigKeyHw264Encode));
        giveSurface((SurfaceView) preview, 360, 640);
        // The hardware encoding path logs a line starting "recording " once the preview's surface
        // is given.
        awaitLog("recording ");
        stopCamera();
    }

    /** The back camera encoded in hardware, its preview given a surface: returns the pipeline once ready. */
    private Object startHardwareEncodedCamera() throws Exception {
        encoderDevice("OMX.qcom.video.encoder.avc");
        start();
        media.switchGpuRender(false);
        openBackCamera();
        giveSurface((SurfaceView) preview, 360, 640);
        // The hardware pipeline object held by the session's camera client.
        final Object hardware = getField(getField(session(), "camera"), "mPureHardEncodeWay");
        // mReady is an AtomicBoolean set from the pipeline's own thread, so it is polled until
        // true.
        await("hardware pipeline ready", () -> ((AtomicBoolean) getField(hardware, "mReady")).get());
        return hardware;
    }

    @Test
    public void switchingToGpuRenderInPlaceHandsTheSurfaceFromTheHardwareEncoderToTheRenderer() throws Exception {
        final Object hardware = startHardwareEncodedCamera();
        CameraClient client = getField(session(), "camera");
        // Switched while the camera is still running, so the surface must pass to the renderer
        // without reopening.
        client.switchRender2(true);
        // The hardware pipeline stops (its thread ends) and the GPU renderer draws on the surface.
        await("hardware pipeline stopped", () -> !((Thread) getField(hardware, "mThread")).isAlive());
        // The GPU renderer now exists on the client.
        assertNotNull(getField(client, "offRender"));
        stopCamera();
    }

    @Test
    @Config(shadows = RecordingGLES20.class)
    public void theHardwarePipelinesScreenshotIsUpright() throws Exception {
        // Clears what the GLES20 shadow recorded or returns from earlier tests.
        RecordingGLES20.reset();
        Object hardware = startHardwareEncodedCamera();
        TextureMovieEncoder.VideoConfig config = getField(hardware, "mVideoConfig");
        // The screenshot takes the encoder's size, not the 360x640 of the view's surface.
        int width = config.mEncodeWidth;
        int height = config.mEncodeHeight;
        // The picture's bottom row all 1s, its top row all 2s; GL reads the bottom row first.
        byte[] pixels = new byte[width * height * 4];
        Arrays.fill(pixels, 0, width * 4, (byte) 1);
        Arrays.fill(pixels, (height - 1) * width * 4, pixels.length, (byte) 2);
        RecordingGLES20.framebufferPixels = pixels;
        Bitmap shot = preview.getPreviewScreenshot();
        // Pixel (0, 0) is the screenshot's top-left, so rows must have been flipped for it to hold
        // the 2s: four bytes of 2 read back as the int 0x02020202.
        assertEquals(0x02020202, shot.getPixel(0, 0));
        assertEquals(0x01010101, shot.getPixel(0, height - 1));
        stopCamera();
    }

    @Test
    public void switchingRenderInPlaceMovesTheCameraPreviewToTheViewsSurface() throws Exception {
        startBackCamera();
        // The returned surface is kept to check by identity where the camera previews.
        Surface surface = giveSurface((SurfaceView) preview, 360, 640);
        awaitCamera("start success");
        CameraClient client = getField(session(), "camera");
        Field open = CameraClient.class.getDeclaredField("mCamera");
        open.setAccessible(true);
        Camera device = (Camera) open.get(null);

        // Plain output: the camera previews straight into the view's surface.
        client.switchRender2(false);
        SurfaceHolder display = shadowOf(device).getPreviewDisplay();
        // The camera's preview display must hold the very surface the view was given.
        assertTrue(display != null && display.getSurface() == surface);
        assertTrue(shadowOf(device).isPreviewing());

        // With the camera stopped there is no preview to move back to the GPU renderer.
        stopCamera();
        // Switching back after the camera stopped must leave offRender null rather than create a
        // renderer.
        client.switchRender2(true);
        assertNull(getField(client, "offRender"));
    }

    @Test
    public void anEncoderTheSdkRefusesLeavesEncodingToTheEngine() throws Exception {
        // A device whose only encoder has this name; the SDK does not use it for hardware
        // encoding.
        encoderDevice("c2.qti.avc.encoder");
        start();
        // The encode config reads 0 here, as it does on a device with no codec at all.
        await("codec config", () -> session().getCommonConfig(HwCodecConfig.kConfigKeyHw264Encode) == 0);
    }

    @Test
    public void theEngineEncodesAFrameWithH264Encoder() throws Exception {
        encoderDevice("OMX.qcom.video.encoder.avc");
        // The encoder is driven directly in the order the engine would call it, without start.
        H264Encoder encoder = new H264Encoder();
        // Init takes width 320, height 240, 15 fps and 800 as bitrate, returning 0 on success.
        assertEquals(0, encoder.Init(320, 240, 15, 800));
        // The encoder's first output is its SPS/PPS header, kept apart from the frames.
        byte[] header = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce};
        // The header gives no output index (-1); it is held apart, and headerLen later equals its
        // 14 bytes.
        assertEquals(-1, encode(encoder, header));
        byte[] frame = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
        // out is the output buffer's index, which must be released after the bytes are read.
        int out = encode(encoder, frame);
        assertEquals(header.length, encoder.headerLen);
        // outSize bytes read from outputTmp must equal the frame given in.
        byte[] encoded = new byte[encoder.outSize];
        encoder.outputTmp.get(encoded);
        assertArrayEquals(frame, encoded);
        encoder.ReleaseOutputBuffer(out);
        encoder.DeInit();
    }

    /** A frame in, as the engine gives it: returns the index of the encoded frame out, or -1. */
    private static int encode(H264Encoder encoder, byte[] frame) {
        // The input index is dequeued first; the frame is then copied into inputTmp and pushed
        // with its length.
        int in = encoder.DequeueInputBuffer();
        encoder.inputTmp.put(frame);
        return encoder.PushAndEncodeFrame(in, frame.length, 40);
    }

    @Test
    public void publishingRunsTheEncoderAtTheRequestedRate() throws Exception {
        startBackCamera();
        // With the camera open but not publishing, the bitrate reads 0; before init it reads -1.
        assertEquals(0, media.getActuallyBitrate());

        media.requestMethod(new YCMediaRequest.YCStartPublishVideo());
        awaitCamera("record started");
        // The camera was opened with the open request's defaults: 800 kbps at 15 fps.
        assertEquals(800, media.getActuallyBitrate());
        assertEquals(15, media.getActuallyFps());

        media.requestMethod(new YCMediaRequest.YCChangeVideoCodeRate(500));
        // The request is queued, so the new rate shows up later, whereas setBitrate applies at
        // once.
        await("code rate", () -> media.getActuallyBitrate() == 500);
        media.setBitrate(600);
        assertEquals(600, media.getActuallyBitrate());

        media.requestMethod(new YCMediaRequest.YCStopPublishVideo());
        awaitCamera("record stopped");
        // Stopping publishing sets the reported bitrate back to 0.
        assertEquals(0, media.getActuallyBitrate());
        media.requestMethod(new YCMediaRequest.YCStopCamera());
        awaitCamera("stopped");
    }

    @Test
    public void encodedVideoRequestsRunAsVideoRequests() throws Exception {
        start();
        media.requestMethod(new YCMediaRequest.YCStartEncodedVideoLive(7, 0, 640, 480, 15, 800));
        // The pushed bytes come between the start and stop of encoded video live.
        media.requestMethod(new YCMediaRequest.YCPushEncodedVideoData(new byte[] {0, 0, 0, 1, 103}, 5, 40, 0, 1, 0));
        media.requestMethod(new YCMediaRequest.YCStopEncodedVideoLive(7));
        // The stop line is awaited first, so all three requests have run before the log is
        // checked.
        awaitLog("YCMedia stop encoded video live.");
        assertTrue(logged("YCMedia start encoded video live."));
        // No audio start line shows the start request ran as a video request.
        assertFalse(logged("YCMedia start encoded audio live."));
    }

    @Test
    public void serverRecordIsRequestedAndItsResultReachesTheApp() throws Exception {
        start();
        media.requestMethod(new YCMediaRequest.YCStartServerRecord(1, "biz-9", new HashSet<Integer>(Arrays.asList(42, 43))));
        // Event 149's fields in order: appId 7, then the business id and the program id as
        // 32-bit-length byte strings; the result arrives as message 121.
        session().handleMediaEvent(149, event(149, p -> {
            p.pushInt(7);
            p.pushBytes32("biz-9".getBytes(StandardCharsets.UTF_8));
            p.pushBytes32("prog-1".getBytes(StandardCharsets.UTF_8));
        }));
        YCMessage.ServerRecodRes res = (YCMessage.ServerRecodRes) awaitMsg(121).obj;
        assertEquals(7, res.appId);
        assertEquals("biz-9", res.businessId);
        assertEquals("prog-1", res.programId);
        media.requestMethod(new YCMediaRequest.YCStopServerRecord());
    }

    @Test
    public void serverRecordWithNoUidsReachesTheEngine() throws Exception {
        start();
        media.requestMethod(new YCMediaRequest.YCStartServerRecord(1, "biz-9", new HashSet<Integer>()));
        // An empty uid set still reaches the engine, as an empty int array in the payload
        // MediaInvoke builds.
        awaitInvoke(MediaInvoke.startVideoRecordInfo(0, "biz-9".getBytes(), 1, new int[0]));
    }

    @Test
    public void chatTextGoesOutAndTextFromTheEngineArrivesAsMessage302() throws Exception {
        start();
        media.requestMethod(new YCMediaRequest.YCSendChatText("hi", 0xff0000, 20));
        final byte[] text = "hello".getBytes(StandardCharsets.UTF_16LE);
        // Event 133 holds a count of 2 and then, per uid 42 and 43, the uid, 1000, the colour, the
        // size 20 and the UTF-16LE text.
        session().handleMediaEvent(133, event(133, p -> {
            p.pushInt(2);
            for (int uid = 42; uid <= 43; uid++) {
                p.pushInt(uid);
                p.pushInt(1000);
                p.pushInt(0xff0000);
                p.pushInt(20);
                p.pushBytes32(text);
            }
        }));
        YCMessage.ChatText first = (YCMessage.ChatText) awaitMsg(302).obj;
        // Each entry becomes its own message 302, taken in order by the two awaitMsg calls.
        YCMessage.ChatText second = (YCMessage.ChatText) awaitMsg(302).obj;
        assertEquals(42, first.uid);
        assertEquals(43, second.uid);
        assertEquals(0xff0000, first.color);
        assertEquals("hello", new String(first.text, StandardCharsets.UTF_16LE));
    }

    @Test
    public void engineEventsReachTheAppAsMessages() throws Exception {
        start();
        ChannelSession session = session();
        // Event 127 carries sid 1000, subSid 1001 and state 1, arriving as message 301.
        session.handleMediaEvent(127, event(127, p -> {
            p.pushInt(1000);
            p.pushInt(1001);
            p.pushInt(1);
        }));
        YCMessage.MediaSdkReadyInfo ready = (YCMessage.MediaSdkReadyInfo) awaitMsg(301).obj;
        assertEquals(1000, ready.sid);
        assertEquals(1001, ready.subSid);
        assertEquals(1, ready.state);

        // Event 109 carries two 64-bit ids, publish id 3 and state 1, arriving as message 102; the
        // ids exceed an int's range.
        session.handleMediaEvent(109, event(109, p -> {
            p.pushInt64(5000000001L);
            p.pushInt64(5000000002L);
            p.pushInt(3);
            p.pushInt(1);
        }));
        YCMessage.VideoStreamInfo stream = (YCMessage.VideoStreamInfo) awaitMsg(102).obj;
        assertEquals(1, stream.state);
        assertEquals(5000000001L, stream.userGroupId);
        assertEquals(5000000002L, stream.streamId);
        assertEquals(3, stream.publishId);

        // Event 105 carries only uid 42; the message 202 that results reports state 1.
        session.handleMediaEvent(105, event(105, p -> p.pushInt(42)));
        YCMessage.AudioSpeakerInfo speaker = (YCMessage.AudioSpeakerInfo) awaitMsg(202).obj;
        assertEquals(42, speaker.uid);
        assertEquals(1, speaker.state);

        // Inner command 2: the engine asks for the mic to be closed, then tells the app.
        session.handleMediaEvent(147, event(147, p -> p.pushInt(2)));
        assertEquals(2, awaitMicState());
        // The inner command reaches the app as message 300 after the mic state message.
        assertEquals(2, ((YCMessage.MediaInnerCommandInfo) awaitMsg(300).obj).command);
    }

    @Test
    public void mediaAndSignallingTalkThroughIProtoMgr() throws Exception {
        start();
        // Event 113 carries module 0, message id 77 and a payload, and is passed to signalling as
        // the log line shows.
        session().handleMediaEvent(113, event(113, p -> {
            p.pushInt(0);
            p.pushInt(77);
            p.pushBytes32(new byte[] {9, 8});
        }));
        awaitLog("[callBack] mediaToSignal module: 0 msgId: 77");

        YYHandlerMgr signal = YYHandlerMgr.instance();
        SigBinFmtEvent.SigBinSrvNameData alloc = new SigBinFmtEvent.SigBinSrvNameData();
        alloc.srvName = "ycVideoAlloc";
        alloc.innerUri = 5;
        alloc.binPayload = new byte[] {1};
        // Each notify2UIThreadWithMsgId call sends a signalling event of the given id into the
        // media side, which logs what it got.
        signal.notify2UIThreadWithMsgId(2, alloc);
        awaitLog("[call] signal2Media, uri:5 binPayload.size=1");

        SigBinFmtEvent.SigBinUnicastMsg unicast = new SigBinFmtEvent.SigBinUnicastMsg();
        unicast.svcType = 1;
        unicast.innerUri = 6;
        unicast.binPayload = new byte[] {2};
        signal.notify2UIThreadWithMsgId(4, unicast);
        awaitLog("[signal] unicast evtType:4,svcType:1,innerUri:6");

        SigBinFmtEvent.UserBroadcastMsg broadcast = new SigBinFmtEvent.UserBroadcastMsg();
        broadcast.from = 42;
        broadcast.topSid = 1000;
        broadcast.binPayload = new byte[] {3};
        signal.notify2UIThreadWithMsgId(5, broadcast);
        awaitLog("[signal] userbroadcast evtType:5,svcType:0,from:42,sid:1000");

        MediaEvent.METMedia2SignalPing ping = new MediaEvent.METMedia2SignalPing();
        ping.stamp = 31;
        MshBuffer buffer = new MshBuffer(64, MediaByteBufferPool.get());
        SigBinFmtEvent.ProtoPingSdkWithDataBinRes pong = new SigBinFmtEvent.ProtoPingSdkWithDataBinRes();
        // The ping's own marshalled bytes become the pong's payload so the stamp 31 can be read
        // back from it.
        pong.binPayload = ping.HPmarshall(buffer);
        buffer.freeBuffer();
        pong.javaRecvReqTime = 100;
        pong.cppRecvTime = 101;
        pong.javaRecvResTime = 102;
        signal.notify2UIThreadWithMsgId(6, pong);
        awaitLog("[call] onPingSdkRes stamp 31 signalJavaRecvReqStamp 100 signalCppRecvSReqtamp 101 signalJavaRecvRspStamp 102");
    }

    @Test
    public void engineTasksRunUnlessCancelled() throws Exception {
        start();
        // Debug logging is on while the tasks run and off at the end, as YCLog's flag is static.
        YCLog.setDebug(true);
        MediaInterface mi = MediaInterface.getInstance();
        // putToQueue is private, so engineCalls reaches it by reflection, as the engine would call
        // it.
        engineCalls(MediaInterface.class, mi, "putToQueue", 11L, 0, 0, 0, 0);
        await("task 11", () -> EngineProbe.lastTaskRun() == 11);

        // Task 12 is cancelled before it is queued; the cancellation still holds when 12 arrives
        // after 13.
        engineCalls(MediaInterface.class, mi, "cancelTask", 12L);
        engineCalls(MediaInterface.class, mi, "putToQueue", 13L, 0, 0, 0, 0);
        engineCalls(MediaInterface.class, mi, "putToQueue", 12L, 0, 0, 0, 0);
        awaitLog("Task 12 has been canceled");
        // 13 stays the last task run because 12 was skipped.
        assertEquals(13, EngineProbe.lastTaskRun());

        // putToExecutor takes one argument fewer than putToQueue.
        engineCalls(MediaInterface.class, mi, "putToExecutor", 14L, 0, 0, 0);
        await("task 14", () -> EngineProbe.lastTaskRun() == 14);
        YCLog.setDebug(false);
    }

    @Test
    public void audioIsMutedWhenTheChannelVoiceIsOff() throws Exception {
        // Before init the audio reads as muted.
        assertTrue(media.isAudioMuted());
        start();
        assertFalse(media.isAudioMuted());
        media.requestMethod(new YCMediaRequest.YCMuteAudio(true));
        await("muted", () -> media.isAudioMuted());
        media.requestMethod(new YCMediaRequest.YCMuteAudio(false));
        await("unmuted", () -> !media.isAudioMuted());
    }

    @Test
    public void appStateReachesTheEngine() throws Exception {
        start();
        media.requestMethod(new YCMediaRequest.YCAppBackgroud(true));
        awaitLog("[call] YCMedia.onAppBackground true");
        media.requestMethod(new YCMediaRequest.YCAppBackgroud(false));
        awaitLog("[call] YCMedia.onAppBackground false");
        // The request must reach a live media interface rather than log that it is missing.
        assertFalse(logged("mMediaInterface is null"));
    }

    /** Waits until the engine got this invoke, as the project's own marshaller makes its payload. */
    private static void awaitInvoke(final MediaInvoke.MediaInvokeEvent expected) {
        // lastInvoke gives the latest payload for that event type; until it matches the expected
        // bytes, the wait goes on.
        await("invoke " + expected.evtType, () -> Arrays.equals(expected.data, EngineProbe.lastInvoke(expected.evtType)));
    }

    @Test
    public void configsTokenAndNetworkStateReachTheEngine() throws Exception {
        start();
        media.requestMethod(new YCMediaRequest.YCSetConfigs(7, Collections.singletonMap(3001, 5)));
        // The config is read back through the session once the request has run.
        await("config read back", () -> session().getCommonConfig(3001) == 5);

        byte[] token = {4, 5, 6};
        media.requestMethod(new YCMediaRequest.YCUpdateToken(token));
        awaitInvoke(MediaInvoke.updateTokenInfo(token));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast makes the SDK tell the engine of a network change, expected
        // with value 0 for this Wi-Fi state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitInvoke(MediaInvoke.onNetworkStateChangeInfo(0));
    }

    @Test
    public void muteByUidSpeakerVolumeAndLoudspeakerReachTheEngine() throws Exception {
        start();
        media.requestMethod(new YCMediaRequest.YCMuteAudioByUid(42, 0));
        // Mute value 0 for uid 42 becomes channel voice switched off (false) for that uid.
        awaitInvoke(MediaInvoke.switchChannelVoiceByUidInfo(42, false));

        assertEquals(100, media.getSpeakerVolumeRange());
        assertTrue(media.adjustSystemVol(60));
        // 101 lies above the range of 100 and is refused, so the volume stays 60.
        assertFalse(media.adjustSystemVol(101));
        assertEquals(60, session().getSpeakerVolume());

        assertTrue(media.setLoudspeakerStatus(true));
        assertTrue(session().getLoudspeakerStatus());
    }

    @Test
    public void audioDiagnoseGoesOutAndItsResultArrivesAsMessage304() throws Exception {
        start();
        media.requestMethod(new YCMediaRequest.YCAudioDiagnose(3));
        awaitInvoke(MediaInvoke.diagnoseAudioIssueInfo(3));

        // Event 162 carries a map from byte keys to int values, which arrives unchanged as message
        // 304.
        session().handleMediaEvent(162, event(162, p -> p.pushMap(Collections.singletonMap((byte) 1, 7), Integer.class)));
        YCMessage.AudioDiagnoseResInfo res = (YCMessage.AudioDiagnoseResInfo) awaitMsg(304).obj;
        assertEquals(Collections.singletonMap((byte) 1, 7), res.mapDiagnoseRes);
    }

    @Test
    public void audioEffectsReachTheEngineWithTheirValues() throws Exception {
        start();
        media.SetPlayBackModeOn(true);
        media.EnableReverb(true);
        media.EnableVoiceChanger(true);
        media.SetVirtualMicVolume(80);
        media.SetReverbMode(2);
        media.SetVoiceChangeSemitone(-3);
        // EngineProbe reports the six effect values in the order they were set, with the three
        // switches as 1.
        assertArrayEquals(new int[] {1, 1, 1, 80, 2, -3}, EngineProbe.audioEffects());
        assertTrue(media.StartAudioSaver(tmp.getRoot().getPath()));
        assertTrue(media.StopAudioSaver());
    }

    @Test
    public void ownAudioPushedReachesTheEngine() throws Exception {
        start();
        byte[] frame = {1, 2, 3, 4};
        media.requestMethod(new YCMediaRequest.YCStartEncodedAudioLive(2, 44100));
        // Each push is checked against the payload MediaInvoke builds from the same values, so
        // argument order matters.
        media.requestMethod(new YCMediaRequest.YCPushEncodedAudioData(frame, 4, 9, 40));
        awaitInvoke(MediaInvoke.pushEncodedAudioData(9, 40, frame));
        media.requestMethod(new YCMediaRequest.YCPushPcmAudioData(frame, 4, 1, 60, 1));
        awaitInvoke(MediaInvoke.pushPcmAudioData(60, 1, frame, 1));
        media.requestMethod(new YCMediaRequest.YCPushOuterAudioData(frame, 4, 48000, 2, 1));
        awaitInvoke(MediaInvoke.pushOuterAudioData(frame, 1, 48000, 2));
        // The stop line is awaited so the pushes have run before teardown.
        media.requestMethod(new YCMediaRequest.YCStopEncodedAudioLive());
        awaitLog("YCMedia stop encoded audio live.");
    }

    @Test
    public void beforeInitRequestsAndQueriesAreRefused() throws Exception {
        // Before init, requests return false and the bitrate query returns -1.
        assertFalse(media.requestMethod(new YCMediaRequest.YCStartCamera(0)));
        assertEquals(-1, media.getActuallyBitrate());
        assertFalse(media.ConnectMic());
        assertFalse(media.detectMicPermission());
        assertFalse(media.isCameraStarted());
    }

    @Test
    public void aFailedNativeInitIsReportedInMessage161() throws Exception {
        // A plain file where a folder is expected makes the native init fail.
        File notAFolder = tmp.newFile("log");
        // init is accepted, but message 161 reports failure and the library stays unloaded.
        assertFalse(start(notAFolder.getPath()));
        assertFalse(MediaInterface.isLibraryLoaded());
        // With a null log path, init itself returns false.
        assertFalse(media.init(RuntimeEnvironment.getApplication(), IProtoMgr.instance(), null));
    }
}
