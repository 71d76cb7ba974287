/*
 * Runs a private render thread with its own Looper and EGL context. On it, camera frames arrive in
 * an external OES texture, are cropped to the encode aspect ratio into an offscreen RGBA texture,
 * shown on a preview surface, and passed on request to a TextureMovieEncoder. Public methods only
 * post messages to RenderHandler once mReady is set, so all GL work runs on that thread. Each
 * camera frame goes through onFrameAvailable to handlePreviewFrame, which records a tick count
 * that handleEncodeFrame compares to skip repeat encodes. release posts a quit message, and run's
 * finally block then tears everything down.
 */
package com.zalsaza.live.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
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
import com.zalsaza.live.gles.FullFrameRect;
import com.zalsaza.live.gles.Texture2dProgram;
import com.zalsaza.live.gles.WindowSurface;
import com.zalsaza.live.utils.VideoSizeUtils;
import com.zalsaza.live.utils.YCLog;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements Runnable so each constructor can start the render thread on itself, and the frame
 * listener so new camera frames on mSurfaceTexture trigger a preview draw.
 */
public class PureHardEncodeWay implements Runnable  , SurfaceTexture.OnFrameAvailableListener {
    private final static String TAG = "PureHardEncodeWay";
    //------------------------------------
    //GLES 环境
    private EglCore mEglCore;
    //预览环境
    private WindowSurface mOffScreenWindowSurface;
    /**
     * Wraps whichever preview target the constructor received; it is made current in initEGL and
     * again for every preview frame.
     */
    private WindowSurface mPreviewWindowSurface;

    /**
     * Draws the external OES camera texture into the offscreen texture; mPreviewScreen below draws
     * that 2D texture to the preview.
     */
    private FullFrameRect mOffScreen;
    private FullFrameRect mPreviewScreen;

    //截图环境
    int mOffScreenFrameBuffer = -1;
    /**
     * Encode-sized RGBA texture attached to mOffScreenFrameBuffer; it is what is previewed,
     * encoded and read back for screenshots. The value -1 means not created or already deleted.
     */
    int mOffScreenTextureId = -1;
    /**
     * OES texture that mSurfaceTexture fills with camera frames.
     */
    int mExTexId = -1;

    //------------------------------------
    //预览view
    SurfaceTexture mPreviewTarget;
    Surface mPreviewTargetSurface;

    //相机
    ///////////////////////////////////////////////////////
    SurfaceTexture mSurfaceTexture;
    /**
     * Null until the first frame with a nonzero timestamp, when upDateTexAndTransform fills both
     * matrices once; mTransform crops the camera image and mEncodeTransform mirrors and rotates
     * for the encoder.
     */
    float[] mTransform;
    float []mEncodeTransform;
    TextureMovieEncoder mMovieEncoder = new TextureMovieEncoder();
    long mCurrentTimestamp = 0;
    /**
     * Tick taken after each offscreen draw; mPreviousTickCount holds the tick of the last encoded
     * frame, so equal values mean nothing new to encode.
     */
    long mCurrentTickCount = 0;
    long mPreviousTickCount = 0;
    /**
     * Degrees; 90 and 270 swap the encoder's width and height, 180 only rotates, and any other
     * value leaves the image unrotated.
     */
    private int mEncodeRotation = 0;
    int mPreviewWidth = 100;
    int mPreviewHeight = 100;
    ///////////////////////////////////////////////////////

    //the thread to handle eglsurface
    Thread mThread;

    /**
     * Message codes, all handled by RenderHandler on the render thread.
     */
    private static final int MSG_PREVIEW_FRAME = 1;
    private static final int MSG_ENCODE_FRAME = 2;
    private static final int MSG_QUIT = 3;
    private static final int MSG_SET_WATERMARK=4;
    private static final int MSG_DYNAMIC_BITRATE=5;
    private static final int MSG_GET_SCREENSHOT=6;

    RenderHandler mHandler;
    /**
     * True only from the end of initEGL until DeInitEGL starts; every public method checks it
     * before touching mHandler.
     */
    private AtomicBoolean mReady = new AtomicBoolean(false);
    /**
     * DeInitEGL notifies this when teardown ends; release waits on it for at most 200 ms.
     */
    final Object mReleaseNotify=new Object();

    /**
     * Written on the render thread and returned to callers; it keeps the last screenshot until a
     * new one replaces it.
     */
    private Bitmap mScreenShot;
    private final Object mScreenShotLock = new Object();

    OnHardEncodeWaySyncListener mListener;


    /**
     * Holds the encode size, the camera buffer size, frame rate, bitrate and camera facing; read
     * by almost every render-thread step.
     */
    TextureMovieEncoder.VideoConfig mVideoConfig;
    /*
     * preview variable.
     */
    private int mViewX;
    /**
     * Preview viewport computed by OnPreviewSizeChanged; all four stay 0 until it is called.
     */
    private int mViewY;
    private int mViewWidth;
    private int mViewHeight;

    // identity matrix
    static final float mSrcTransform[] = {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };

    /**
     * Holds the way weakly so queued messages do not keep it alive; created in run after
     * Looper.prepare, so it dispatches on the render thread.
     */
    private static class RenderHandler extends Handler {
        private WeakReference<PureHardEncodeWay> mWeakWay;

        public RenderHandler(PureHardEncodeWay pureHardEncodeWay){
            mWeakWay= new WeakReference<PureHardEncodeWay>(pureHardEncodeWay);
        }
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Quit is handled before the weak reference is checked, so the loop stops even if the
            // way was collected; quitSafely still runs messages already due, then run reaches
            // DeInitEGL.
            if (what == MSG_QUIT) {
                Looper loop = Looper.myLooper();
                if(loop != null) {
                    loop.quitSafely();
                    return;
                }
            }
            // Every other message is dropped with a warning once the way is gone.
            PureHardEncodeWay pureHardEncodeWay = mWeakWay.get();
            if (pureHardEncodeWay == null) {
                Log.w(TAG, "RenderHandler.handleMessage: encoder is null");
                return;
            }
            switch (what) {
                case MSG_PREVIEW_FRAME: {
                    pureHardEncodeWay.handlePreviewFrame();
                    break;
                }
                case MSG_ENCODE_FRAME: {
                    pureHardEncodeWay.handleEncodeFrame();
                    break;
                }
                case MSG_SET_WATERMARK: {
                    // The watermark travels in msg.obj, built by setVideoWaterMarkRGBA32WithOrigin
                    // or passed straight through by setVideoWaterMark.
                    TextureMovieEncoder.WaterMark wm = (TextureMovieEncoder.WaterMark)msg.obj;
                    pureHardEncodeWay.mMovieEncoder.handleSetVideoWaterMarkRGBA32WithOrigin(
                                                                                    wm.rgba32data,
                                                                                    wm.width,
                                                                                    wm.height,
                                                                                    wm.offsetx,
                                                                                    wm.offsety,
                                                                                    wm.origin);
                    break;
                }
                case MSG_DYNAMIC_BITRATE:{
                    // arg1 carries the kbps value posted by setBitrate.
                    pureHardEncodeWay.mMovieEncoder.handleSetBitrate(msg.arg1);
                    break;
                }
                case MSG_GET_SCREENSHOT:{
                    pureHardEncodeWay.handleGetScreenShot();
                    break;
                }
            }
        }
    };

    /**
     * Starts the render thread at once; until initEGL finishes there, mHandler may still be unset
     * and every public method returns false.
     */
    public PureHardEncodeWay(SurfaceTexture surfaceTexture,int previewWidth, int previewHeight,
                              OnHardEncodeWaySyncListener listener,
                              TextureMovieEncoder.VideoConfig config,int encodeRotation) {

        mEncodeRotation = encodeRotation;

        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;

        mPreviewTarget = surfaceTexture;
        mListener = listener;

        mVideoConfig= config;

        // Cleared before the thread starts, so it cannot undo the thread's own set at the end of
        // initEGL.
        mReady.set(false);

        //启动独立线程的eglsurface
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Same as the SurfaceTexture constructor; initEGL uses this Surface because mPreviewTarget
     * stays null.
     */
    public PureHardEncodeWay(Surface surface, int previewWidth, int previewHeight,
                             OnHardEncodeWaySyncListener listener,
                             TextureMovieEncoder.VideoConfig config, int encodeRotation) {

        mEncodeRotation = encodeRotation;

        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;

        mPreviewTargetSurface = surface;
        mListener = listener;

        mVideoConfig= config;

        // Cleared before the thread starts, so it cannot undo the thread's own set at the end of
        // initEGL.
        mReady.set(false);

        //启动独立线程的eglsurface
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Returns false if the thread is not ready yet or has already torn down. Otherwise it returns
     * true after the wait, whether DeInitEGL finished within 200 ms or not.
     */
    public boolean release() {
        YCLog.info(this, "releaseOrder PureHardEncodeWay.release timestamp = " + System.currentTimeMillis() + ", threadId = " + Thread.currentThread().getId());

        if (!mReady.get()) {
            //already released. or no ready msg is loop.
            return false;
        }

        // Drops every queued frame, encode and screenshot message so the quit is handled next.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));

        synchronized (mReleaseNotify) {
            try {
                // If DeInitEGL notifies before this wait begins, the call just returns after the
                // 200 ms timeout.
                mReleaseNotify.wait(200);
            }catch (Throwable ex)
            {
                YCLog.error(this, "mReleaseNotify.wait error");
            }
        }

        return true;
    }

    /*
     * Recomputes the preview viewport for the new preview size.
     */
    public void OnPreviewSizeChanged(int width, int height, YCConstant.ScaleMode scaleMode) {

        // Stores the new size, then fits the encode frame into it with VideoSizeUtils.CalcFitSize
        // and the scale mode; handlePreviewFrame uses the resulting rectangle as its preview
        // viewport.
        mPreviewWidth = width;
        mPreviewHeight = height;

        //calc位置信息
        VideoSizeUtils.Size size = VideoSizeUtils.CalcFitSize(mVideoConfig.mEncodeWidth,
                                                                mVideoConfig.mEncodeHeight,
                                                                width,
                                                                height,
                                                                scaleMode);
        mViewX = size.x;
        mViewY = size.y;
        mViewWidth = size.width;
        mViewHeight = size.height;
    }

    public boolean setVideoWaterMarkRGBA32WithOrigin(byte[] data, int width, int height, int offsetx, int offsety, YCConstant.WaterMarkOrigin origin)
    {
        if (!mReady.get()) {
            //already released. or no ready msg is loop.
            return false;
        }
        // The WaterMark keeps the caller's byte array itself, not a copy, until the render thread
        // handles the message.
        TextureMovieEncoder.WaterMark wm = new TextureMovieEncoder.WaterMark();
        wm.height = height;
        wm.width = width;
        wm.rgba32data = data;
        wm.offsetx = offsetx;
        wm.offsety = offsety;
        wm.origin = origin;

        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_WATERMARK, wm));

        return true;
    }

    public boolean setVideoWaterMark(TextureMovieEncoder.WaterMark wm)
    {
        if (!mReady.get()) {
            //already released. or no ready msg is loop.
            return false;
        }

        // The caller's WaterMark object is queued as is.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_WATERMARK, wm));

        return true;
    }

    /*动态码率调用*/
    public boolean setBitrate(int bitrateInKbps) {
        if (mReady.get()) {
            // The value is packed into arg1; obj is unused.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_DYNAMIC_BITRATE, bitrateInKbps, 0, null));
            return true;
        } else {
            return false;
        }
    }

    /*
     * called by caller.
     */
    public boolean encodeFrame() {
        if (!mReady.get()) {
            //already released. or no ready msg is loop.
            return false;
        }

        // Only queues the request; handleEncodeFrame skips it if no new camera frame was drawn
        // since the last encode, so calling faster than the camera rate gives no duplicate frames.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ENCODE_FRAME));
        return true;
    }

    /*  获取预览的截图
     * called by caller.
     */
    public Bitmap getPreviewScreenshot() {
        // When not ready it returns the last screenshot, or null if none was ever taken.
        if (!mReady.get()) {
            //already released. or no ready msg is loop.
            return mScreenShot;
        }
        // Sent while holding the lock that handleGetScreenShot takes to notify, so the notify
        // cannot come before this wait begins.
        synchronized (mScreenShotLock) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_SCREENSHOT));
            try {
                // On a 2 s timeout the old mScreenShot, possibly null, is returned.
                mScreenShotLock.wait(2000);
            } catch (Throwable ex) {
                YCLog.error(this, ex.getMessage());
            }
        }

        return mScreenShot;
    }

    /*
     * init egl env.
     */
    void initEGL(){

        /////////////////////////////////////////
        // 1 初始化EGL环境
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

        // The preview target depends on which constructor ran.
        if(mPreviewTarget != null) {
            mPreviewWindowSurface = new WindowSurface(mEglCore, mPreviewTarget);
        }else{
            mPreviewWindowSurface = new WindowSurface(mEglCore, mPreviewTargetSurface, false);
        }
        // Makes the one EGL context current on this thread; every later GL call here relies on it.
        mPreviewWindowSurface.makeCurrent();
        mPreviewScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));

        // Sized to the encode dimensions, unrotated; rotation is applied later through
        // mEncodeTransform.
        mOffScreenTextureId = genTexture(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight);
        mOffScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        int frameBuffer[] = new int[1];

        // Only the framebuffer name is made here; handlePreviewFrame and handleGetScreenShot
        // attach the texture each time they bind it.
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        mOffScreenFrameBuffer = frameBuffer[0];

        //相机输出的OES纹理
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mExTexId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mExTexId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);// 线性缩小
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);// 线性放大
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE); // 水平环绕
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE); // 垂直环绕

        // The camera buffer size comes from the config's preview size, not from the view size
        // given to the constructor.
        mSurfaceTexture = new SurfaceTexture(mExTexId);
        mSurfaceTexture.setDefaultBufferSize(mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
        // Forces upDateTexAndTransform to rebuild both matrices on the first frame.
        mTransform = null;

        //启动
        if (mEncodeRotation == 90 || mEncodeRotation == 270) {
            // For a quarter turn the encoder gets width and height swapped, e.g. a 640x360 config
            // starts recording at 360x640.
            TextureMovieEncoder.VideoConfig v = new TextureMovieEncoder.VideoConfig(mVideoConfig.mEncodeHeight,
                                                                                    mVideoConfig.mEncodeWidth,
                                                                                    mVideoConfig.mPreviewWidth,
                                                                                    mVideoConfig.mPreviewHeight,
                                                                                    mVideoConfig.mFrameRate,
                                                                                    mVideoConfig.mBitRate,
                                                                                    mVideoConfig.mCameraFacing);
            mMovieEncoder.handleStartRecording(mEglCore, v, mListener);
        }else {
            mMovieEncoder.handleStartRecording(mEglCore, mVideoConfig, mListener);
        }
        // Set after the encoder starts and before the listener gets the texture, so
        // onFrameAvailable can post the first frames.
        mReady.set(true);

        mSurfaceTexture.setOnFrameAvailableListener(this);
        // Hands the SurfaceTexture out so the camera can render into it.
        mListener.OnPreviewTextureAvailable(mSurfaceTexture);
    }

    /**
     * Allocates an empty RGBA texture of the given size (null data) and leaves it bound to
     * GL_TEXTURE_2D.
     */
    private int genTexture(int width, int height) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);// 线性缩小
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);// 线性放大
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE); // 水平环绕
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE); // 垂直环绕
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        return texture[0];
    }
    /*
     * deinit egl env.
     */
    private void DeInitEGL() {

        // Cleared first so public calls and onFrameAvailable stop posting while objects are freed.
        mReady.set(false);

        // The encoder is stopped while the EGL context is still alive.
        mMovieEncoder.handleStopRecording();

        if (null != mSurfaceTexture) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        // GL names are positive, so the -1 reset keeps a second teardown from deleting anything
        // twice.
        if (mExTexId > 0) {
            int[] temp = new int[1];
            temp[0] = mExTexId;
            GLES20.glDeleteTextures(1, temp, 0);
            mExTexId = -1;
        }

        if (mOffScreenTextureId > 0) {
            int[] temp = new int[1];
            temp[0] = mOffScreenTextureId;
            GLES20.glDeleteTextures(1, temp, 0);
            mOffScreenTextureId = -1;
        }

        if (mOffScreenFrameBuffer > 0) {
            int[] temp = new int[1];
            temp[0] = mOffScreenFrameBuffer;
            GLES20.glDeleteFramebuffers(1, temp, 0);
            mOffScreenFrameBuffer = -1;
        }

        // Surfaces and programs are released before mEglCore, which goes last.
        if (null!=mPreviewWindowSurface){
            mPreviewWindowSurface.release();
            mPreviewWindowSurface = null;
        }

        if (null!=mPreviewScreen){
            mPreviewScreen.release(false);
            mPreviewScreen = null;
        }

        if (null!=mOffScreenWindowSurface){
            mOffScreenWindowSurface.release();
            mOffScreenWindowSurface = null;
        }

        if (null!=mOffScreen){
            mOffScreen.release(false);
            mOffScreen = null;
        }

        if (null!=mEglCore){
            mEglCore.release();
            mEglCore = null;
        }

        // Wakes a release call blocked on mReleaseNotify.
        synchronized (mReleaseNotify) {
            mReleaseNotify.notifyAll();
        }
    }


    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mReady.get()) {
            // Only posts; the texture is latched later on the render thread, where the GL context
            // is current.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PREVIEW_FRAME));
        }
    }

    /*
     * call by handlePreviewFrame.
     */
    private long upDateTexAndTransform(SurfaceTexture surfaceTexture) {
        // Latch the data.
        surfaceTexture.updateTexImage();

        // A frame latched before any is available has timestamp 0; the function then returns 0 and
        // leaves the matrices unbuilt.
        long timestamp = surfaceTexture.getTimestamp();
        if (timestamp == 0) {
            // frame available の前に呼ばれるとtimestampが0になる
            return 0;
        }
        mCurrentTimestamp = timestamp;

        // Built once per initEGL; later changes to rotation or config are not picked up.
        if(mTransform == null){
            mTransform = new float[16];
            mEncodeTransform = new float[16];
            surfaceTexture.getTransformMatrix(mTransform);

            // Example: camera 1280x720 (1.778), encode 640x480 (1.333) takes the else branch with
            // scale 0.75, so u spans 0.125 to 0.875, the centre 75% of the width. With the sizes
            // swapped, the first branch crops v the same way.
            float previewRatio = mVideoConfig.mPreviewWidth * 1.0f / mVideoConfig.mPreviewHeight;
            float encodeRatio = mVideoConfig.mEncodeWidth * 1.0f / mVideoConfig.mEncodeHeight;
            //OES纹理转换
            // The translate comes first, so it is not scaled: u becomes scale*u + (1-scale)/2, a
            // window centred on the texture.
            if(encodeRatio > previewRatio){
                float scale = previewRatio / encodeRatio;
                Matrix.translateM(mTransform, 0, 0, (1.0f - scale) / 2.0f, 0);
                Matrix.scaleM(mTransform, 0, 1.0f, scale, 1.0f);
            }else{
                float scale = encodeRatio / previewRatio;
                Matrix.translateM(mTransform, 0, (1.0f - scale) / 2.0f, 0, 0);
                Matrix.scaleM(mTransform, 0, scale, 1.0f, 1.0f);
            }

            //摄像头朝向为1时水平翻转
            if (mVideoConfig.mCameraFacing == 1) {
                // Rotating 180 degrees about Y after the -1 x-translate maps u to 1-u, a
                // horizontal mirror that stays inside the unit square.
                Matrix.rotateM(mEncodeTransform, 0, mSrcTransform, 0, 180, 0, 1, 0);
                Matrix.translateM(mEncodeTransform, 0, -1, 0, 0);
            }else{
                // Any other facing value leaves the encode matrix as identity.
                System.arraycopy(mSrcTransform, 0, mEncodeTransform, 0, mSrcTransform.length);
            }

            //编码旋转的方向
            if (mEncodeRotation == 90 || mEncodeRotation == 270) {
                // With the translate applied first, 90 maps (u,v) to (1-v,u) and 270 maps it to
                // (v,1-u), so the result stays inside the unit square.
                Matrix.rotateM(mEncodeTransform, 0, mEncodeRotation, 0, 0, 1);
                if (mEncodeRotation == 90) {
                    Matrix.translateM(mEncodeTransform, 0, 0, -1, 0);
                }else{
                    Matrix.translateM(mEncodeTransform, 0, -1, 0, 0);
                }
            }else if (mEncodeRotation == 180) {
                // Translating by (-1,-1) and then rotating 180 maps (u,v) to (1-u,1-v).
                Matrix.rotateM(mEncodeTransform, 0, mEncodeRotation, 0, 0, 1);
                Matrix.translateM(mEncodeTransform, 0, -1, -1, 0);
            }
        }

        return timestamp;
    }

    private void handlePreviewFrame() {
        long timestamp = upDateTexAndTransform(mSurfaceTexture);

        // The viewport matches the offscreen texture, not the preview window.
        GLES20.glViewport(0, 0, mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffScreenFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mOffScreenTextureId, 0);
        // Crops the camera image into the offscreen texture through mTransform.
        mOffScreen.drawFrame(mExTexId, mTransform, -1);
        // Taken once the frame is in the offscreen texture, so an encode request never sees the
        // tick of a frame that has not been drawn there yet.
        mCurrentTickCount = ChannelSession.getTickCountLong();

        // Back to the default framebuffer so the next draw reaches the window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Draw for display.

        GLES20.glViewport(mViewX, mViewY, mViewWidth, mViewHeight);
        mPreviewWindowSurface.makeCurrent();
        // Identity matrix, since the offscreen texture is already cropped.
        mPreviewScreen.drawFrame(mOffScreenTextureId, mSrcTransform, -1);
        // Stamps the swapped buffer with the camera timestamp.
        mPreviewWindowSurface.setPresentationTime(timestamp);
        mPreviewWindowSurface.swapBuffers();
    }

    /**
     * Reads the offscreen texture, so the bitmap has encode dimensions, not preview dimensions.
     * glReadPixels returns rows bottom first, so they are copied in reverse order, top row first.
     */
    private void handleGetScreenShot() {

        // Rebinds because handlePreviewFrame leaves framebuffer 0 bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffScreenFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mOffScreenTextureId, 0);

        // Four bytes per RGBA pixel, e.g. 640x480 needs 1,228,800 bytes.
        ByteBuffer pixelBuf = ByteBuffer.allocateDirect(mVideoConfig.mEncodeWidth * mVideoConfig.mEncodeHeight * 4);
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
        byte[] rows = new byte[pixelBuf.capacity()];
        pixelBuf.get(rows);
        int rowBytes = mVideoConfig.mEncodeWidth * 4;
        ByteBuffer upright = ByteBuffer.allocate(rows.length);
        // Example for 640x480: rowBytes is 2560, so the first copy starts at 1,226,240 and the
        // last at 0.
        for (int offset = rows.length - rowBytes; offset >= 0; offset -= rowBytes) {
            upright.put(rows, offset, rowBytes);
        }
        // Rewound because copyPixelsFromBuffer reads from the buffer's position, which the puts
        // left at the end.
        upright.rewind();
        // A new bitmap each call replaces the reference; callers that kept the previous one still
        // hold it.
        mScreenShot = Bitmap.createBitmap(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, Bitmap.Config.ARGB_8888);
        mScreenShot.copyPixelsFromBuffer(upright);

        synchronized (mScreenShotLock) {
            // Taken under the same lock the caller holds while posting, so the notify lands only
            // once the caller is waiting.
            mScreenShotLock.notifyAll();
        }
    }

    /*
     * encodes the offscreen texture, skipping a frame that was already encoded.
     */
    private void handleEncodeFrame() {
        // Tick counts set by handlePreviewFrame tell new frames from old. A second encode request
        // without a new camera frame is skipped. Before the first frame both counts are 0, so
        // nothing is encoded.
        if (mPreviousTickCount != mCurrentTickCount) {
            mPreviousTickCount = mCurrentTickCount;
            // Passes the camera timestamp and tick of the frame now in the offscreen texture.
            mMovieEncoder.handleFrameAvailable(mOffScreenTextureId, mEncodeTransform, mCurrentTimestamp,mCurrentTickCount);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // 独立线程管理一个egl渲染环境
    // 一直阻塞，直到release调用
    @Override
    public void run() {
        // Looper.prepare must run before RenderHandler is created so the handler binds to this
        // thread.
        try {
            Looper.prepare();
            mHandler = new RenderHandler(this);
            // If initEGL throws, the loop is never entered and mReady stays false; the finally
            // block still tears down.
            initEGL();
            // Blocks until MSG_QUIT stops the loop.
            Looper.loop();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Always runs on the render thread, where the EGL context belongs.
            DeInitEGL();
        }
    }

    /**
     * OnPreviewTextureAvailable is called from initEGL; the listener is also passed to the
     * encoder's handleStartRecording.
     */
    public interface OnHardEncodeWaySyncListener {
        void OnPreviewTextureAvailable(SurfaceTexture previewTexture);
        void OnEncodedDataAvailable(ByteBuffer outBuffer, int offset, int size,long dts,long pts);
        void OnEncodedHeaderAvailable(ByteBuffer spsBuffer, int offset, int size);
    }

}
