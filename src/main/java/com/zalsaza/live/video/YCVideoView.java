/*
 * Shows video in a SurfaceView in one of two ways: a native renderer draws into the surface, or
 * frames are copied from a direct ByteBuffer and painted through a Canvas. init creates a native
 * handle, which is passed to every native call, and also creates a PlayNotify. The holder
 * callbacks send the surface, its size and its created or destroyed state to that handle. The link
 * methods attach the handle to a stream identified by a user id and a timestamp. createByteBuffer
 * must run before drawCanvas, because drawCanvas copies that buffer into a bitmap before painting.
 * release frees the notifier, the bitmap and the handle.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalsaza.live.YCConstant;
import com.zalsaza.live.utils.YCLog;

import java.nio.ByteBuffer;

public class YCVideoView extends SurfaceView implements SurfaceHolder.Callback, YCSpVideoView{

    /**
     * Surface state codes sent to SetSurfaceState by surfaceCreated and surfaceDestroyed.
     */
    private static final int kSurfaceCreated = 0;
    private static final int kSurfaceDestroyed = 1;

    /**
     * Codes passed unchanged to the native SetScaleMode; setScaleMode(ScaleMode) maps the enum
     * onto them.
     */
    public static final int kScaleModeFillParent = 0;
    public static final int kScaleModeAspectFit = 1;
    public static final int kScaleModeClipToBounds = 2;

    /**
     * Rotation codes forwarded by setRotateAngle; they are indices 0 to 3, not degrees.
     */
    public static final int kRotateAngle0  = 0;
    public static final int kRotateAngle90 = 1;
    public static final int kRotateAngle180 = 2;
    public static final int kRotateAngle270 = 3;


    /**
     * Handle returned by CreateView and passed as the first argument to every native call; release
     * sets it back to 0.
     */
    private long context = 0;
    /**
     * Full ARGB color kept from setClearColor so drawCanvas clears with it; the default 0 is fully
     * transparent black.
     */
    private int bgColor = 0;

    /* for canvas rendering. */
    private Bitmap drawBmp = null;
    /**
     * Holds bitsPerPixel/8 bytes per pixel; drawCanvas rewinds it and copies it into drawBmp, so
     * its layout must match drawBmp's config.
     */
    private ByteBuffer bmpByteBuffer = null;
    /**
     * drawCanvas uses picHeight as the source rectangle height; the source width comes from its
     * picRealWidth argument.
     */
    private int picWidth = 0;
    private int picHeight = 0;

    /* for screenshot. */
    public int screenshotWidth = 0;
    /**
     * getVideoScreenshot returns null until both fields are positive, and the native bytes must
     * hold at least width*height*4 bytes for the ARGB_8888 copy.
     */
    public int screenshotHeight = 0;

    /*
     * usually, the video content is designed in one orientation, which will be presented in portrait or landscape view. E.g.
     * the mp4 content is designed in landscape orientation, and will be presented on landscape view screen normally in remote
     * live mode, but if user turn the device to portrait orientation, the view must rotate the mp4 content from landscape
     * orientation to portrait orientation.
     * 
     * If following switch is turned on, the view will try to match the video content orientation to the device
     * orientation whenever that makes sense.
     */
    private boolean landscapeView = false;
    /**
     * Read only when createByteBuffer computes landscapeView, so enableAutoOrientation affects
     * frames after the next buffer allocation.
     */
    private boolean autoOrientationMode = false;
    /**
     * Remembered by setScaleMode(ScaleMode) and returned by getScaleMode; the initial AspectFit
     * value is not sent to native code.
     */
    private YCConstant.ScaleMode mScaleMode = YCConstant.ScaleMode.AspectFit;

    /**
     * Layout-inflation constructor; like the one-argument constructor it creates a local view.
     */
    public YCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(true);
    }

    static{
        System.loadLibrary("audioengine");
        System.loadLibrary("ffmpeg-neon");
        System.loadLibrary("mediatrans");
        System.loadLibrary("ZalsaZaLive");
    }

    public YCVideoView(Context context) {
        super(context);
        init(true);
    }
    
    /**
     * isLocalView goes straight to CreateView; the other constructors pass true.
     */
    public YCVideoView(Context context, boolean isLocalView) {
        super(context);
        init(isLocalView);
    }

    /**
     * Null if the PlayNotify constructor throws in init, and set to null by release.
     */
    PlayNotify playNotify;
    
    @Override
    public void init(){
        init(true);
    }
    
    /**
     * At construction the view is not yet laid out, so CreateView usually receives 0 by 0, and the
     * real size arrives later through surfaceChanged.
     */
    private void init(boolean isLocalView) {
        YCLog.info(this, "[call] YVideoView.init");

        getHolder().addCallback(this);
        setFocusable(true);

        context = CreateView(this.getWidth(), this.getHeight(), isLocalView);
        // A notifier failure is only logged, and the native handle created above is kept.
        try{
            playNotify = new PlayNotify();
            playNotify.Init();
        }catch(Exception e){
            YCLog.error(this, "[call] failed to init notifier");
        }
    }
    
    /**
     * Removes the holder callback before ReleaseView so that later surface callbacks do not pass a
     * freed handle to native code.
     */
    @Override
    public void release() {
        YCLog.info(this, "[call] YVideoView.release");

        try{
            if(playNotify != null){
                playNotify.Release();
                playNotify = null;
            }
        }catch(Exception e){
            YCLog.error(this, e);
        }
        getHolder().removeCallback(this);
        if (drawBmp != null) {
            drawBmp.recycle();
            drawBmp = null;
            bmpByteBuffer = null;
        }
        ReleaseView(context);
        context = 0;
        if (drawBmp != null) {
            drawBmp.recycle();
            drawBmp = null;
            bmpByteBuffer = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    public long getViewContext() {
        return context;
    }

    public boolean setScaleMode(int scaleMode) {
        return SetScaleMode(context, scaleMode);
    }

    public boolean setRotateAngle(int rotateAngle) {
        return SetRotageAngle(context, rotateAngle);
    }

    /**
     * Only the red, green and blue bytes go to native code, so alpha is dropped there, but
     * drawCanvas uses the full color: 0x80FF0000 sends (byte)255 = -1, 0, 0 while the canvas
     * clears to half-transparent red.
     */
    public boolean setClearColor(int bgColor) {
        this.bgColor = bgColor;
        return SetClearColor(context, (byte)Color.red(bgColor), (byte)Color.green(bgColor), (byte)Color.blue(bgColor));
    }

    private native long CreateView(int width, int height, boolean isLocalView);

    private native void ReleaseView(long context);

    private native boolean SetScaleMode(long context, int scaleModel);

    private native boolean SetRotageAngle(long context, int rotateAngle);

    private native boolean SetClearColor(long context, byte red, byte green, byte blue);

    private native int LinkToVideoStream(long context, long srcUserId, long timeStamp);

    private native int UnlinkFromVideoStream(long context, long srcUserId, long timeStamp);

    private native boolean IsLinkToVideoStream(long context, long srcUserId, long timeStamp);

    /* call back when surface control data changes */
    private native void SetSurfaceState(long context, int state);

    /**
     * Receives the holder's Surface object directly, before any size is known.
     */
    private native void ChangeSurface(long context, Object surface);

    private native void ChangeFrame(long context, final int left, final int top, final int width, final int height);

    private native byte[] GetCurrentPictureData(long context);

    /**
     * Returns true only when the native code returns 0; the log prints just the high 32 bits of
     * timeStamp.
     */
    public boolean linkToVideo(long srcUserId, long timeStamp) {
        int retCode = LinkToVideoStream(context, srcUserId, timeStamp);

        YCLog.info(this, "[call] YVideoView linkFromVideo %d %d %d", srcUserId & 0xFFFFFFFF, timeStamp >> 32, retCode);

        return retCode == 0;
    }

    public boolean unlinkFromVideo(long srcUserId, long timeStamp) {
        int retCode = UnlinkFromVideoStream(context, srcUserId, timeStamp);

        YCLog.info(this, "[call] YVideoView unlinkFromVideo %d %d %d", srcUserId & 0xFFFFFFFF, timeStamp >> 32, retCode);
        return retCode == 0;
    }

    public boolean isLinkToVideo(long srcUserId, long timeStamp) {
        return IsLinkToVideoStream(context, srcUserId, timeStamp);
    }

    /**
     * The surface is handed over before the created state is reported.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        YCLog.info(this, "Surface created, context: %d.", context);
        ChangeSurface(context, holder.getSurface());
        SetSurfaceState(context, kSurfaceCreated);
    }

    /**
     * Reports the new size as a frame at origin 0,0 that covers the whole surface; format is
     * ignored.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        YCLog.info(this, "change frame, width: %d, height: %d, context: %d", width, height, context);
        ChangeFrame(context, 0, 0, width, height);
    }

    /**
     * Only the state changes here; the native side is not given a new surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        YCLog.info(this, "Surface destroyed, context: %d.", context);
        SetSurfaceState(context, kSurfaceDestroyed);
    }

    /**
     * Every call with an existing bitmap recycles it and drops the buffer, so each call allocates
     * again. For example, 640x480 at 32 bits gives ARGB_8888 and 1,228,800 bytes, and at 16 bits
     * gives RGB_565 and 614,400 bytes. Any other depth returns null with no bitmap.
     */
    public ByteBuffer createByteBuffer(int width, int height, int bitsPerPixel) {

        ByteBuffer bmpBuffer = null;

        // 如果分辨率发生了变化（例如由原来的VGA到现在的3QVGA，我们需要重新更新其大小）
        if (drawBmp != null) {
            drawBmp.recycle();
            drawBmp = null;
            bmpByteBuffer = null;
        }

        picWidth = width;
        picHeight = height;

        if (bitsPerPixel == 32) {
            drawBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else if (bitsPerPixel == 16) {
            drawBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } else {
            return bmpBuffer;
        }

        // 如果已经创建过一次，则无需再创建
        if (bmpByteBuffer != null) {
            bmpBuffer = bmpByteBuffer;
        } else {
            try {
                // If allocation fails, the error is logged and null is returned while drawBmp
                // exists, and drawCanvas then refuses with the byte-buffer error.
                bmpByteBuffer = ByteBuffer.allocateDirect(bitsPerPixel / 8 * width * height);
            } catch (Throwable e) {
                YCLog.error(this, e.getMessage());
            }

            // True when the view and picture orientations differ: a 1080x1920 view with a 640x360
            // picture gives false != true, which is true. An unlaid-out 0x0 view counts as
            // portrait.
            landscapeView = (this.getWidth() > this.getHeight()) != (width > height);

            if (!landscapeView || !autoOrientationMode) {
                landscapeView = false;
            }

            bmpBuffer = bmpByteBuffer;
        }

        return bmpBuffer;
    }

    @Override
    public ViewType getViewType() {
        return ViewType.SFView;
    }

    /**
     * An unmatched mode is still stored in mScaleMode, but nothing is sent and false is returned.
     */
    @Override
    public boolean setScaleMode(YCConstant.ScaleMode mode) {
        boolean ret = false;
        mScaleMode = mode;
        if (mode == YCConstant.ScaleMode.AspectFit) {
            ret = this.setScaleMode(YCVideoView.kScaleModeAspectFit);
        } else if (mode == YCConstant.ScaleMode.ClipToBounds) {
            ret = this.setScaleMode(YCVideoView.kScaleModeClipToBounds);
        } else if (mode == YCConstant.ScaleMode.FillParent) {
            ret = this.setScaleMode(YCVideoView.kScaleModeFillParent);
        }
        return ret;
    }

    /**
     * Size changes reach native code through surfaceChanged instead.
     */
    @Override
    public void onParentSizeChanged(int width, int height) {
    }

    @Override
    public boolean isReleased() {
        return false;
    }

    @Override
    public void setOrientation(OrientationType type, int degrees, boolean immediateEffected) {

    }
    
    @Override
    public YCConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }
    /**
     * Returns null when native code has no picture or the screenshot size is unset; otherwise the
     * bytes are read as ARGB_8888 pixels.
     */
    @Override
    public Bitmap getVideoScreenshot() {
        byte[] byteArray = GetCurrentPictureData(context);
        if (byteArray != null && screenshotWidth > 0 && screenshotHeight > 0) {

            Bitmap bm = Bitmap.createBitmap(screenshotWidth, screenshotHeight, Bitmap.Config.ARGB_8888);
            bm.copyPixelsFromBuffer(ByteBuffer.wrap(byteArray));
            return bm;
        } else {
            return null;
        }
    }

    @Override
    public void setPlayListner(PlayNotify.PlayListner pl) {
        this.playNotify.setPlayListner(pl);
    }
	
	/**
	 * The link result is ignored: the notifier always gets the ids and EndPlay(false).
	 */
	@Override
    public void linkToStream(long userId, long timeStamp) {
        this.linkToVideo(userId, timeStamp);
        this.playNotify.setVideoIds(userId, timeStamp);
        this.playNotify.EndPlay(false);
    }

    /**
     * Unlike linkToStream, this checks playNotify for null before EndPlay(true).
     */
    @Override
    public void unLinkFromStream(long userId, long timeStamp) {
        this.unlinkFromVideo(userId, timeStamp);
        if(this.playNotify!=null){
            this.playNotify.EndPlay(true);
        }
    }

    public void enableAutoOrientation(boolean autoOrientation) {
        autoOrientationMode = autoOrientation;
    }

    /**
     * Fits the picture into the view as if turned 90 degrees, and leaves dstRect so that rotating
     * it about its center fills that fit. It reads the rectangle's height as the source width.
     * Example: a 400x300 rect in a 1080x1920 view gives ratios 0.278 and 0.208, a fit of
     * 1080x1440, a swap to 1440x1080 and the rect (-180,420)-(1260,1500). Rotated, that rect is
     * 1080 wide and 1440 tall, centered.
     */
    private void caculateNewRenderDstRect(RectF dstRect) {
        float srcWidth = dstRect.bottom - dstRect.top;
        float srcHeight = dstRect.right - dstRect.left;

        float dstSurfaceWidth = this.getWidth();
        float dstSurfaceHeight = this.getHeight();

        float wRatio = srcWidth / dstSurfaceWidth;
        float hRatio = srcHeight / dstSurfaceHeight;

        float dstVideoWidth = 0, dstVideoHeight = 0, dstX = 0, dstY = 0;

        if (wRatio >= hRatio) {
            dstVideoWidth = dstSurfaceWidth;
            dstVideoHeight = srcHeight / wRatio;
        } else {
            dstVideoWidth = srcWidth / hRatio;
            dstVideoHeight = dstSurfaceHeight;
        }

        float guard = dstVideoWidth;
        dstVideoWidth = dstVideoHeight;
        dstVideoHeight = guard;
        dstX = (dstSurfaceWidth - dstVideoWidth) / 2.0f;
        dstY = (dstSurfaceHeight - dstVideoHeight) / 2.0f;
        dstRect.left = dstX;
        dstRect.right = dstX + dstVideoWidth;
        dstRect.top = dstY;
        dstRect.bottom = dstY + dstVideoHeight;
    }

    /**
     * The source takes the first picRealWidth columns and all picHeight rows of drawBmp and is
     * drawn into the given rectangle. DrawNotify fires after the copy even if the canvas lock then
     * fails.
     */
    public void drawCanvas(int left, int top, int right, int bottom, int picRealWidth) {
        if (bmpByteBuffer == null) {
            YCLog.error(this, "Invalid draw canvas request, byte buffer is not found!");
            return;
        } else if (drawBmp == null || drawBmp.isRecycled()) {
            YCLog.error(this, "Invalid draw canvas request, draw bitmap is not found!");
            return;
        }

        Rect srcRect = new Rect(0, 0, picRealWidth, picHeight);
        RectF dstRect = new RectF(left, top, right, bottom);

        try {
            // The copy starts at the buffer's current position, so rewinding makes every frame
            // read from byte 0.
            bmpByteBuffer.rewind();
            drawBmp.copyPixelsFromBuffer(bmpByteBuffer);
            playNotify.DrawNotify();

            final Canvas canvas = this.getHolder().lockCanvas();
            if (canvas != null) {
                try {
                    // SRC paints every pixel bgColor (as setClearColor set it), so earlier frames
                    // do not show through letterbox areas.
                    canvas.drawColor(bgColor, PorterDuff.Mode.SRC);

                    // Rotates only when the picture and canvas orientations differ: 640x360 on a
                    // 1080x1920 canvas gives false != true.
                    if (landscapeView && ((picRealWidth < picHeight) != (canvas.getWidth() < canvas.getHeight()))) {
                        this.caculateNewRenderDstRect(dstRect);
                        canvas.rotate(90, (dstRect.left + dstRect.right) / 2.0f, (dstRect.top + dstRect.bottom) / 2.0f);
                    }

                    canvas.drawBitmap(drawBmp, srcRect, dstRect, null);
                } finally {
                    // Unlocked even when drawing throws, so later frames can lock the surface.
                    this.getHolder().unlockCanvasAndPost(canvas);
                }
            } else {
                YCLog.error(this, "Lock canvas failed!");
            }

        } catch (Throwable e) {
            YCLog.error(this, e.getMessage());
        }
    }

}
