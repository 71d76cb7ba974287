package com.zalsaza.live;

import java.util.HashMap;
import java.util.Map;

/**
 * The payloads of the messages YCMedia hands to the app's handlers (Message.what is the message
 * id, Message.obj one of these). ChannelSessionCallbackImp fills them from the engine's events.
 */
public class YCMessage {

	/** Message 301: the media SDK is ready in channel sid/subSid. */
	public static class MediaSdkReadyInfo {
		public int sid;
		public int subSid;
		public int state;
	}

	/** Message 108: bit rate and frame rate of a video stream. */
	public static class VideoMetaInfo {
		public long streamId;
		public int bitRate;
		public int frameRate;
	}

	/** Message 109: a stream has no video, with the reason. */
	public static class NoVideoInfo {
		public long streamId;
		public int reason;
	}

	/** Message 110: a stream decodes slower than it arrives. */
	public static class VideoDecodeSlowInfo {
		public long streamId;
		public int bitRate;
		public int frameRate;
		public int decodeRate;
		public int width;
		public int height;
	}

	/** Message 111: frame loss counters of a stream. */
	public static class VideoFrameLossInfo {
		public long streamId;
		public int duration;
		public int frameRate;
		public int playCnt;
		public int netLossCnt;
		public int discardCnt;
	}

	/** Message 206: playback counters of a speaker's audio. */
	public static class PlayAudioStateInfo {
		public int speakerUid;
		public int playFrameCount;
		public int lossFrameCount;
		public int discardFrameCount;
		public int duration;
	}

	/** Message 201: audio link state (0 connecting, 1 connected, 2 disconnected). */
	public static class AudioLinkInfo {
		public int state;
		public int ip;
		public short port;
	}

	/** Message 202: a speaker's audio started (state 1) or stopped (state 2). */
	public static class AudioSpeakerInfo {
		public int uid;
		public int state;

		public AudioSpeakerInfo(int uid, int state) {
			this.uid = uid;
			this.state = state;
		}
	}

	/** Message 204: a speaker's volume. */
	public static class AudioVolumeInfo {
		public int uid;
		public int volume;

		public AudioVolumeInfo(int uid, int volume) {
			this.uid = uid;
			this.volume = volume;
		}
	}

	/** Message 101: video link state (0 connecting, 1 connected, 2 disconnected, 3 rejected). */
	public static class VideoLinkInfo {
		public int state;
		public int appId;
		public int ip;
		public short port;
	}

	/** Message 102: a video stream arrived (state 1), started (2) or closed (3). */
	public static class VideoStreamInfo {
		public int publishId;
		public int state;
		public int audoSubscribe;
		public long userGroupId;
		public long streamId;
	}

	/** Message 104: downlink packet loss rate of a user's video, as a fraction. */
	public static class VideoDownlinkPlrInfo {
		public int uid;
		public float plr;

		public VideoDownlinkPlrInfo(int uid, float plr) {
			this.uid = uid;
			this.plr = plr;
		}
	}

	/** Message 105: whether the channel has live video. */
	public static class VideoliveBroadcastInfo {
		public boolean hasVideo;

		public VideoliveBroadcastInfo(boolean hasVideo) {
			this.hasVideo = hasVideo;
		}
	}

	/** Message 106: the code rate levels offered for an app. */
	public static class VideoCodeRateInfo {
		public int appId;
		public Map<Integer, Integer> codeRates;

		public VideoCodeRateInfo(int appId, Map<Integer, Integer> codeRates) {
			this.appId = appId;
			this.codeRates = codeRates;
		}
	}

	/** Message 107: the result of a code rate change. */
	public static class VideoCodeRateChange {
		public int codeRate;
		public int result;

		public VideoCodeRateChange(int codeRate, int result) {
			this.codeRate = codeRate;
			this.result = result;
		}
	}

	/** Message 205: audio state of channel sid/subSid. */
	public static class ChannelAudioStateInfo {
		public int sid;
		public int subSid;
		public int state;

		public ChannelAudioStateInfo(int sid, int subSid, int state) {
			this.sid = sid;
			this.subSid = subSid;
			this.state = state;
		}
	}

	/** Message 103: video render state, 0 or 1. */
	public static class VideoRenderInfo {
		public int state;

		public VideoRenderInfo(int state) {
			this.state = state;
		}
	}

	/** Message 112: the engine's code rate level suggestion. */
	public static class VideoCodeRateLevelSuggest {
		public int recvNum;
		public int recvRange;
		public int rtt;
		public int result;

		public VideoCodeRateLevelSuggest(int recvNum, int recvRange, int rtt, int result) {
			this.recvNum = recvNum;
			this.recvRange = recvRange;
			this.rtt = rtt;
			this.result = result;
		}
	}

	/** Message 302: one chat text, as the UTF-16LE bytes it was sent with. */
	public static class ChatText {
		public int uid;
		public int color;
		public int height;
		public byte[] text;

		public ChatText(int uid, int color, int height, byte[] text) {
			this.uid = uid;
			this.color = color;
			this.height = height;
			this.text = text;
		}
	}

	/** Message 207: audio link statistics; state holds the flags of MediaEvent.METAudioLinkStatics. */
	public static class AudioLinkStatics {
		public int rtt;
		public int uplinkSent;
		public int uplinkRecv;
		public int downlinkSent;
		public int downlinkRecv;
		public int state;

		public AudioLinkStatics(int rtt, int uplinkSent, int uplinkRecv, int downlinkSent,
				int downlinkRecv, int state) {
			this.rtt = rtt;
			this.uplinkSent = uplinkSent;
			this.uplinkRecv = uplinkRecv;
			this.downlinkSent = downlinkSent;
			this.downlinkRecv = downlinkRecv;
			this.state = state;
		}
	}

	/** Message 113: video publish status. */
	public static class VideoPublishStatus {
		public int status;

		public VideoPublishStatus(int status) {
			this.status = status;
		}
	}

	/** Message 114: uplink loss rate and round trip time of the published video. */
	public static class VideoUplinkLossRateInfo {
		public int lossRate;
		public int rtt;

		public VideoUplinkLossRateInfo(int lossRate, int rtt) {
			this.lossRate = lossRate;
			this.rtt = rtt;
		}
	}

	/** Message 300: a command from the engine (see MediaEvent.MediaInnerCommandType). */
	public static class MediaInnerCommandInfo {
		public int command;

		public MediaInnerCommandInfo(int command) {
			this.command = command;
		}
	}

	/** Message 210: audio capture error. */
	public static class AudioCaptureErrorInfo {
		public int uid;
		public int errorType;

		public AudioCaptureErrorInfo(int uid, int errorType) {
			this.uid = uid;
			this.errorType = errorType;
		}
	}

	/** Message 212: capture volume. */
	public static class AudioCaptureVolumeInfo {
		public int volume;

		public AudioCaptureVolumeInfo(int volume) {
			this.volume = volume;
		}
	}

	/** Message 121: result of a server record request. */
	public static class ServerRecodRes {
		public int appId;
		public String businessId;
		public String programId;
	}

	/** Message 303: uplink flow and publish rate of a user. */
	public static class AppUplinkFlowInfo {
		public int appId;
		public int uid;
		public int flow;
		public int publishRate;

		public AppUplinkFlowInfo(int appId, int uid, int flow, int publishRate) {
			this.appId = appId;
			this.uid = uid;
			this.flow = flow;
			this.publishRate = publishRate;
		}
	}

	/** Per-stream statistics in VideoViewerStatInfo and VideoPublisherStatInfo. */
	public static class StreamStatInfo {
		public Map<Integer, Integer> dataMap;
	}

	/** Message 123: viewer statistics, by stream id. */
	public static class VideoViewerStatInfo {
		public int uid;
		public Map<Integer, Integer> statMap;
		public Map<Long, StreamStatInfo> streamMap = new HashMap<Long, StreamStatInfo>();
	}

	/** Message 124: publisher statistics, by stream id; statMap holds VideoPublisherStatKey keys. */
	public static class VideoPublisherStatInfo {
		public int uid;
		public Map<Integer, Integer> statMap;
		public Map<Long, StreamStatInfo> streamMap = new HashMap<Long, StreamStatInfo>();
	}

	/** Keys of VideoPublisherStatInfo.statMap, as the engine numbers them. */
	public static class VideoPublisherStatKey {
		public static final int VPSK_APPID = 0;
		public static final int VPSK_UPLINK_FLOW = 1;
		public static final int VPSK_PUBLISH_RATE = 2;
	}

	/** Message 304: the audio diagnosis, item to result. */
	public static class AudioDiagnoseResInfo {
		public Map<Byte, Integer> mapDiagnoseRes;
	}

	/** Message 129: a publisher's metadata. */
	public static class VideoMetaDataInfo {
		public int publishId;
		public long streamId;
		public long userGroupId;
		public Map<Byte, Integer> metaDatas;
	}

	/** Message 203: microphone state, 1 open, 2 closed. */
	public static class MicStateInfo {
		public int state;

		public MicStateInfo(int state) {
			this.state = state;
		}
	}
}
