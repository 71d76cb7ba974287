/*
 * Shows hard-decoded video for one stream on a TextureView by wrapping its SurfaceTexture in a
 * Surface and giving that surface, with view size, parent size, rotation, orientation and scale
 * mode, to a HardDecodeWay decoder. linkToStream stores the ids, registers the view with
 * VideoDecoderCenter and looks up the decoder, held only through a weak reference. Texture
 * callbacks create, resize and destroy the Surface. Each change of size, scale, orientation or
 * parent size sends the whole state again when a decoder and Surface exist. Destroying the texture
 * or unlinking makes the decoder drop the surface, and a PlayNotify from init is handed to the
 * decoder with each update.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.zalsaza.live.YCConstant;
import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.harddecode.HardDecodeWay;
import com.zalsaza.live.video.harddecode.VideoDecoderCenter;

import java.lang.ref.WeakReference;

public class YCTextureVideoView extends TextureView implements YCSpVideoView, TextureView.SurfaceTextureListener, YCLightweightVideoView {
    /**
     * Texture size from the last size callback; it stays 64 by 64 until then.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Parent size from onParentSizeChanged, sent to the decoder beside the texture size; also 64
     * until set.
     */
    private int mParentWidth;
    private int mParentHeight;
    private PlayNotify mPlayNotify;
    private YCConstant.ScaleMode mScaleMode;
    private OrientationType mOrientationType;
    private int mRotateAngle;
    private long mStreamId;
    private long mUserGroupId;
    /**
     * Weak, so this view does not keep the decoder alive; once it is null or cleared, every notify
     * step does nothing.
     */
    private WeakReference<HardDecodeWay> mWeakHard;
    /**
     * Created when the texture becomes available and released and cleared on destroy; no surface
     * update is sent while it is null.
     */
    private Surface mSurface;
    /**
     * Only set by init and release and read by isReleased.
     */
    boolean mIsReleased;

    /**
     * Both full constructors set the same defaults and then call init, which registers the texture
     * listener and builds the PlayNotify.
     */
    public YCTextureVideoView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mWidth = 64;
        mHeight = 64;
        mParentWidth = 64;
        mParentHeight = 64;
        mScaleMode = YCConstant.ScaleMode.AspectFit;
        mOrientationType = OrientationType.Normal;
        mRotateAngle = 0;
        mIsReleased = false;
        init();
    }

    public YCTextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mWidth = 64;
        mHeight = 64;
        mParentWidth = 64;
        mParentHeight = 64;
        mScaleMode = YCConstant.ScaleMode.AspectFit;
        mOrientationType = OrientationType.Normal;
        mRotateAngle = 0;
        mIsReleased = false;
        init();
    }

    /**
     * Chains to the three-argument constructor with defStyle 0.
     */
    public YCTextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YCTextureVideoView(Context context) {
        this(context, null);
    }

    /**
     * Sends nothing unless a decoder was found, the Surface exists and the decoder has not been
     * collected. The PlayNotify is attached again on each call because releasing the surface
     * detaches it.
     */
    private void notifySurfaceToDecoderStaff(boolean isSurfaceChanged){
        if(mWeakHard != null){
            if(mSurface != null){
                HardDecodeWay hardDecodeWay = mWeakHard.get();
                if(hardDecodeWay != null){
                    hardDecodeWay.SetPlayNotify(mPlayNotify);
                    hardDecodeWay.OnSurfaceChanged(this,mSurface,mWidth,mHeight,mParentWidth,mParentHeight,mRotateAngle,mOrientationType,mScaleMode);
                }
            }
        }
    }

    /**
     * Needs only a reachable decoder, not a Surface.
     */
    private void notifySurfaceRedrawToDecoderStaff(){
        if(mWeakHard != null){
            HardDecodeWay hardDecodeWay = mWeakHard.get();
            if(hardDecodeWay != null){
                hardDecodeWay.OnSurfaceRedraw();
            }
        }
    }

    /**
     * Detaches the PlayNotify first, so the decoder stops reporting to this view even without a
     * Surface, then hands over the Surface being torn down.
     */
    private void notifyDecoderStaffToReleaseSurface() {
        if(mWeakHard != null){
            HardDecodeWay hardDecodeWay = mWeakHard.get();
            if(hardDecodeWay != null){
                hardDecodeWay.SetPlayNotify(null);
                if(mSurface != null){
                    hardDecodeWay.OnSurfaceDestroyed(mSurface);
                }
            }
        }
    }

    /**
     * Looks up the decoder by the current mStreamId; if none is found, mWeakHard is left as it was
     * and nothing is sent.
     */
    @Override
    public void HoldDecoderStaff() {
        HardDecodeWay hardDecodeWay = VideoDecoderCenter.getDecoderStaff(mStreamId);
        if(hardDecodeWay != null){
            mWeakHard = new WeakReference<>(hardDecodeWay);

            // hand the current surface to the decoder as soon as it is found for this stream.
            notifySurfaceToDecoderStaff(false);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        // The Surface wraps this texture; it must be released on destroy, which
        // onSurfaceTextureDestroyed does.
        mSurface = new Surface(surfaceTexture);
        YCLog.info(this,"fastVideo surfaceCreated streamId = " + mStreamId + ", userGroupId = " + mUserGroupId);
        // No size change follows the first surface, so its size goes to the decoder from here.
        onSurfaceTextureSizeChanged(surfaceTexture, width, height);
    }
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
    {
        mWidth = width;
        mHeight = height;

        // The new size goes to the decoder before it is asked to redraw.
        notifySurfaceToDecoderStaff(true);

        notifySurfaceRedrawToDecoderStaff();
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        YCLog.info(this,"fastVideo surfaceDestroyed streamId = " + mStreamId + ", userGroupId = " + mUserGroupId);
        // The decoder gives up the Surface before it is released, then the field is cleared so
        // later updates send nothing.
        notifyDecoderStaffToReleaseSurface();
        mSurface.release();
        mSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture){}

    @Override
    public ViewType getViewType()
    {
        return ViewType.TXHardView;
    }

    /**
     * Always returns true; the mode reaches the decoder at once only if a decoder and Surface
     * exist, otherwise with the next size change.
     */
    @Override
    public boolean setScaleMode(YCConstant.ScaleMode scaleMode)
    {
        mScaleMode = scaleMode;

        notifySurfaceToDecoderStaff(false);

        return true;
    }

    @Override
    public YCConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    /**
     * Null when no decoder is linked or it has been collected; otherwise whatever the decoder's
     * GetScreenShot returns.
     */
    @Override
    public Bitmap getVideoScreenshot()
    {
        Bitmap bmp = null;
        if(null != mWeakHard){
            HardDecodeWay hardDecodeWay = mWeakHard.get();
            if(null != hardDecodeWay){
                bmp = hardDecodeWay.GetScreenShot();
            }
        }
        return bmp;
    }

    @Override
    public void setPlayListner(PlayNotify.PlayListner pl){
        mPlayNotify.setPlayListner(pl);
    }

    @Override
    public void linkToStream(long groupId, long streamId) {
        YCLog.info(this,"fastVideo linktostream streamId = " + streamId + ", userGroupId = " + groupId);
        mPlayNotify.EndPlay(false);     // end any previous play before linking the new stream
        mUserGroupId = groupId;
        // HoldDecoderStaff below looks up the decoder by this id, so the id must be set first.
        mStreamId = streamId;
        mPlayNotify.setVideoIds(groupId,streamId);
        VideoDecoderCenter.Link(streamId, this);
        HoldDecoderStaff();
    }

    /**
     * The surface is released while mWeakHard still points to the decoder, and clearing it
     * afterwards makes later callbacks send nothing until the next link. Unlink uses the streamId
     * argument, not mStreamId.
     */
    @Override
    public void unLinkFromStream(long groupId, long streamId) {
        notifyDecoderStaffToReleaseSurface();
        VideoDecoderCenter.Unlink(streamId);
        if(mPlayNotify != null){
            mPlayNotify.EndPlay(true);
        }
        mWeakHard = null;
        YCLog.info(this,"fastVideo unlinktostream streamId = " + streamId + ", userGroupId = " + groupId);
    }

    /**
     * An exception here is only logged, so construction still completes.
     */
    @Override
    public void init() {
        try {
            setFocusable(true);
            // The decoder gets its surface only from these callbacks.
            setSurfaceTextureListener(this);
            mPlayNotify = new PlayNotify();
            mPlayNotify.Init();
            mIsReleased = false;
        } catch (Exception e) {
            YCLog.error(this,"[call] failed to init notifier");
        }
    }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

    /**
     * Stores the orientation and angle, which are sent with every later surface update as well as
     * now.
     */
    @Override
    public void setOrientation(final OrientationType orientationType, final int rotateAngle, boolean immediately)
    {
        mOrientationType = orientationType;
        mRotateAngle = rotateAngle;

        notifySurfaceToDecoderStaff(false);
    }

    @Override
    public void onParentSizeChanged(int parentWidth, int parentHeight)
    {
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;

        notifySurfaceToDecoderStaff(false);
    }

    @Override
    public boolean isReleased()
    {
        return mIsReleased;
    }

    /**
     * Marks the view released and frees the PlayNotify; it neither unlinks the stream nor tells
     * the decoder.
     */
    @Override
    public void release() {
        try {
            mIsReleased = true;

            if (mPlayNotify != null) {
                mPlayNotify.Release();
                mPlayNotify = null;
            }
        } catch (Exception e) {
            if (e != null) {
                YCLog.error(this, e.getMessage());
            }
        }
    }
}
