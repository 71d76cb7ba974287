/*
 * Defines the request objects that carry parameters for live-media operations: audio and video
 * control, camera and view handling, server recording, session login and configuration, and chat
 * text. Every nested class implements YCMethodRequest, so a consumer can take any of them as that
 * interface and read three things: an integer id from the interface's constant table, a tag
 * string, and an async flag. Each class returns its own fixed id and a constant for isAsync, so
 * neither depends on the request's fields. A consumer distinguishes requests by id and then casts
 * to the concrete class to read its payload getters. Arrays, maps, sets and views are kept as the
 * references the caller passed in, not as copies.
 */
package com.zalsaza.live;

import com.zalsaza.live.video.YCSpVideoView;
import com.zalsaza.live.video.YCVideoView;

import java.util.Map;
import java.util.Set;

/**
 * Serves only as a namespace: it declares no fields or methods of its own. Every nested class is
 * static, so callers create requests directly, for example new YCMediaRequest.YCOpenMic(), without
 * an enclosing instance.
 */
public class YCMediaRequest {
    /**
     * Shared contract for every request plus the table of method ids. Fields declared in an
     * interface are implicitly public, static and final, so these ids can be read from anywhere as
     * YCMethodRequest.LOGIN and friends, and they are compile-time constants usable in switch
     * cases.
     */
    public interface YCMethodRequest {
        static final int UNKNOW = 0;
        static final int LOGIN = 1;
        static final int LOGOUT = 2;
        /**
         * A separate id from UPDATETOKEN (5). YCUpdateToken in this file reports 5, so matching on
         * 3 will not catch the requests that class builds.
         */
        static final int UPDATE_TOKEN = 3;
        static final int SET_CONFIGS = 4;
        /**
         * The id that YCUpdateToken.getMethodId returns.
         */
        static final int UPDATETOKEN = 5;
        static final int APP_BACKGROUD = 6;

        /**
         * Ids from 101 to 112 belong to the request classes that handle microphone, mute, diagnose
         * and audio-data payloads. All ids in the table are distinct, which keeps a switch on
         * getMethodId unambiguous. Any new id must not reuse an existing value.
         */
        static final int OPEN_MIC = 101;
        static final int CLOSE_MIC = 102;
        static final int MUTE_AUDIO = 103;
        static final int LOUDSPEAKER_STATUS = 104;
        static final int SPEAKER_VOLUME = 105;
        static final int SWITCH_VOICE_BY_UID = 106;
        static final int AUDIO_DIAGNOSE = 107;
        static final int START_ENCODED_AUDIO_LIVE = 108;
        static final int STOP_ENCODED_AUDIO_LIVE = 109;
        static final int PUSH_ENCODED_AUDIO_DATA = 110;
        static final int PUSH_PCM_AUDIO_DATA = 111;
        static final int PUSH_OUTER_AUDIO_DATA = 112;

        /**
         * Ids from 201 to 225 belong to the camera, view, subscribe, publish, recording, encoder
         * and video-data requests.
         */
        static final int START_CAMERA = 201;
        static final int STOP_CAMERA = 202;
        static final int SWITCH_CAMERA = 203;
        static final int START_PUBLISH_VIDEO = 204;
        static final int STOP_PUBLISH_VIDEO = 205;
        static final int START_SUBSCRIBE_VIDEO = 206;
        static final int STOP_SUBSCRIBE_VIDEO = 207;
        static final int ADD_VIDEO_VIEW = 208;
        static final int REMOVE_VIDEO_VIEW = 209;
        static final int START_SERVER_RECORD = 210;
        static final int STOP_SERVER_RECORD = 211;
        static final int CHANGE_VIDEO_CODE_RATE = 212;
        static final int CHANGE_TORCH_MODE = 213;
        static final int ADD_SP_VIDEO_VIEW = 214;
        static final int REMOVE_SP_VIDEO_VIEW = 215;
        static final int GET_BITRATE = 216;
        static final int GET_FPS = 217;
        static final int PAUSE_ENCODE = 218;
        static final int RESUME_ENCODE = 219;
        static final int SET_EXTTRA_META_DATA = 220;
        static final int START_ENCODED_VIDEO_LIVE = 221;
        static final int STOP_ENCODED_VIDEO_LIVE = 222;
        static final int PUSH_ENCODED_VIDEO_DATA = 223;
        static final int PAUSE_CAMERA_CAPTURE = 224;
        static final int RESUME_CAMERA_CAPTURE = 225;


        /**
         * The only id in the 300 range, returned by YCSendChatText.
         */
        static final int SEND_CHAT_TEXT = 301;

        /**
         * Each class returns a fixed string here. The strings are not unique across classes:
         * YCPushEncodedVideoData and YCStartEncodedVideoLive both return "StartEncodedVideoLive".
         * Use getMethodId, not the tag, to tell requests apart.
         */
        String getTag();
        /**
         * Returns one of the constants above. Each implementation in this file returns a single
         * hard-coded constant.
         */
        int getMethodId();
        /**
         * A per-class constant, never computed from the request's fields. In this file the camera
         * start/stop, view add/remove, encoder pause/resume, camera capture pause/resume, bitrate
         * and fps requests return false, and all others return true.
         */
        boolean isAsync();
    }

    /**
     * Carries one encoded video frame together with its timing and type values. The byte array is
     * held by reference, so if the caller reuses or overwrites the buffer before the request is
     * consumed, getVideoData returns the changed bytes.
     */
    public static class YCPushEncodedVideoData implements YCMethodRequest {
        private byte[] data = null;
        private int len = 0;
        private int pts = 0;
        private int dts = 0;
        private int frameType = 0;
        private int encodeType = 0;
        /**
         * Stores every argument as given, with no validation. The len value is kept independently
         * of data.length, and data may be null, in which case getVideoData returns null.
         */
        public YCPushEncodedVideoData(byte[] _data, int _len, int _pts, int _dts, int _frameType, int _encodeType) {
            data = _data;
            len = _len;
            pts = _pts;
            dts = _dts;
            frameType = _frameType;
            encodeType = _encodeType;
        }

        @Override
        public String getTag() {
            return "StartEncodedVideoLive";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.PUSH_ENCODED_VIDEO_DATA;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        /**
         * Returns the length passed to the constructor, not data.length.
         */
        public int getDataLen() {
            return len;
        }

        public int getPts() {
            return pts;
        }

        public int getDts() {
            return dts;
        }

        public int getFrameType() {
            return frameType;
        }

        public int getEncodeType() {
            return encodeType;
        }

        public byte[] getVideoData() {
            return data;
        }
    }

    /**
     * Carries the stream parameters for starting a live session fed with pre-encoded video: app
     * id, encode type, width, height, frame rate and bitrate. All are plain ints copied at
     * construction and exposed read-only, so the object cannot change after it is built.
     */
    public static class YCStartEncodedVideoLive implements YCMethodRequest {
        private int appid = 0;
        private int encodeType = 0;
        private int videoWidth = 0;
        private int videoHeight = 0;
        private int frameRate = 0;
        private int bitrate = 0;
        public YCStartEncodedVideoLive(int _appid, int _encodeType, int _videoWidth, int _videoHeight, int _frameRate, int _bitrate) {
            appid = _appid;
            encodeType = _encodeType;
            videoWidth = _videoWidth;
            videoHeight = _videoHeight;
            frameRate = _frameRate;
            bitrate = _bitrate;
        }

        @Override
        public String getTag() {
            return "StartEncodedVideoLive";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.START_ENCODED_VIDEO_LIVE;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public int getAppid() {
            return appid;
        }

        public int getEncodeType() {
            return encodeType;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getFrameRate() {
            return frameRate;
        }

        public int getBitrate() {
            return bitrate;
        }
    }

    /**
     * Holds only the app id. By contrast, YCStopEncodedAudioLive below takes no arguments.
     */
    public static class YCStopEncodedVideoLive implements YCMethodRequest {
        private int appid = 0;
        public YCStopEncodedVideoLive(int _appid) {
            appid = _appid;
        }

        @Override
        public String getTag() {
            return "StopEncodedVideoLive";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.STOP_ENCODED_VIDEO_LIVE;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public int getAppid() {
            return appid;
        }
    }

    /**
     * Carries one encoded audio packet: the byte array by reference, a length, a raw codec id and
     * a timestamp. As with the video variant, the stored length is separate from the array's own
     * size, and nothing here ties the two together.
     */
    public static class YCPushEncodedAudioData implements YCMethodRequest {
        private byte[] data = null;
        private int iDataLen = 0;
        private int iRawCodecId = 0;
        private int timeStamp = 0;
        public YCPushEncodedAudioData(byte[] _data, int _iDataLen, int _iRawCodecId, int _timeStamp) {
            data = _data;
            iDataLen = _iDataLen;
            iRawCodecId = _iRawCodecId;
            timeStamp = _timeStamp;
        }

        @Override
        public String getTag() {
            return "PushEncodedAudioData";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.PUSH_ENCODED_AUDIO_DATA;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public byte[] getAudioData() {
            return data;
        }
        public int getDataLen() {
            return iDataLen;
        }
        public int getRawCodecId() {
            return iRawCodecId;
        }
        public int getTimeStamp() {
            return timeStamp;
        }
    }

    /**
     * Carries no payload, so any two instances differ only by identity. The consumer acts on the
     * id alone.
     */
    public static class YCStopEncodedAudioLive implements YCMethodRequest {
        public YCStopEncodedAudioLive() {

        }

        @Override
        public String getTag() {
            return "StopEncodedAudioLive";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.STOP_ENCODED_AUDIO_LIVE;
        }

        @Override
        public boolean isAsync() {
            return true;
        }
    }

    /**
     * Stores a channel count and a sample rate for starting pre-encoded audio. Both default to 0
     * and are overwritten by the constructor, so an instance always reports whatever the caller
     * passed, including 0 or negative values.
     */
    public static class YCStartEncodedAudioLive implements YCMethodRequest {
        private int channels = 0;
        private int sampleRate = 0;
        public YCStartEncodedAudioLive(int _channels, int _sampleRate) {
            channels = _channels;
            sampleRate = _sampleRate;
        }

        @Override
        public String getTag() {
            return "StartEncodedAudioLive";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.START_ENCODED_AUDIO_LIVE;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public int getChannels() {
            return channels;
        }

        public int getSampleRate() {
            return sampleRate;
        }
    }

    /**
     * Wraps a single int diagnose value. The tag comes from a per-instance final field rather than
     * an inline literal, but getTag still returns the same "AudioDiagnose" string for every
     * instance.
     */
    public static class YCAudioDiagnose implements YCMethodRequest {
        private final String TAG = "AudioDiagnose";
        private int mDiagnose = 0;
        public YCAudioDiagnose(int nDiagnose) {
            mDiagnose = nDiagnose;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.AUDIO_DIAGNOSE;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public int getDiagnose() {
            return mDiagnose;
        }
    }

    /**
     * Carries a block of externally sourced audio with its length, sample rate and channel count.
     * The enable flag is an int rather than a boolean, so the consumer decides which values count
     * as on; this class passes the number through unchanged.
     */
    public static class YCPushOuterAudioData implements YCMethodRequest {
        private byte[] data = null;
        private int length = 0;
        private int sampleRate = 0;
        private int channel = 0;
        private int enable = 0;
        public YCPushOuterAudioData(byte[] _data, int _length, int _sampleRate, int _channel, int _enable) {
            data = _data;
            length = _length;
            sampleRate = _sampleRate;
            channel = _channel;
            enable = _enable;
        }

        @Override
        public String getTag() {
            return "PushOuterAudioData";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.PUSH_OUTER_AUDIO_DATA;
        }
        @Override
        public boolean isAsync() {
            return true;
        }

        public byte[] getAudioData() {
            return data;
        }

        public int getLength() {
            return length;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannel() {
            return channel;
        }

        public int getEnable() {
            return enable;
        }
    }
    /**
     * Carries raw PCM samples with a length, a path number, a timestamp and an int denoise flag.
     * The array is not copied, so the caller must leave the buffer untouched until the request has
     * been handled.
     */
    public static class YCPushPcmAudioData implements YCMethodRequest {
        private byte[] data = null;
        private int iDataLen = 0;
        private int pathNum = 0;
        private int timeStamp = 0;
        private int denoiseEnable = 0;
        public YCPushPcmAudioData(byte[] _data, int _iDataLen, int _pathNum, int _timeStamp, int _denoiseEnable) {
            data = _data;
            iDataLen = _iDataLen;
            pathNum = _pathNum;
            timeStamp = _timeStamp;
            denoiseEnable = _denoiseEnable;
        }

        @Override
        public String getTag() {
            return "PushPcmAudioData";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.PUSH_PCM_AUDIO_DATA;
        }
        @Override
        public boolean isAsync() {
            return true;
        }

        public byte[] getAudioData() {
            return data;
        }

        public int getDataLen() {
            return iDataLen;
        }

        public int getPathNum() {
            return pathNum;
        }

        public int getTimeStamp() {
            return timeStamp;
        }

        public int getDenoiseEnable() {
            return denoiseEnable;
        }
    }

    /**
     * Holds a boolean that getEnable returns unchanged. Compare YCMuteAudioByUid, which expresses
     * the same kind of switch as an int and targets one uid.
     */
    public static class YCMuteAudio implements YCMethodRequest {
        private final String TAG = "MuteAudio";
        private boolean mEnable = false;
        public YCMuteAudio(boolean enable) {
            mEnable = enable;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.MUTE_AUDIO;
        }
        @Override
        public boolean isAsync() {
            return true;
        }

        public boolean getEnable() {
            return mEnable;
        }
    }

    /**
     * Pairs a uid with an int enable value and reports the SWITCH_VOICE_BY_UID id, not MUTE_AUDIO.
     * A consumer switching on the id must therefore handle this class under SWITCH_VOICE_BY_UID.
     */
    public static class YCMuteAudioByUid implements YCMethodRequest {
        private int mUid = 0;
        private int mEnable = 0;
        public YCMuteAudioByUid(int _uid, int _enable) {
            mUid    = _uid;
            mEnable = _enable;
        }

        @Override
        public String getTag() {
            return "YCMuteAudioByUid";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.SWITCH_VOICE_BY_UID;
        }
        @Override
        public boolean isAsync() {
            return true;
        }

        public int getUid() {
            return mUid;
        }

        public int getEnable() {
            return mEnable;
        }
    }

    /**
     * Carries no payload; the id CLOSE_MIC alone describes the request.
     */
    public static class YCCloseMic implements YCMethodRequest {
        private final String TAG = "closemic";
        public YCCloseMic() {

        }
        @Override
        public String getTag() {
            return TAG;
        }
        @Override
        public int getMethodId() {
            return YCMethodRequest.CLOSE_MIC;
        }
        @Override
        public boolean isAsync() {
            return true;
        }
    }

    /**
     * Mirror of YCCloseMic: no payload, and it differs only in its id and tag.
     */
    public static class YCOpenMic implements YCMethodRequest {
        private final String TAG = "OpenMic";
        public YCOpenMic() {

        }
        @Override
        public String getTag() {
            return TAG;
        }
        @Override
        public int getMethodId() {
            return YCMethodRequest.OPEN_MIC;
        }
        @Override
        public boolean isAsync() {
            return true;
        }
    }

    /**
     * Carries chat text with a color and a height, both ints. mText is final and assigned once. A
     * null text is accepted and returned as null by getText.
     */
    public static class YCSendChatText implements YCMethodRequest {
        private final String TAG = "SendChatText";
        private int mColor = 0;
        private int mHeight = 0;
        private final String mText;
        public YCSendChatText(String text, int color, int height) {
            mText = text;
            mColor = color;
            mHeight = height;
        }
        @Override
        public String getTag() {
            return TAG;
        }
        @Override
        public int getMethodId() {
            return YCMethodRequest.SEND_CHAT_TEXT;
        }
        @Override
        public boolean isAsync() {
            return true;
        }

        public int getColor() {
            return mColor;
        }

        public int getHeight() {
            return mHeight;
        }

        public String getText() {
            return mText;
        }
    }

    /**
     * A synchronous query with no parameters. The object carries no slot for the answer, so the
     * bitrate has to be returned through whatever executes the request, not stored here.
     */
    public static class YCGetBitrate implements YCMethodRequest {

        private final String TAG = "GetBitrate";

        public YCGetBitrate() {

        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.GET_BITRATE;
        }

        @Override
        public boolean isAsync() {
            return false;
        }
    }

    /**
     * Synchronous and payload-free. Its tag is "StartEncode" while its id is RESUME_ENCODE, so
     * logs keyed by tag show that string.
     */
    public static class YCResumeEncode implements YCMethodRequest {

        private final String TAG = "StartEncode";

        public YCResumeEncode() {

        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.RESUME_ENCODE;
        }

        @Override
        public boolean isAsync() {
            return false;
        }
    }
    /**
     * Synchronous counterpart of YCResumeEncode, with no payload.
     */
    public static class YCPauseEncode implements YCMethodRequest {

        private final String TAG = "PauseEncode";

        public YCPauseEncode() {

        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.PAUSE_ENCODE;
        }

        @Override
        public boolean isAsync() {
            return false;
        }
    }
    /**
     * Synchronous request with no parameters, paired with YCPauseCameraCapture below through the
     * ids RESUME_CAMERA_CAPTURE (225) and PAUSE_CAMERA_CAPTURE (224).
     */
    public static class YCResumeCameraCapture implements YCMethodRequest {

        private final String TAG = "resumeCameraCapture";

        public YCResumeCameraCapture() {

        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.RESUME_CAMERA_CAPTURE;
        }

        @Override
        public boolean isAsync() {
            return false;
        }
    }

    /**
     * Payload-free and synchronous, like the resume request above.
     */
    public static class YCPauseCameraCapture implements YCMethodRequest {

        private final String TAG = "pauseCameraCapture";

        public YCPauseCameraCapture() {

        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.PAUSE_CAMERA_CAPTURE;
        }

        @Override
        public boolean isAsync() {
            return false;
        }
    }

    /**
     * Synchronous query like YCGetBitrate. The frame rate is not stored on the object.
     */
    public static class YCGetFps implements YCMethodRequest {

        private final String TAG = "GetFps";

        public YCGetFps() {

        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.GET_FPS;
        }

        @Override
        public boolean isAsync() {
            return false;
        }
    }

    /**
     * mOn has package access, not private, so it can be changed from within com.zalsaza.live after
     * construction.
     */
    public static class YCChangeTorchMode implements YCMethodRequest {

        private final String TAG = "ChangeTorchMode";
        boolean mOn = false;

        /**
         * Sets the initial torch state. Because mOn is not private, code in the same package can
         * change it after construction, and getTorchMode then reports the new value.
         */
        public YCChangeTorchMode(boolean on) {
            mOn = on;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.CHANGE_TORCH_MODE;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public boolean getTorchMode() {
            return mOn;
        }
    }

    /**
     * Wraps one YCSpVideoView for a synchronous add. The view reference is final and held as
     * passed, so the request keeps that view reachable for as long as the request itself is
     * referenced.
     */
    public static class YCAddSpVideoView implements YCMethodRequest {
        private final YCSpVideoView mVideoView;
        private final String TAG = "AddSpVideoView";

        public YCAddSpVideoView(YCSpVideoView videoView) {

            mVideoView = videoView;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.ADD_SP_VIDEO_VIEW;
        }

        @Override
        public boolean isAsync() {
            return false;
        }

        public YCSpVideoView getView() {
            return mVideoView;
        }
    }

    /**
     * Synchronous counterpart of YCAddSpVideoView. It holds the view to remove by reference, so
     * the consumer can match it against views added earlier.
     */
    public static class YCRemoveSpVideoView implements YCMethodRequest {
        private final YCSpVideoView mVideoView;
        private final String TAG = "RemoveSpVideoView";

        public YCRemoveSpVideoView(YCSpVideoView videoView) {

            mVideoView = videoView;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.REMOVE_SP_VIDEO_VIEW;
        }

        @Override
        public boolean isAsync() {
            return false;
        }

        public YCSpVideoView getView() {
            return mVideoView;
        }
    }

    /**
     * Synchronous request, unlike YCSwitchCamera, which is asynchronous even though it also
     * carries a camera type.
     */
    public static class YCStartCamera implements YCMethodRequest {

        private final String TAG = "StartCamera";
        /**
         * Package-private, like mOn in YCChangeTorchMode, so classes in com.zalsaza.live can read
         * or overwrite it directly, bypassing getCameraType.
         */
        int mCameraType = 0;

        public YCStartCamera(int camerType) {
            mCameraType = camerType;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.START_CAMERA;
        }

        @Override
        public boolean isAsync() {
            return false;
        }

        public int getCameraType() {
            return mCameraType;
        }

    }

    /**
     * Synchronous and payload-free.
     */
    public static class YCStopCamera implements YCMethodRequest {

        private final String TAG = "StopCamera";

        public YCStopCamera() {}

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.STOP_CAMERA;
        }

        @Override
        public boolean isAsync() {
            return false;
        }

    }

    /**
     * Same shape as YCAddSpVideoView but for YCVideoView, under the ADD_VIDEO_VIEW id. A null view
     * is stored as given.
     */
    public static class YCAddVideoView implements YCMethodRequest {
        private final YCVideoView mVideoView;
        private final String TAG = "AddVideoView";

        public YCAddVideoView(YCVideoView videoView) {

            mVideoView = videoView;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.ADD_VIDEO_VIEW;
        }

        @Override
        public boolean isAsync() {
            return false;
        }

        public YCVideoView getView() {
            return mVideoView;
        }
    }

    /**
     * Holds the YCVideoView to remove. Like the add request it is synchronous and keeps only a
     * final reference.
     */
    public static class YCRemoveVideoView implements YCMethodRequest {
        private final YCVideoView mVideoView;
        private final String TAG = "RemoveVideoView";

        public YCRemoveVideoView(YCVideoView videoView) {

            mVideoView = videoView;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.REMOVE_VIDEO_VIEW;
        }

        @Override
        public boolean isAsync() {
            return false;
        }

        public YCVideoView getView() {
            return mVideoView;
        }
    }

    /**
     * Identifies the video to subscribe to with two longs, a user group id and a stream id, both
     * final. Both are needed because the consumer receives the pair together.
     */
    public static class YCStartSubscribeVideo implements YCMethodRequest {
        private final long mUserGroupId;
        private final long mStreamId;
        private final String TAG = "StartSubscribeVideo";

        public YCStartSubscribeVideo(long userGroupId, long streamId) {
            mUserGroupId = userGroupId;
            mStreamId = streamId;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.START_SUBSCRIBE_VIDEO;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public long getUserGroupId() {
            return mUserGroupId;
        }

        public long getStreamId() {
            return mStreamId;
        }
    }

    /**
     * Takes the same pair of longs as YCStartSubscribeVideo, so a stop can name exactly the group
     * and stream that an earlier start used.
     */
    public static class YCStopSubscribeVideo implements YCMethodRequest {
        private final long mUserGroupId;
        private final long mStreamId;
        private final String TAG = "StopSubscribeVideo";

        public YCStopSubscribeVideo(long userGroupId, long streamId) {
            mUserGroupId = userGroupId;
            mStreamId = streamId;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.STOP_SUBSCRIBE_VIDEO;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public long getStreamId() {
            return mStreamId;
        }

        public long getUserGroupId() {
            return mUserGroupId;
        }
    }

    /**
     * Asynchronous and payload-free.
     */
    public static class YCStartPublishVideo implements YCMethodRequest {

        private final String TAG = "StartPublishVideo";

        public YCStartPublishVideo() {}

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.START_PUBLISH_VIDEO;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

    }

    /**
     * Asynchronous and payload-free. Its tag string is "StopPublicVideo".
     */
    public static class YCStopPublishVideo implements YCMethodRequest {

        private final String TAG = "StopPublicVideo";

        public YCStopPublishVideo() {}

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.STOP_PUBLISH_VIDEO;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

    }

    /**
     * Asynchronous, and the camera type is private here, so it can only be read through
     * getCameraType. Compare YCStartCamera.
     */
    public static class YCSwitchCamera implements YCMethodRequest {

        private final String TAG = "SwitchCamera";
        private int mCameraType = 0;

        public YCSwitchCamera(int cameraType) {
            mCameraType = cameraType;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.SWITCH_CAMERA;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public int getCameraType() {
            return mCameraType;
        }
    }

    /**
     * Declares no constructor, so Java supplies a public no-argument one. The tag it reports is
     * "YCStopServerAVRecord".
     */
    public static class YCStopServerRecord implements YCMethodRequest {
        @Override
        public String getTag() {
            return "YCStopServerAVRecord";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.STOP_SERVER_RECORD;
        }

        @Override
        public boolean isAsync() {
            return true;
        }
    }

    /**
     * Carries a mode, a business id string and a set of uids whose recording is requested. All
     * three are final, but the set is the caller's own object, so the caller can still add or
     * remove uids afterwards and getRecordUidSet will show those changes.
     */
    public static class YCStartServerRecord implements YCMethodRequest {
        private final int mMode;
        private final String mBusinessId;
        private final Set<Integer> mRecordUidSet;

        /**
         * Accepts null for businessId and recordUidSet without complaint; getBusinessId and
         * getRecordUidSet then return null.
         */
        public YCStartServerRecord(int mode, String businessId, Set<Integer> recordUidSet) {
            mMode = mode;
            mBusinessId = businessId;
            mRecordUidSet = recordUidSet;
        }

        public int getMode() {
            return mMode;
        }

        public String getBusinessId() {
            return mBusinessId;
        }

        @Override
        public String getTag() {
            return "YCStartServerAVRecord";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.START_SERVER_RECORD;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public Set<Integer> getRecordUidSet() {
            return mRecordUidSet;
        }
    }

    /**
     * Pairs an app id with a map from integer config keys to integer values. The map is stored by
     * reference, not copied, so entries the caller changes before the request is consumed are
     * visible through getConfigs.
     */
    public static class YCSetConfigs implements YCMethodRequest {

        private Map<Integer, Integer> mConfigs;

        private final String TAG = "SetConfigs";
        private int mAppId = 0;

        public YCSetConfigs(int appId, Map<Integer, Integer> configs) {
            mAppId = appId;
            mConfigs = configs;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.SET_CONFIGS;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public Map<Integer, Integer> getConfigs() {
            return mConfigs;
        }

        public int getAppId() {
            return mAppId;
        }
    }

    /**
     * Wraps a replacement token as a byte array and reports UPDATETOKEN (5) as its id.
     */
    public static class YCUpdateToken implements YCMethodRequest {

        private final String TAG = "UpdateToken";
        private byte[] mToken = null;
        public YCUpdateToken(byte[] token) {
            mToken = token;
        }

        public void setToken()
        {

        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.UPDATETOKEN;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        /**
         * Returns the array passed to the constructor itself, so writing into it alters the token
         * the request carries.
         */
        public byte[] getToken() {
            return mToken;
        }
    }

    /**
     * Carries one int rate value. The field is private with no setter, so the value fixed at
     * construction is the one getCodeRate returns.
     */
    public static class YCChangeVideoCodeRate implements YCMethodRequest {

        private int mCodeRate;

        public YCChangeVideoCodeRate(int codeRate) {
            mCodeRate = codeRate;
        }

        @Override
        public String getTag() {
            return "YCChangeVideoCodeRate";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.CHANGE_VIDEO_CODE_RATE;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public int getCodeRate() {
            return mCodeRate;
        }
    }

    /**
     * True means the application is moving to the background and false means it is returning to
     * the foreground; the flag is passed through unchanged to getToBackground.
     */
    public static class YCAppBackgroud implements YCMethodRequest {

        private final String TAG = "AppBackgroud";
        private boolean mToBackground = false;

        public YCAppBackgroud(boolean toBackground) {
            mToBackground = toBackground;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.APP_BACKGROUD;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public boolean getToBackground() {
            return mToBackground;
        }
    }

    /**
     * The only request here with public setters, so a caller can build it and then adjust the app
     * id, sid, uid, WAN fields, area type or token before handing it off. Every getter reads the
     * current field, so the last setter call wins.
     */
    public static class YCLogin implements YCMethodRequest {
        private final String TAG = "Login";
        private int mAppid = 0;
        private int mSid = 0;
        private int mUid = 0;
        private int mWanIp = 0;
        private int mWanIsp = 0;
        private int mAreaType = 0;
        private byte[] mToken = null;

        /**
         * The isp parameter is stored in mWanIsp, so getWanIsp and setWanIsp are the accessors for
         * it.
         */
        public YCLogin(int appid, int sid, int uid, int wanIp, int isp, int areaType, byte[] token) {

            mAppid = appid;
            mSid = sid;
            mUid = uid;
            mWanIp = wanIp;
            mWanIsp = isp;
            mAreaType = areaType;
            mToken = token;
        }

        public void setAppid(int appid) {
            mAppid = appid;
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.LOGIN;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public int getAppid() {
            return mAppid;
        }

        public int getSid() {
            return mSid;
        }

        public void setSid(int sid) {
            mSid = sid;
        }

        public int getUid() {
            return mUid;
        }

        public void setUid(int uid) {
            mUid = uid;
        }

        public int getWanIp() {
            return mWanIp;
        }

        public void setWanIp(int wanIp) {
            mWanIp = wanIp;
        }

        public int getWanIsp() {
            return mWanIsp;
        }

        public void setWanIsp(int wanIsp) {
            mWanIsp = wanIsp;
        }

        public int getAreaType() {
            return mAreaType;
        }

        public void setAreaType(int areaType) {
            mAreaType = areaType;
        }

        /**
         * Replaces the stored token reference. Passing null clears it, and getToken then returns
         * null.
         */
        public void setToken(byte[] token)
        {
            mToken = token;
        }

        public byte[] getToken()
        {
            return mToken;
        }
    }

    /**
     * Asynchronous and payload-free, the counterpart of YCLogin under the LOGOUT id.
     */
    public static class YCLogout implements YCMethodRequest {

        private final String TAG = "Logout";

        public YCLogout() {

        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.LOGOUT;
        }

        @Override
        public boolean isAsync() {
            return true;
        }
    }

    /**
     * Carries metadata as a map with Byte keys and Integer values. Lookups need boxed Byte keys,
     * for example map.get((byte) 1), because a plain int literal boxes to Integer and would not
     * match any key. The map is stored by reference and the id is SET_EXTTRA_META_DATA.
     */
    public static class YCSetExtraMetaData implements YCMethodRequest {
        private Map<Byte, Integer> mMetaDatas;
        public YCSetExtraMetaData(Map<Byte, Integer> metaDatas) {
            mMetaDatas = metaDatas;
        }

        @Override
        public String getTag() {
            return "YCSetExtraMetaData";
        }

        @Override
        public int getMethodId() {
            return YCMethodRequest.SET_EXTTRA_META_DATA;
        }

        @Override
        public boolean isAsync() {
            return true;
        }

        public Map<Byte, Integer> getMetaDatas() {
            return mMetaDatas;
        }
    }
}
