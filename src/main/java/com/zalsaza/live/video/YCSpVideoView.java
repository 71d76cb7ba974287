package com.zalsaza.live.video;

import android.graphics.Bitmap;

import com.zalsaza.live.YCConstant;

/**
 * A view showing one remote stream, whichever way it is drawn. YCVideoViewLayout creates one;
 * the app adds it to the SDK (YCMediaRequest.YCAddSpVideoView), which registers it with the
 * engine by its view type, and links it to a stream.
 */
public interface YCSpVideoView {
    /**
     * How a view gets its pictures: SFView from the engine on a canvas (YCVideoView), GLView from
     * the engine through a RenderFrameBuffer (YCGLVideoView), SFHardView and TXHardView from a
     * hardware decoder onto a SurfaceView or a TextureView.
     */
    enum ViewType {
        /**
         * Each type is registered with the engine its own way, so it must match how the view gets
         * pictures.
         */
        SFView,
        GLView,
        SFHardView,
        TXHardView
    }

    /**
     * Normal draws the picture as it comes; Auto turns it by the rotate angle only when the
     * picture and the view differ in orientation (one portrait, one landscape); Force always turns
     * it.
     */
    enum OrientationType {
        Normal,
        Auto,
        Force
    }

    void init();

    void release();

    boolean isReleased();

    void onPause();

    void onResume();

    ViewType getViewType();

    /**
     * The result tells whether the view took the mode.
     */
    boolean setScaleMode(YCConstant.ScaleMode scaleMode);

    YCConstant.ScaleMode getScaleMode();

    /**
     * rotateAngle is in degrees and is applied as orientationType says. immediately asks for a
     * redraw now instead of with the next frame.
     */
    void setOrientation(OrientationType orientationType, int rotateAngle, boolean immediately);

    void onParentSizeChanged(int parentWidth, int parentHeight);

    /**
     * May be null when no frame has come yet.
     */
    Bitmap getVideoScreenshot();

    void setPlayListner(PlayNotify.PlayListner listner);

    void linkToStream(long groupId, long streamId);

    void unLinkFromStream(long groupId, long streamId);
}
