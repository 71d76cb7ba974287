/*
 * Wraps a native media engine behind a Java session object. Most operations build an event with
 * MediaInvoke and send it through handleInvoke, which passes it to the single native entry point
 * with the handle made in the constructor; a result of 1 means success. The audio device and
 * effect controls call their own native methods instead. A CameraClient exists only between
 * startCamera and stopCamera, and the camera getters return defaults while it is absent. Media
 * events are posted to the caller's Handler for the registered callback. Call loadLibraries before
 * constructing, then call login before the media operations; logout clears the login state.
 */
package com.zalsaza.live;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.CameraClient;
import com.zalsaza.live.video.RenderFrameBuffer;
import com.zalsaza.live.video.YCCameraStatusListener;
import com.zalsaza.live.video.YCSpVideoView;
import com.zalsaza.live.video.YCVideoView;
import com.zalsaza.live.video.glvideo.YCGLVideoView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import yc.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Holds one native session handle plus the login state; isPrepared is read and written under
 * synchronized(this) in isPrepared, login and logout.
 */
public class ChannelSession {
    private final String TAG = ChannelSession.class.getSimpleName();
    /**
     * Camera filter changes and media events are posted here, and the same Handler is given to
     * each CameraClient, so that work runs on this Handler's thread.
     */
    private Handler callerThreadHandler = null;
    /**
     * Native session handle from the create event; 0 means creation failed. Every
     * HandleInvokeEvent call passes it, and finalize resets it to 0.
     */
    private long context = 0;
    private boolean isPrepared = false;
    
    /**
     * Values cached from the last login. mAppid is reused by changeCodeRate, recording, publishing
     * and setCommonConfig, and stays 0 until a login; mUid and mSid let login detect a repeated
     * login and are zeroed by logout.
     */
    private int mAppid = 0;
    private int mUid = 0;
    private int mSid = 0;
    private int mWanIp = 0;
    private int mWanIsp = 0;
    private int mAreaType = 0;

    private CameraClient camera = null;

    /**
     * Process-wide flag so the libraries load once. A failed load leaves it false, so the next
     * call tries the whole load sequence again.
     */
    private static boolean mInit = false;

    private YCCameraStatusListener mCameraStatusListener = null;
    public static final int kCameraTorchModeTorchOff = 0;
    public static final int kCameraTorchModeTorchOn = 1;
    
    /**
     * Defaults of 320x240 at 10 fps; the mutable copies below start from these and are overwritten
     * by handleSeverVideoEncConfig.
     */
    private final int kPreferVideoWidth = 320;
    private final int kPreferVideoHeight = 240;
    private final int kPreferFrameRate = 10;
    private int mPreferFrameRate =  kPreferFrameRate;
    private int mPreferVideoWidth =  kPreferVideoWidth;
    private int mPreferVideoHeight = kPreferVideoHeight;

    private AudioRecPermissionDet audioRecPermissionDet = null;

    /**
     * Single native entry point: takes the session handle, an event type and its serialized
     * payload, and returns a long that callers mostly compare with 1.
     */
    private native long HandleInvokeEvent(long context, int evtType, byte[] data);
    
    /**
     * Returns true once all four libraries have loaded. On UnsatisfiedLinkError it logs the
     * message and returns false.
     */
    public static boolean loadLibraries() {
        if (!mInit) {
            try {
                // Load order is kept as written; the engine and codec libraries come before
                // ZalsaZaLive, which holds the native methods of this class.
                System.loadLibrary("audioengine");
                System.loadLibrary("ffmpeg-neon");
                System.loadLibrary("mediatrans");
                
                System.loadLibrary("ZalsaZaLive");
                mInit = true;
            } catch (UnsatisfiedLinkError e) {
                mInit = false;
                YCLog.error(ChannelSession.class, "ChannelSession LoadLibrary failed " + e.getMessage());
            }
        }

        return mInit;
    }

    /**
     * Creation goes through handleInvoke. If the native library is not loaded, the link error is
     * caught there and 0 comes back, so context stays 0 and the failure is only logged.
     */
    public ChannelSession(Handler callerThreadHandler)
	{
        this.callerThreadHandler = callerThreadHandler;
		context = handleInvoke(MediaInvoke.createInfo(0));
		if (context == 0) {
			YCLog.error(this, "channelsession create failed");
		} 
	}

	/**
	 * Inner non-static data holder with all fields zeroed; an instance needs an enclosing
	 * ChannelSession.
	 */
	public class VideoSPSInfo {
        public int appId = 0;
        public long streamId = 0;
        public int fps = 0;
        public int width = 0;
        public int height = 0;
    }
	
    /**
     * Sends the release event when the garbage collector finalizes this object, then zeroes the
     * handle; the timing depends on the collector.
     */
    public void finalize() throws Throwable {
        YCLog.info(this, "channelsession release");
        handleInvoke(MediaInvoke.releaseInfo());
        context = 0;
        super.finalize();
    }
   
    /**
     * Returns true without a native call when the session is already prepared with the same uid
     * and sid. Any change logs out first. For example, prepared as uid 5 sid 7, a call with uid 5
     * sid 8 logs out and logs in again. imsi and authBinary are forwarded but not cached.
     */
    public boolean login(int appid, int sid, int uid, int wanIp, int wanIsp, int areaType, long imsi, byte[] authBinary)
    {
        YCLog.info(this, "[call] session login appid=%d sid =%d, uid=%d, wanIp=%d, wanIsp=%d, areaType=%d, imsi=%d start", 
                appid, sid, uid, wanIp, wanIsp, areaType, imsi);
        // check prepared
        if (isPrepared()) {
            if (uid == mUid && sid == mSid) {
                YCLog.info(this, "[call] Channel session has logined uid =%d,sid=%d", uid, sid);
                return true;
            } else {
                YCLog.info(this, "[call] Channel session has logined but uinfo changed uid =%d %d,topSid=%d %d", uid, mUid, sid, mSid);
                logout();
            }
        }

        // isPrepared reads true while the native login runs; it is replaced with the real outcome
        // once the call returns.
        synchronized (this) {
            isPrepared = true;
        }
        
        mAppid = appid;
        mUid = uid;
        mSid = sid;
        mWanIp = wanIp;
        mWanIsp = wanIsp;
        mAreaType = areaType;

        long ret = handleInvoke(MediaInvoke.loginInfo(mAppid, mUid, mSid, mWanIp, mWanIsp, mAreaType, imsi, authBinary));
        YCLog.info(this, "channelsession appid=%d sid =%d, uid=%d, wanIp=%d, wanIsp=%d, areaType=%d, result=%d", appid, sid, uid, wanIp, wanIsp, areaType, ret);
        // Any result other than 1 leaves the session unprepared, including the 0 that handleInvoke
        // returns on a link error.
        isPrepared = ret == 1;
        return isPrepared;
    }

    /**
     * The filter is applied on the Handler thread. camera is checked again when the task runs
     * because stopCamera may null it before the task runs; with no camera at call time, the filter
     * is dropped, not stored.
     */
    public void setGPUImageFilter(final GPUImageFilter filterName) {
        if (camera != null) {
            Runnable setGPUImageFilterNow = new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        camera.setGPUImageFilter(filterName);
                    }
                }
            };
            callerThreadHandler.post(setGPUImageFilterNow);
        }
    }
    /**
     * Sets the static CameraClient flag, which later clients see, and switches the current client
     * right away.
     */
    public void switchGpuRender(boolean flag) {
        CameraClient.enableGpuRender(flag);
        if (camera != null) {
            camera.switchRender(flag);
        }
    }
    public boolean isPrepared() {
        synchronized (this) {
            return isPrepared;
        }
    }

    /**
     * Returns true without a native call when not prepared. Otherwise it clears the flag and the
     * cached ids before the unprepare event, so a later login with the same ids does a full login.
     * The flag stays false whatever the native call returns.
     */
    public boolean logout()
    {
        if (!isPrepared()) {
            YCLog.error(this, "channelsession Unprepare failed, channel session is not prepared");
            return true;
        }
        synchronized (this) {
            isPrepared = false;
        }

        YCLog.info(this, "channelsession Unprepare.");
        mUid = 0;
        mSid = 0;
        return handleInvoke(MediaInvoke.unPrepareInfo()) == 1;
    }


    public boolean switchChannelVoice(boolean enable) {
        return handleInvoke(MediaInvoke.switchChannelVoiceInfo(enable)) == 1;
    }

    public boolean diagnoseAudioIssue(int nDiagnose) {
        return handleInvoke(MediaInvoke.diagnoseAudioIssueInfo(nDiagnose)) == 1;
    }

    public boolean isChannelVoiceEnabled() {
        return handleInvoke(MediaInvoke.isChannelVoiceEnabledInfo()) == 1;
    }

   //////////////////////////语音连麦////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean openMicphone(){
        return  handleInvoke(MediaInvoke.openMicInfo()) == 1;
    }

    public boolean closeMicphone(){
        return handleInvoke(MediaInvoke.closeMicphoneInfo()) == 1;
    }
    
    public boolean ConnectMic(int sampleRate){
        return  handleInvoke(MediaInvoke.ConnectMic()) == 1;
    }

    public boolean encodedVideoLiveStart(int appid, int encodeType, int roomType,
    		int videoWidth, int videoHeight, int fps, int bitrate) {
    	return handleInvoke(MediaInvoke.startEncodedVideoLive(appid, encodeType, 
    			roomType, videoWidth, videoHeight, fps, bitrate)) == 1;
    }
    
    public boolean encodedVideoLiveStop(int appid) {
    	return handleInvoke(MediaInvoke.stopEncodedVideoLive(appid)) == 1;
    }
    
    /**
     * The arguments reach MediaInvoke reordered: frameType and encodeType first, then pts, dts and
     * the data.
     */
    public boolean pushEncodedVideoData(byte[] in_data, int nSize, int iPts, int iDts, int frameType, int encodeType) {
    	return handleInvoke(MediaInvoke.pushEncodedVideoData(frameType, encodeType, iPts, iDts, in_data)) == 1;
    }
    
    public boolean encodedAudioLiveStart(int channel, int sampleRate) {
    	return handleInvoke(MediaInvoke.startEncodedAudioLive(channel, sampleRate)) == 1;
    }
    
    public boolean encodedAudioLiveStop() {
    	return handleInvoke(MediaInvoke.stopEncodedAudioLive()) == 1;
    }
    
    /**
     * The codec id goes first, then the timestamp, then the data.
     */
    public boolean pushEncodedAudioData(byte[] in_data, int iDataLen, int iRawCodecId, int ts) {
    	return handleInvoke(MediaInvoke.pushEncodedAudioData(iRawCodecId, ts, in_data)) == 1;
    }

    /**
     * The argument order differs from the parameter order: timeStamp comes before pathNum.
     */
    public boolean pushPcmAudioData(byte[] in_data, int iDataLen, int pathNum, int timeStamp, int denoiseEnable) {
        return handleInvoke(MediaInvoke.pushPcmAudioData(timeStamp, pathNum, in_data, denoiseEnable)) == 1;
    }
    /**
     * enable is moved ahead of samplerate and channel when the event is built.
     */
    public boolean PushOuterAudioData(byte[] in_data, int length, int samplerate, int channel, int enable)
    {
        return handleInvoke(MediaInvoke.pushOuterAudioData(in_data, enable, samplerate, channel)) == 1;
    }

    public boolean DisConnectMic() {
        return handleInvoke(MediaInvoke.DisConnectMic()) == 1;
    }

    public boolean isMicphoneOpened() {
        return handleInvoke(MediaInvoke.isMicphoneOpenedInfo()) == 1;
    }

    /**
     * These go straight to native methods without the session handle and outside handleInvoke, so
     * an UnsatisfiedLinkError reaches the caller instead of being logged.
     */
    public boolean setSpeakerVolume(int speakerVolume) {
        return NativeSetSpeakerVolume(speakerVolume);
    }

    public int getSpeakerVolumeRange() {
        return NativeGetSpeakerVolumeRange();
    }

    public boolean setLoudspeakerStatus(boolean enable) {
        return NativeSetLoudspeakerStatus(enable);
    }

    /**
     * The native result is discarded; this and the two methods below are fire-and-forget.
     */
    public void signal2Media(int iCmdId, byte[] data) {
        handleInvoke(MediaInvoke.signal2MediaInfo(iCmdId, data));
    }
    public void signalBroadcast(byte[] data) {
        handleInvoke(MediaInvoke.signalBroadcast(data));
    }
    /**
     * The four timestamps are forwarded in the same order as the parameters, after the sequence
     * number.
     */
    public void onMedia2SignalPingRes(int seq,long signalJavaRecvReqStamp,long signalCppRecvSReqtamp,long signalJavaRecvRspStamp,long mediaJavaRecvRspStamp) {
        handleInvoke(MediaInvoke.media2SignalPingRes(seq, signalJavaRecvReqStamp, signalCppRecvSReqtamp,
                 signalJavaRecvRspStamp,  mediaJavaRecvRspStamp));
    }
    public boolean getLoudspeakerStatus() {
        return NativeGetLoudspeakerStatus();
    }

    public int getSpeakerVolume() {
        return NativeGetSpeakerVolume();
    }

    /**
     *网络连通后，sdk内部本地业务处理事件
     */
    public void onProtoLinkConnected(int wanIp) {
        handleInvoke(MediaInvoke.onProtoLinkConnectedInfo(wanIp));
    }
    
    /**
     * Registers the view by its native view context; removeVideoView returns false for a null view
     * without calling native code.
     */
    public boolean addVideoView(YCVideoView videoView) {
        return handleInvoke(MediaInvoke.addVideoViewInfo(videoView.getViewContext())) == 1;
    }

    public boolean removeVideoView(YCVideoView videoView) {
        long result = 0;
        if (videoView != null)
            result = handleInvoke(MediaInvoke.removeVideoViewInfo(videoView.getViewContext()));
        return result == 1;
    }

    /**
     * Dispatches on the view type: a GL view adds its RenderFrameBuffer, and an SF view is cast to
     * YCVideoView and added as a video view. Any other type returns true with no native call. Each
     * cast relies on the reported type matching the object's class.
     */
    public boolean addSpVideoView(YCSpVideoView videoView) {
        boolean result = true;
        if (YCSpVideoView.ViewType.GLView == videoView.getViewType()) {
            YCGLVideoView glView = (YCGLVideoView) videoView;
            RenderFrameBuffer rfb = glView.getRenderFrameBuffer();
            result = addRenderFrameBuffer(rfb);
        } else if(YCSpVideoView.ViewType.SFView == videoView.getViewType()) {
            YCVideoView yvView = (YCVideoView) videoView;
            result = addVideoView(yvView);
        }
        return result;
    }
    
    public boolean removeSpVideoView(YCSpVideoView videoView) {
        boolean result = true;
        if (YCSpVideoView.ViewType.GLView == videoView.getViewType()) {
            YCGLVideoView glView = (YCGLVideoView) videoView;
            RenderFrameBuffer rfb = glView.getRenderFrameBuffer();
            result = removeRenderFrameBuffer(rfb);
        } else if(YCSpVideoView.ViewType.SFView == videoView.getViewType()) {
            YCVideoView yvView = (YCVideoView) videoView;
            result = removeVideoView(yvView);
        }
        return result;
    }
    
    /**
     * Registers the buffer's native context; the removal below returns false for a null buffer.
     */
    public boolean addRenderFrameBuffer(RenderFrameBuffer buf) {
        return handleInvoke(MediaInvoke.addRenderFrameBufferInfo(buf.getContext())) == 1;
    }

    public boolean removeRenderFrameBuffer(RenderFrameBuffer buf) {
        long res = 0;
        if (buf != null)
            res = handleInvoke(MediaInvoke.removeRenderFrameBufferInfo(buf.getContext()));
        return 1 == res;
    }

    public void onNetworkStateChange(int iNetWorkType) {
        handleInvoke(MediaInvoke.onNetworkStateChangeInfo(iNetWorkType));
    }
    
    /**
     * 订阅指定的媒体数据流
     * userGroupId usergroup
     * streamId  流id
     */
    public boolean startSubcribeVideo(long userGroupId, long streamId) {
        return handleInvoke(MediaInvoke.openVideoStreamInfo(userGroupId, streamId)) == 1;
    }


    /**
     * 取消订阅指定的媒体数据流
     * userGroupId usergroup
     * streamId  流id
     */
    public boolean stopSubcribeVideo(long userGroupId, long streamId) {
        return handleInvoke(MediaInvoke.closeVideoStreamInfo(userGroupId, streamId)) == 1;
    }



    /**
     * Uses the appid cached by the last login, which is 0 before any login.
     */
    public void changeCodeRate(int codeRate) {
        handleInvoke(MediaInvoke.changeCodeRateInfo(codeRate,mAppid));
    }

    /**
     * 启动视频录制
     */
    public boolean startServerRecord(int mode, String ssid, Set<Integer> recordUids) {


        int[] uidArry = null;
        if (recordUids != null && !recordUids.isEmpty()) {
            uidArry = new int[recordUids.size()];
            int i=0;
            Iterator<Integer> it = recordUids.iterator();
            while(it.hasNext()){
                Integer obj = it.next();
                uidArry[i]= obj;
                i++;
            }
        }

        return handleInvoke(MediaInvoke.startVideoRecordInfo(mAppid,ssid.getBytes(),mode,uidArry)) == 1;
    }

    /**
     * 停止视频录制
     */
    public boolean stopServerRecord() {
        return handleInvoke(MediaInvoke.stopVideoRecordInfo(mAppid)) == 1;
    }



    /**
     * 设置视频水印
     */
    public boolean setVideoWaterMark(byte[] data, int relateW, int relateH) {
        // The offsets are fixed at 0,0 and the origin at the bottom-right corner; only the data
        // and relative size vary.
        return handleInvoke(MediaInvoke.setVideoWaterMarkInfo(data, relateW, relateH, 0, 0, MediaInvoke.WaterMarkOrig.OrigRightBottom)) == 1;
    }

    //camera
    public void setCameraStatusListener(YCCameraStatusListener cameraStatusListener) {
        mCameraStatusListener = cameraStatusListener;
        CameraClient.setStatusListener(mCameraStatusListener);
    }
    /**
     * Any earlier client is released first, so at most one is held. The new client is kept even
     * when the native open fails, and index goes to the open event with zeroed first arguments.
     */
    public boolean startCamera(Context context, int index) {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        camera = new CameraClient(context, callerThreadHandler);

        return handleInvoke(MediaInvoke.videoLiveOpenInfo(0, 0L, index)) == 1;
    }
    /**
     * The native close is sent before the Java client is released.
     */
    public boolean stopCamera() {
        long ret = handleInvoke(MediaInvoke.videoLiveCloseInfo());
        if (camera != null) {
            camera.release();
            camera = null;
        }
        return ret == 1;
    }
    
    /**
     * The Java capture is paused before the native event. Because the Java step always returns
     * true, the result is the native one; resume follows the same order.
     */
    public boolean pauseCameraCapture() {
        pauseVideoCapture();
        return handleInvoke(MediaInvoke.pauseCameraCaptureInfo()) == 1;
    }
    
    public boolean resumeCameraCapture() {
        resumeVideoCapture();
        return handleInvoke(MediaInvoke.resumeCameraCaptureInfo()) == 1;
    }

    /**
     * Returns true even when no camera exists, just as pauseVideoCapture does.
     */
    public boolean resumeVideoCapture() {
        if (camera != null) {
            camera.resumeVideoCapture();
            YCLog.info(this, "[call] channelSession,resumeVideoCapture");
        }
        return true;
    }

    public boolean pauseVideoCapture() {
        if (camera != null) {
            camera.pauseVideoCapture();
            YCLog.info(this, "[call] channelSession,pauseVideoCapture");
        }
        return true;
    }
    
    /**
     * Without a camera, the zoom queries return 0 or false and setZoom does nothing.
     */
    public int getZoom() {
        return (camera != null) ? camera.getZoom() : 0;        
    }
    
    public int getMaxZoom() {
        return (camera != null) ? camera.getMaxZoom() : 0;
    }
    
    public boolean isZoomSupported() {
        return (camera != null) ? camera.isZoomSupported() : false;        
    }

    public void setZoom(int value) {
        if (camera != null) {
            camera.setZoom(value);
        }
    }
    
    //signal handle
    public boolean startPublishVideo() {
        NativeSetVADEnable(false);
        return handleInvoke(MediaInvoke.videoLiveStartInfo(mAppid)) == 1;
    }

    public boolean stopPublishVideo() {
        NativeSetVADEnable(true);
        return handleInvoke(MediaInvoke.videoLiveStopInfo(mAppid)) == 1;
    }

    public boolean updateToken(byte[] token) {
        return handleInvoke(MediaInvoke.updateTokenInfo(token)) == 1;

    }

    public boolean setConfigs(int appid, Map<Integer, Integer> configs) {
        return handleInvoke(MediaInvoke.setConfigsInfo(appid, configs)) == 1;
    }
    
	/**
	 * Encodes the text as UTF-16 little-endian with no byte order mark; for example, "hi" becomes
	 * 4 bytes. If the encoding is unsupported, the exception is logged and false is returned.
	 */
	public boolean sendChatText(String text, int barrage, int authenticateFlag) {
		long result = 0;
		try {
			byte[] btextUtf16 = text.getBytes("utf-16LE");
			result = handleInvoke(MediaInvoke.sendChatTextInfo(barrage,authenticateFlag, btextUtf16));
		} catch (UnsupportedEncodingException e) {
			YCLog.error(this, e);
		}
		return result == 1;
	}

    /**
     * A switch that finds this flag set returns false at once without sending an event; the flag
     * is cleared after the native call returns.
     */
    AtomicBoolean mSwitchingCamera = new AtomicBoolean(false);
	public boolean switchCamera(int id) {
        if (mSwitchingCamera.get()) {
            return false;
        }

        mSwitchingCamera.set(true);
        // Only id 1 maps to true; 0, 2 or any other id maps to false.
        long ret = handleInvoke(MediaInvoke.switchCameraInfo(id == 1));
        mSwitchingCamera.set(false);

		return ret == 1;
	}
	
    /**
     * Wraps the single pair in a new map under the cached appid; the result of setConfigs is
     * discarded.
     */
    public void setCommonConfig(int configKey, int configVal){
        YCLog.info(this, "[call] channelSession setCommonConfig key:" + configKey + ", value:" + configVal);
        Map<Integer, Integer> configs = new HashMap<Integer, Integer>();
        configs.put(configKey, configVal);
        setConfigs(mAppid, configs);
    }
	
	/**
	 * Sends -1 with the key, and the long result is narrowed to int, which keeps its low 32 bits;
	 * the int getters below do the same.
	 */
	public int getCommonConfig( int configKey) {
	    return (int) handleInvoke(MediaInvoke.getCommonConfigInfo(configKey, -1));
	}
	
	public int getActuallyBitrate(){
		return (int) handleInvoke(MediaInvoke.getActuallyBitrateInfo());
	}

    public int getActuallyFps(){
        return (int) handleInvoke(MediaInvoke.getActuallyFps());
    }
	
	public int setBitrate(int btInKbps) {
	    return (int) handleInvoke(MediaInvoke.pushBitrate(btInKbps));
	}
	
	public int setExtraMetaData(Map<Byte, Integer> metaDatas) {
	    return (int) handleInvoke(MediaInvoke.SetExtraMetaData(metaDatas));
	}

	/**
	 * enable above 0 means on; 0 or a negative value means off.
	 */
	public int switchVoiceByUid(int uid, int enable){
        return (int) handleInvoke(MediaInvoke.switchChannelVoiceByUidInfo(uid, enable>0));
    }


	/**
	 * Milliseconds from the monotonic nanosecond clock, not wall time; for example, 5,000,000,000
	 * ns gives 5000.
	 */
	public static long getTickCountLong() {
		return System.nanoTime() / 1000000L;
	}

	private static native long nGetTickCount();

	
	private native void NativeSetVADEnable(boolean bVADEnable);

	public void onViewPlayEventNotify(long dstGroupID, long dstID, int evtState, long dstTimeStamp) {
	    YCLog.info(this, "[call] channelSession onViewPlayEventNotify userGroupId:%d streamId:%d eventType:%d happenTime:%d", dstGroupID, dstID, evtState, dstTimeStamp);
	    handleInvoke(MediaInvoke.viewPlayEvent(dstGroupID, dstID, evtState, dstTimeStamp));
	}
	
	public void onVideoRenderNotify(long userGroupId,long streamId,long pts,long renderStamp){
        handleInvoke(MediaInvoke.videoRenderNotify(userGroupId, streamId, pts, renderStamp));
    }
	
    public void onVideoRenderNotify(ArrayList<MediaInvoke.VideoRenderNotify> notifyEvents){
        handleInvoke(MediaInvoke.videoRenderEvent(notifyEvents));
    }

    /**
     * Only mode 1 turns the torch on; any other value, including unknown ones, turns it off.
     * Without a camera, it returns false and does nothing.
     */
    public boolean setCameraTorchMode(int mode) {
        boolean openFlash = kCameraTorchModeTorchOn == mode;
        return camera != null ? camera.setTorch(openFlash) : false;
    }

    public boolean getCameraTorchMode() {
        return camera != null ? camera.getTorch() : false;
    }

    public boolean isCameraStarted() {
        return camera != null ? camera.isCameraStarted() : false;
    }

    private native boolean NativeSetLoudspeakerStatus(boolean enable);
    private native boolean NativeSetSpeakerVolume(int volume);
    private native boolean NativeGetLoudspeakerStatus();
    private native int NativeGetSpeakerVolume();
    private native int NativeGetSpeakerVolumeRange();

    private native void NativeSetPlayBackModeOn(boolean bOn);
    private native void NativeEnableReverb(boolean enable);
    private native void NativeEnableVoiceChanger(boolean enable);
    private native void NativeSetVirtualMicVolume(int val);
    private native void NativeSetReverbMode(int val);
    private native void NativeSetVoiceChangeSemitone(int val);
    private native boolean NativeStartAudioSaver(String path);
    private native boolean NativeStopAudioSaver();

    /**
     * The frame rate is always taken, even 0, but the size changes only when both dimensions are
     * nonzero. For example, (0, 480, 15) sets the frame rate to 15 and keeps the old size.
     */
    public void handleSeverVideoEncConfig(int width, int height, int uFrameRate) {
        YCLog.info(this, "[callBack] handleSeverVideoEncConfig width:%d height:%d frameRate:%d", width, height, uFrameRate);
        mPreferFrameRate = uFrameRate;
        if(width != 0 && height != 0) {
            mPreferVideoWidth = width;
            mPreferVideoHeight = height;
        }
    }

    /**
     * The detector is created on first use and reused. Both checks must pass; when the first
     * fails, the second is skipped by short-circuit evaluation.
     */
    public boolean detectMicPermission(Context context) {
        if(audioRecPermissionDet == null) {
            audioRecPermissionDet = new AudioRecPermissionDet();
        }
        boolean result = true;
        if (!audioRecPermissionDet.IsRecordPermitCase0(context)
                || !audioRecPermissionDet.IsRecordPermitCase1() ) {
            result = false;
        }
        YCLog.info(this, "[call] channelSession detectMicPermission ret: %b", result);
        return result;
    }

    AudioManager audiomanager = null;


    /**
     * Each effect setter logs its argument and then calls its native method directly, outside
     * handleInvoke.
     */
    public void SetPlayBackModeOn(boolean bOn) {
        YCLog.info(this, "[call] channelSession SetPlayBackModeOn %b", bOn);
        NativeSetPlayBackModeOn(bOn);
    }

    public void EnableReverb(boolean enable) {
        YCLog.info(this, "[call] channelSession EnableReverb %b", enable);
        NativeEnableReverb(enable);
    }

    public void EnableVoiceChanger(boolean enable) {
        YCLog.info(this, "[call] channelSession EnableVoiceChanger %b", enable);
        NativeEnableVoiceChanger(enable);
    }

    public void SetVirtualMicVolume(int val) {
        YCLog.info(this, "[call] channelSession SetVirtualMicVolume %d", val);
        NativeSetVirtualMicVolume(val);
    }

    public void SetReverbMode(int val) {
        YCLog.info(this, "[call] channelSession SetReverbMode %d", val);
        NativeSetReverbMode(val);
    }


    public void SetVoiceChangeSemitone(int val) {
        YCLog.info(this, "[call] channelSession SetVoiceChangeSemitone %d", val);
        NativeSetVoiceChangeSemitone(val);
    }

    /**
     * Returns the native result unchanged; the path is logged before the call.
     */
    public boolean StartAudioSaver(String path) {
        YCLog.info(this, "[call] channelSession StartAudioSaver %s", path);
        return NativeStartAudioSaver(path);
    }

    public boolean StopAudioSaver() {
        YCLog.info(this, "[call] channelSession StopAudioSaver");
        return NativeStopAudioSaver();
    }

    /**
     * Read when each posted event runs, not when it is posted, so a callback set in between still
     * receives events already queued.
     */
    private IChannelSessionCallback mCallback = null;

    public void setChannelSessionCallback(IChannelSessionCallback channelSessionCallback) {
        mCallback = channelSessionCallback;
    }

    /**
     * Posts delivery to the Handler, so the callback runs on that thread. evtData is handed over
     * as the same array, not a copy. With no callback, the event is logged and dropped.
     */
    public void handleMediaEvent(final int evtType, final byte[] evtData) {

        Runnable runable = new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onMediaEvent(evtType, evtData);
                } else {
                    YCLog.info(this, "[callBack] bug in handleMediaEvent mChannelSessionCallback == null");
                }
            }
        };
        callerThreadHandler.post(runable);
    }

    /**
     * A null event returns 0 without a native call. An UnsatisfiedLinkError is logged by event
     * type and also yields 0, which callers comparing with 1 see as failure; other throwables
     * propagate.
     */
    public long handleInvoke(MediaInvoke.MediaInvokeEvent evt) {
        long ret = 0;
        if (evt != null) {
            try {
                ret = HandleInvokeEvent(context, evt.evtType, evt.data);
            }catch (java.lang.UnsatisfiedLinkError e) {
                YCLog.info(this, "[call] handleInvoke crash evtType:%d", evt.evtType);
            }
        }
        return ret;
    }
}
