package com.zalsaza.live.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.zalsaza.live.YCConstant;
import com.zalsaza.live.utils.VideoSizeUtils;

/**
 * The preview of the GPU-render and hardware-encode paths: CameraClient listens to its holder and
 * a render thread draws the filtered picture into its Surface. The picture is fitted by that
 * drawing (the viewport CameraClient works out from getScaleMode on each surface change), not by
 * view transforms, which do not move a SurfaceView's content. Screenshots come from the renderer
 * through the client, since a SurfaceView cannot read its own pixels back.
 */
public class YCSurfVideoPreview extends SurfaceView implements YCVideoPreview {
    private final CameraClient mClient;
    /**
     * Kept only to be given back by getVideoEncodeSize. The view does nothing else with it.
     */
    VideoSizeUtils.Size mEncodeSize;
    YCConstant.ScaleMode mScaleMode = YCConstant.ScaleMode.AspectFit;

    public YCSurfVideoPreview(Context context, CameraClient client) {
        super(context);
        mClient = client;
    }

    /**
     * Nothing to keep: the renderer fits the picture into the surface itself (see adjustScale).
     */
    @Override
    public void setPicSize(int picWidth, int picHeight, int srcPicWidth, int srcPicHeight) {
    }

    @Override
    public VideoSizeUtils.Size getVideoEncodeSize() {
        return mEncodeSize;
    }

    @Override
    public void setVideoEncodeSize(VideoSizeUtils.Size videoEncodeSize) {
        mEncodeSize = videoEncodeSize;
    }

    /**
     * Nothing to do: CameraClient learns the surface size from the holder callbacks.
     */
    @Override
    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
    }

    /**
     * Takes effect at the next surface change, when the renderer's viewport is worked out again.
     */
    @Override
    public void setScaleMode(YCConstant.ScaleMode scaleMode) {
        // The default AspectFit holds until this is called.
        mScaleMode = scaleMode;
    }

    @Override
    public YCConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    /**
     * Nothing to do: view transforms do not turn a SurfaceView's content.
     */
    @Override
    public void setOrientation(YCSpVideoView.OrientationType orientationType, int angle,
            boolean reset) {
    }

    /**
     * Nothing to transform: the renderer already draws the picture fitted into the surface.
     */
    @Override
    public void adjustScale() {
    }

    @Override
    public Bitmap getPreviewScreenshot() {
        // A SurfaceView cannot read its pixels back, so the renderer behind the client supplies
        // them.
        return mClient.getPreviewScreenshot();
    }
}
