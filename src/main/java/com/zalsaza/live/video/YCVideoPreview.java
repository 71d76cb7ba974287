/*
 * Contract for a preview view whose picture, encode and surface sizes, scale mode and orientation
 * are set by callers and applied by adjustScale, and which can return a screenshot.
 */
package com.zalsaza.live.video;

import android.graphics.Bitmap;

import com.zalsaza.live.YCConstant;
import com.zalsaza.live.utils.VideoSizeUtils;

public interface YCVideoPreview {

    void setPicSize(int width,int height,int srcWidth,int srcHeight);

    VideoSizeUtils.Size getVideoEncodeSize();

    void setVideoEncodeSize(VideoSizeUtils.Size VideoEncodeSize);

    void setSurfaceSize(int surfaceWidth,int surfaceHeight);

    void setScaleMode(YCConstant.ScaleMode scaleMode);

    YCConstant.ScaleMode getScaleMode();

    void setOrientation(YCSpVideoView.OrientationType orientationType, int rotateAngle, boolean immediately);

    void adjustScale();

    Bitmap getPreviewScreenshot();
}
