package com.zalsaza.live.video.glvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.zalsaza.live.YCConstant;
import com.zalsaza.live.video.PlayNotify;
import com.zalsaza.live.video.RenderFrameBuffer;
import com.zalsaza.live.video.YCSpVideoView;

/**
 * GL view for a remote stream: the engine renders the stream's frames into this view's
 * RenderFrameBuffer, registered by ChannelSession.addSpVideoView, and the view draws each one.
 */
public class YCGLVideoView extends GLSurfaceView implements YCSpVideoView, RenderFrameBuffer.FrameListener {
    private RenderFrameBuffer mRenderFrameBuffer;
    private PlayNotify mPlayNotify;
    private YCConstant.ScaleMode mScaleMode = YCConstant.ScaleMode.AspectFit;
    private boolean mIsReleased = false;

    public YCGLVideoView(Context context) {
        this(context, null);
    }

    public YCGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RenderFrameBuffer getRenderFrameBuffer() {
        return mRenderFrameBuffer;
    }

    @Override
    public void onFrameAvailable(RenderFrameBuffer buffer) {
    }

    @Override
    public void init() {
        mRenderFrameBuffer = new RenderFrameBuffer(this);
        mPlayNotify = new PlayNotify();
        mPlayNotify.Init();
    }

    @Override
    public void release() {
        mIsReleased = true;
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
        return true;
    }

    @Override
    public YCConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    public void setOrientation(OrientationType orientationType, int rotateAngle, boolean immediately) {
    }

    @Override
    public void onParentSizeChanged(int parentWidth, int parentHeight) {
    }

    @Override
    public Bitmap getVideoScreenshot() {
        return null;
    }

    @Override
    public void setPlayListner(PlayNotify.PlayListner listner) {
        mPlayNotify.setPlayListner(listner);
    }

    @Override
    public void linkToStream(long groupId, long streamId) {
        mPlayNotify.setVideoIds(groupId, streamId);
    }

    @Override
    public void unLinkFromStream(long groupId, long streamId) {
        mPlayNotify.EndPlay(true);
    }
}
