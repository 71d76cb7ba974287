/*
 * Runs a legacy Android camera capture pipeline. startCamera opens the front or rear camera, picks
 * a preview size and fps range, builds a VideoConfig and creates a preview view: a
 * SurfaceView-based one when GPU rendering or hardware encoding is on, a TextureView-based one
 * otherwise. When that view's surface appears, the camera preview is wired into one of three
 * paths: the GPU renderer (DoublescreenRender), the hardware encoder (PureHardEncodeWay), or raw
 * NV21 callback buffers. A Timer running PreviewPushTask at the frame rate either triggers
 * hardware encoding or queues copied raw frames for a VideoEncodeRun thread, which passes them to
 * native PushData; hardware output reaches native PushEncodedData through the sync listener
 * callbacks. mCameraReleasLock guards the camera, mGpuRenderSwitchLock guards the renderer and
 * mBufPushLock guards the preview buffer swap.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.WindowManager;

import com.zalsaza.live.ChannelSession;
import com.zalsaza.live.YCConstant;
import com.zalsaza.live.gpuimage.adapter.DoublescreenRender;
import com.zalsaza.live.utils.ByteArrayPool;
import com.zalsaza.live.utils.MaxFrameRateWhiteList;
import com.zalsaza.live.utils.VideoSizeUtils;
import com.zalsaza.live.utils.YCLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import yc.co.cyberagent.android.gpuimage.GPUImageFilter;

public class CameraClient implements TextureView.SurfaceTextureListener, Camera.PreviewCallback, PureHardEncodeWay.OnHardEncodeWaySyncListener, SurfaceHolder.Callback {
	/**
	 * These values equal the Camera.CameraInfo facing constants, so setCameraDisplayOrientation
	 * can compare them directly with info.facing.
	 */
	private static final int	CAMERA_BACK = 0;
	private static final int	CAMERA_FRONT = 1;

	/**
	 * Defaults used until startCamera stores the requested size and rate; kPreferFrameRate is also
	 * the lower bound in selectPreferredFrameRate.
	 */
	private final int	kPreferVideoWidth = 320;
	private final int	kPreferVideoHeight = 240;
	private final int	kPreferFrameRate = 10;
	private Context		mContext = null;
	private Handler		mCallerThreadHandler = null;
	/**
	 * Native handle returned by Initialize and passed to every PushData, PushEncodedData and
	 * Uninitialize call.
	 */
	private long		mCameraCtx = 0;
	private int			mCameraType = CAMERA_FRONT;
	private YCVideoPreview	mPreview = null;
	private boolean		mCanTorch = false;
	private boolean		mTorchOn = false;
	private boolean		mIsEncoderStarted = false;
	private int		mVideoWidth = kPreferVideoWidth;
	private int		mVideoHeight = kPreferVideoHeight;
	private int		mFrameRate = kPreferFrameRate;
	/**
	 * Display orientation computed by setCameraDisplayOrientation; a value of 90 or 270 swaps
	 * width and height in the VideoConfig and selects mRotateAngle.
	 */
	private int		mFrameRotation = 90;
	/**
	 * Rotation handed to native PushData on the raw NV21 path, derived from mFrameRotation and the
	 * facing by setRotateAngle.
	 */
	private int		mRotateAngle = 90;
	/**
	 * Static, so it is shared by all instances; onPreviewFrame drops callbacks from any Camera
	 * object other than this one.
	 */
	private static	Camera mCamera = null;
	private int		mPreviewWidth;
	private int		mPreviewHeight;
	/**
	 * Encoder size produced by CalcFitSize when a camera opens; startCamera first seeds it with
	 * the requested video size.
	 */
	private int 	mVidEncoderWidth;
	private int		mVidEncoderHeight;
	/**
	 * UI rotation in degrees (0, 90, 180 or 270) from the last orientation update, passed to the
	 * GPU renderer.
	 */
	private int		mDegrees;
	/**
	 * Sensor mounting orientation of the camera last matched in setCameraDisplayOrientation, or 0
	 * when none matched.
	 */
	private int		mRotation;
	int mBitRate = 800;
	boolean	mUseHardwareEncode = false;
	int	mEncodeRotation = 0;
	/**
	 * Latest NV21 frame the camera filled, swapped in by onPreviewFrame under mBufPushLock;
	 * mPreviewTs stamps when that swap happened.
	 */
	byte[]	mPreviewBuf = null;
	long	mPreviewTs = 0;
	final Object	mBufPushLock = new Object();
	/**
	 * Unbounded queue between PreviewPushTask (producer on the Timer thread) and VideoEncodeRun
	 * (consumer); a new one is made each time the pipeline restarts.
	 */
	LinkedBlockingQueue<VideoRawFrame> sqframe = null;
	/**
	 * Pool of five buffers, each one NV21 frame at the preview size; VideoEncodeRun hands them
	 * back after pushing.
	 */
	ByteArrayPool framePool = null;
	private DoublescreenRender offRender = null;
	
    /**
     * Read only by the field initializer below, so enableGpuRender affects only instances
     * constructed after it is called.
     */
    private static boolean sIsGpuRenderEnabled = true;
    private boolean       mGpuImageRender = sIsGpuRenderEnabled;
    /**
     * Changed only by switchRender3.
     */
    private boolean       mGpuImageRender2 = false;
    final Object          mGpuRenderSwitchLock = new Object();
	private SurfaceTexture mTextureviewSurfaceTexture = null;
	private SurfaceHolder mSurfaceHolder = null;
	private int                   mSurfaceWidth;
	private int                   mSurfaceHeight;

	/**
	 * Static, so one listener receives events from every instance; setStatusListener replaces it.
	 */
	private static YCCameraStatusListener statusListener = null;
	TextureMovieEncoder.WaterMark              mWaterMark;
	public static class Size {
		public int width;
		public int height;
		
		public Size ( int w, int h ) {
			this.width = w;
			this.height = h;
		}
	}

	/**
	 * Native; openRearCamera and openFrontCamera store its result as the encoder width and height.
	 */
	public static native Size CalcFitSize( int previe_width, int previe_height, int video_widht, int video_height );
	public static void enableGpuRender( boolean isGpuRenderEnabled ) {
		sIsGpuRenderEnabled = isGpuRenderEnabled;
	}
    /**
     * Switches between GPU and non-GPU rendering while keeping the camera open, unlike
     * switchRender, which reopens it. Returns at once if the mode is unchanged. Both branches stop
     * the push timer and the encode thread before rebuilding the pipeline for the new mode.
     * Whichever branch runs, the method ends by creating a new queue, encode thread and push
     * timer.
     */
    public void switchRender2( boolean gpuimage ) {
        if ( mGpuImageRender == gpuimage ) {
            return;
        }
        mGpuImageRender = gpuimage;
        if ( mGpuImageRender ) {
        	synchronized ( mCameraReleasLock ) {
        		
            // A stopped camera (or one that failed to open) has no preview to detach.
            if (mCamera != null ) {
                // The preview stays stopped until something calls setCameraST, which attaches the
                // new texture and restarts the preview; OnPreviewTextureAvailable is one such
                // caller.
                mCamera.stopPreview();
                try {
                    mCamera.setPreviewTexture(null);
                } catch (IOException e) {
                	YCLog.error(this, e.getMessage());
                }
                mPreview.setPicSize(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight,mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
                mPreview.adjustScale();
                // The timer is cancelled before the exit message so no task enqueues frames for a
                // thread that is about to end.
                if (mTim != null) {
                    mTim.cancel();
                    mPreviewPushTask.cancel();
                    mTim = null;
                }
                if (veRun != null) {
            		veRun.pushExitMsg();
                }
                // The hardware pipeline gives the surface up to the GPU renderer.
                if (mPureHardEncodeWay != null) {
                    mPureHardEncodeWay.release();
                    mPureHardEncodeWay = null;
                }
            }
            synchronized( mGpuRenderSwitchLock ) {
                // The renderer is built only once the display texture or surface exists;
                // otherwise the surface callback creates it.
                if( offRender == null && ( mTextureviewSurfaceTexture != null || mSurfaceHolder != null ) ) {// 开启Gpu滤镜
                    offRender = new DoublescreenRender( mCallerThreadHandler, CameraClient.this, mDegrees, this, mVideoConfig, mUseHardwareEncode, mEncodeRotation );
                    if ( mTextureviewSurfaceTexture != null ) {
                        offRender.setPrevPicSize(mPreviewWidth, mPreviewHeight);
                        offRender.setOutPicParm(mVidEncoderWidth, mVidEncoderHeight, mCameraType == CAMERA_FRONT, mRotation); 
                        offRender.handleSurfaceTextureAvailable(mTextureviewSurfaceTexture, mSurfaceWidth, mSurfaceHeight);
                    } else {
                        // As surfaceCreated builds it: the config already holds rotated dimensions.
                        offRender.setPrevPicSize(mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
                        offRender.setOutPicParm(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mCameraType == CAMERA_FRONT, 0);
                        offRender.handleSurfaceAvailable(mSurfaceHolder.getSurface(), mSurfaceWidth, mSurfaceHeight);
                    }
                    // No size change follows, so the viewport is fitted to the surface here.
                    offRender.OnPreviewSizeChanged(mSurfaceWidth, mSurfaceHeight, mPreview.getScaleMode());
                }
            }       		
        } } else {
        	// GPU mode off: the renderer is released and the preview is reattached directly,
        	// either through the hardware encoder or through raw callback buffers.
        	synchronized (mCameraReleasLock) {
	            if ( mCamera != null ) {
	                if (mTim != null) {
	                    mTim.cancel();
	                    mPreviewPushTask.cancel();
	                    mTim = null;
	                }
	                if (veRun != null) {
	                	veRun.pushExitMsg();
	                }
	                synchronized( mGpuRenderSwitchLock ) {
	                    // Released under the same lock PreviewPushTask holds while it reads from
	                    // the renderer, so that task sees null and hands its buffer back.
	                    if( offRender != null ) {   // 关闭Gpu过滤器
	                        offRender.release();
	                        offRender = null;
	                    }
	                }
	                mCamera.stopPreview();
	                try{
	                    mCamera.setPreviewTexture(null);
	                } catch (IOException e) {
	                	YCLog.error(this, e.getMessage());
	                }
		            // The hardware encoder is rebuilt on the display's own texture or surface, and
		            // its viewport is fitted to the stored surface size.
		            if ( mUseHardwareEncode ) {
		                if (mPureHardEncodeWay != null) {
		                    mPureHardEncodeWay.release();
		                    mPureHardEncodeWay = null;
		                }
		                mPreview.setPicSize(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
		                if ( mTextureviewSurfaceTexture != null ) {
		                    mPureHardEncodeWay = new PureHardEncodeWay(mTextureviewSurfaceTexture, mSurfaceWidth, mSurfaceHeight, CameraClient.this, mVideoConfig, mEncodeRotation );
		                } else if ( mSurfaceHolder != null ) {
		                    mPureHardEncodeWay = new PureHardEncodeWay(mSurfaceHolder.getSurface(), mSurfaceWidth, mSurfaceHeight, CameraClient.this, mVideoConfig, mEncodeRotation );
		                }
		                if ( mPureHardEncodeWay != null ) {
		                    mPureHardEncodeWay.OnPreviewSizeChanged(mSurfaceWidth, mSurfaceHeight, mPreview.getScaleMode());
		                }
		            } else {
		            	mPreview.setPicSize(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
		            	mPreview.adjustScale();
		            	try {
		            		// The SurfaceView preview (GPU or hardware mode at start) has a holder, not a texture.
		            		if ( mTextureviewSurfaceTexture != null ) {
				        		mCamera.setPreviewTexture(mTextureviewSurfaceTexture);
		            		} else {
		            			mCamera.setPreviewDisplay(mSurfaceHolder);
		            		}
				            mCamera.startPreview();
				            mCamera.setPreviewCallbackWithBuffer(this);
				            // One callback buffer is queued to start the chain that onPreviewFrame
				            // keeps going. NV21 uses 12 bits per pixel, so a 1280x720 preview
				            // needs 1280*720*12/8 = 1382400 bytes.
				            mCamera.addCallbackBuffer(new byte[this.mPreviewHeight * this.mPreviewWidth * ImageFormat.getBitsPerPixel(
				                    ImageFormat.NV21) / 8]);
		            	}catch ( Exception e ) {
		            		YCLog.error( this, e.getMessage() );
		            	}
		            }
		        } }
        }
        // A new queue lets the new encode thread start with no exit marker left over from the
        // thread just stopped.
        sqframe = new LinkedBlockingQueue<VideoRawFrame>();
    	veRun = new VideoEncodeRun( sqframe, mRotateAngle );
    	Thread encodeThread = new Thread(veRun);
        mTim = new Timer();
        mPreviewPushTask = new PreviewPushTask();
        // Period is 1000/frame rate, truncated: 10 fps gives 100 ms and 15 fps gives 66 ms.
        mTim.schedule(mPreviewPushTask, 0, (long)(1000.0 / this.mFrameRate));
        encodeThread.start();
    }
    /**
     * Changes only a flag here: turning it off resets the renderer to a plain GPUImageFilter, and
     * turning it on does nothing more in this method.
     */
    public void switchRender3( boolean gpuimage ) {
        if ( mGpuImageRender2 == gpuimage ) {
            return;
        }
        mGpuImageRender2 = gpuimage;
        if ( ! mGpuImageRender2 ) {
            if( offRender != null ) {
            	offRender.setParm( new GPUImageFilter(),0 );
            }
        }
    }
    /**
     * Applies the mode by a full restart: the camera is closed and reopened with the stored type,
     * size, rate, bitrate and encode mode.
     */
    public void switchRender( boolean gpuimage ) {
        if ( mGpuImageRender == gpuimage ) {
            return;
        }
        mGpuImageRender = gpuimage;
        doStopCamera();
        doStartCamera();
    }
	/**
	 * The native context is sized by the number of available processors, which is passed as its
	 * worker thread count.
	 */
	public CameraClient( Context ctx, Handler handler )
	{
		mContext = ctx;
		mCallerThreadHandler = handler;

		int cpuNum = java.lang.Runtime.getRuntime().availableProcessors();
		YCLog.debug( this, "CPU number %d", cpuNum );
		mCameraCtx = Initialize( cpuNum );
		YCLog.debug( this, "YCamera created, context %d.", mCameraCtx );
	}


	/**
	 * Applies any stored watermark to the pipeline that exists, preferring the hardware encoder
	 * over the renderer. It then restarts the preview on the given texture. The camera work is
	 * posted to the caller's handler, and any failure there is reported through
	 * onPreviewStartFailed.
	 */
	public void setCameraST( final SurfaceTexture st ) {
    	if ( mWaterMark != null ) {
    		if ( mPureHardEncodeWay != null ) {
    			mPureHardEncodeWay.setVideoWaterMark(mWaterMark);
    		} else {
    			if ( offRender != null ) {
    				offRender.setVideoWaterMark(mWaterMark);
    			}
    		}
    	}
         mCallerThreadHandler.post( new Runnable( ) {
             @Override
             public void run() {
         		synchronized (mCameraReleasLock) {
         			if (mCamera != null) {
         				try {
         					// The frame callback is cleared and the preview stopped before the
         					// texture changes, because a texture cannot be swapped while the
         					// preview is running.
         					mCamera.setPreviewCallback(null);
         			        mCamera.stopPreview();
         			        mCamera.setPreviewTexture(null);
         			        mCamera.setPreviewTexture(st);
         			        mCamera.startPreview();
         				} catch (Throwable e) {
         					if (statusListener != null) {
         						statusListener.onPreviewStartFailed();
         					}
         					YCLog.error(this, e.getMessage());
         				}
         			}
         	
         		}
             }

         });
	}
	/**
	 * TextureView path, called once the view's texture exists. Stores the texture and size, then
	 * starts the path chosen by the flags: the hardware encoder on the texture, raw camera
	 * callbacks, or the GPU renderer. It then starts the push timer and encode thread and reports
	 * success. Any exception is logged and reported as onPreviewStartFailed instead.
	 */
	@Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height)
    {
		mPreview.setSurfaceSize(width, height);
		try
        {
    		// Must run before VideoEncodeRun is built, because the thread copies mRotateAngle when
    		// it is created.
    		setRotateAngle(); 
        	sqframe = new LinkedBlockingQueue<VideoRawFrame>();
        	veRun = new VideoEncodeRun(sqframe, mRotateAngle);
        	Thread encodeThread = new Thread(veRun);
        	mTextureviewSurfaceTexture = surface;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        	if ( !mGpuImageRender ) {
	        	if ( mUseHardwareEncode ) {
	        		mPreview.setPicSize(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
	    			mPureHardEncodeWay = new PureHardEncodeWay(surface, width, height, CameraClient.this, mVideoConfig, mEncodeRotation);
	        	} else {
	        		mPreview.setPicSize(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
	        		synchronized ( mCameraReleasLock ) {
		        		if (mCamera != null) {
		    	            mCamera.setPreviewTexture(surface);
		    	            mCamera.startPreview();
		    	            mCamera.setPreviewCallbackWithBuffer(this);
		    	            mCamera.addCallbackBuffer(new byte[this.mPreviewHeight * this.mPreviewWidth * ImageFormat.getBitsPerPixel(
		    	                    ImageFormat.NV21) / 8]);
		        		}
	        		}
	        	}
	        } else {
	        	synchronized( mGpuRenderSwitchLock ) {
		        	// The renderer is built only if it does not already exist and a camera is
		        	// open; otherwise this step is skipped.
		        	if( offRender == null && mCamera != null ) {
		        		offRender = new DoublescreenRender(mCallerThreadHandler, this, mDegrees, this, mVideoConfig, mUseHardwareEncode, mEncodeRotation);
		        		offRender.setPrevPicSize(mPreviewWidth, mPreviewHeight);
		        		offRender.setOutPicParm(mVidEncoderWidth, mVidEncoderHeight, mCameraType == CAMERA_FRONT, mRotation); 
		        		mPreview.setPicSize(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
		        		offRender.handleSurfaceTextureAvailable(surface, width, height);
		        	}
	        	}
	        }
	        
        	// Started in every mode; PreviewPushTask does nothing until startVideoEncoder sets
        	// mIsEncoderStarted.
        	mTim = new Timer();
        	mPreviewPushTask = new PreviewPushTask();
        	mTim.schedule(mPreviewPushTask, 0, (long)(1000.0 / this.mFrameRate));
        	encodeThread.start();

	        // Listener callbacks are posted so they run on the caller's handler thread rather than
	        // the UI callback thread.
	        mCallerThreadHandler.post( new Runnable() {
	            @Override
	            public void run() {
	                if ( statusListener != null ) {
	                	statusListener.onPreviewStartSuccess();
	                }
	            }
	        });
       }catch (Exception e) {
        	YCLog.error( this, e.getMessage() );
	        mCallerThreadHandler.post( new Runnable() {
	            @Override
	            public void run() {
	                if ( statusListener != null ) {
	                	statusListener.onPreviewStartFailed();
	                }
	            }
	        });
       }
    }

    /**
     * Resizes whichever pipeline exists, then stores the size that switchRender2 later uses when
     * it rebuilds a pipeline.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    	if ( mPureHardEncodeWay != null ) {
    		mPureHardEncodeWay.OnPreviewSizeChanged(width, height, mPreview.getScaleMode());
    	}
    	if ( offRender != null ) {
    		offRender.OnPreviewSizeChanged(width, height, mPreview.getScaleMode());
    	}
    	this.mSurfaceWidth = width;
        this.mSurfaceHeight = height;
    	mPreview.adjustScale();
    }

    /**
     * Tears the camera down with the view. Returning true tells TextureView to release the texture
     * itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {

        YCLog.info(this, "releaseOrder onSurfaceTextureDestroyed timestamp = " + System.currentTimeMillis() + ", threadId = " + Thread.currentThread().getId());
        doStopCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
	
	public void NotifyCameraFps( float fps )
	{
		
	}
	
	/**
	 * Frees only the native context; the camera is closed by pauseVideoCapture or when the preview
	 * surface is destroyed.
	 */
	public void release()
	{
		Uninitialize( mCameraCtx );
		YCLog.debug( this, "YCamera released." );
	}
	
	public void	resumeVideoCapture( )
	{
		doStartCamera();
	}

	public void	pauseVideoCapture( )
	{
		doStopCamera();
	}
	
	public static void	setStatusListener( YCCameraStatusListener listener )
	{
		statusListener = listener;
	}
	
	/**
	 * Before startCamera builds mVideoConfig this is the requested width; after that it is the
	 * encode width, already swapped for a 90 or 270 degree orientation.
	 */
	public int	getDstWidth()
	{
		return mVideoConfig == null ? mVideoWidth : mVideoConfig.mEncodeWidth;
	}
	
	public int	getDstHeight()
	{
		return mVideoConfig == null ? mVideoHeight : mVideoConfig.mEncodeHeight;
	}
	
	private native long Initialize( int workerThreads );
	private native int Uninitialize( long context );
	
	/**
	 * Passes one frame to the native side along with its size and the rotation it still needs; a
	 * nonzero result is logged as a failure by VideoEncodeRun.
	 */
	private native int PushData( long handle, byte[] data, int size, long ts, int width, int height, int rotateAngle, boolean isGpuRender );
	public void PushCameraPreviewInfo( int w, int h, float fps )
	{
		
	}
	
	public void PushHardwareEncoderVideoInfo( int encoderWidth, int encoderHeight,
	        float encoderFps, float bitrateKbps )
	{
		
	}
	
	/**
	 * Used by both hardware output callbacks; the last argument is 1 for the codec header and 0
	 * for frame data.
	 */
	private native int PushEncodedData( long handle, ByteBuffer buffer, int offset, int size, long dts, long pts, int eos );
	
	/**
	 * Keeps two buffers in rotation. The array the camera just filled becomes mPreviewBuf, and the
	 * previous mPreviewBuf goes back to the camera for the next frame. On the first call a fresh
	 * array is allocated instead, so the camera always has a buffer queued. Frames from a Camera
	 * object other than the current static one are ignored.
	 */
	public void	onPreviewFrame( byte[] data, Camera camera )
	{
		if ( data == null )
			return;
		if ( camera != mCamera )
			return;
		
		synchronized( mBufPushLock )
		{
			if ( mPreviewBuf == null )
				mPreviewBuf = new byte[mPreviewHeight * mPreviewWidth * ImageFormat.getBitsPerPixel(ImageFormat.NV21)/8];
			camera.addCallbackBuffer( mPreviewBuf );
			mPreviewBuf = data;
        	// The timestamp lets PreviewPushTask tell a new frame from one it has already pushed.
        	mPreviewTs = ChannelSession.getTickCountLong();
		}
	}
	
	/**
	 * Combines the sensor orientation with the screen rotation. Example: a front sensor at 270
	 * with ROTATION_0 gives (270+0)%360=270, then (360-270)%360=90. A back sensor at 90 with
	 * ROTATION_90 gives (90-90+360)%360=0. The first camera whose facing equals cameraId supplies
	 * the orientation; if none matches, 0 is used.
	 */
	public void setCameraDisplayOrientation(int cameraId, Camera camera) {
		
        int result = 0;
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        for ( int i = 0; i < Camera.getNumberOfCameras(); i ++ ) {
    		Camera.getCameraInfo( i, info );
            if (info.facing == cameraId) {
                result = info.orientation;
                break;
            }
        }
        mRotation = result;
        WindowManager windowsMrg = (WindowManager) mContext.getSystemService( Context.WINDOW_SERVICE );
        int rotation = windowsMrg.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        
        if (cameraId == CAMERA_FRONT) {
            result = (result + degrees) % 360;
            // The front image is mirrored, so the angle is reversed after the screen rotation is
            // added.
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = ( result - degrees + 360 ) % 360;
        }
        result = ( result + 360 ) % 360;
        // Both results are stored: mDegrees goes to the renderer and mFrameRotation decides the
        // config swap and mRotateAngle.
        this.mDegrees = degrees;
        this.mFrameRotation = result;
        
        YCLog.info(this, "camera type: %d orientation: %d, ui degrees: %d", cameraId, mRotation, degrees);
        
        camera.setDisplayOrientation(result);
    }
	
	public boolean	isTorchOn()
	{
		return mTorchOn;
	}

	public boolean isCameraStarted()
	{
		return mIsCameraStarted.get();
	}
	
	private void doStopCamera()
	{
        stopCamera();
	}
	/**
	 * Reopens with the type, size, rate, bitrate and encode mode stored by the last startCamera.
	 */
	private void doStartCamera()
	{
        startCamera(mCameraType, mVideoWidth, mVideoHeight, mFrameRate, mBitRate, mUseHardwareEncode ? 1 : 0);
	}
	
	/**
	 * Treats a device with two or more cameras as having a front camera.
	 */
	private boolean hasFrontCamera() {
		int cameraCount = getCameraCount();
		return cameraCount >= 2;
	}
	/**
	 * True with more than one camera, or with exactly one camera when the system reports no
	 * front-camera feature.
	 */
	private boolean hasRearCamera() 
	{
		return (
            Camera.getNumberOfCameras() > 1 ||
            Camera.getNumberOfCameras() == 1 && !mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FRONT));
	}

    /**
     * mIsCameraStarting makes startCamera non-reentrant: getAndSet returns true while a start is
     * in progress, so a second call returns at once.
     */
    AtomicBoolean mIsCameraStarted = new AtomicBoolean(false);
    AtomicBoolean mIsCameraStarting = new AtomicBoolean(false);
    /**
     * Stores the requested parameters and opens the camera, reporting failures to the listener. It
     * then builds mVideoConfig, swapping dimensions for 90 or 270 degree orientations, and creates
     * the matching preview view. The rest of the setup continues in the surface callbacks of that
     * view. The finally block clears the starting flag on every exit, including the early returns.
     */
    private void startCamera(int cameraType, int videoWidth, int videoHeight,
                             int frameRate, int bitRateKbps, int hwEncode)
    {
        try {
            if (mIsCameraStarting.getAndSet(true)) {
                return;
            }
        	mCameraType = cameraType;
        	mVideoWidth = videoWidth;
        	mVideoHeight = videoHeight;
        	mVidEncoderWidth = videoWidth;
        	mVidEncoderHeight = videoHeight;
        	mFrameRate = frameRate;
        	mBitRate = bitRateKbps;
        	mUseHardwareEncode = hwEncode == 1;
        	mEncodeRotation = 0;
        	YCLog.info( this, "CameraClient,Start camera, type %d width %d height %d framerate %d, rotation %d", mCameraType, mVideoWidth, mVideoHeight, mFrameRate, mFrameRotation );
        	synchronized (mCameraReleasLock) {
        		if (mCamera != null) {
        			// The preview callback is cleared and the push timer and encode thread are
        			// stopped before the open methods close and reopen the camera.
        			mCamera.setPreviewCallback(null);
        		}
        		if (mTim != null) {
        			mTim.cancel();
        			mPreviewPushTask.cancel();
        			mTim = null;
        		}
        		    if (veRun != null) {
        		    	veRun.pushExitMsg();
        		    }
        	
        			// If the open failed while the device reports a camera of that kind, the
        			// failure is reported as a permission problem; other failures fall through to
        			// the generic check below.
        			if( cameraType == CAMERA_BACK ) {
        				openRearCamera();
        				if (mCamera == null && hasRearCamera()) {
        					if ( statusListener != null ) {
        						statusListener.onOpenCameraFailed(YCCameraStatusListener.FailReason.CAMERA_NOT_GRANTED, "Camera not granted" );
                            }
        					return;
        				}
        			}else {
        				openFrontCamera();
        				if (mCamera == null && hasFrontCamera()) {
        					if ( statusListener != null ) {
        						statusListener.onOpenCameraFailed(YCCameraStatusListener.FailReason.CAMERA_NOT_GRANTED, "Camera not granted" );
                            }
        					return;
        				}
        			}
        			
        			if ( mCamera == null ) {
        		        if( statusListener != null ) {
        		                statusListener.onOpenCameraFailed( YCCameraStatusListener.FailReason.UNKNOWN, "Camera create failed!" );
        		            }
        		        YCLog.error(this, "Camera create failed!");
        				return;
        			}
        	}
        	
        	// mFrameRotation was set while opening. For 90 or 270 the config is built portrait: a
        	// 640x360 encoder and 1280x720 preview become encode 360x640 and preview 720x1280.
        	if ( mFrameRotation == 90 || mFrameRotation == 270 ) {
        	    mVideoConfig = new TextureMovieEncoder.VideoConfig(mVidEncoderHeight, mVidEncoderWidth, mPreviewHeight, mPreviewWidth, mFrameRate, bitRateKbps, mCameraType);
        	} else {
        	    mVideoConfig = new TextureMovieEncoder.VideoConfig(mVidEncoderWidth, mVidEncoderHeight, mPreviewWidth, mPreviewHeight, mFrameRate, bitRateKbps, mCameraType);
        	}

        	mIsCameraStarted.set(true);
        	// Cleared so the first onPreviewFrame allocates a buffer at the size of the camera
        	// just opened.
        	mPreviewBuf = null;
        	// The GPU and hardware paths draw through a SurfaceView and continue in
        	// surfaceCreated; the raw path uses a TextureView and continues in
        	// onSurfaceTextureAvailable.
        	if ( mGpuImageRender || mUseHardwareEncode ) {
		        framePool = new ByteArrayPool(5, mPreviewWidth * mPreviewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8);
        	    mPreview = new YCSurfVideoPreview( mContext, this );
        	    mPreview.setVideoEncodeSize(new VideoSizeUtils.Size(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight));
        	    ((YCSurfVideoPreview)mPreview).getHolder().addCallback( this );
        	} else {
        		framePool = new ByteArrayPool(5, this.mPreviewHeight * this.mPreviewWidth * ImageFormat.getBitsPerPixel(
        			                 ImageFormat.NV21) / 8);
        	    mPreview = new YCTexVideoPreview(mContext);
        	    mPreview.setVideoEncodeSize(new VideoSizeUtils.Size(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight));
        	    ((YCTexVideoPreview)mPreview).setSurfaceTextureListener(this);
        	}
        	
	        // The new view goes to the listener on the caller's thread; its surface callbacks
	        // follow only once it is attached to a window.
	        mCallerThreadHandler.post( new Runnable() {
	            @Override
	            public void run() {
	                if ( statusListener != null ) {
	                	statusListener.onPreviewCreated( mPreview );
	                }
	            }
	        });
        } finally {
            mIsCameraStarting.set(false);
        }
    }
	
    /**
     * Does nothing if no camera is open, so renderer and encoder release below happen only after a
     * camera was open. Under the camera lock it stops and releases the camera, detaches this
     * client from the old view, and stops the timer and encode thread. It then releases the
     * renderer under its own lock, releases the hardware encoder, clears the started flag and
     * notifies the listener.
     */
    private void stopCamera()
    {
    	synchronized (mCameraReleasLock) {
    	    if ( mCamera == null ) {
                return;
            }
    		YCLog.info( this, "CameraClient,Stop camera" );
            // Errors from reconnect are only logged; teardown carries on regardless.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
           	{
           		try
           		{
           			mCamera.reconnect();
           		}
           		catch (IOException e)
	            {
           			YCLog.error(this, e.getMessage() );
            
	            }
           	}
            mCamera.setPreviewCallback(null);
    	    mCamera.stopPreview();
            // Detaching from the old view means its later surface callbacks no longer reach this
            // client.
            if ( mPreview instanceof YCSurfVideoPreview ) {
            	((YCSurfVideoPreview)mPreview).getHolder().removeCallback(this);
            } else if ( mPreview instanceof YCTexVideoPreview ) {
            	((YCTexVideoPreview)mPreview).setSurfaceTextureListener(null);
            }
    	    mPreview = null;
    	    mCamera.release();
    	    
    	    mCamera = null;
    	    if (mTim != null) {
    	        mTim.cancel();
    	        mPreviewPushTask.cancel();
    	        mTim = null;
    	    }
            if (veRun != null) {
                veRun.pushExitMsg();
            }
        }
        synchronized( mGpuRenderSwitchLock ) {
            if( offRender != null ) {
                offRender.release();
                offRender = null;
            }
            mTextureviewSurfaceTexture = null;
            mSurfaceHolder = null;
        }
        if (mPureHardEncodeWay != null) {
            mPureHardEncodeWay.release();
            mPureHardEncodeWay = null;
        }
	    mIsCameraStarted.set(false);
        if ( statusListener != null ) {
        	statusListener.onPreviewStopped();
        }
    }

	/**
	 * The flag is set first so PreviewPushTask starts pushing even without a camera; the info
	 * calls and the listener notice need both a camera and a config.
	 */
	public void	startVideoEncoder()
	{
	    mIsEncoderStarted = true;
		if ( mCamera != null && mVideoConfig != null )
		{
			PushCameraPreviewInfo(mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight, mFrameRate );
	        PushHardwareEncoderVideoInfo(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mFrameRate, mBitRate );
	        mCallerThreadHandler.post( new Runnable() {
	            @Override
	            public void run() {
	                if ( statusListener != null ) { 
	                	statusListener.onVideoRecordStarted();
	                }
	            }
	        });
		}
	}
	
	/**
	 * Repeated calls notify the listener only once, because the flag is cleared on the first call.
	 */
	public void	stopVideoEncoder()
	{
		if ( mIsEncoderStarted )
		{
			mIsEncoderStarted = false;
	        mCallerThreadHandler.post( new Runnable() {
	            @Override
	            public void run() {
	                if ( statusListener != null ) {
	                	statusListener.onVideoRecordStopped();
	                }
	            }
	        });
		}
	}
	
	/**
	 * Reads the flash mode from the camera itself instead of mTorchOn, so it reflects the mode
	 * actually set.
	 */
	public boolean	getTorch()
	{
		boolean	result = false;
		
		if ( mCanTorch && mCamera != null )
		{
			Camera.Parameters	params = mCamera.getParameters();
			String curFlashMode = params.getFlashMode();
			result = "torch".equalsIgnoreCase( curFlashMode );
		}
		
		return result;
	}
	
	/**
	 * The return value is true whenever a camera is open and supports torch, even if setParameters
	 * threw; in that case mTorchOn keeps its old value.
	 */
	public boolean setTorch(boolean on)
	{
		boolean	result = false;

		if ( mCanTorch && mCamera != null )
		{
	        try
	        {
				Camera.Parameters	params = mCamera.getParameters();
				params.setFlashMode(on? "torch" : "off");
				mCamera.setParameters( params );
				mTorchOn = on;	
	        }catch ( Throwable e )
	        {
	            YCLog.error(this, e.getMessage() );
			}
			result = true;
		}
		
		return result;
	}

	/**
	 * Prefers the hardware encoder, then the renderer; on the raw callback path both are null and
	 * the result is null.
	 */
	public Bitmap getPreviewScreenshot() {
	    Bitmap screenshot = null;
	    if ( mPureHardEncodeWay != null ) {
            screenshot = mPureHardEncodeWay.getPreviewScreenshot();
        } else if ( offRender != null ) {
            screenshot = offRender.getPreviewScreenshot();
        }
        return screenshot;
	}
	/**
	 * Built by startCamera from the encoder and preview sizes; getDstWidth and getDstHeight fall
	 * back to the requested size while it is null.
	 */
	TextureMovieEncoder.VideoConfig mVideoConfig;
    /**
     * Returns -1 when neither the hardware encoder nor the renderer exists, so on the raw path the
     * rate is not applied here.
     */
    private int setTargetBitrate(int rate) {
        int result = 0;
        if ( mPureHardEncodeWay != null ) {
        	mPureHardEncodeWay.setBitrate(rate);
        } else if ( offRender != null ) {
        	offRender.setBitrate(rate);
        } else {
        	result = -1;
        }
        return result;
    }
    /**
     * Origin codes 0 to 3 map to LeftTop, LeftBottom, RightTop and RightBottom, and any other code
     * keeps LeftTop. The watermark is kept in mWaterMark so setCameraST can apply it to a pipeline
     * created later. The result is always 0.
     */
    private int setWaterMark( byte[] rgba32data, int width, int height, int offsetx, int offsety, int origin ) {
        YCConstant.WaterMarkOrigin waterMarkOrigin = YCConstant.WaterMarkOrigin.LeftTop;
        switch (origin) {
            case 0:
                waterMarkOrigin = YCConstant.WaterMarkOrigin.LeftTop;
                break;
            case 1:
                waterMarkOrigin = YCConstant.WaterMarkOrigin.LeftBottom;
                break;
            case 2:
                waterMarkOrigin = YCConstant.WaterMarkOrigin.RightTop;
                break;
            case 3:
                waterMarkOrigin = YCConstant.WaterMarkOrigin.RightBottom;
                break;
            default:
        }
        mWaterMark = new TextureMovieEncoder.WaterMark();
        mWaterMark.rgba32data = rgba32data;
        mWaterMark.width = width;
        mWaterMark.height = height;
        mWaterMark.offsetx = offsetx;
        mWaterMark.offsety = offsety;
        mWaterMark.origin = waterMarkOrigin;

        
        if ( mPureHardEncodeWay != null ) {
            mPureHardEncodeWay.setVideoWaterMark(mWaterMark);
        } else if ( offRender != null ) {
            offRender.setVideoWaterMark(mWaterMark);
        }

        return 0;
    }
	/**
	 * Ignored unless GPU rendering is on and the renderer has been built.
	 */
	public void setGPUImageFilter( final GPUImageFilter filterName ) {
	    if ( mGpuImageRender ) {
	        synchronized( mGpuRenderSwitchLock ) {
                if( offRender != null ) {
                	offRender.setParm( filterName,0 );
                }
            }
	    }
	}
	/**
	 * Guards mCamera together with the timer and encode thread it feeds, across open, stop, mode
	 * switches and the surface callbacks.
	 */
	final Object          mCameraReleasLock = new Object();
	/**
	 * Closes any open camera, then opens and configures the rear one. The loop runs at most twice:
	 * if a whitelisted device fails with a fixed maximum rate, it retries once with the full fps
	 * range. A second failure is reported to the listener.
	 */
	private void openRearCamera()
	{
		doStopCamera();

		// Used as an index into the fps range: 1 selects the max index for both bounds, so a range
		// of [15000,30000] becomes fixed 30000-30000, while 0 keeps 15000-30000.
		int benableMaxFrameRate = MaxFrameRateWhiteList.isBackCameraForceMaxFrameRateSupported() ? 1 : 0;

        while( true )
        {
            try
            {
				// Camera.open() opens the first back-facing camera and returns null if there is
				// none; the resulting exception on getParameters lands in the catch.
				mCamera = Camera.open();
				Camera.Parameters	cameraParams = mCamera.getParameters();
				
				mCanTorch = supportTorch(cameraParams);

				// Asks for the size closest to 720x1280 by summed width and height, so a 1280x720
				// entry matches exactly as well.
				Camera.Size	previewSize = selectPreferredSize(cameraParams, 720, 1280);
	            mPreviewWidth = previewSize.width;
	            mPreviewHeight = previewSize.height;
	            Size si = CalcFitSize( mPreviewWidth, mPreviewHeight, mVideoWidth, mVideoHeight );
	            mVidEncoderWidth = si.width;
	            mVidEncoderHeight = si.height;

                cameraParams.setPreviewSize( previewSize.width, previewSize.height );
            	int[] maxFps = getMaxFrameRateRange(cameraParams);

            	if ( maxFps != null ) {
            		cameraParams.setPreviewFpsRange(maxFps[benableMaxFrameRate], maxFps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            	}
            	cameraParams.setPreviewFormat(ImageFormat.NV21);  
                if (cameraParams.getSupportedFocusModes().contains("continuous-video")) {
                    cameraParams.setFocusMode("continuous-video");
                }
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && cameraParams.isVideoStabilizationSupported()) {
			        cameraParams.setVideoStabilization(true);	
		        }
                mCamera.setParameters(cameraParams);
				setCameraDisplayOrientation( mCameraType, mCamera );	
				YCLog.info(this, "open back camera, width: " + mPreviewWidth +", height: " + mPreviewHeight + ", framerate: " + mFrameRate );
			}
            catch (Exception e)
            {
                YCLog.error(this, e.getMessage() );
                // Releases the half-configured camera before retrying or reporting.
                doStopCamera();
                if( benableMaxFrameRate == 1 )
                {
                    benableMaxFrameRate = 0;
                    YCLog.info( this, "cannot use max preview fps" );
                    continue;
                }
                mCallerThreadHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        if( statusListener != null )
                            statusListener.onOpenCameraFailed( YCCameraStatusListener.FailReason.UNKNOWN, e == null ? "maybe setParameters failed" : e.getMessage() );
                    }
                });
            }

            // Reached after success or after the final failure; only the retry uses continue.
            break;
		}
	}
	/**
	 * Same sequence as openRearCamera, but it first reports NO_FRONT_CAMERA when fewer than two
	 * cameras exist. It then looks up the camera class, its info and open methods by reflection
	 * and opens the first camera whose facing is front.
	 */
	private void openFrontCamera()
	{
		doStopCamera();
		if ( !hasFrontCamera() )
		{
            YCLog.error(this, "Open front camera failed, camera is not found!");
            mCallerThreadHandler.post( new Runnable() {
                @Override
                public void run() {
                    if( statusListener != null )
                        statusListener.onOpenCameraFailed( YCCameraStatusListener.FailReason.NO_FRONT_CAMERA, "No Front Camera" );
                }
		});
			return;
		}

		int benableMaxFrameRate = MaxFrameRateWhiteList.isFrontCameraForceMaxFrameRateSupported() ? 1 : 0;
		while( true )
		{
			try
			{
				// Reflection failures throw into the catch below, which retries without the
				// max-rate setting or reports the error.
				Class<?> cameraClass = Class.forName("android.hardware.Camera");
		        if ( cameraClass == null )
				{
					YCLog.error(this, "Open front camera failed, camera class is not found!");
					return;
				}

				Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
		        if ( cameraInfoClass == null )
				{
					YCLog.error(this, "Open front camera failed, camera info class is not found!");
					return;
				}

		        Method getCameraInfo = cameraClass.getMethod("getCameraInfo", int.class, cameraInfoClass);
		        if ( getCameraInfo == null )
				{
		            YCLog.error(this, "Open front camera failed, getCameraInfo method is not found!");
					return;
				}

		        Object cameraInfo = cameraInfoClass.newInstance();
		        Field  facingField = cameraInfo.getClass().getField("facing");
		        
		        // Stays -1 if no camera reports front facing; the method then returns with only a
		        // log entry and no listener event.
		        int	frontCamId = -1;

		        int cameraCount = getCameraCount();
		        for ( int i = 0; i < cameraCount; i ++ )
		        {
		        	 getCameraInfo.invoke( null, i, cameraInfo );
		        	 int facingValue = facingField.getInt( cameraInfo );
		        	 if ( facingValue == Camera.CameraInfo.CAMERA_FACING_FRONT )
		        	 {
		        		 frontCamId = i;
		        		 break;
		        	 }
		        }

		        if ( frontCamId == -1 )
		        {
		            YCLog.error(this, "Front camera is not found!");
		        	return;	        		        	
		        }

		        Method open = cameraClass.getMethod("open", int.class);
		        if ( open == null )
		        {
		            YCLog.error(this, "Open front camera failed, open method is not found!");
					return;
		        }
		        
		        mCamera = (Camera) open.invoke(null, frontCamId);

				Camera.Parameters	cameraParams = mCamera.getParameters();
					
				mCanTorch = supportTorch(cameraParams);

		        Camera.Size	previewSize = selectPreferredSize(cameraParams, 720, 1280);
	            mPreviewWidth = previewSize.width;
	            mPreviewHeight = previewSize.height;
	            Size si = CalcFitSize( mPreviewWidth, mPreviewHeight, mVideoWidth, mVideoHeight );
	            mVidEncoderWidth = si.width;
	            mVidEncoderHeight = si.height;
	            
	            cameraParams.setPreviewSize( previewSize.width, previewSize.height );
            	int[] maxFps = getMaxFrameRateRange(cameraParams);
            	if ( maxFps != null ) {
            		cameraParams.setPreviewFpsRange(maxFps[benableMaxFrameRate], maxFps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            	}
            	cameraParams.setPreviewFormat(ImageFormat.NV21); 
                List<String> focusModes = cameraParams.getSupportedFocusModes();
                if (focusModes.contains("continuous-video")) {
                    cameraParams.setFocusMode("continuous-video");
                }
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && cameraParams.isVideoStabilizationSupported()) {
			        cameraParams.setVideoStabilization(true);	
		        }
                mCamera.setParameters(cameraParams);
				setCameraDisplayOrientation( mCameraType, mCamera );		
				YCLog.info(this, "open front camera, width: " + mPreviewWidth +", height: " + mPreviewHeight + ", framerate: " + mFrameRate );
		    }
			catch (Exception e)
			{
				if ( e != null )
                    YCLog.error(this, e.getMessage() );

                doStopCamera();
                if( benableMaxFrameRate == 1 )
                {
                    benableMaxFrameRate = 0;
                    YCLog.info( this, "cannot use max preview fps" );
                    continue;
                }
		        mCallerThreadHandler.post( new Runnable() {
		            @Override
				public void run() {
		                if( statusListener != null )
		                    statusListener.onOpenCameraFailed( YCCameraStatusListener.FailReason.UNKNOWN, e == null ? "maybe setParameters failed" : e.getMessage() );
		            }
		        });
			}

            break;
		}
	}

	/**
	 * Without an open camera the zoom getters return 0, and isZoomSupported returns false.
	 */
	public int getZoom() {
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			return params.getZoom();
		}
		return 0;
	}

	public int getMaxZoom() {
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			return params.getMaxZoom();
		}
		return 0;
	}

	public boolean isZoomSupported() {
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			return params.isZoomSupported();
		}
		return false;
	}
	
	/**
	 * Out-of-range values or parameter errors are logged and leave the zoom unchanged.
	 */
	public void setZoom(int value) {
		if (mCamera != null) {
			try {
				Camera.Parameters params = mCamera.getParameters();		
				params.setZoom(value);
				mCamera.setParameters(params);	
			} catch (Throwable e) {
				YCLog.error(this, e);
			}
		}
	}

	/**
	 * Scores each size by gap = (w-expectW)+(h-expectH). A size at least as large scores
	 * 10000-gap, and a smaller one keeps its negative gap, so the closest larger size wins over
	 * any smaller one. Example with 720x1280: 1280x720 gives 0, scoring 10000; 1920x1080 gives
	 * 1000, scoring 9000; 640x480 scores -880, so 1280x720 wins. When the ratio pass finds
	 * nothing, the second loop picks purely by score, keeping the first size on ties. An empty
	 * list returns null.
	 */
	public static Camera.Size selectPreferredSize(Camera.Parameters params, int expectWidth, int expectHeight )
	{
		List<Camera.Size>	cameraSizeList = params.getSupportedPreviewSizes();
		for ( int i = 0, count = cameraSizeList.size() ; i < count; i ++ )
		{
			Camera.Size	previewSize = cameraSizeList.get( i );
			YCLog.info("CameraClient", "camera preview size: " + previewSize.width + "x" + previewSize.height );
		}
		Camera.Size result = null;
		double minRatioGap = 10;
		int  minSizeGap = -10000;
		double ratio = ((double)expectWidth) / expectHeight;
		for ( Camera.Size previewSize : cameraSizeList ) {
		    double tmpRatio = ((double)previewSize.width) / previewSize.height;
		    int tmpSizeGap = previewSize.width - expectWidth + previewSize.height - expectHeight;
		    if( tmpSizeGap >= 0 ) {
		        tmpSizeGap = 10000 - tmpSizeGap;
		    }
		    if ( Math.abs(minRatioGap - Math.abs(ratio - tmpRatio)) < 0.1 ) {
		        if (tmpSizeGap > -100 && tmpSizeGap > minSizeGap ) {
                    minRatioGap = Math.abs(ratio - tmpRatio);
                    minSizeGap = tmpSizeGap;
                    result = previewSize;
                }
		    }
		}
		if ( result == null ) {
		    for ( Camera.Size previewSize : cameraSizeList ) {
	            double tmpRatio = ((double)previewSize.width) / previewSize.height;
	            int tmpSizeGap = previewSize.width - expectWidth + previewSize.height - expectHeight;
	            if( tmpSizeGap >= 0 ) {
	                tmpSizeGap = 10000 - tmpSizeGap;
	            }
	            if ( tmpSizeGap > minSizeGap ) {
                    minRatioGap = Math.abs(ratio - tmpRatio);
                    minSizeGap = tmpSizeGap;
                    result = previewSize;
	            }
		    }
		}
		return result;
	}

	/**
	 * Sorts the rates from high to low and takes the lowest one that is still at least
	 * kPreferFrameRate. For [30,15,10,7] it returns 10. If even the highest rate is below 10, as
	 * in [8,5], the loop breaks at once and returns the highest, 8.
	 */
	private int selectPreferredFrameRate( Camera.Parameters params )
	{
		List<Integer>	frameRateList = params.getSupportedPreviewFrameRates();
		
		Comparator<Integer>	cmp = new Comparator<Integer>(){
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return rhs - lhs;
			}
		};
		Collections.sort( frameRateList, cmp );
		
		int		prefersIdx = 0, gap = Integer.MAX_VALUE;
		for ( int i = 0, count = frameRateList.size(); i < count ; i ++ )
		{
			int frameRate = frameRateList.get( i );
			if ( frameRate < kPreferFrameRate )
				break;
			
			if ( (frameRate - kPreferFrameRate) < gap )
			{
				prefersIdx = i;
				gap = frameRate - kPreferFrameRate;
			}
		}
		
		return frameRateList.get( prefersIdx );
	}
	
	/**
	 * Any flash mode containing "torch" counts; a null mode list means no torch.
	 */
	private boolean	supportTorch( Camera.Parameters params )
	{
		boolean		result = false;
		
		List<String>	flashModes = params.getSupportedFlashModes();
		if ( flashModes != null )
		{
			for ( int i = 0, count = flashModes.size(); i < count; i ++ )
			{
				result = flashModes.get(i).contains("torch");
				if ( result )
					break;
			}
		}
		
		return result;
	}
	
	/**
	 * Finds the camera count by reflection; any failure is logged and gives 0.
	 */
	private int	getCameraCount( )
	{
		int	count = 0;
		
        try {
			Class<?> cameraClass = Class.forName("android.hardware.Camera");
			Method method = cameraClass.getMethod("getNumberOfCameras");
			if ( method != null )
			{
				count = (Integer)method.invoke(null, (Object[]) null );
			}
		} catch (Exception e) {
	        YCLog.error(this, e.getMessage() );
		}
		
		return count;
	}
	
	/**
	 * Picks the range with the highest maximum and, on a tie, the lowest minimum. For
	 * [15000,15000], [7000,30000] and [15000,30000] the result is [7000,30000]. An empty list
	 * gives null, which the open methods check before use.
	 */
	private static int[] getMaxFrameRateRange(Camera.Parameters params)
	{
		int maxRange[] = null;
		int	minIndex = Camera.Parameters.PREVIEW_FPS_MIN_INDEX;
		int	maxIndex = Camera.Parameters.PREVIEW_FPS_MAX_INDEX;
		List<int[]> listFpsRange = params.getSupportedPreviewFpsRange();
		for(int[] fpsRange:listFpsRange)
		{
			if(maxRange == null)
			{
				maxRange = fpsRange;
			}
			else if(fpsRange[maxIndex]>maxRange[maxIndex])
			{
				//range second for max
				maxRange = fpsRange;
			}
			else
			{
				if(fpsRange[maxIndex]==maxRange[maxIndex])
				{
					if(fpsRange[minIndex]<maxRange[minIndex])
					{
						maxRange = fpsRange;
					}
				}
			}
		}
		return maxRange;
	}
    /**
     * Maps the display orientation to the rotation of the raw data. Example: a front sensor at 270
     * with ROTATION_0 yields mFrameRotation 90 and then 270, the sensor angle. A back sensor at 90
     * yields 90. Orientations of 0 and 180 give 0.
     */
    private void setRotateAngle( ) {
	  if ( mFrameRotation == 90 || mFrameRotation == 270 ) {
		  if ( mFrameRotation == 90 ) {
			  if ( mCameraType == CAMERA_FRONT ) {
				  mRotateAngle = 270;
			  } else {
				  mRotateAngle = 90;
			  }
		  } else {
			  if ( mCameraType == CAMERA_FRONT ) {
				  mRotateAngle = 90;
			  } else {
				  mRotateAngle = 270;
			  }
		  }
		} else {
		  mRotateAngle = 0;
		}
   }
    /**
     * The current encode thread's runnable, push timer, push task and hardware encoder; each
     * restart replaces them after stopping the old ones.
     */
    VideoEncodeRun      veRun;
    Timer               mTim;
    PreviewPushTask     mPreviewPushTask;
    PureHardEncodeWay   mPureHardEncodeWay;
    /**
     * A frame with null data is the exit marker that pushExitMsg enqueues.
     */
    static class VideoRawFrame {
        public byte[] data;
        public long pts;
    }
	/**
	 * Runs on its own thread, taking frames from its own queue until told to exit. The queue and
	 * rotation are fixed when the thread is created, so a pipeline restart builds a new instance.
	 */
	class VideoEncodeRun implements Runnable {
        boolean mIsExit = false;
        LinkedBlockingQueue<VideoRawFrame> qframe = null;
        int rotateAngle = 0;
        public VideoEncodeRun ( LinkedBlockingQueue<VideoRawFrame> qframe, int rotateAngle ) {
            this.qframe = qframe;
            this.rotateAngle = rotateAngle;
        }
        /**
         * The marker wakes a thread blocked in take. Because the flag is set first, any frames
         * still queued are dropped, not pushed.
         */
        public void pushExitMsg() {
            mIsExit = true;
            VideoRawFrame vr = new VideoRawFrame();
            vr.data = null;
            try{
                qframe.put(vr);
            } catch ( Throwable e ) {
                YCLog.error(CameraClient.this, e );
            }
        }
    	@Override
    	public void run() {
    	    int result = 0;
    		do {
                try {
    				VideoRawFrame vr = qframe.take();
    				if ( mIsExit || vr.data == null ) {
    					break;
    				}
    				// GPU frames are already at encode size and orientation, so angle 0 is passed;
    				// raw frames go at preview size with the rotation still to apply.
    				if( mGpuImageRender ) {
    				    result = PushData(mCameraCtx, vr.data, vr.data.length, vr.pts, mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, 0, true);
    				}else {
    				    result = PushData(mCameraCtx, vr.data, vr.data.length, vr.pts, mPreviewWidth, mPreviewHeight, rotateAngle, false);
    				}
                    if ( result != 0 ) {
                        YCLog.error(CameraClient.this, "Push video data failed!");
                    }
    				
    				// Only arrays of the pool's size go back to the pool.
    				if ( framePool.getBufSize() == vr.data.length ) {
    					framePool.ReturnByteArray(vr.data);
    				}
    			} catch (Throwable e) {
                    YCLog.error(CameraClient.this, e );
                }
    		}while ( true );
    	}
    }
    /**
     * Runs on the Timer thread once per frame period. It does nothing until the encoder is
     * started. prev_pts stops the same raw frame being pushed twice when the camera delivers fewer
     * frames than the timer asks for.
     */
    class PreviewPushTask extends TimerTask {
        long prev_pts = 0;
        public void run() {
            if ( mIsEncoderStarted ) {
                // In hardware mode this task only triggers encoding, preferring PureHardEncodeWay
                // over the renderer; no frame data passes through here.
                if ( mUseHardwareEncode ) {
                    if ( mPureHardEncodeWay != null ) {
                        mPureHardEncodeWay.encodeFrame();
                    } else if ( offRender != null ) {
                        offRender.encodeFrame( );
                    }
                } else {
                    // The reference is read without the lock, then read again under
                    // mBufPushLock, because onPreviewFrame may swap it in between and hand the
                    // old array back to the camera.
                    byte[] data = mPreviewBuf;
                    // GPU mode pulls a frame every tick; the raw path pushes only when a buffer
                    // exists and its timestamp changed since the last push.
                    if ( mGpuImageRender || ((data != null) && (prev_pts != mPreviewTs)) ) {
                        VideoRawFrame vr = new VideoRawFrame();
                        // With all five pool buffers in use the borrow yields null, and this tick
                        // is skipped after a log entry.
                        byte[] bytes = framePool.BorrowByteArray();
                        if ( bytes == null ) {
                            YCLog.error(CameraClient.this, "Can't BorrowByteArray");
                        } else {
                            if ( !mGpuImageRender ) {
                                synchronized (mBufPushLock) {
                                    data = mPreviewBuf;
                                    prev_pts = mPreviewTs;
                                    vr.pts = mPreviewTs;
                                    // A size mismatch skips the frame and returns the borrowed
                                    // buffer.
                                    if (data == null || bytes.length != data.length ) {
                                        framePool.ReturnByteArray(bytes);
                                        return;
                                    }
                                    System.arraycopy(data, 0, bytes, 0, data.length);
                                }
                            } else {
                                synchronized( mGpuRenderSwitchLock ) {
                                    if( offRender == null ) {
                                        framePool.ReturnByteArray(bytes);
                                        return;
                                    }
                                    // In GPU mode the timestamp is taken at read time, since no
                                    // camera callback sets it on this path.
                                    mPreviewTs = ChannelSession.getTickCountLong();
                                    // If the renderer has no frame ready, the buffer goes back to
                                    // the pool and the tick ends.
                                    if (!offRender.getPreviewData(bytes)) {
                                        framePool.ReturnByteArray(bytes);
                                        return;
                                    }
                                    vr.pts = mPreviewTs;
                                }
                            }
                            vr.data = bytes;
                            try {
                                // The queue is unbounded, so put does not wait; on error the
                                // buffer is returned so the pool does not shrink.
                                sqframe.put( vr );
                            } catch ( Throwable e ) {
                                YCLog.error(CameraClient.this, e );
                                framePool.ReturnByteArray(bytes);
                            }
                        }
                    }
                }
            }
        }

    }

	@Override
	public void OnEncodedHeaderAvailable(ByteBuffer encodedData, int offset, int size) {
		PushEncodedData( mCameraCtx, encodedData, offset, size, 0, 0, 1 );
	}
	@Override
	public void OnEncodedDataAvailable(ByteBuffer encodedData, int offset,
			int size, long dts, long pts) {
		PushEncodedData( mCameraCtx, encodedData, offset, size, dts, pts, 0 );
	}
    /**
     * Restarts the camera preview on the texture supplied by the pipeline, through setCameraST.
     */
    @Override
    public void OnPreviewTextureAvailable(SurfaceTexture st) {
        setCameraST( st );
    }
	/**
	 * SurfaceView path, the counterpart of onSurfaceTextureAvailable for the GPU and hardware
	 * modes. Uses the holder's surface and a fixed starting size until surfaceChanged reports the
	 * real one. The GPU renderer here takes the config's already rotated sizes with rotation 0,
	 * not the unrotated sizes and mRotation.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		YCLog.info( this, "CameraClient::surfaceCreated" );
        try
        {
    		setRotateAngle(); 
        	sqframe = new LinkedBlockingQueue<VideoRawFrame>();
        	veRun = new VideoEncodeRun(sqframe, mRotateAngle);
        	Thread encodeThread = new Thread(veRun);
            mSurfaceHolder = holder;
            // Starting size for the pipeline, replaced when surfaceChanged delivers the actual
            // dimensions.
            mSurfaceWidth = 180;
            mSurfaceHeight = 320;
        	if ( !mGpuImageRender ) {
	        	if ( mUseHardwareEncode ) {
	        		mPreview.setPicSize(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
	    			mPureHardEncodeWay = new PureHardEncodeWay(holder.getSurface(), mSurfaceWidth, mSurfaceHeight, CameraClient.this, mVideoConfig, mEncodeRotation);
	        	} else {
	        		mPreview.setPicSize(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
	        		synchronized ( mCameraReleasLock ) {
		        		if (mCamera != null) {
		    	            mCamera.setPreviewDisplay(holder);
		    	            mCamera.startPreview();
		    	            mCamera.setPreviewCallbackWithBuffer(this);
		    	            mCamera.addCallbackBuffer(new byte[this.mPreviewHeight * this.mPreviewWidth * ImageFormat.getBitsPerPixel(
		    	                    ImageFormat.NV21) / 8]);
		        		}
	        		}
	        	}
	        } else {
	        	synchronized( mGpuRenderSwitchLock ) {
		        	if( offRender == null && mCamera != null ) {
		        		offRender = new DoublescreenRender(mCallerThreadHandler, this, mDegrees, this, mVideoConfig, mUseHardwareEncode , mEncodeRotation);
		        		offRender.setPrevPicSize(mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
		        		offRender.setOutPicParm(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mCameraType == CAMERA_FRONT, 0);
		        		mPreview.setPicSize(mVideoConfig.mEncodeWidth, mVideoConfig.mEncodeHeight, mVideoConfig.mPreviewWidth, mVideoConfig.mPreviewHeight);
		        		offRender.handleSurfaceAvailable(holder.getSurface(), mSurfaceWidth, mSurfaceHeight);
		        	}
	        	}
	        }
	        mTim = new Timer();
        	mPreviewPushTask = new PreviewPushTask();
        	mTim.schedule(mPreviewPushTask, 0, (long)(1000.0 / this.mFrameRate));
        	encodeThread.start();
	        mCallerThreadHandler.post( new Runnable() {
	            @Override
	            public void run() {
	                if ( statusListener != null ) {
	                	statusListener.onPreviewStartSuccess();
	                }
	            }
	        });
       }catch (Exception e) {
        	YCLog.error( this, e.getMessage() );
	        mCallerThreadHandler.post( new Runnable() {
	            @Override
	            public void run() {
	                if ( statusListener != null ) {
	                	statusListener.onPreviewStartFailed();
	                }
	            }
	        });
       }
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		 YCLog.info( this, "CameraClient::surfaceChanged: format:" + format + ", width:" + width + ", heigh:" + height );
		 // The view is told its size first, then the pipelines are resized and the stored size
		 // updated, so switchRender2 rebuilds with current values.
		 mPreview.setSurfaceSize(width, height);
         if ( mPureHardEncodeWay != null ) {
            mPureHardEncodeWay.OnPreviewSizeChanged(width, height, mPreview.getScaleMode());
         }
         if ( offRender != null ) {
            offRender.OnPreviewSizeChanged(width, height, mPreview.getScaleMode());
         }
         this.mSurfaceWidth = width;
         this.mSurfaceHeight = height;
         mPreview.adjustScale();
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		 YCLog.info( this, "CameraClient::surfaceDestroyed" );
		 // Tears the camera down with the surface, as onSurfaceTextureDestroyed does on the
		 // TextureView path.
		 doStopCamera();
	}
}
