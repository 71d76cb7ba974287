/*
 * Holds one video view that implements YCSpVideoView, chosen from device capability or from a
 * caller's decode type, and passes the layout's size on to it. Each clearAndCreate method removes
 * every child first, including the placeholder SurfaceView added by the constructors. Each one
 * then runs the one-time codec configuration, adds the chosen view with keep-screen-on set,
 * records it in mVideoView and hands it the last known size. getExistingView returns the recorded
 * view, or finds one among the children. onSizeChanged keeps the size current for the view that
 * exists and for later ones.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.zalsaza.live.utils.HwCodecConfig;
import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.glutils.tools.GLVersionUtils;
import com.zalsaza.live.video.glvideo.YCGLVideoView;
import com.zalsaza.live.video.harddecode.H264DecRender;

public class YCVideoViewLayout extends FrameLayout{

    public YCVideoViewLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Placeholder child; it is not a YCSpVideoView, so getExistingView skips it, and any
        // clearAndCreate call removes it.
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public YCVideoViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public YCVideoViewLayout(Context context) {
        super(context);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    /**
     * Set by every clearAndCreate method that adds a view, or found by getExistingView.
     */
    private YCSpVideoView  mVideoView =  null;
    /**
     * 64 by 64 until the first onSizeChanged; each new view receives these values at once.
     */
    private int width = 64;
    private int height = 64;
    /**
     * decodeType 1 selects YCSurfaceVideoView, and 0 selects YCGLVideoView when GLES 2.0 is
     * supported and YCVideoView otherwise. Any other value adds no view and leaves mVideoView as
     * it was before the call.
     */
    public YCSpVideoView clearAndCreateNewView(int decodeType){
        removeAllViews();
        HwCodecConfig.doCodecConfigOnce();
        if (decodeType == 1) {
            YCSurfaceVideoView yv = new YCSurfaceVideoView(this.getContext());
            this.addView(yv);
            yv.setKeepScreenOn(true);
            mVideoView = yv;
            YCLog.info(this, "YCSpVideoView: YCSurfaceVideoView selected");
        } else if (decodeType == 0 && GLVersionUtils.isGLES20Supported()) {
            YCGLVideoView yv = new YCGLVideoView(this.getContext());
            this.addView(yv);
            yv.setKeepScreenOn(true);
            mVideoView = yv;
            YCLog.info(this, "YCSpVideoView: YCGLVideoView selected");
        } else if (decodeType == 0) {
            YCVideoView yv = new YCVideoView(this.getContext());
            this.addView(yv);
            yv.setKeepScreenOn(true);
            mVideoView = yv;
            YCLog.info(this, "YCSpVideoView: YCVideoView selected");
        }
        mVideoView.onParentSizeChanged(width, height);
        return mVideoView;
    }

    /**
     * Uses the hardware H.264 surface view only when the codec config enables it and H264DecRender
     * reports it available. Otherwise it falls back to GL, then to the canvas-based YCVideoView.
     */
    public YCSpVideoView clearAndCreateNewView(){
        removeAllViews();
        HwCodecConfig.doCodecConfigOnce();
        
        if(HwCodecConfig.isHw264DecodeEnabled() && H264DecRender.IsAvailable())
        {
            YCSurfaceVideoView yv =new YCSurfaceVideoView(this.getContext());
            this.addView(yv);
            yv.setKeepScreenOn(true);
            mVideoView  = yv;
            YCLog.info(this, "YCSpVideoView: YCSurfaceVideoView selected");
        }else{

            if (GLVersionUtils.isGLES20Supported()) {
                YCGLVideoView yv = new YCGLVideoView(this.getContext());                
                this.addView(yv);
                yv.setKeepScreenOn(true);
                mVideoView  = yv;
                YCLog.info(this, "YCSpVideoView: YCGLVideoView selected");
            }else{

                YCVideoView yv =new YCVideoView(this.getContext());                
                this.addView(yv);
                yv.setKeepScreenOn(true);
                mVideoView  = yv;
                YCLog.info(this, "YCSpVideoView: YCVideoView selected");
            }


        }
        mVideoView.onParentSizeChanged(width, height);
        return mVideoView;
    }
    
    /**
     * Caches the first YCSpVideoView child found and returns null when there is none.
     */
    public YCSpVideoView getExistingView(){
        if(mVideoView == null){
            int count = this.getChildCount();
            for(int i=0;i<count;i++){
                if(this.getChildAt(i) instanceof YCSpVideoView){
                    mVideoView  = (YCSpVideoView) this.getChildAt(i); 
                    return mVideoView;
                }
            }
            return null;
        }else{
            return mVideoView;
        }
    }
    
    public YCSpVideoView clearAndCreateNewViewPreferSurfaceView(){
        return clearAndCreateNewView();
    }
    
    /**
     * Same selection as the no-argument clearAndCreateNewView, except the hardware path uses
     * YCTextureVideoView.
     */
    public YCSpVideoView clearAndCreateNewViewPreferTextureView(){
        removeAllViews();
        HwCodecConfig.doCodecConfigOnce();
        
        if(HwCodecConfig.isHw264DecodeEnabled() && H264DecRender.IsAvailable())
        {
            YCTextureVideoView yv =new YCTextureVideoView(this.getContext());
            this.addView(yv);
            yv.setKeepScreenOn(true);
            mVideoView  = yv;
            YCLog.info(this, "YCSpVideoView: YCTextureVideoView selected");
        }else{

            if (GLVersionUtils.isGLES20Supported()) {
                YCGLVideoView yv = new YCGLVideoView(this.getContext());                
                this.addView(yv);
                yv.setKeepScreenOn(true);
                mVideoView  = yv;
                YCLog.info(this, "YCSpVideoView: YCGLVideoView selected");
            }else{

                YCVideoView yv =new YCVideoView(this.getContext());                
                this.addView(yv);
                yv.setKeepScreenOn(true);
                mVideoView  = yv;
                YCLog.info(this, "YCSpVideoView: YCVideoView selected");
            }


        }
        mVideoView.onParentSizeChanged(width, height);
        return mVideoView;
    }

    public YCSpVideoView clearAndCreateNewViewPreferSurfaceView(int decodeType){
        return clearAndCreateNewView(decodeType);
    }

    /**
     * Same mapping as clearAndCreateNewView(int), with YCTextureVideoView for decodeType 1.
     */
    public YCSpVideoView clearAndCreateNewViewPreferTextureView(int decodeType){
        removeAllViews();
        HwCodecConfig.doCodecConfigOnce();
        if (decodeType == 1) {
            YCTextureVideoView yv =new YCTextureVideoView(this.getContext());
            this.addView(yv);
            yv.setKeepScreenOn(true);
            mVideoView  = yv;
            YCLog.info(this, "YCSpVideoView: YCTextureVideoView selected");
        } else if (decodeType == 0 && GLVersionUtils.isGLES20Supported()) {
            YCGLVideoView yv = new YCGLVideoView(this.getContext());
            this.addView(yv);
            yv.setKeepScreenOn(true);
            mVideoView = yv;
            YCLog.info(this, "YCSpVideoView: YCGLVideoView selected");
        } else if (decodeType == 0) {
            YCVideoView yv = new YCVideoView(this.getContext());
            this.addView(yv);
            yv.setKeepScreenOn(true);
            mVideoView = yv;
            YCLog.info(this, "YCSpVideoView: YCVideoView selected");
        }
        mVideoView.onParentSizeChanged(width, height);
        return mVideoView;
    }

    @Override  
    protected void onSizeChanged(int w, int h, int oldw, int oldh)  
    {  
        // Stores the size even with no view yet, so a view created later still receives it.
        super.onSizeChanged(w, h, oldw, oldh);
        width =w;
        height = h;
        if(mVideoView!=null){
            mVideoView.onParentSizeChanged(width, height);
        }
    } 

}
