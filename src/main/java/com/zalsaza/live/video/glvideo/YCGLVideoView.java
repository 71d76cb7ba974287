package com.zalsaza.live.video.glvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.zalsaza.live.YCConstant;
import com.zalsaza.live.gles.FullFrameRect;
import com.zalsaza.live.gles.GlUtil;
import com.zalsaza.live.gles.Texture2dProgram;
import com.zalsaza.live.utils.VideoSizeUtils;
import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.PlayNotify;
import com.zalsaza.live.video.RenderFrameBuffer;
import com.zalsaza.live.video.YCSpVideoView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view for a remote stream: the engine renders the stream's frames into this view's
 * RenderFrameBuffer, which ChannelSession.addSpVideoView registers by its handle, and the view
 * draws each one as it comes (render mode when dirty), placed by the scale mode and turned by the
 * orientation. onPause/onResume are GLSurfaceView's own.
 */
public class YCGLVideoView extends GLSurfaceView implements YCSpVideoView, GLSurfaceView.Renderer, RenderFrameBuffer.FrameListener {
    private RenderFrameBuffer mRenderFrameBuffer;
    private PlayNotify mPlayNotify;
    private volatile YCConstant.ScaleMode mScaleMode = YCConstant.ScaleMode.AspectFit;
    private volatile OrientationType mOrientationType = OrientationType.Normal;
    private volatile int mRotateAngle = 0;
    private boolean mIsReleased = false;

    /* on the GL thread. */
    private FullFrameRect mFullFrameRect = null;
    private int mTexture = 0;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    private final float[] mTexMatrix = new float[16];

    public YCGLVideoView(Context context) {
        super(context);
        // Texture2dProgram and FullFrameRect need an ES 2 context.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Draws only on requestRender: new frames, scale mode changes, and immediate orientation
        // changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        init();
    }

    public RenderFrameBuffer getRenderFrameBuffer() {
        return mRenderFrameBuffer;
    }

    @Override
    public void onFrameAvailable(RenderFrameBuffer buffer) {
        // Runs on the engine's thread. requestRender may be called from any thread.
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        mFullFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        // Made on each surface creation, because a new GL context does not keep the old texture.
        mTexture = GlUtil.createTextureObject(GLES20.GL_TEXTURE_2D);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * Uploads the newest frame, if one came, and draws the last one uploaded. Each new frame is
     * told to the PlayNotify.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        // Clears the whole surface first, so the bars outside the fitted picture are black.
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        // texImage uploads into whatever texture is bound, which must be mTexture.
        boolean fresh = mRenderFrameBuffer.texImage();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int bufWidth = mRenderFrameBuffer.getTexWidth();
        int picWidth = mRenderFrameBuffer.getTexRealWidth();
        int picHeight = mRenderFrameBuffer.getTexHeight();
        // Nothing is drawn until a frame has been uploaded and the surface has a size.
        if (bufWidth <= 0 || picWidth <= 0 || picHeight <= 0 || mSurfaceWidth <= 0 || mSurfaceHeight <= 0) {
            return;
        }

        // Turned when forced, or in Auto when the picture and the surface differ in orientation.
        int angle = mOrientationType == OrientationType.Force
                || (mOrientationType == OrientationType.Auto && (picWidth < picHeight) != (mSurfaceWidth < mSurfaceHeight))
                ? mRotateAngle : 0;
        // At 90 or 270 degrees the picture's width and height swap for fitting.
        boolean swap = angle % 180 != 0;
        VideoSizeUtils.Size fit = VideoSizeUtils.CalcFitSize(swap ? picHeight : picWidth, swap ? picWidth : picHeight,
                mSurfaceWidth, mSurfaceHeight, mScaleMode);
        GLES20.glViewport(fit.x, fit.y, fit.width, fit.height);

        // Texture coordinates: the picture's columns only, its first row at the top, turned
        // clockwise by angle about the centre.
        Matrix.setIdentityM(mTexMatrix, 0);
        // The steps apply to a coordinate last to first: centre, turn, back, flip t to 1 - t, then
        // scale s by picture width over buffer width. Example: 640 of 648 gives 0.988.
        Matrix.scaleM(mTexMatrix, 0, (float) picWidth / bufWidth, 1f, 1f);
        Matrix.translateM(mTexMatrix, 0, 0f, 1f, 0f);
        Matrix.scaleM(mTexMatrix, 0, 1f, -1f, 1f);
        Matrix.translateM(mTexMatrix, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(mTexMatrix, 0, angle, 0f, 0f, 1f);
        Matrix.translateM(mTexMatrix, 0, -0.5f, -0.5f, 0f);
        // -1: no watermark on playback.
        mFullFrameRect.drawFrame(mTexture, mTexMatrix, -1);

        // Only newly uploaded frames are told, not redraws from scale or orientation changes.
        if (fresh && mPlayNotify != null) {
            mPlayNotify.DrawNotify();
        }
    }

    @Override
    public void init() {
        mRenderFrameBuffer = new RenderFrameBuffer(this);
        // The view still draws if the notifier fails to start.
        try {
            mPlayNotify = new PlayNotify();
            mPlayNotify.Init();
        } catch (Exception e) {
            YCLog.error(this, "[call] failed to init notifier");
        }
        mIsReleased = false;
    }

    @Override
    public void release() {
        mIsReleased = true;
        // Frees the native handle. getContext returns 0 afterwards.
        mRenderFrameBuffer.release();
        if (mPlayNotify != null) {
            mPlayNotify.Release();
            mPlayNotify = null;
        }
    }

    @Override
    public boolean isReleased() {
        return mIsReleased;
    }

    @Override
    public ViewType getViewType() {
        return ViewType.GLView;
    }

    @Override
    public boolean setScaleMode(YCConstant.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
        requestRender();
        return true;
    }

    @Override
    public YCConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    public void setOrientation(OrientationType orientationType, int rotateAngle, boolean immediately) {
        mOrientationType = orientationType;
        mRotateAngle = rotateAngle;
        if (immediately) {
            requestRender();
        }
    }

    /** The GL surface fills the parent, so its own size change is what counts. */
    @Override
    public void onParentSizeChanged(int parentWidth, int parentHeight) {
    }

    /** The last frame the engine handed over, at its picture size, unturned; null before one. */
    @Override
    public Bitmap getVideoScreenshot() {
        return mRenderFrameBuffer.getBitmap();
    }

    @Override
    public void setPlayListner(PlayNotify.PlayListner listner) {
        mPlayNotify.setPlayListner(listner);
    }

    @Override
    public void linkToStream(long groupId, long streamId) {
        // The engine finds this view by its buffer's handle.
        LinkToVideoStream(mRenderFrameBuffer.getContext(), groupId, streamId);
        // Ends the previous play before the notifier takes the new stream's ids.
        mPlayNotify.EndPlay(false);
        mPlayNotify.setVideoIds(groupId, streamId);
    }

    @Override
    public void unLinkFromStream(long groupId, long streamId) {
        UnlinkFromVideoStream(mRenderFrameBuffer.getContext(), groupId, streamId);
        if (mPlayNotify != null) {
            mPlayNotify.EndPlay(true);
        }
    }

    /* the engine's stream for the buffer's context, as YCVideoView's; 0 means success. */
    private native int LinkToVideoStream(long context, long srcUserId, long timeStamp);

    private native int UnlinkFromVideoStream(long context, long srcUserId, long timeStamp);
}
