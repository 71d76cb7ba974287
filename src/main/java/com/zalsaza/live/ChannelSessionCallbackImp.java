/*
 * Turns raw media-engine events into typed app messages and a few signalling actions. onMediaEvent
 * picks a handler by event type. Most handlers first unmarshall the byte array into a MediaEvent
 * object, which must happen before any of its fields are read. They then copy those fields into a
 * YCMessage info object and post it through YCMedia.getInstance().sendMessage with a fixed numeric
 * code. Some events instead pass data to the protocol manager or issue media requests. The only
 * shared state is a static counter that limits how often chat batches are logged.
 */
package com.zalsaza.live;

import com.zalsaza.live.utils.YCLog;

import java.util.Iterator;
import java.util.Map;

/**
 * Keeps no per-instance state, so every instance shares the one static log counter below.
 */
public class ChannelSessionCallbackImp implements IChannelSessionCallback
{	
	  /**
	   * Counts onChatText calls across all instances so that only every tenth batch is logged;
	   * after an int wrap, multiples of ten still give a remainder of 0, so the throttle keeps
	   * working.
	   */
	  private static int mLogTimes = 0;
	
	/**
	 * Entry point from the media engine: evtData reaches the chosen handler untouched, and that
	 * handler alone decides how to decode it.
	 */
	@Override
	  public void onMediaEvent(int evtType, byte[] evtData)
	  {
	    // Every case ends in break, so exactly one handler runs per event and no case falls
	    // through into the next.
	    switch(evtType)
	    {
	        case MediaEvent.evtType.MET_VIDEO_LINK_STATUS:
	          onVideoLinkStatus(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_RENDER_STATUS:
	          onVideoRenderStatus(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_STREAM_ARRIVED:
	          onVideoStreamArrived(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_STREAM_CLOSED:
	          onVideoStreamClosed(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_STREAM_STARTED:
	          onVideoStreamStarted(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_DL_LOSS_RATE:
	          onVideoDLLossRate(evtData);
	          break;
	        case MediaEvent.evtType.MET_META_DATA:
	          onVideoMetaData(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_LIVE_NOTIFY:
	          onVideoLiveNotify(evtData);
	          break;
	        case MediaEvent.evtType.MET_MEDIA_TO_SIGNAL:
	          onMediaToSignal(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_CODERATE_LEVELS:
	          onVideoCodeRateLevels(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_CODERATE_CHANGED:
	          onVideoCodeRateChanged(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_CODE_RATE_LEVEL_SUGGEST:
	          onVideoCodeRateLevelSuggest(evtData);
	          break;  
	        case MediaEvent.evtType.MET_NOTIFY_AUDIO_QUALITY:
	          onAudioPlayStateEvent(evtData);
	          break;
	        case MediaEvent.evtType.MET_MEDIA_SDK_READY:
	          onMediaSdkReadyEvent(evtData);
	          break;
	        case MediaEvent.evtType.MET_NO_VIDEO:
	          onNoVideoEvent(evtData);
	          break;
	        case MediaEvent.evtType.MET_DECODE_SLOW:
	          onDecodeSlowEvent(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_FRAME_LOSS:
	          onVideoFrameLossEvent(evtData);
	          break;
	        case MediaEvent.evtType.MET_AUDIO_LINK_STATUS:
	          onAudioLinkStatus(evtData);
	          break;
	        case MediaEvent.evtType.MET_AUDIO_STREAM_STARTED:
	          onAudioStreamStarted(evtData);
	          break;
	        case MediaEvent.evtType.MET_AUDIO_STREAM_STOPPED:
	          onAudioStreamStopped(evtData);
	          break;
	        case MediaEvent.evtType.MET_AUDIO_VOLUME:
	          onAudioVolume(evtData);
	          break;
	        case MediaEvent.evtType.MET_AUDIO_STATE:
	          onAudioState(evtData);
	          break;
	        case MediaEvent.evtType.MET_AUDIO_CAPTURE_ERROR:
	          onAudioCaptureStatus(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_PUBLISH_STATUS:
	          onVideoPublishStatus(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_UPLINK_LOSS_RATE:
	          onVideoUplinkLossRate(evtData);
	          break;
	        case MediaEvent.evtType.MET_NOTIFY_INNER_COMMAND:
	          onMediaInnerCmd(evtData);
	          break;
	        case MediaEvent.evtType.MET_CHAT_TEXT:
	          onChatText(evtData);
	          break;
	        case MediaEvent.evtType.MET_AUDIO_LINK_STATICS:
	          onAudioLinkStatics(evtData);
	          break;
	        case MediaEvent.evtType.MET_AUDIO_CAPTURE_VOLUME:
	          onAudioCaptureVolume(evtData);
	          break;
	        case MediaEvent.evtType.MET_SIGNAL_BROADCAST:
	          onSignalBroadcast(evtData);
	          break;
	        case MediaEvent.evtType.MET_SERVER_RECORD_RES:
	          onServerRecordRes(evtData);
	          break;
	        case MediaEvent.evtType.MET_MEDIA_SIGNAL_PING:
	          onMediaSignalPing(evtData);
	          break;
	        // Render-volume events are matched here only so they skip the default branch's log
	        // line; their data is dropped.
	        case MediaEvent.evtType.MET_AUDIO_RENDER_VOLUME:
	          break;
	        case MediaEvent.evtType.MET_APP_UPLINK_FLOW:
	          onAppUplinkFlow(evtData);
	          break;
	        case MediaEvent.evtType.MET_MEDIA_STAT:
	          onMediaStat(evtData);
	          break;
	        case MediaEvent.evtType.MET_VIDEO_PUBLISHER_META_DATA:
	          onVideoPublisherMetaData(evtData);
	          break;
	        case MediaEvent.evtType.MET_AUDIO_DIAGNOSE_RESULT:
	          onAudioDiagnoseRes(evtData);
	          break;   
	        // Unknown types are logged and discarded without throwing, so a newer engine with
	        // extra event types does not break the callback.
	        default:
	        	YCLog.info(this, "[callBack] bug! no handler for mediaevent %d",evtType);
	          break;
	    }
	  }

	  /**
	   * These module selectors are compared with evt.module in onMediaToSignal: 0, 1 and 2 choose
	   * the video, audio and stats service names, and a value outside 0 to 3 matches no branch, so
	   * that data is not sent.
	   */
	  private static final int kMedia2Video = 0;
	  private static final int kMedia2Audio = 1;
	  private static final int kMedia2Statics = 2;
	  private static final int kMedia2Service = 3;
	
	  /**
	   * Posts code 301 with session id, sub-session id and state; the event's subsid field lands
	   * in info.subSid.
	   */
	  private void onMediaSdkReadyEvent(byte[] evtData)
	  {
	    MediaEvent.METMediaSdkReady evt = new MediaEvent.METMediaSdkReady();
	    evt.unmarshall(evtData);
	    YCLog.info(this, "[callBack] onMediaSdkReadyEvent %s", evt.toString());

	    YCMessage.MediaSdkReadyInfo info = new YCMessage.MediaSdkReadyInfo();
	    info.sid = evt.sid;
	    info.subSid = evt.subsid;
	    info.state = evt.state;
	    YCMedia.getInstance().sendMessage(301,info);	    
	  }
	  
	  /**
	   * Posts code 108 with stream id, bit rate and frame rate from the stream's metadata event.
	   */
	  private void onVideoMetaData(byte[] evtData)
	  {
	    MediaEvent.METMetaData evt = new MediaEvent.METMetaData();
	    evt.unmarshall(evtData);
	    
	    YCLog.info(this,"[callBack] onVideoMetaData %s", evt.toString());
	    YCMessage.VideoMetaInfo info = new YCMessage.VideoMetaInfo();
	    info.streamId = evt.streamId;
	    info.bitRate = evt.bitRate;
	    info.frameRate = evt.frameRate;
	    YCMedia.getInstance().sendMessage(108,info);
	  }
	 
	  /**
	   * Posts code 109 naming the stream and the reason it has no video.
	   */
	  private void onNoVideoEvent(byte[] evtData)
	  {
	    MediaEvent.METNoVideo evt = new MediaEvent.METNoVideo();
	    evt.unmarshall(evtData);

	    YCLog.info(this, "[callBack] onNoVideoEvent %s",evt.toString());

	    YCMessage.NoVideoInfo info = new YCMessage.NoVideoInfo();
	    info.streamId = evt.streamId;
	    info.reason = evt.reason;
	    YCMedia.getInstance().sendMessage(109, info);
	  }
	  
	  /**
	   * Posts code 110 and, unlike most handlers here, writes no log line; the six decode figures
	   * are copied as reported.
	   */
	  private void onDecodeSlowEvent(byte[] evtData)
	  {
		   MediaEvent.METDecodeSlow evt = new MediaEvent.METDecodeSlow();
		    evt.unmarshall(evtData);
		    
		    YCMessage.VideoDecodeSlowInfo info = new YCMessage.VideoDecodeSlowInfo();
		    
		    info.streamId = evt.streamId;
		    info.bitRate = evt.bitRate;
		    info.frameRate = evt.frameRate;
		    info.decodeRate = evt.decodeRate;
		    info.width = evt.width;
		    info.height = evt.height;
		    
		    YCMedia.getInstance().sendMessage(110, info);
	  }
	  
	  /**
	   * Posts code 111 with raw play, network-loss and discard counts over the duration; no ratio
	   * is computed here, so listeners must derive any rate themselves.
	   */
	  private void onVideoFrameLossEvent(byte[] evtData)
	  {
		   MediaEvent.METVideoFrameLoss evt = new MediaEvent.METVideoFrameLoss();
		    evt.unmarshall(evtData);
		    
		    YCMessage.VideoFrameLossInfo info = new YCMessage.VideoFrameLossInfo();
		    info.streamId = evt.streamId;
		    info.duration = evt.duration;
		    info.frameRate = evt.frameRate;
		    info.playCnt = evt.playCnt;
		    info.netLossCnt = evt.netLossCnt;
		    info.discardCnt = evt.discardCnt;
		   
		    YCMedia.getInstance().sendMessage(111,info);
	  }
	  
	  /**
	   * Reached from MET_NOTIFY_AUDIO_QUALITY; posts code 206 with per-speaker frame counts and is
	   * not logged.
	   */
	  private void onAudioPlayStateEvent(byte[] evtData)
	  {
		 MediaEvent.MEAudioPlayStateNotify evt = new MediaEvent.MEAudioPlayStateNotify();
		 evt.unmarshall(evtData);
		 
		 YCMessage.PlayAudioStateInfo info = new YCMessage.PlayAudioStateInfo();
		 info.speakerUid = evt.m_uSpeakerUid;
		 info.playFrameCount = evt.m_uPlayFrameCount;
		 info.lossFrameCount = evt.m_uLossFrameCount;
		 info.discardFrameCount = evt.m_uDiscardFrameCount;
		 info.duration = evt.m_uDuration;
		
		 YCMedia.getInstance().sendMessage(206,info);
	  }
	  
	  /**
	   * Posts code 201 for the audio link, after translating the engine's login constant into a
	   * small state number.
	   */
	  private void onAudioLinkStatus(byte[] evtData)
	  {
		  MediaEvent.METAudioLinkStatus evt = new MediaEvent.METAudioLinkStatus();
		  evt.unmarshall(evtData);
		  
		  YCLog.info(this,"[callBack] onAudioLinkStatus %s",evt.toString());
		  
		  YCMessage.AudioLinkInfo info = new YCMessage.AudioLinkInfo();
	  	  // Connecting becomes 0, connected 1 and disconnected 2; any other value leaves
	  	  // info.state as AudioLinkInfo initialises it. Unlike the video link, this mapping has no
	  	  // server-reject case.
	  	  if(evt.logined == MediaEvent.MET_CONNECT)
				info.state = 0;
			else if(evt.logined == MediaEvent.MET_CONNECTED)
				info.state = 1;
			else if(evt.logined == MediaEvent.MET_DISCONNECTED)
				info.state = 2;
	  	  info.ip = evt.ip;
	  	  info.port = evt.port;
	  	  YCMedia.getInstance().sendMessage(201, info);
	
	  }
	  
	  /**
	   * Speaker start and stop share code 202 and differ only in the second constructor argument:
	   * 1 here, 2 in onAudioStreamStopped.
	   */
	  private void onAudioStreamStarted(byte[] evtData)
	  {
		  MediaEvent.METAudioStreamStarted evt = new MediaEvent.METAudioStreamStarted();
		  evt.unmarshall(evtData);
		  
		  YCLog.info(this, "[callBack] onAudioStreamStarted %s",evt.toString());

		  YCMessage.AudioSpeakerInfo info = new YCMessage.AudioSpeakerInfo(evt.uid,1);
		  YCMedia.getInstance().sendMessage(202, info);
	  }
	  
	  /**
	   * Same message code as onAudioStreamStarted, with state 2 marking the speaker as stopped.
	   */
	  private void onAudioStreamStopped(byte[] evtData)
	  {
		  MediaEvent.METAudioStreamStopped evt = new MediaEvent.METAudioStreamStopped();
		  evt.unmarshall(evtData);
		  YCLog.info(this, "[callBack] onAudioStreamStopped %s",evt.toString());
		  
		  YCMessage.AudioSpeakerInfo info = new YCMessage.AudioSpeakerInfo(evt.uid,2);
		  
		  YCMedia.getInstance().sendMessage(202, info);
	  }
	  /**
	   * Posts code 204 with the speaker uid and volume, and writes no log line.
	   */
	  private void onAudioVolume(byte[] evtData)
	  {
		  MediaEvent.METAudioVolume evt = new MediaEvent.METAudioVolume();
		  evt.unmarshall(evtData);
		  
		  YCMessage.AudioVolumeInfo info = new YCMessage.AudioVolumeInfo(evt.uid,evt.volume);
		  YCMedia.getInstance().sendMessage(204, info);
	  }
	  /**
	   * Posts code 101 with the video link state plus app id, ip and port.
	   */
	  private void onVideoLinkStatus(byte[] evtData)
	  {
		  MediaEvent.METVideoLinkStatus evt = new MediaEvent.METVideoLinkStatus();
		  evt.unmarshall(evtData);
		  YCLog.info(this,"[callBack] onVideoLinkStatus %s",evt.toString());
		  YCMessage.VideoLinkInfo videolinkinfo = new YCMessage.VideoLinkInfo();
		  // Connecting becomes 0, connected 1, disconnected 2 and server reject 3; any other value
		  // leaves the state as VideoLinkInfo initialises it.
		  if(evt.logined == MediaEvent.MET_CONNECT)
			  videolinkinfo.state = 0;
		  else if(evt.logined == MediaEvent.MET_CONNECTED)
			  videolinkinfo.state = 1;
		  else if(evt.logined == MediaEvent.MET_DISCONNECTED)
			  videolinkinfo.state = 2;
		  else if(evt.logined == MediaEvent.MET_SERVER_REJECT)
			  videolinkinfo.state = 3;
		  videolinkinfo.appId = evt.appId;
		  videolinkinfo.ip = evt.ip;
		  videolinkinfo.port = evt.port;
		  YCMedia.getInstance().sendMessage(101, videolinkinfo);

	  }
	  
	  /**
	   * One of three stream lifecycle handlers that all post code 102; state 1 means arrived. Only
	   * this one fills publishId and the auto-subscribe flag, which is stored in the field
	   * audoSubscribe.
	   */
	  private void onVideoStreamArrived(byte[] evtData)
	  {
		  MediaEvent.METVideoStreamArrived evt = new MediaEvent.METVideoStreamArrived();
		  evt.unmarshall(evtData);
		  YCLog.info(this,"[callBack] onVideoStreamArrived %s",evt.toString());
		  YCMessage.VideoStreamInfo videoinfo = new YCMessage.VideoStreamInfo();
		  videoinfo.publishId = evt.publishId;
		  videoinfo.state = 1;
		  videoinfo.userGroupId = evt.userGroupId;
		  videoinfo.streamId = evt.streamId;
		  videoinfo.audoSubscribe = evt.autoSubscribe;
		  YCMedia.getInstance().sendMessage(102, videoinfo);
		  
	  }
	  
	  /**
	   * Posts code 102 with state 3. Only the group and stream ids are set, so the other fields
	   * keep their VideoStreamInfo defaults.
	   */
	  private void onVideoStreamClosed(byte[] evtData)
	  {
		  MediaEvent.METVideoStreamClosed evt = new MediaEvent.METVideoStreamClosed();
		  evt.unmarshall(evtData);
		  
		  YCLog.info(this,"[callBack] onVideoStreamClosed %s",evt.toString());
		  YCMessage.VideoStreamInfo videoinfo = new YCMessage.VideoStreamInfo();
		  videoinfo.userGroupId = evt.userGroupId;
		  videoinfo.streamId = evt.streamId;
		  videoinfo.state = 3;
		  YCMedia.getInstance().sendMessage(102, videoinfo);
	  }
	  
	  /**
	   * Posts code 104 with the downlink packet loss rate as a fraction.
	   */
	  private void onVideoDLLossRate(byte[] evtData)
	  {
		  MediaEvent.METVideoDLLossRate evt = new MediaEvent.METVideoDLLossRate();
		  evt.unmarshall(evtData);
		  
		  YCLog.info(this,"[callBack] onVideoDLLossRate %s",evt.toString());
		  
		  // The engine reports loss in units of 1/10000. Dividing by the double literal keeps the
		  // fraction, and the result is then narrowed to float, so a reported 250 becomes 0.025f.
		  float plr = (float) (evt.plr / 10000.0);
		  YCMessage.VideoDownlinkPlrInfo info = new YCMessage.VideoDownlinkPlrInfo(evt.uid,plr);
		  YCMedia.getInstance().sendMessage(104, info);
	  }
	  
	  /**
	   * Posts code 105 saying whether the channel currently has live video.
	   */
	  private void onVideoLiveNotify(byte[] evtData)
	  {
		  MediaEvent.METVideoLiveNotify evt = new MediaEvent.METVideoLiveNotify();
		  evt.unmarshall(evtData);
		  
		  YCLog.info(this,"[callBack] onVideoLiveNotify %s",evt.toString());
		  
		  // Only a value of exactly 1 counts as having video; 0, 2 or any other value gives false.
		  YCMessage.VideoliveBroadcastInfo info = new YCMessage.VideoliveBroadcastInfo(evt.hasVideo==1);
		  YCMedia.getInstance().sendMessage(105, info);
	  }
	  
	  /**
	   * Sends the engine's payload and message id on to a named server-side service instead of
	   * posting an app message.
	   */
	  private void onMediaToSignal(byte[] evtData)
	  {
		  MediaEvent.METMediaToSignal evt = new MediaEvent.METMediaToSignal();	
		  evt.unmarshall(evtData);
		  
		  YCLog.info(this, "[callBack] mediaToSignal %s",evt.toString());
	    // evt.module picks the service name, and evt.data is passed on as is; no app-level message
	    // is posted on any branch.
	    if(kMedia2Video == evt.module)
	    	YCMedia.getInstance().getProtoMgr().sendData2SrvName("ycVideoAlloc",true,evt.msgId,evt.data);	    
	    else if(kMedia2Audio == evt.module)
	    	YCMedia.getInstance().getProtoMgr().sendData2SrvName("ycAudioAlloc",true,evt.msgId,evt.data);
	    else if(kMedia2Statics == evt.module)
	    	YCMedia.getInstance().getProtoMgr().sendData2SrvName("stats",true,evt.msgId,evt.data);
	    else if(kMedia2Service == evt.module)
	    	;
	  }
	  
	  /**
	   * Posts code 106 with the app id and the list of available code rates.
	   */
	  private void onVideoCodeRateLevels(byte[] evtData)
	  {
		  MediaEvent.METVideoCodeRateLevels evt = new MediaEvent.METVideoCodeRateLevels();
		  evt.unmarshall(evtData);

		  YCLog.info(this, "[callBack] onVideoCodeRateLevels %s", evt.toString());
		  
		  YCMessage.VideoCodeRateInfo info = new YCMessage.VideoCodeRateInfo(evt.appId,evt.codeRates);
		  YCMedia.getInstance().sendMessage(106, info);
	  }
	  
	  /**
	   * Posts code 107 with the new code rate and the engine's result for the change.
	   */
	  private void onVideoCodeRateChanged(byte[] evtData)
	  {
		  MediaEvent.METVideoCodeRateChanged evt = new MediaEvent.METVideoCodeRateChanged();
		  evt.unmarshall(evtData);
		  
		  YCLog.info(this, "[callBack] onVideoCodeRateChanged %s", evt.toString());
		  
		  YCMessage.VideoCodeRateChange info = new YCMessage.VideoCodeRateChange(evt.codeRate,evt.result);
		  YCMedia.getInstance().sendMessage(107, info);
	  }
	  
	  /**
	   * Posts code 205 carrying session id, sub-session id and audio state together.
	   */
	  private void onAudioState(byte[] evtData)
	  {
		  MediaEvent.METAudioState evt = new MediaEvent.METAudioState();
		  evt.unmarshall(evtData);
		  
		  YCLog.info(this, "[callBack] onAudioState %s", evt.toString());
		  
		  YCMessage.ChannelAudioStateInfo info = new YCMessage.ChannelAudioStateInfo(evt.sid,evt.subSid,evt.state);
		  YCMedia.getInstance().sendMessage(205, info);

	  }
	  
	  /**
	   * Posts code 103 with a reduced render state.
	   */
	  private void onVideoRenderStatus(byte[] evtData)
	  {
		  MediaEvent.METVideoRenderStatus evt = new MediaEvent.METVideoRenderStatus();
		  evt.unmarshall(evtData);
		  
		  YCLog.info(this, "[callBack] onVideoRenderStatus %s", evt.toString());
		  
		  // Any nonzero engine state becomes 1, so a state of 5 and a state of 1 look the same to
		  // listeners, who only ever see 0 or 1.
		  int state = evt.state != 0?1:0;
		  YCMessage.VideoRenderInfo info = new YCMessage.VideoRenderInfo(state);
		  YCMedia.getInstance().sendMessage(103, info);

	  }
	  
	  /**
	   * Posts code 102 with state 2 for a started stream; the event's groupId field fills
	   * userGroupId.
	   */
	  private void onVideoStreamStarted(byte[] evtData)
		{
			MediaEvent.METVideoStreamStarted evt = new MediaEvent.METVideoStreamStarted();
			evt.unmarshall(evtData);
			
			YCLog.info(this,"[callBack] onVideoStreamStarted %s",evt.toString());
		
			
			YCMessage.VideoStreamInfo info = new YCMessage.VideoStreamInfo();
			info.userGroupId = evt.groupId;
			info.streamId = evt.streamId;
			info.state = 2;		
			YCMedia.getInstance().sendMessage(102, info);
		}
	  
	  /**
	   * Posts code 112 with receive count, receive range, round-trip time and the engine's result.
	   */
	  private void onVideoCodeRateLevelSuggest(byte[] evtData)
		{
		  MediaEvent.METCodeRateLevelSuggest evt = new MediaEvent.METCodeRateLevelSuggest();
		  evt.unmarshall(evtData);
		  
		  YCLog.info(this,"[callBack] onVideoCodeRateLevelSuggest %s",evt.toString());
		  
		  YCMessage.VideoCodeRateLevelSuggest info = new YCMessage.VideoCodeRateLevelSuggest(evt.recvNum,evt.recvRange,evt.rtt,evt.result);
		  YCMedia.getInstance().sendMessage(112, info);
		}
	  
	  /**
	   * One chat event can carry several text items, and each is posted on its own.
	   */
	  private void onChatText(byte[] evtData)
	  {
		  MediaEvent.METChatText evt = new MediaEvent.METChatText();
		  evt.unmarshall(evtData);
		  // The check runs before the increment, so calls 1, 11, 21 and so on are logged
		  // (mLogTimes 0, 10, 20).
		  if ( mLogTimes%10 == 0 )
		  {
		    YCLog.info(this,"[callback] onSessionText textCnt %d",evt.mTextItems.size());
		  }
		  ++mLogTimes;
		  // Items are posted in list order as separate code 302 messages; an empty list posts
		  // nothing, but it still counts toward the log throttle.
		  for(int i=0;i<evt.mTextItems.size();i++)
		  {
			  MediaEvent.ChatTextItem textitem = evt.mTextItems.get(i);
			  
			  YCMessage.ChatText info = new YCMessage.ChatText(textitem.uid,textitem.color,textitem.height,textitem.text); 
			  YCMedia.getInstance().sendMessage(302, info);			  
		  }
		  

	  }
	  
	  /**
	   * Posts code 207 with audio round-trip time, uplink and downlink sent and received counts,
	   * and the link state.
	   */
	  private void onAudioLinkStatics(byte[] evtData)
	  {
		
	    MediaEvent.METAudioLinkStatics evt = new MediaEvent.METAudioLinkStatics();
	    evt.unmarshall(evtData);
	    
	    YCLog.info(this,"[callback] onAudioLinkStatics %s",evt.toString());
	   
	    YCMessage.AudioLinkStatics info = new YCMessage.AudioLinkStatics(evt.rtt,evt.uplinkSent,evt.uplinkRecv,evt.downlinkSent,evt.downlinkRecv,evt.state);
	    YCMedia.getInstance().sendMessage(207,info);
	  }
	  
	  /**
	   * Posts code 113 with the publish status reported by the engine.
	   */
	  private void onVideoPublishStatus(byte[] evtData)
	  {
		  MediaEvent.METVideoPublishStatus evt = new MediaEvent.METVideoPublishStatus();
		 
		  evt.unmarshall(evtData);
		  YCLog.info(this, "[callBack] onVideoPublishStatus %s",evt.toString());
		
		  YCMessage.VideoPublishStatus info = new YCMessage.VideoPublishStatus(evt.status);
		  YCMedia.getInstance().sendMessage(113, info);
	  }
	  
	  /**
	   * Posts code 114 with the uplink loss rate and round-trip time as received, without scaling.
	   */
	  private void onVideoUplinkLossRate(byte[] evtData)
	  {
		  MediaEvent.METVideoUplinkLossRate evt = new MediaEvent.METVideoUplinkLossRate();
		  evt.unmarshall(evtData);
		  YCLog.info(this, "[callBack] onVideoUplinkLossRate %s",evt.toString());
		  
		  YCMessage.VideoUplinkLossRateInfo info = new YCMessage.VideoUplinkLossRateInfo(evt.lossRate,evt.rtt);
		  YCMedia.getInstance().sendMessage(114, info);
	  }
	  
	  
	  /**
	   * Runs engine-issued commands as media requests, then tells listeners which command arrived.
	   */
	  private void onMediaInnerCmd(byte[] evtData)
	  {
		  MediaEvent.METMediaInnerCmd evt = new MediaEvent.METMediaInnerCmd();
		  evt.unmarshall(evtData);
		  YCLog.info(this,"[callBack] onMediaInnerCmd %s",evt.toString());
		  // A stop-audio-publish command closes the microphone through a YCCloseMic request.
		  if(evt.command == MediaEvent.MediaInnerCommandType.kMediaCmd_StopAudioPublish) //close mic
		  {
			  YCMedia.getInstance().requestMethod(new YCMediaRequest.YCCloseMic());
		  }
		  else if(evt.command == MediaEvent.MediaInnerCommandType.kMediaCmd_StopVideoPublish) //stop server record and video publishing
		  {
		    // For stop-video-publish, server recording is stopped first and video publishing
		    // second, in that order.
		    YCMedia.getInstance().requestMethod(new YCMediaRequest.YCStopServerRecord());
		    YCMedia.getInstance().requestMethod(new YCMediaRequest.YCStopPublishVideo());
		  }
		  
		 // Code 300 is posted for every command, known or not, and only after any requests above
		 // have been issued.
		 YCMessage.MediaInnerCommandInfo info = new YCMessage.MediaInnerCommandInfo(evt.command);
		 YCMedia.getInstance().sendMessage(300, info);
	  }
	 
	  /**
	   * Reached from MET_AUDIO_CAPTURE_ERROR; posts code 210 with the uid and error type, and is
	   * not logged.
	   */
	  private void onAudioCaptureStatus(byte[] evtData)
	  {
		  MediaEvent.METAudioCapture evt = new MediaEvent.METAudioCapture();
		  evt.unmarshall(evtData);
		  
		  YCMessage.AudioCaptureErrorInfo info = new YCMessage.AudioCaptureErrorInfo(evt.uid,evt.errorType);
		  YCMedia.getInstance().sendMessage(210, info);
		  
	  }
	  
	  /**
	   * Posts code 212 with the local capture volume, and is not logged.
	   */
	  private void onAudioCaptureVolume(byte[] evtData)
	  {
		  MediaEvent.METAudioCaptureVolume evt = new MediaEvent.METAudioCaptureVolume();
		  evt.unmarshall(evtData);
		  
		  YCMessage.AudioCaptureVolumeInfo info = new YCMessage.AudioCaptureVolumeInfo(evt.volume);
		  YCMedia.getInstance().sendMessage(212, info);		  
		  
	  }
	 
	  /**
	   * Rebroadcasts the engine's payload to the session's users through the protocol manager,
	   * passing a fixed 0 as the third argument; no app message is posted.
	   */
	  private void onSignalBroadcast(byte[] evtData)
	  {
			MediaEvent.MEtSignalBroadcast evt = new MediaEvent.MEtSignalBroadcast();
			evt.unmarshall(evtData);
			YCLog.info(this, "[callBack] onSignalBroadcast %s",evt.toString());
			YCMedia.getInstance().getProtoMgr().sendUserBroadcastMsg(evt.sid, evt.subSid, 0, evt.data);
	  }
	  
	  
	  /**
	   * Posts code 121 with app, business and program ids, using the class name ServerRecodRes as
	   * declared.
	   */
	  private void onServerRecordRes(byte[] evtData)
	  {
			MediaEvent.METServerRecordRes evt = new MediaEvent.METServerRecordRes();
			evt.unmarshall(evtData);
			YCLog.info(this, "[callBack] onServerRecordRes %s",evt.toString());
					
			YCMessage.ServerRecodRes info = new YCMessage.ServerRecodRes();
			info.appId = evt.appId;
			info.businessId = evt.businessId;
			info.programId = evt.programId;
			YCMedia.getInstance().sendMessage(121, info);
	  }
	  
	  /**
	   * The only handler that does not unmarshall: the raw bytes go straight to
	   * pingSdkWithDataBin, and the log records the wall-clock time in milliseconds.
	   */
	  private void onMediaSignalPing(byte[] evtData)
	  {
			YCLog.info(this, "[callBack] onMediaSignalPing, now %d",System.currentTimeMillis());
			YCMedia.getInstance().getProtoMgr().pingSdkWithDataBin(evtData);
	  }
	  
	  /**
	   * Posts code 303. onVideoPublisherStat posts the same message, so listeners get uplink flow
	   * from both paths.
	   */
	  private void onAppUplinkFlow(byte[] evtData)
	  {
			MediaEvent.METAppUplinkFlow evt = new MediaEvent.METAppUplinkFlow();
			evt.unmarshall(evtData);
			YCLog.info(this, "[callBack] onAppUplinkFlow %s",evt.toString());
					
			YCMessage.AppUplinkFlowInfo info = new YCMessage.AppUplinkFlowInfo(evt.appid,evt.uid,evt.flow,evt.nPublishRate);
			YCMedia.getInstance().sendMessage(303, info);
	  }
	  
	  /**
	   * Splits statistics by statType: 0 for viewer and 1 for publisher. Any other type is decoded
	   * and logged but not forwarded.
	   */
	  private void onMediaStat(byte[] evtData)
	  {
	    MediaEvent.METMediaStat evt = new MediaEvent.METMediaStat();
	    evt.unmarshall(evtData);
	    
	    YCLog.info(this, "[callBack] onMediaStat %s", evt.toString());
	    
	    if ( evt.statType == 0) // viewer
	    {
	      onVideoViewerStat(evt.uid, evt.statMap, evt.streamMap);
	    }
	    else if( evt.statType == 1)
	    {
	      onVideoPublisherStat(evt.uid, evt.statMap, evt.streamMap);
	    }
	  }
	  
	  /**
	   * Posts code 123. statMap is assigned by reference, so the message shares the map the event
	   * decoded.
	   */
	  private void onVideoViewerStat(int uid, Map<Integer,Integer> statMap,Map<Long,MediaEvent.StreamStat> streamMap)
	  {
	    YCMessage.VideoViewerStatInfo info = new YCMessage.VideoViewerStatInfo();
	    info.uid = uid;
	    info.statMap = statMap;
	    
	    // Each stream's StreamStat is rewrapped as a StreamStatInfo that shares the same dataMap
	    // under the same stream key; an empty streamMap leaves info.streamMap with only what
	    // VideoViewerStatInfo starts with.
	    Iterator<Map.Entry<Long,MediaEvent.StreamStat>> it = streamMap.entrySet().iterator();
	    while (it.hasNext()) 
	    {
	      Map.Entry<Long,MediaEvent.StreamStat> entry = it.next();
	      YCMessage.StreamStatInfo statInfo = new YCMessage.StreamStatInfo();
	      statInfo.dataMap = entry.getValue().dataMap;
	      info.streamMap.put(entry.getKey(), statInfo);
	    }
	    YCMedia.getInstance().sendMessage(123, info);
	    
	  }
	  
	  /**
	   * Posts code 124 in the same way as the viewer path, then also derives an uplink-flow
	   * message from the same statistics.
	   */
	  private void onVideoPublisherStat(int uid, Map<Integer,Integer> statMap,Map<Long,MediaEvent.StreamStat> streamMap)
	  {
	    YCMessage.VideoPublisherStatInfo info = new YCMessage.VideoPublisherStatInfo();
	    info.uid = uid;
	    info.statMap = statMap;
	    
	    Iterator<Map.Entry<Long,MediaEvent.StreamStat>> it = streamMap.entrySet().iterator();
	    while (it.hasNext()) 
	    {
	      Map.Entry<Long,MediaEvent.StreamStat> entry = it.next();
	      YCMessage.StreamStatInfo statInfo = new YCMessage.StreamStatInfo();
	      statInfo.dataMap = entry.getValue().dataMap;
	      info.streamMap.put(entry.getKey(), statInfo);
	    }
	    
	    YCMedia.getInstance().sendMessage(124, info);
	    
      // These three keys must exist in statMap: statMap.get returns an Integer, and unboxing a
      // missing entry's null into int throws NullPointerException after code 124 has already been
      // posted.
      int appId = statMap.get(YCMessage.VideoPublisherStatKey.VPSK_APPID);
      int uplinkFlow = statMap.get(YCMessage.VideoPublisherStatKey.VPSK_UPLINK_FLOW);
      int publishRate = statMap.get(YCMessage.VideoPublisherStatKey.VPSK_PUBLISH_RATE);
      
      // The log label matches onAppUplinkFlow because the same code 303 message follows, built
      // here from the publisher stats instead of a dedicated event.
      YCLog.info(this,"[callBack] onAppUplinkFlow uid %d appId %d flow %d publishRate %d",uid,appId,uplinkFlow,publishRate);
      YCMessage.AppUplinkFlowInfo uplinkInfo = new  YCMessage.AppUplinkFlowInfo(appId,uid,uplinkFlow,publishRate);
      YCMedia.getInstance().sendMessage(303, uplinkInfo);
       
	  }
	  
    /**
     * Reached from MET_VIDEO_PUBLISHER_META_DATA; posts code 129 with publisher, stream and group
     * ids, and the metaDatas collection is shared by reference. It writes no log line.
     */
    private void onVideoPublisherMetaData(byte[] evtData)
    {
      MediaEvent.METVideoMetaData evt = new MediaEvent.METVideoMetaData();
      evt.unmarshall(evtData);
      
      YCMessage.VideoMetaDataInfo info = new YCMessage.VideoMetaDataInfo();
      info.publishId = evt.publishId;
      info.streamId = evt.streamId;
      info.userGroupId = evt.userGroupId;
      info.metaDatas = evt.metaDatas;
      
      YCMedia.getInstance().sendMessage(129, info);
    }
	  
	  /**
	   * Posts code 304 with the diagnosis result map, which is passed on by reference rather than
	   * rebuilt.
	   */
	  private void onAudioDiagnoseRes(byte[] evtData)
	  {
	    MediaEvent.METAudioDiagnoseRes evt = new MediaEvent.METAudioDiagnoseRes();
	    evt.unmarshall(evtData);
	    YCLog.info(this, "[callBack] onAudioDiagnoseRes %s", evt.toString());
	    
	    YCMessage.AudioDiagnoseResInfo info = new YCMessage.AudioDiagnoseResInfo();
	    info.mapDiagnoseRes = evt.mapDiagnoseRes;
	    
	    YCMedia.getInstance().sendMessage(304, info);
	  }

}
