/*
 * Runs a dedicated GL thread that takes camera frames through a SurfaceTexture bound to an
 * external OES texture. It passes each frame through a GPUImage filter at the output size, then
 * draws the filtered texture into a preview window surface, letterboxed. The outer class's public
 * methods run on the caller's thread and mostly post messages to RenderHandler, which dispatches
 * them on the render thread's Looper; most return false or do nothing until startRenderThread has
 * set mThreadReady. Filtered frames leave in one of two ways: in hardware mode the last filtered
 * texture goes to TextureMovieEncoder on encodeFrame; in software mode RGBA pixels are read back,
 * converted to YUV natively, and held one frame at a time for getPreviewData. Screenshots and
 * release hand off between threads with wait/notify on shared lock objects, each bounded by a
 * timeout.
 */
package com.zalsaza.live.gpuimage.adapter;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.zalsaza.live.ChannelSession;
import com.zalsaza.live.YCConstant;
import com.zalsaza.live.gles.EglCore;
import com.zalsaza.live.gles.GlUtil;
import com.zalsaza.live.gles.OffscreenSurface;
import com.zalsaza.live.gles.WindowSurface;
import com.zalsaza.live.utils.FpsCounter;
import com.zalsaza.live.utils.VideoSizeUtils;
import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.CameraClient;
import com.zalsaza.live.video.PureHardEncodeWay;
import com.zalsaza.live.video.TextureMovieEncoder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import yc.co.cyberagent.android.gpuimage.GPUImageFilter;
import yc.co.cyberagent.android.gpuimage.Rotation;

/**
 * Owns the render thread's lifecycle and is the only entry point for callers; the fields below are
 * set on the caller thread and read by the render thread when it builds its GL objects.
 */
public class DoublescreenRender {
    private static final String TAG = "OffscreenRender";

    private Handler mCallerThreadHandler;

    /**
     * Held weakly; each use fetches the host and checks it for null before calling it.
     */
    private WeakReference<CameraClient> mWeakHost;

    private int mPreviewWitdh;
    private int mPreviewHeight;
    private int mOutWitdh;
    private int mOutHeight;
    private int mDegrees; // 摄像机输出图像的绝对方向
    private boolean mIsFrontCam;
    /**
     * Clockwise form of the rotation computed in setOutPicParm.
     */
    private int mCalibrate;
    private Rotation mRotation;
    private RenderThread mRenderThread;
    private GPUImageFilter mCurFilter;
    /**
     * Shared with the render thread, which counts one tick per camera frame and reports the rate
     * to the host whenever comeOne returns true.
     */
    FpsCounter mFpsCounter;
    /*
     * 软编时从GPU读取RGBA数据再转换成YUV，硬编时直接把纹理交给编码器
     */
    boolean mUseHardwareEncode = false;


    /**
     * Handed to the encoder when hardware encoding starts in RenderThread.run.
     */
    PureHardEncodeWay.OnHardEncodeWaySyncListener mListener;
    /**
     * Supplies the encode size for OnPreviewSizeChanged and the full encoder setup in
     * RenderThread.run.
     */
    TextureMovieEncoder.VideoConfig mVideoConfig;

    // 启动线程并等待其就绪后置为true,release时置为false。
    private AtomicBoolean mThreadReady;

    /**
     * release waits on this for at most 500 ms; the render thread notifies it as the last step of
     * run, after GL and EGL teardown.
     */
    final Object mReleaseNotify = new Object();

    /**
     * Written by the render thread and read by getPreviewScreenshot; it stays null until a
     * screenshot has been captured, and otherwise holds the most recent one.
     */
    private Bitmap mScreenShot;
    private final Object mScreenShotLock = new Object();
    /**
     * Set by getPreviewScreenshot and cleared by the next drawn frame, so a single request yields
     * exactly one readback.
     */
    private AtomicBoolean mIsNeedScreenShot;
    /**
     * Only 90, 180 and 270 add a rotation to the hardware-encode transform in run; any other value
     * keeps the base flip alone.
     */
    private int mEncodeRotation = 0;

    /**
     * Only stores configuration; no thread, EGL context or texture exists until a surface arrives
     * through handleSurfaceTextureAvailable or handleSurfaceAvailable. Output defaults to 480x320
     * with an unmodified GPUImageFilter.
     */
    public DoublescreenRender(Handler mainHander, CameraClient host, int degrees,
        PureHardEncodeWay.OnHardEncodeWaySyncListener listener,
        TextureMovieEncoder.VideoConfig config, boolean useHardEncodeWay,
        int encodeRotation) {
        mRotation = Rotation.NORMAL;
        mOutWitdh = 480;
        mOutHeight = 320;
        mRenderThread = null;
        mCurFilter = new GPUImageFilter();

        mFpsCounter = new FpsCounter();
        mThreadReady = new AtomicBoolean(false);
        mIsNeedScreenShot = new AtomicBoolean(false);
        mCallerThreadHandler = mainHander;
        mWeakHost = new WeakReference<>(host);
        mDegrees = degrees;

        mUseHardwareEncode = useHardEncodeWay;
        mVideoConfig = config;
        mListener = listener;
        mEncodeRotation = encodeRotation;
    }

    /**
     * Packs the arguments into a WaterMark and posts it, so the encoder applies it later on the
     * render thread. The byte array goes into the message without being copied. Returns false
     * without posting while the thread is not ready.
     */
    public boolean setVideoWaterMarkRGBA32WithOrigin(byte[] data, int width, int height,
            int offsetx , int offsety , YCConstant.WaterMarkOrigin origin) {

        if (!mThreadReady.get()) {
            return false;
        }
        TextureMovieEncoder.WaterMark wk = new TextureMovieEncoder.WaterMark();

        wk.height = height;
        wk.width = width;
        wk.rgba32data = data;
        wk.offsetx = offsetx;
        wk.offsety = offsety;
        wk.origin = origin;
        mRenderThread.getHandler().sendMessage(
                mRenderThread.getHandler().obtainMessage(RenderHandler.MSG_SET_WATERMARK, wk));
        return true;
    }

    /*
     * 通知RENDER线程设置水印
     */
    public boolean setVideoWaterMark(TextureMovieEncoder.WaterMark data) {

        if (!mThreadReady.get()) {
            return false;
        }
        mRenderThread.getHandler().sendMessage(
                mRenderThread.getHandler().obtainMessage(RenderHandler.MSG_SET_WATERMARK, data));
        return true;
    }

    /**
     * 通知RENDER线程更改编码码率。
     * 
     * @param bitrate
     *            更改目标的码率(单位 kbps)
     */
    public boolean setBitrate(int bitrate) {
        boolean result = false;
        if (mThreadReady.get()) {
            // The bitrate travels in arg1; the render thread passes it straight to the encoder.
            mRenderThread.getHandler().sendMessage(
                    mRenderThread.getHandler().obtainMessage(RenderHandler.MSG_DYNAMIC_BITRATE,
                            bitrate, 0, null));
            result = true;
        }
        return result;
    }

    /**
     * Waits up to 2 s for the render thread to capture its next drawn frame. If no frame is drawn
     * in time, it returns whatever screenshot was captured before, which may be null. When the
     * thread is not running, it returns the previous screenshot at once.
     */
    public Bitmap getPreviewScreenshot() {
        if (!mThreadReady.get()) {
            return mScreenShot;
        }
        // Asked while holding the lock the render thread takes to notify, so the notify cannot
        // come before this wait begins.
        synchronized (mScreenShotLock) {
            mIsNeedScreenShot.set(true);
            try {
                mScreenShotLock.wait(2 * 1000);
            } catch (Throwable e) {
                YCLog.error(this, e.getMessage());
            }
        }
        return mScreenShot;
    }

    /**
     * Blocks until the render thread is running, then posts the surface; the render thread wraps
     * it in a window surface and creates the camera texture.
     */
    public void handleSurfaceTextureAvailable(SurfaceTexture sf, int width, int hight) {
        startRenderThread();
        mRenderThread.getHandler().handleSurfaceTextureAvailable(sf, width, hight);
    }

    public void handleSurfaceAvailable(Surface sf, int width, int hight) {
        startRenderThread();
        mRenderThread.getHandler().handleSurfaceAvailable(sf, width, hight);
    }

    /**
     * 获取软编用的YUV数据，数据未更新时返回false。
     */
    public boolean getPreviewData(byte data[]) {
        // Returns true only when a converted YUV frame is waiting and data holds at least
        // width*height*3/2 bytes of the output size, for example 230400 bytes at 480x320.
        if (mThreadReady.get()) {
            return mRenderThread.getPreviewData(data);
        }
        return false;
    }

    /**
     * The render thread drops this request if no new frame has been drawn since the last encode.
     */
    public boolean encodeFrame() {
        if (!mThreadReady.get()) {
            return false;
        }
        mRenderThread.getHandler().sendMessage(
                mRenderThread.getHandler().obtainMessage(RenderHandler.MSG_ENCODE_FRAME));
        return true;
    }

    /**
     * Blocks the caller until run has created its handler and, in hardware mode, started the
     * encoder. mThreadReady is set only afterwards, so the posting methods never see a null
     * handler. Calls made while the thread is running do nothing.
     */
    private void startRenderThread() {
        if (!mThreadReady.get()) {
            mRenderThread = new RenderThread();
            mRenderThread.setName("Offscreen render");
            mRenderThread.start();
            mRenderThread.waitUntilReady();
            mThreadReady.set(true);
        }
    }

    /**
     * Called on the render thread once the camera texture exists; the host receives the
     * SurfaceTexture to use as the camera's output. If the host has been collected, it only logs.
     */
    public void onGPUTextureSurfaceAvaliable(SurfaceTexture sf) {
        CameraClient client = mWeakHost.get();
        if (null == client) {
            Log.d(TAG, "##################");
        } else {
            client.setCameraST(sf);
        }
    }

    /**
     * A null filter is ignored. The filter is stored even before the thread starts, so
     * createRender picks it up; once the thread is running it is also posted, and the render
     * thread swaps it into the renderer.
     */
    public void setParm(GPUImageFilter type, int value) {
        if (null != type) {
            mCurFilter = type;
            if (mThreadReady.get()) {
                mRenderThread.getHandler().setParm(mCurFilter, value);
            }
        }
    }

    /**
     * Writes the render thread's fields directly from the calling thread instead of posting. The
     * encode size is fitted into the surface by CalcFitSize, and frameAvailable uses the result as
     * the preview viewport on its next frame. Does nothing before the thread starts.
     */
    public void OnPreviewSizeChanged(int width, int height, YCConstant.ScaleMode mode) {
        if (!mThreadReady.get()) {
            return;
        }
        mRenderThread.surfaceWidth = width;
        mRenderThread.surfaceHeight = height;
        VideoSizeUtils.Size si = VideoSizeUtils.CalcFitSize(mVideoConfig.mEncodeWidth,
                mVideoConfig.mEncodeHeight, width, height, mode);
        mRenderThread.mViewX = si.x;
        mRenderThread.mViewY = si.y;
        mRenderThread.mViewWidth = si.width;
        mRenderThread.mViewHeight = si.height;
    }

    /**
     * Must be called before the surface arrives, because doStartCameraAndReadyOffscreen passes
     * these values to the renderer only once.
     */
    public void setPrevPicSize(int width, int height) {
        mPreviewWitdh = width;
        mPreviewHeight = height;
    }

    /**
     * Output size must be set before the surface arrives: pixelBuf and the renderer's surface size
     * are fixed from it in doStartCameraAndReadyOffscreen.
     */
    public void setOutPicParm(int out_w, int out_h, boolean frontCam, int rotation) {

        mOutWitdh = out_w;
        mOutHeight = out_h;
        mIsFrontCam = frontCam;
        int result;
        if (mIsFrontCam) {
            result = (mDegrees + rotation) % 360;
            result = (360 - result) % 360;

        } else {
            result = (rotation - mDegrees + 360) % 360;
        }

        // Back camera with mDegrees 90 and rotation 0 gives (0-90+360)%360 = 270, then
        // (270+270)%360 = 180, so mCalibrate is 180. Front camera with mDegrees 270 gives
        // (360-270)%360 = 90, then 0, so mCalibrate is 360.
        result = (result + 270) % 360;
        mCalibrate = 360 - result; // 转换逆时针旋转为顺时针旋转。

        mRotation = Rotation.fromInt(result);

        if (mDegrees == 0) {
            mRotation = Rotation.NORMAL;
        }
        mRotation = Rotation.NORMAL;
    }

    /**
     * Posts without checking mThreadReady, so it requires a surface to have started the render
     * thread first.
     */
    public void startRecored(int enable, File file) {
        mRenderThread.getHandler().startRecord(enable, file);
    }

    /**
     * Pending messages are removed so queued frames and encodes do not run, and the flag is
     * cleared first so new calls return early. Shutdown is posted while mReleaseNotify is held, so
     * the render thread's notifyAll cannot come before this wait starts. The wait is capped at 500
     * ms, so this can return before teardown finishes.
     */
    public void release() {
        YCLog.info(this, "releaseOrder DoublescreenRender.release timestamp = "
                + System.currentTimeMillis()
                + ", threadId = "
                + Thread.currentThread().getId());
        mCallerThreadHandler = null;
        if (mThreadReady.get()) {
            mRenderThread.getHandler().removeCallbacksAndMessages(null);
            mThreadReady.set(false);
            synchronized (mReleaseNotify) {
                try {
                    mRenderThread.getHandler().sendShutdown();
                    mReleaseNotify.wait(500);
                } catch (Throwable e) {
                    YCLog.error(this, "mReleaseNotify.wait error");
                }
            }
        }
    }

    /**
     * Bridges caller-thread requests to the render thread; every public method only posts a
     * message, and handleMessage runs them on the render thread's Looper.
     */
    private static class RenderHandler extends Handler {
        private static final int MSG_SURFACETEXTURE_AVAIL = 0;
        private static final int MSG_SET_PARM = 1;
        private static final int MSG_DO_FRAME = 2;
        private static final int MSG_START_CAM = 3;
        private static final int MSG_SHUTDOWN = 4;
        private static final int MSG_START_REC = 5;
        private static final int MSG_SET_WATERMARK = 6;
        private static final int MSG_DYNAMIC_BITRATE = 7;
        private static final int MSG_ENCODE_FRAME = 8;
        private static final int MSG_SURFACE_AVAIL = 9;

        // This shouldn't need to be a weak ref, since we'll go away when the
        // Looper quits,
        // but no real harm in it.
        private WeakReference<RenderThread> mWeakRenderThread;

        public RenderHandler(RenderThread rt) {
            mWeakRenderThread = new WeakReference<>(rt);
        }

        /**
         * Sends the "surface texture available" message.
         */
        public void handleSurfaceTextureAvailable(SurfaceTexture holder, int width, int height) {
            sendMessage(obtainMessage(MSG_SURFACETEXTURE_AVAIL, width, height, holder));
        }

        /**
         * Sends the "surface available" message.
         */
        public void handleSurfaceAvailable(Surface holder, int width, int height) {
            sendMessage(obtainMessage(MSG_SURFACE_AVAIL, width, height, holder));
        }

        public void setParm(GPUImageFilter type, int value) {
            sendMessage(obtainMessage(MSG_SET_PARM, value, 0, type));
        }

        /**
         * Sends the "frame available" message.
         */
        public void sendFrameAvailable(long timestamp) {
            // Splits the 64-bit value across the two int arguments; 1000 becomes arg1 0 and arg2
            // 1000.
            sendMessage(obtainMessage(MSG_DO_FRAME, (int) (timestamp >> 32), (int) timestamp));
        }

        public void handleCameraOpen(Camera ca) {
            sendMessage(obtainMessage(MSG_START_CAM, ca));
        }

        /**
         * Sends the "shutdown" message, which tells the render thread to exit.
         */
        public void sendShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        public void startRecord(int enable, File file) {
            sendMessage(obtainMessage(MSG_START_REC, enable, 0, file));
        }

        @Override
        // runs on RenderThread
        public void handleMessage(Message msg) {
            int what = msg.what;

            RenderThread renderThread = mWeakRenderThread.get();
            if (renderThread == null) {
                Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_SURFACETEXTURE_AVAIL:
                    renderThread.surfaceChanged(msg.arg1, msg.arg2, (SurfaceTexture) msg.obj);
                    break;
                case MSG_SURFACE_AVAIL:
                    renderThread.surfaceChanged(msg.arg1, msg.arg2, (Surface) msg.obj);
                    break;
                case MSG_SET_PARM:
                    renderThread.setParm((GPUImageFilter) msg.obj, msg.arg1);
                    break;
                case MSG_DO_FRAME:
                    // The low half is masked because casting it back to long sign-extends it: an
                    // arg2 of -2147483648 must become 2147483648 again.
                    long timestamp = (((long) msg.arg1) << 32)
                            | (((long) msg.arg2) & 0xffffffffL);
                    renderThread.frameAvailable(timestamp);
                    break;
                case MSG_SHUTDOWN:
                    renderThread.shutdown();
                    break;
                case MSG_START_REC:
                    renderThread.startRecord(msg.arg1, (File) msg.obj);
                    break;
                case MSG_SET_WATERMARK:
                    TextureMovieEncoder.WaterMark wk = (TextureMovieEncoder.WaterMark) msg.obj;
                    // The watermark goes to the encoder on this thread, where the encoder also
                    // runs.
                    renderThread.mMovieEncoder.handleSetVideoWaterMarkRGBA32WithOrigin(
                            wk.rgba32data, wk.width, wk.height, wk.offsetx, wk.offsety, wk.origin);
                    break;
                case MSG_DYNAMIC_BITRATE:
                    renderThread.mMovieEncoder.handleSetBitrate(msg.arg1);
                    break;
                case MSG_ENCODE_FRAME:
                    renderThread.encodeFrame();
                    break;
                default:
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }


    /**
     * Converts a width*height RGBA array into the YUV array, which the caller sizes as
     * width*height*3/2 bytes.
     */
    public static native void RBGAtoYUV(byte[] rgb, int width, int height, byte[] yuv);


    /**
     * Owns the EGL context; every GL call in this class happens on this thread, inside its message
     * handlers or in run.
     */
    private class RenderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {
        /**
         * mStartLock and mReady form the startup handshake between run and waitUntilReady.
         */
        private Object mStartLock = new Object();
        private boolean mReady = false;

        /**
         * Volatile because run assigns it on this thread while callers read it after
         * waitUntilReady returns.
         */
        private volatile RenderHandler mHandler;

        // 视频摄像头的纹理
        private int mCameraTextureID;
        private SurfaceTexture mCameraTexture = null;

        private OffscreenSurface mOffscreenSurface;

        // 显示Render output的surface，摄像头视频显示面
        private WindowSurface mPreviewTextureWindow;

        // mIsFilteredTextureDirty被标记为false后表示一帧操作完成，可以执行读帧或者编码操作了。
        private boolean mIsFilteredTextureDirty = true;

        /**
         * Started only in hardware mode, inside run, before the thread reports itself ready.
         */
        public TextureMovieEncoder mMovieEncoder = new TextureMovieEncoder();

        /**
         * Identity matrix used as the starting point when run builds mTransform.
         */
        final float[] mSrcTransform =  {
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
        };

        /**
         * Built once in run for hardware encoding and sent with every encoded frame.
         */
        final float[] mTransform  =  {
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
        };

        /**
         * Set from the SurfaceTexture's own timestamp for each frame and passed to the encoder.
         */
        long mCurrentTimestamp = 0;

        /**
         * Stamped per drawn frame from ChannelSession; encodeFrame compares it with
         * mPreviousTickCount.
         */
        long mCurrentTickCount = 0;

        // 上次编码帧的tick count，用于避免同一帧重复编码。
        long mPreviousTickCount = 0;

        /**
         * Guards mYUVBuffer and mRecodeDataUpdate, which the render thread fills and the caller
         * drains through getPreviewData.
         */
        private Object mPreviewDataLock = new Object();
        private ByteBuffer mYUVBuffer;
        /**
         * Holds width*height*4 RGBA bytes of the output size, for example 614400 at 480x320; it is
         * shared by the screenshot and the software-encode readbacks.
         */
        ByteBuffer pixelBuf;
        /**
         * True while a converted YUV frame is waiting to be taken; while it is set, new frames are
         * not converted.
         */
        private boolean mRecodeDataUpdate = false;

        // 相机纹理的变换矩阵
        private final float[] mSTMatrix = new float[16];

        /**
         * Set by shutdown; the message handlers check it and return early.
         */
        private boolean mShutdown = false;
        private RectSpirit2d mFullScreen; // 缓存一个实例避免每次都创建铺屏矩形

        /**
         * mViewX through mViewHeight are the letterbox viewport for the preview draw. They stay 0
         * until OnPreviewSizeChanged sets them.
         */
        private int mViewX;

        private int mViewY;

        private int mViewWidth;

        private int mViewHeight;

        /**
         * -1 means the size has not been set yet; only the first surfaceChanged fills it, and
         * OnPreviewSizeChanged can overwrite it.
         */
        private int surfaceWidth = -1;

        private int surfaceHeight = -1;

        private GPUImageRendererWraper mRender;

        private boolean mRecordingEnabled = false;

        private EglCore mEglCore;
        private File mOutputFile;
        private SurfaceTexture mTextureViewSurfaceTexture;

        /**
         * Front camera gets ROTATION_180 with both flags false; back camera gets NORMAL with only
         * the third argument true.
         */
        public void createRender(int textureID) {
            mRender = new GPUImageRendererWraper(mCurFilter, textureID);
            if (mIsFrontCam) {
                mRender.setRotation(Rotation.ROTATION_180, false, false);
            } else {
                mRender.setRotation(Rotation.NORMAL, false, true);
            }
        }

        /**
         * Looper.prepare must come before the handler is created so the handler binds to this
         * thread. In hardware mode the encoder is started before mReady is signalled, so
         * startRenderThread does not return until it is running. After the loop ends, teardown
         * runs in reverse order and ends by waking release.
         */
        @Override
        public void run() {
            Looper.prepare();
            mHandler = new RenderHandler(this);

            mEglCore = new EglCore(null, 0);
            if (mUseHardwareEncode) {
                // These three steps map texture coordinates (x, y) to (x, 1 - y), a vertical flip;
                // for example (0.2, 0.3) becomes (0.2, 0.7).
                Matrix.rotateM(mTransform, 0, this.mSrcTransform, 0, 180.0f, 0.0f, 0.0f, 1.0f);
                Matrix.rotateM(mTransform, 0, 180.0f, 0.0f, 1.0f, 0.0f);
                Matrix.translateM(mTransform, 0, 0.0f, -1.0f, 0.0f);
                if (mEncodeRotation == 90 || mEncodeRotation == 270) {
                    // Combined with the flip, 90 maps (x, y) to (1 - y, 1 - x) and 270 maps it to
                    // (y, x); the translation after the rotation keeps results inside 0..1.
                    Matrix.rotateM(mTransform, 0, mEncodeRotation, 0.0f, 0.0f, 1.0f);
                    
                    if (mEncodeRotation == 90)
                        Matrix.translateM(mTransform, 0, 0.0f, -1.0f, 0.0f);
                    else
                        Matrix.translateM(mTransform, 0, -1.0f, 0.0f, 0.0f);

                    // 旋转90/270度时编码宽高互换
                    TextureMovieEncoder.VideoConfig reverseConfig = new TextureMovieEncoder.VideoConfig(
                            mVideoConfig.mEncodeHeight,
                            mVideoConfig.mEncodeWidth,
                            mVideoConfig.mPreviewWidth,
                            mVideoConfig.mPreviewHeight,
                            mVideoConfig.mFrameRate,
                            mVideoConfig.mBitRate,
                            mVideoConfig.mCameraFacing);

                    mMovieEncoder.handleStartRecording(mEglCore, reverseConfig, mListener);
                } else {
                    if (mEncodeRotation == 180) {
                        // Combined with the flip, this maps (x, y) to (1 - x, y); for example
                        // (0.2, 0.3) becomes (0.8, 0.3).
                        Matrix.rotateM(mTransform, 0, mEncodeRotation, 0.0f, 0.0f, 1.0f);
                        Matrix.translateM(mTransform, 0, -1.0f, -1.0f, 0.0f);
                    }

                    mMovieEncoder.handleStartRecording(mEglCore, mVideoConfig, mListener);
                }
            }

            // Released only after the EGL context and encoder exist, so messages posted after
            // waitUntilReady find them in place.
            synchronized (mStartLock) {
                mReady = true;
                mStartLock.notify();
            }
            // Any exception thrown from a message handler ends the loop here, and the teardown
            // below still runs.
            try {
                Looper.loop();
            } catch (Throwable e) {
                YCLog.error(this, "thread killed");
            }
            Log.d(TAG, "looper quit");

            if (mUseHardwareEncode) {
                mMovieEncoder.handleStopRecording();
            }

            releaseGl();
            mEglCore.release();

            // mReady is cleared under the same lock used for startup.
            synchronized (mStartLock) {
                mReady = false;
            }

            // Wakes release(), which may already have stopped waiting after its 500 ms limit.
            synchronized (mReleaseNotify) {
                mReleaseNotify.notifyAll();
            }
        }

        /**
         * Waits until the render thread is ready to receive messages.
         * <p>
         * Call from the UI thread.
         */
        public void waitUntilReady() {
            // Loops on mReady so that a spurious wakeup cannot return early; interrupts are
            // ignored.
            synchronized (mStartLock) {
                while (!mReady) {
                    try {
                        mStartLock.wait();
                    } catch (InterruptedException ie) {
                        /* not expected */
                    }
                }
            }
        }

        /**
         * Shuts everything down.
         */
        private void shutdown() {
            // quit() discards messages still queued, so run continues past Looper.loop straight
            // into teardown.
            Log.d(TAG, "shutdown");
            mShutdown = true;
            Looper.myLooper().quit();
        }

        /**
         * Runs on the caller's thread. It copies the whole YUV array and clears the pending flag
         * so the render thread converts its next frame. A too-small array returns false and leaves
         * the frame pending. Exceptions are logged and reported as false.
         */
        public boolean getPreviewData(byte data[]) {

            try {
                synchronized (mPreviewDataLock) {
                    if (null == mYUVBuffer) {
                        return false;
                    }

                    if (mRecodeDataUpdate) {

                        if (data.length >= mYUVBuffer.array().length) {
                            System.arraycopy(mYUVBuffer.array(), 0, data, 0,
                                    mYUVBuffer.array().length);
                            mRecodeDataUpdate = false;
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("doublerender","getPreviewData exception");
            }

            return false;

        }

        public RenderHandler getHandler() {
            return mHandler;
        }

        /**
         * Prepares GL state. Call on RenderThread.
         */
        private void surfaceChanged(int width, int height, SurfaceTexture tx) {
            Log.d(TAG, "surfaceChanged " + width + "x" + height);
            if (surfaceWidth == -1) {
                surfaceWidth = width;
                surfaceHeight = height;
            }
            mPreviewTextureWindow = new WindowSurface(mEglCore, tx);
            mPreviewTextureWindow.makeCurrent();

            doStartCameraAndReadyOffscreen();

        }

        private void surfaceChanged(int width, int height, Surface tx) {
            Log.d(TAG, "surfaceChanged " + width + "x" + height);
            if (surfaceWidth == -1) {
                surfaceWidth = width;
                surfaceHeight = height;
            }
            mPreviewTextureWindow = new WindowSurface(mEglCore, tx,false);
            mPreviewTextureWindow.makeCurrent();

            doStartCameraAndReadyOffscreen();
        }

        /**
         * Builds the objects that frameAvailable needs, in dependency order: the preview quad, the
         * OES texture, the filter renderer bound to that texture, and the SurfaceTexture over it.
         * The SurfaceTexture is handed to the host, and the frame listener is attached last, after
         * which each camera frame posts MSG_DO_FRAME.
         */
        private void doStartCameraAndReadyOffscreen() {
            mFullScreen = new RectSpirit2d(RectSpirit2d.ProgramType.TEXTURE_2D);
            if (mIsFrontCam) {
                mFullScreen.setTextRotation(0, true, true);
            } else {
                mFullScreen.setTextRotation(0, false, true);
            }

            // 创建SurfaceTexture
            // 提供给Camera，作为预览。
            mCameraTextureID = GlUtil.createTextureObject(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            createRender(mCameraTextureID);
            mCameraTexture = new SurfaceTexture(mCameraTextureID);

            // Heap-allocated so that array() is available for the native conversion and the Bitmap
            // copy.
            pixelBuf = ByteBuffer.allocate(mOutWitdh * mOutHeight * 4);
            pixelBuf.order(ByteOrder.LITTLE_ENDIAN);

            mRender.setImageSize(mPreviewWitdh, mPreviewHeight);
            mRender.onSurfaceChanged(mOutWitdh, mOutHeight);

            DoublescreenRender.this.onGPUTextureSurfaceAvaliable(mCameraTexture);
            mFpsCounter.initCounting(1000 * 5);
            mCameraTexture.setOnFrameAvailableListener(this);

        }


        /**
         * Runs after the loop has ended, while the context is still current, so the deletes reach
         * the right context; makeNothingCurrent comes last so that mEglCore.release can follow.
         */
        private void releaseGl() {

            mCurFilter.destroy();
            if (mPreviewTextureWindow != null) {
                mPreviewTextureWindow.release();
                mPreviewTextureWindow = null;
            }

            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            int[] values = new int[1];

            if (mCameraTexture != null) {
                mCameraTexture.release();
                mCameraTexture = null;
            }

            // Deletes only an ID that was created; resetting it to -1 makes a second release skip
            // the delete.
            if (mCameraTextureID > 0) {
                values[0] = mCameraTextureID;
                GLES20.glDeleteTextures(1, values, 0);
                mCameraTextureID = -1;
            }

            if (mFullScreen != null) {
                mFullScreen.release(false);
                mFullScreen = null;
            }

            pixelBuf = null;

            mEglCore.makeNothingCurrent();
        }

        /**
         * Ignored until the first surface has created mRender. Marking the texture dirty makes
         * encodeFrame wait for a frame drawn with the new filter.
         */
        private void setParm(GPUImageFilter filter, int value) {
            if (mShutdown || mRender == null) {
                return;
            }
            mRender.setFilter(filter);
            mIsFilteredTextureDirty = true;
        }

        /**
         * Stores the file and the flag only; 1 turns recording on and any other value turns it
         * off.
         */
        private void startRecord(int enable, File file) {
            if (mShutdown) {
                return;
            }
            mOutputFile = file;
            if (enable == 1) {
                mRecordingEnabled = true;
            } else {
                mRecordingEnabled = false;
            }
        }

        /**
         * Skips the encode while no frame has been drawn since startup or the last filter change,
         * and when no new frame has arrived since the previous encode. For example, two encode
         * requests between frames send only one texture.
         */
        private void encodeFrame() {
            if (mShutdown || mIsFilteredTextureDirty || mPreviousTickCount == mCurrentTickCount) {
                return;
            }
            mPreviousTickCount = mCurrentTickCount;
            mMovieEncoder.handleFrameAvailable(mRender.getLastTextureID(),
                    mTransform, mCurrentTimestamp, mCurrentTickCount);
        }

        /**
         * Handles incoming frame of data from the camera. Call on RenderThread.
         */
        private void frameAvailable(long timestamp) {

            if (mFpsCounter.comeOne()) {
                CameraClient cc = mWeakHost.get();
                if (null != cc)
                    cc.NotifyCameraFps(mFpsCounter.getCurrentFps());
            }

            if (mShutdown) {
                return;
            }
            // updateTexImage needs the current EGL context on this thread; it also latches the
            // matrix that getTransformMatrix reads below.
            mCameraTexture.updateTexImage();// 调用一次，glsl的texture Id中就有了一帧画面。但是不说明画面是怎么旋转的。
            mCurrentTimestamp = mCameraTexture.getTimestamp();
            mCurrentTickCount = ChannelSession.getTickCountLong();

            // Both readbacks below read this same output-sized region after onDrawFrame.
            GLES20.glViewport(0, 0, mOutWitdh, mOutHeight);
            mCameraTexture.getTransformMatrix(mSTMatrix);
            mRender.onDrawFrame(mSTMatrix);
            if (mIsNeedScreenShot.get()) {
                mIsNeedScreenShot.set(false);
                pixelBuf.clear();
                // The screenshot is copied into a Bitmap before the software path reuses pixelBuf
                // for its own readback.
                GLES20.glReadPixels(0, 0, mOutWitdh, mOutHeight, GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE, pixelBuf);
                // mScreenShot is assigned before the notify, so the woken getPreviewScreenshot
                // returns the new bitmap.
                mScreenShot = Bitmap.createBitmap(mOutWitdh, mOutHeight, Bitmap.Config.ARGB_8888);
                mScreenShot.copyPixelsFromBuffer(pixelBuf);
                synchronized (mScreenShotLock) {
                    mScreenShotLock.notifyAll();
                }
            }

            if (!mUseHardwareEncode) {
                GLES20.glReadPixels(0, 0, mOutWitdh, mOutHeight, GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE, pixelBuf);

                synchronized (mPreviewDataLock) {
                    if (null == mYUVBuffer) {
                        // Allocated once, at width*height*3/2 bytes of the output size; for
                        // example 230400 at 480x320.
                        mYUVBuffer = ByteBuffer.allocate(mOutWitdh * mOutHeight * 3 / 2);
                    }

                    // 上一帧数据被取走后才转换新的一帧
                    if (!mRecodeDataUpdate) {
                        RBGAtoYUV(pixelBuf.array(), mOutWitdh, mOutHeight, mYUVBuffer.array());
                        mRecodeDataUpdate = true;
                    }
                }
            }

            // Switches back to the default framebuffer before drawing to the window.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            GlUtil.checkGlError("draw start");

            mPreviewTextureWindow.makeCurrent();
            GLES20.glViewport(mViewX, mViewY, mViewWidth, mViewHeight);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Draws the filter's output texture onto the full-screen quad inside the letterbox
            // viewport.
            mFullScreen.drawFrame(mRender.getLastTextureID(), GlUtil.IDENTITY_MATRIX);

            mPreviewTextureWindow.swapBuffers();
            // Marks the frame finished, so encodeFrame may now send it.
            mIsFilteredTextureDirty = false;

        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Invoked when the camera delivers a frame; it only posts to the render thread. The
            // value passed is a fixed 1000, and frameAvailable reads the real timestamp from the
            // SurfaceTexture.
            mHandler.sendFrameAvailable(1 * 1000);
        }
    }
}
