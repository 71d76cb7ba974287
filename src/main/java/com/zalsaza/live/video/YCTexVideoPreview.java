/*
 * Shows a preview picture on a TextureView and fits it by rotating and scaling the view itself.
 * Callers give the picture size, source size, surface size, scale mode and orientation.
 * adjustScale, posted to the view's thread, turns these into a rotation and X and Y scale factors.
 * onSizeChanged updates the surface size and refits, while setOrientation refits only when reset
 * is true.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;

import com.zalsaza.live.YCConstant;
import com.zalsaza.live.utils.VideoSizeUtils;

public class YCTexVideoPreview extends TextureView implements YCVideoPreview {
    /**
     * Only stored and returned; scaling does not use it.
     */
    VideoSizeUtils.Size mEncodeSize;
    YCConstant.ScaleMode mScaleMode = YCConstant.ScaleMode.AspectFit;
    /**
     * All sizes start at 0, so adjustScale does nothing until setPicSize and a real view size
     * arrive.
     */
    int mPicWidth =0;
    int mPicHeight=0;
    int mSrcPicWidth=0;
    int mSrcPicHeight=0;
    int mSurfaceWidth =0;
    int mSurfaceHeight=0;
    YCSpVideoView.OrientationType  mOrientationType = YCSpVideoView.OrientationType.Normal;
    int mRotateAngle = 90;  // 旋转方向， 顺时针或者逆时针

    public YCTexVideoPreview(Context context) {
        super(context);
    }

    /**
     * Only stores the sizes; they take effect at the next adjustScale.
     */
    @Override
    public void setPicSize(int picWidth,int picHeight,int srcPicWidth,int srcPicHeight) {
        mPicWidth = picWidth;
        mPicHeight = picHeight;
        mSrcPicWidth = srcPicWidth;
        mSrcPicHeight = srcPicHeight;
    }
    @Override
    public VideoSizeUtils.Size getVideoEncodeSize(){
        return mEncodeSize;
    }

    @Override
    public void setVideoEncodeSize(VideoSizeUtils.Size videoEncodeSize) {
        mEncodeSize = videoEncodeSize;
    }

    @Override
    public void setSurfaceSize(int surfaceWidth,int surfaceHeight) {
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;
    }

    @Override
    public void setScaleMode(YCConstant.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
    }

    @Override
    public YCConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSurfaceWidth = w;
        mSurfaceHeight = h;
        adjustScale();
    }

    @Override
    public void setOrientation(YCSpVideoView.OrientationType orientationType, int angle, boolean reset) {
        mOrientationType = orientationType;
        mRotateAngle = angle;
        if(reset){
            adjustScale();
        }
    }

    /**
     * Posted, so it reads whatever sizes and modes are set when it runs, not when it is called.
     */
    @Override
    public void adjustScale() {
        this.post(new Runnable() {
            @Override
            public void run() {
                if(mPicHeight <= 0 || mPicWidth <= 0 || mSurfaceWidth <=0 || mSurfaceHeight <=0){
                    return;
                }
                double pr = 1.0*mPicWidth/mPicHeight;
                double sr = 0;
                float xSurfaceRate = 1;
                float ySurfaceRate = 1;
                // Rotation applies when forced, or in Auto when picture and view differ in
                // portrait or landscape. Example: a 1280x720 picture in a 1080x1920 view gives sr
                // = 1920/1080 = 1.78, xSurfaceRate 1.78 and ySurfaceRate 0.5625, so the rotated
                // view spans 1920 by 1080.
                if(mOrientationType == YCSpVideoView.OrientationType.Force
                        ||(mOrientationType == YCSpVideoView.OrientationType.Auto && (mPicWidth<mPicHeight) != (mSurfaceWidth<mSurfaceHeight))){
                    sr = 1.0*mSurfaceHeight/mSurfaceWidth;
                    xSurfaceRate = 1.0f*mSurfaceHeight/mSurfaceWidth;
                    ySurfaceRate = 1.0f*mSurfaceWidth/mSurfaceHeight;

                    setRotation(mRotateAngle);
                }else{
                    sr = 1.0*mSurfaceWidth/mSurfaceHeight;
                    setRotation(0);
                }
                float xScale = 1.0f;
                float yScale = 1.0f;
                // Example: a 1280x720 picture (pr 1.78) in a 1080x1080 view (sr 1) gives yScale
                // 1/1.78 = 0.5625, a 1080 by 608 band. ClipToBounds instead sets xScale to 1.78,
                // so the width spills past the view.
                if(mScaleMode == YCConstant.ScaleMode.AspectFit){
                    if(pr>sr){
                        yScale = (float)(sr/pr);
                    }else{
                        xScale = (float)(pr/sr);
                    }
                }else if(mScaleMode == YCConstant.ScaleMode.ClipToBounds){
                    if(pr>sr){
                        xScale = (float)(pr/sr);
                    }else{
                        yScale = (float)(sr/pr);
                    }
                }
                // The source-to-picture ratio is 1 when both sizes match and stretches the view
                // when they differ.
                setScaleX(xScale*xSurfaceRate*mSrcPicWidth/mPicWidth);
                setScaleY(yScale*ySurfaceRate*mSrcPicHeight/mPicHeight);
            }
        });
    }

    /**
     * Reads the frame at the picture size, not the view size.
     */
    @Override
    public Bitmap getPreviewScreenshot() {
        return getBitmap(mPicWidth,mPicHeight);
    }
}
