/*
 * Builds the request objects handed to the media layer: each static factory returns a
 * MediaInvokeEvent that pairs an int code from MediaInvokeEventType with a byte payload. Factories
 * that take arguments wrap them in a nested HPMarshaller subclass. That subclass's marshall pushes
 * the event code first and then each field in a fixed order. The factory passes a fresh MshBuffer
 * to HPmarshall, stores the returned bytes in the event and frees the buffer. If that buffer work
 * throws, the factory logs the event code and returns null. Parameterless requests skip
 * marshalling, and this class keeps no mutable static fields, so every call returns an independent
 * event.
 */
package com.zalsaza.live;

import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.yyproto.HPMarshaller;
import com.zalsaza.live.yyproto.MediaByteBufferPool;
import com.zalsaza.live.yyproto.MshBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds only static nested types and static factory methods and is never instantiated by the code
 * shown; callers use the factories and read back the evtType and data of the returned event.
 */
public class MediaInvoke
{
	
	/**
	 * Return type of every factory below. The evtType field holds a MediaInvokeEventType code, and
	 * data holds either the marshalled payload or the default array. The factories fill both
	 * fields directly, because the class has no constructor arguments or setters.
	 */
	public static class MediaInvokeEvent
	{
		public int evtType = 0;	//事件类型, 参见 MediaInvokeEvent.MediaInvokeEventType.*
		/**
		 * Factories that do not marshall anything leave this one-element array in place. Consumers
		 * of releaseInfo, unPrepareInfo, openMicInfo, closeMicphoneInfo, ConnectMic,
		 * DisConnectMic, isMicphoneOpenedInfo, videoLiveCloseInfo, onServiceLinkConnectedInfo and
		 * getActuallyBitrateInfo therefore receive a single zero byte, not null and not an empty
		 * array.
		 */
		public byte[] data = new byte[1]; 	//真实数据,需要把成员字段marshall到一起
	};
	
	//事件类型定义
	public static class MediaInvokeEventType
	{
		/**
		 * Every code here is a plain int used twice: as MediaInvokeEvent.evtType and as the first
		 * int each marshaller pushes. The values declared in this class are all distinct, and any
		 * new code has to stay distinct to keep requests apart.
		 */
		public static final int MIET_INVALID                                   	= 0;    //无效事件
		public static final int MIET_CREATE                                    	= 1;    //创建
		public static final int MIET_RELEASE                                   	= 2;    //释放
		public static final int MIET_PREPARE                                   	= 3;    //准备
		public static final int MIET_UN_PREPARE                                	= 4;    //取消准备
		public static final int MIET_CHANGE_SUB_CHANNEL                        	= 5;    //子频道跳转，进入频道已经调用
		public static final int MIET_SWITCH_VOICE                              	= 6;    //接收本频道语音开关
		public static final int MIET_IS_VOICE_ENABLED                          	= 7;    //是否打开语音
		public static final int MIET_OPEN_MIC                                  	= 8;    //开启麦克风
		public static final int MIET_CLOSE_MIC                                 	= 9;    //关闭麦克风
		public static final int MIET_IS_MIC_OPENED                             	= 10;   //麦克风是否打开
		public static final int MIET_IS_PREPARED                               	= 11;   //是否准备好
		public static final int MIET_LOGIN                                     	= 12;   //登陆, 进入频道会后调用
		public static final int MIET_START_SERVER_RECORD                       	= 13;   //开始服务器录制
		public static final int MIET_STOP_SERVER_RECORD                        	= 14;   //停止服务器录制
		public static final int MIET_JOIN_CHANNEL                              	= 15;   // join channel
		public static final int MIET_SWITCH_VOICE_BY_UID                       	= 16;   //接收某个上麦用户语音开关
		public static final int MIET_AUDIO_DIAGNOSE                            	= 17;   //音频诊断
		
	        /**
	         * The hundreds digit groups related requests, with view and stream requests in the
	         * 100s, camera, live and signalling in the 200s, configuration and notifications in
	         * the 300s, and encoded data, effects and mic control in the 400s.
	         */
	        public static final int MIET_ADD_VIEW                                 	= 101;  //添加视频显示View
	        public static final int MIET_REMOVE_VIEW                               	= 102;  //去除视频显示View
	        public static final int MIET_OPEN_STREAM                               	= 103;  //打开视频流
	        public static final int MIET_CLOSE_STREAM                              	= 104;  //关闭视频流
	        public static final int MIET_START_VIDEO_RECORD                        	= 105;  //开始录制
	        public static final int MIET_STOP_VIDEO_RECORD                         	= 106;  //停止录制
	    
	        public static final int MIET_SET_WATER_MARK                            	= 201;  //设置视频水印
	        public static final int MIET_VIDEO_LIVE_OPEN                           	= 202;  //打开视频直播
	        public static final int MIET_VIDEO_LIVE_CLOSE                         	= 203;  //关闭视频直播
	        public static final int MIET_VIDEO_LIVE_START                          	= 204;  //开始视频直播
	        public static final int MIET_VIDEO_LIVE_STOP                           	= 205;  //停止视频直播
	        public static final int MIET_SWITCH_CAMERA                             	= 206;  //切换摄像头
	        public static final int MIET_SET_CAMERA_TOUCH_MODE                     	= 207;  //设置tab聚焦模式
	        public static final int MIET_SIGNAL_2_MEDIA                            	= 208;  //信令信息转给媒体SDK
	        public static final int MIET_CHANGE_CODE_RATE                          	= 209;  //修改视频码率
	        public static final int MIET_SIGNAL_BROADCAST                          	= 210;  //信令广播转给媒体SDK
	        public static final int MIET_PAUSE_CAMERA_CAPTURE                      	= 212;  //停止采集
	        public static final int MIET_RESUME_CAMERA_CAPTURE                     	= 213;  //恢复采集
	    
	        public static final int MIET_ADD_RENDER_FRAME_BUFFER                   	= 301;  //渲染frame buffer
	        public static final int MIET_REMOVE_RENDER_FRAME_BUFFER                	= 302;  //取消frame buffer渲染
	        public static final int MIET_SET_VIDEO_CONFIG                          	= 303;  //设置视频相关参数
	        public static final int MIET_SET_AUDIO_CONFIG                          	= 304;  //设置音频相关参数
	        public static final int MIET_SET_COMMON_CONFIG                         	= 305;  //设置系统其它配置参数
	        public static final int MIET_GET_COMMON_CONFIG                         	= 306;  //获取系统其它配置参数
	        public static final int MIET_ON_NETWORK_STATE_CHANGE                   	= 307;   //网络状态改变通知
	        public static final int MIET_ON_PROTO_LINK_CONNECTED                   	= 308;  //proto连接服务器成功
	        public static final int MIET_ON_SERVICE_TYPE                           	= 309;  //接入层服务器类型回调
	        public static final int MIET_ON_SERVICE_LINK_CONNECTED                 	= 310;  //服务连接服务器成功
	        public static final int MIET_NOTIFY_PLAY_STATUS                        	= 311;  //通知视频流播放状态
	        public static final int MIET_UPDATE_LBS_WANIP                          	= 312;  //更新LBS获取到的外网IP和运营商
	        public static final int MIET_SET_AUDIO_MODE                            	= 313;  //设置外放模式
	        public static final int MIET_UPDATE_WIFI_INFO                          	= 314;
	        public static final int MIET_NOTIFY_PIC_ADD_TO_RENDER                  	= 315;  //通知解码图片进入渲染层
	        public static final int MIET_NOTIFY_VIDEO_DRAWN                        	= 316;  //通知视频已经成功绘制到屏幕上
	        public static final int MIET_ON_APP_BACKGROUND                         	= 317;
	        public static final int MIET_SWITCH_SUBSID                             	= 318;
	        public static final int MIET_SET_FLV_PARAM                             	= 323;
	        public static final int MIET_SET_EXTRA_META_DATA                       	= 324;
	        public static final int MIET_SET_EXTRA_ANCHOR_BROADCAST_DATA           	= 325;
	        public static final int MIET_GET_AUDIO_MODE                            	= 326;
	        public static final int MIET_GET_RUNNING_DATA                          	= 327;
	        public static final int MIET_SET_CONFIGS                               	= 328;
	        public static final int MIET_SEND_CHAT_TEXT                            	= 329;
	        public static final int MIET_UPDATE_TOKEN                              	= 330;
	    
	        public static final int MIET_START_ENCODED_VIDEO_LIVE                 	= 401;
	        public static final int MIET_STOP_ENCODED_VIDEO_LIVE                  	= 402;
	        public static final int MIET_PUSH_ENCODED_VIDEO_DATA                  	= 403;
	        public static final int MIET_START_ENCODED_AUDIO_LIVE                  	= 404;
	        public static final int MIET_STOP_ENCODED_AUDIO_LIVE                   	= 405;
	        public static final int MIET_PUSH_ENCODED_AUDIO_DATA                  	= 406;
	        public static final int MIET_PUSH_PCM_AUDIO_DATA                       	= 407;
	        public static final int MIET_GET_TICK_COUNT                            	= 408;
		public static final int MIET_GET_ACTUALLY_BITRATE                	    = 409;
	        public static final int MIET_GET_ACTUALLY_FPS                    	    = 410;
	        public static final int MIET_PUSH_OUTER_AUDIO_DATA                     	= 412;
	        public static final int MIET_PUSH_BITRATE                              	= 413;
	        
	        public static final int MIET_PAUSE_GPU_CAMERA = 414;
	        public static final int MIET_RESUME_GPU_CAMERA  = 415;
	        public static final int MIET_SET_GPU_ORIENT = 416;
	    
	        public static final int MIET_SET_DEFAULT_AUDIO_PROXY_ADDR  = 417;
	        
	    
	    
	        // for Android Audio Effect
	        public static final int MIET_AUDIO_SET_VIRTUAL_VOLUME   = 425;  // set volume of virtual audio
	        public static final int MIET_AUDIO_SET_VIRTUAL_MIC_VOLUME  = 426;  // set microphone volume
	    
	         // Reverb effect relative
	        public static final int MIET_ENABLE_REVERB = 427;                // will enable Reverb effect
	        /**
	         * These constants are not declared in value order: 427 enables reverb, 429 sets its
	         * mode, 428 enables the voice changer and 430 sets its tone. Only the numeric value
	         * reaches the payload, so moving a declaration has no effect on what is sent.
	         */
	        public static final int MIET_SET_REVERB_MODE = 429;              // set Reverb mode enum.
	    
	        public static final int MIET_ENABLE_VOICE_CHANGER = 428;         // will enable voice changer effect
	        public static final int MIET_SET_VOICHANGER_TONE  = 430;         // set voice changer tone
	    
	    
	        /**
	         * The codes from 421 to 424 also appear out of numeric order, with 423 and 424
	         * declared before 422 and 421. Only the value matters, but anyone adding a code must
	         * check it against the whole list rather than the nearest neighbour.
	         */
	        public static final int MIET_VIEW_PLAY_EVENT_NOTIFY   = 423;       //notify player view event.
	    
	        public static final int MIET_MEDIA_SIGNAL_PING_RES       = 424;       // media-signal ping response
	    
	        /**
	         * 422 and 421 form a set and get pair around the same zoom factor. Neither has a
	         * factory in this class, so a caller that needs them must build the MediaInvokeEvent
	         * itself.
	         */
	        public static final int MIET_SET_VIDEO_ZOOM_FACTOR = 422;       // will set zoomFactor for app.
	        public static final int MIET_GET_VIDEO_ZOOM_FACTOR = 421;        // get current zoomFactor from cpp.
	      
	        /**
	         * ConnectMic and DisConnectMic send these two codes with no payload, so nothing beyond
	         * the code tells the receiver which user or channel is meant.
	         */
	        public static final int MIET_CONNECT_MIC                    = 431;   //开启上麦
	        public static final int MIET_DISCONNECT_MIC                    = 432;   //关闭上麦
	        public static final int MIET_SETUIDVOLUME = 433;	// set volume of special user
	    
	        /**
	         * Code 434 goes with videoRenderEvent, which batches many frames. Code 438 goes with
	         * videoRenderNotify, which carries one frame's ids and stamps. The two payloads differ
	         * in shape: 434 adds a count before the 64-bit values, while 438 has exactly four of
	         * them.
	         */
	        public static final int  MIET_VIDEO_RENDER_EVENT_NOTIFY      = 434;     //notify the layer of rendered video 
	        public static final int  MIET_RENDER_NOTIFY                  = 438;     //notify the layer of rendered video 
	}
	
	
	/**
	 * Corner codes for the OrigType argument of setVideoWaterMarkInfo, marshalled as a plain int.
	 * Nothing in this class checks that a value passed there lies in the range 0 to 3.
	 */
	public static class WaterMarkOrig
	{
	    
		public static final int OrigLeftTop     	= 0;
		public static final int OrigLeftBottom  	= 1;
		public static final int OrigRightTop        = 2;
		public static final int OrigRightBottom     = 3;
	
	};
	
	
	// /**
	// * 创建
	// * @param signalPort <int> 信令端口
	// */
	public static MediaInvokeEvent createInfo( int signalPort )
	{
	
		// Shared shape of every factory that carries a payload. It builds the marshaller from the
		// arguments and creates the event. It then sets the event's evtType to the same code the
		// marshaller pushes first, and replaces data with the bytes returned by HPmarshall.
		MIECreate mie = new MIECreate( signalPort );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		// The code is assigned before the try block so the catch block can log which request
		// failed; a failed create logs "evtType:1".
		evt.evtType = MediaInvokeEventType.MIET_CREATE;
		try
		{
			// Each call constructs its own MshBuffer from the size 4096 and the object returned by
			// MediaByteBufferPool.get(). pushEncodedVideoData is the one factory that passes 16384
			// instead.
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			// freeBuffer is reached only when HPmarshall returns normally, and by then evt.data
			// already holds the result. Any later step that needs the bytes must read evt.data,
			// not the buffer.
			buffer.freeBuffer();
		}catch( Exception e )
		{
			// Any exception from the buffer constructor, HPmarshall or freeBuffer ends here. The
			// log line contains only the fixed tag and the event code; the exception object and
			// its message are not written out.
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			// A failed marshalling yields null rather than an event with the default one-byte
			// data. Callers of any payload-carrying factory therefore have to check for null
			// before using the result.
			evt = null;
		}
		
		return evt;
	}
	
	/**
	 * Payload for MIET_CREATE consists of two ints, the code 1 followed by the signal port, in
	 * that order.
	 */
	public static class MIECreate extends HPMarshaller
	{
		public MIECreate( int nSignalPort )
		{
			// Every marshaller keeps its code in a final instance field set once in the
			// constructor. Its payload always begins with that code, whatever fields follow.
			evtType = MediaInvokeEventType.MIET_CREATE;
			signalPort = nSignalPort;
		}
		
		/**
		 * Each marshall override pushes fields in payload order and then returns whatever
		 * HPMarshaller.marshall yields for the pushed values. Reordering the push calls changes
		 * the byte layout a receiver must parse.
		 */
		@Override
		public byte[] marshall()
		{
	
			pushInt( evtType );
			pushInt( signalPort );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int signalPort;
	}
	
	/** 释放 */
	public static MediaInvokeEvent releaseInfo()
	{
		// MIET_RELEASE carries no arguments, so no marshaller or buffer is involved and this
		// factory can never return null.
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_RELEASE;
		return evt;
	}
	
	public static MediaInvokeEvent joinInfo( boolean bJoin, int uid, int topSid, int subSid )
	{
		// Join and leave share the code 15; the boolean argument is the only thing that tells the
		// two requests apart.
		MIEJoinChannel mie = new MIEJoinChannel( bJoin, uid, topSid, subSid );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_JOIN_CHANNEL;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		
		return evt;
	}
	
	public static class MIEJoinChannel extends HPMarshaller
	{
		public MIEJoinChannel( boolean bjoinchannel, int uid, int topSid, int subSid )
		{
			evtType = MediaInvokeEventType.MIET_JOIN_CHANNEL;
			bJoin = bjoinchannel;
			this.uid = uid;
			this.topSid = topSid;
			this.subSid = subSid;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			// The flag sits directly after the code and before the three ints, giving the layout
			// code, flag, uid, top sid, sub sid.
			pushBool( bJoin );
			pushInt( uid );
			pushInt( topSid );
			pushInt( subSid );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private boolean bJoin;
		private int uid;
		private int topSid;
		private int subSid;
	}
	
	public static MediaInvokeEvent videoRenderEvent( ArrayList< VideoRenderNotify > notifys )
	{
		// Batch form of the render notification. The whole list is marshalled into one payload,
		// and its size sets how many records follow the count.
		MIEVideoRenderEvent mie = new MIEVideoRenderEvent( notifys );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_VIDEO_RENDER_EVENT_NOTIFY;
		
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		
		return evt;
		
	}
	
	public static class MIEVideoRenderEvent extends HPMarshaller
	{
		public MIEVideoRenderEvent( ArrayList< VideoRenderNotify > notifys )
		{
			this.evtType = MediaInvokeEventType.MIET_VIDEO_RENDER_EVENT_NOTIFY;
			// Only the caller's list reference is stored. Changes the caller makes to that list
			// before marshalling shows up in the payload, and a null list reaches marshall
			// unchanged.
			mItems = notifys;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( this.evtType );
			
			// The element count is written before the records so a reader knows how many to
			// expect. Two notifications give the layout 434, then 2, then eight 64-bit values.
			int len = mItems.size();
			pushInt( len );
			
			// write the video user information
			for ( VideoRenderNotify item : mItems )
			{
				// Each record consists of four 64-bit values in fixed order: user group id, stream
				// id, pts, then render stamp. The order matches the fields of VideoRenderNotify
				// and of MIEVideoRenderNotify.
				this.pushInt64( item.mUserGroupId );
				this.pushInt64( item.mStreamId );
				this.pushInt64( item.mPts );
				this.pushInt64( item.mRenderStamp );
			}
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		/**
		 * The field is declared as a List, but the only constructor accepts an ArrayList, so every
		 * instance built here holds an ArrayList.
		 */
		public List< VideoRenderNotify > mItems = null;
	}
	
	/**
	 * Plain mutable holder for one rendered frame's ids and stamps. Instances are collected into
	 * the list that MIEVideoRenderEvent marshals.
	 */
	public static class VideoRenderNotify
	{
		public long mUserGroupId = 0;
		public long mStreamId = 0;
		public long mPts = 0;
		public long mRenderStamp = 0;
		
		public VideoRenderNotify( long _userGroupId, long _streamId, long _pts, long _renderstamp )
		{
			mUserGroupId = _userGroupId;
			mStreamId = _streamId;
			mPts = _pts;
			mRenderStamp = _renderstamp;
		}
	}
	
	public static MediaInvokeEvent prepareInfo( int uid, int topSid, int subSid, int wanIp,
			int nIsp, byte bytearrayCookie[], int nNetworkType )
	{
		// Prepare sends six ints and then the cookie bytes. Its argument order puts network type
		// after the cookie, but the payload puts it before.
		MIEPrepare mie = new MIEPrepare( uid, topSid, subSid, wanIp, nIsp, bytearrayCookie,
				nNetworkType );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_PREPARE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		
		return evt;
	}
	
	public static class MIEPrepare extends HPMarshaller
	{
		public MIEPrepare( int uid, int topSid, int subSid, int wanIp, int nIsp,
				byte bytearrayCookie[], int nNetworkType )
		{
			evtType = MediaInvokeEventType.MIET_PREPARE;
			this.uid = uid;
			this.topSid = topSid;
			this.subSid = subSid;
			this.wanIp = wanIp;
			this.mIsp = nIsp;
			this.networkType = nNetworkType;
			// The cookie array is stored by reference. Writes to it before HPmarshall runs would
			// appear in the payload.
			this.cookie = bytearrayCookie;
		}
		
		@Override
		public byte[] marshall()
		{
			
			pushInt( evtType );
			pushInt( uid );
			pushInt( topSid );
			pushInt( subSid );
			pushInt( wanIp );
			pushInt( mIsp );
			pushInt( networkType );
			// pushBytes32 is used for the cookie, as it is for most byte arrays in this class;
			// setFlvParam is the exception.
			pushBytes32( cookie );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int uid; // 用户uid
		private int topSid; // 顶级频道id
		private int subSid; // 子频道id
		private int wanIp; // 外网ip
		private int mIsp; // isp类型
		private int networkType; // 网络类型
		private byte[] cookie; // cookie
	}
	
	public static MediaInvokeEvent loginInfo( int appId, int uid, int topSid, int wanIp,
			int nIsp, int nAreaType, long nImsi, byte[] bytearrayCookie )
	{
		// Login is the first request here that mixes widths: after six ints comes imsi as a 64-bit
		// value, then the cookie bytes.
		MIELogin mie = new MIELogin( appId, uid, topSid, wanIp, nIsp, nAreaType, nImsi,
				bytearrayCookie );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_LOGIN;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		
		return evt;
	}
	
	public static class MIELogin extends HPMarshaller
	{
		public MIELogin( int appId, int uid, int topSid, int wanIp, int nIsp, int nAreaType,
				long nImsi, byte bytearrayCookie[] )
		{
			evtType = MediaInvokeEventType.MIET_LOGIN;
			this.appid = appId;
			this.uid = uid;
			this.topSid = topSid;
			this.wanIp = wanIp;
			this.wanIsp = nIsp;
			this.areaType = nAreaType;
			this.imsi = nImsi;
			// The bytearrayCookie argument is stored under the name token and is written last,
			// after imsi.
			this.token = bytearrayCookie;
		}
		
		@Override
		public byte[] marshall()
		{
	
			pushInt( evtType );
			pushInt( appid );
			pushInt( uid );
			pushInt( topSid );
			pushInt( wanIp );
			pushInt( wanIsp );
			pushInt( areaType );
			pushInt64( imsi );
			pushBytes32( token );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int appid; // appid
		private int uid; // 用户uid
		private int topSid; // 顶级频道id
		private int wanIp; // 外网ip
		private int wanIsp; // 运营商
		private int areaType; // int 区域类型
		private long imsi; // long imsi
		private byte[] token; // bytes token
	}
	
	/** 取消准备 */
	public static MediaInvokeEvent unPrepareInfo()
	{
		// MIET_UN_PREPARE carries no arguments and cannot fail, because it never touches a buffer.
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_UN_PREPARE;
		return evt;
	}
	
	// /**
	// * 切换子频道信息
	// * @param subSid <int> 新的子频道id
	// * @param parentSid <int> 旧的子频道id
	// */
	public static MediaInvokeEvent changeSubChannelInfo( int subSid, int parentSid )
	{
		// Argument order and payload order are the same here. changeSubChannelInfo(200, 100)
		// yields the ints 5, 200, 100.
		MIEChangeSubChannel mie = new MIEChangeSubChannel( subSid, parentSid );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_CHANGE_SUB_CHANNEL;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEChangeSubChannel extends HPMarshaller
	{
		public MIEChangeSubChannel( int newSid_, int oldSid_ )
		{
			evtType = MediaInvokeEventType.MIET_CHANGE_SUB_CHANNEL;
			// The constructor names its parameters newSid_ and oldSid_ and stores them as subSid
			// and parentSid. The second value is written as parentSid even though it is the
			// previous sub channel.
			subSid = newSid_;
			parentSid = oldSid_;
		}
		
		@Override
		public byte[] marshall()
		{
	
			pushInt( evtType );
			pushInt( subSid );
			pushInt( parentSid );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int subSid; // 新子频道id.
		private int parentSid; // 老子频道id.
	}
	
	// /**
	// * 接收本频道语音开关
	// * @param bEnable <boolean>
	// * 打开或关闭
	// */
	public static MediaInvokeEvent switchChannelVoiceInfo( boolean bEnable )
	{
		// The payload is the code 6 followed by a single boolean, so the request switches voice
		// for the whole channel with no user id.
		MIESwitchVoice mie = new MIESwitchVoice( bEnable );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SWITCH_VOICE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIESwitchVoice extends HPMarshaller
	{
		public MIESwitchVoice( boolean bEnable )
		{
			evtType = MediaInvokeEventType.MIET_SWITCH_VOICE;
			enable = bEnable;
		}
		
		@Override
		public byte[] marshall()
		{
	
			pushInt( evtType );
			pushBool( enable );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private boolean enable; // 打开或关闭
	}
	
	// 音频诊断
	public static MediaInvokeEvent diagnoseAudioIssueInfo( int nDiagnose )
	{
		// The diagnose value is passed through as an int without any check; the payload is the
		// code 17 followed by it.
		MIEAudioDiagnose mie = new MIEAudioDiagnose( nDiagnose );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_AUDIO_DIAGNOSE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEAudioDiagnose extends HPMarshaller
	{
		public MIEAudioDiagnose( int diagnose )
		{
			evtType = MediaInvokeEventType.MIET_AUDIO_DIAGNOSE;
			mAudioDiagnose = diagnose;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( mAudioDiagnose );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		/**
		 * The zero initializer is always replaced by the constructor argument, so the value
		 * written is the caller's.
		 */
		private int mAudioDiagnose = 0;
	}
	
	// /
	// * 接收某个麦序用户语音开关
	// * @param nUid <int> 用户uid
	// * @param bEnable <boolean> 打开或关闭
	// */
	public static MediaInvokeEvent switchChannelVoiceByUidInfo( int nUid, boolean bEnable )
	{
		// The per-user switch puts the uid before the flag: code 16, uid, flag. The channel-wide
		// switch sends only code 6 and the flag.
		MIESwitchVoiceByUid mie = new MIESwitchVoiceByUid( nUid, bEnable );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SWITCH_VOICE_BY_UID;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIESwitchVoiceByUid extends HPMarshaller
	{
		public MIESwitchVoiceByUid( int nUid, boolean bEnable )
		{
			evtType = MediaInvokeEventType.MIET_SWITCH_VOICE_BY_UID;
			uid = nUid;
			enable = bEnable;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( uid );
			pushBool( enable );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int uid;
		private boolean enable; // 打开或关闭
	}
	
	// /
	// * 是否打开本频道语音
	// */
	public static MediaInvokeEvent isChannelVoiceEnabledInfo()
	{
		// This query is marshalled even though it has no arguments, so its payload is the code
		// alone. isMicphoneOpenedInfo, by contrast, sends the default one-byte data.
		MIEIsVoiceEnabled mie = new MIEIsVoiceEnabled();
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_IS_VOICE_ENABLED;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEIsVoiceEnabled extends HPMarshaller
	{
		public MIEIsVoiceEnabled()
		{
			evtType = MediaInvokeEventType.MIET_IS_VOICE_ENABLED;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
	}
	
	// /
	// * 打开麦克风
	// */
	public static MediaInvokeEvent openMicInfo()
	{
		// Open and close mic send no payload; the code alone identifies the request.
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_OPEN_MIC;
		return evt;
	}
	
	// /
	// * 关闭麦克风
	// */
	public static MediaInvokeEvent closeMicphoneInfo()
	{
		
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_CLOSE_MIC;
		return evt;
	}
	
	// 开启/关闭上麦
	public static MediaInvokeEvent ConnectMic()
	{
		// Connect and disconnect mic are separate codes, 431 and 432, with no payload, so neither
		// factory can return null.
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_CONNECT_MIC;
		return evt;
	}
	public static MediaInvokeEvent DisConnectMic()
	{
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_DISCONNECT_MIC;
		return evt;
	}
	// /
	// * 麦克风是否打开
	// */
	public static MediaInvokeEvent isMicphoneOpenedInfo()
	{
	
		// Unlike isChannelVoiceEnabledInfo, this query is not marshalled, so evt.data keeps its
		// default single byte.
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_IS_MIC_OPENED;
		return evt;
	}
	
	// /
	// * 信令信息转给媒体SDK
	// * @param nMsgId <int> 消息类型
	// * @param content <byte[]> 消息体
	// */
	public static MediaInvokeEvent signal2MediaInfo( int nMsgId, byte[] content )
	{
		// Forwards a signalling message unchanged: the code 208, the caller's message id, then the
		// content bytes.
		MIESignal2Media mie = new MIESignal2Media( nMsgId, content );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SIGNAL_2_MEDIA;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIESignal2Media extends HPMarshaller
	{
		public MIESignal2Media( int msgId, byte[] data )
		{
			evtType = MediaInvokeEventType.MIET_SIGNAL_2_MEDIA;
			this.msgId = msgId;
			this.data = data;
		}
		
		@Override
		public byte[] marshall()
		{
	
			pushInt( evtType );
			pushInt( msgId );
			pushBytes32( data );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int msgId; // 消息类型
		private byte[] data; // 消息体
	}
	
	// /
	// * 广播消息转给媒体SDK
	// * @param content <byte[]> 消息体
	// */
	public static MediaInvokeEvent signalBroadcast( byte[] content )
	{
		// Broadcasts carry no message id; the payload is the code 210 followed directly by the
		// content bytes.
		MIESignalBroadcast mie = new MIESignalBroadcast( content );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SIGNAL_BROADCAST;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIESignalBroadcast extends HPMarshaller
	{
		public MIESignalBroadcast( byte[] data )
		{
			evtType = MediaInvokeEventType.MIET_SIGNAL_BROADCAST;
			this.data = data;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushBytes32( data );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private byte[] data; // 消息体
	}
	
	// // //媒体层
	// /
	// * 修改码率
	// * @param codeRate <int>
	// * 新码率
	// */
	public static MediaInvokeEvent changeCodeRateInfo( int codeRate, int appid )
	{
		// The new code rate is written before the appid, in the same order as the arguments.
		MIEChangeCodeRate mie = new MIEChangeCodeRate( codeRate, appid );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_CHANGE_CODE_RATE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEChangeCodeRate extends HPMarshaller
	{
		public MIEChangeCodeRate( int codeRate_, int appid )
		{
			evtType = MediaInvokeEventType.MIET_CHANGE_CODE_RATE;
			codeRate = codeRate_;
			this.appid = appid;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( codeRate );
			pushInt( appid );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int codeRate;
		private int appid;
	}
	
	// /
	// * 开始录制
	// * @param appId <int> appid信息
	// * @param businessId <bytes> 业务id
	// * @param nRoomType <int> 录制模式
	// * @param nUidSet <int[]> 录制用户Uid集合
	// */
	public static MediaInvokeEvent startVideoRecordInfo( int appId, byte[] businessId, int nRoomType,
			int[] nUidSet )
	{
		// Mixed layout: code, appId, business id bytes, mode, then the uid array. The uid array is
		// the only int array any marshaller in this class pushes.
		MIEStartVideoRecord mie = new MIEStartVideoRecord( appId, businessId, nRoomType, nUidSet );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_START_VIDEO_RECORD;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEStartVideoRecord extends HPMarshaller
	{
		public MIEStartVideoRecord( int nAppId_, byte[] businessId_, int mode_, int[] recordUidSet_ )
		{
			evtType = MediaInvokeEventType.MIET_START_VIDEO_RECORD;
			appId = nAppId_;
			businessId = businessId_;
			mode = mode_;
			recordUidSet = recordUidSet_;
		}
		
		@Override
		public byte[] marshall()
		{
	
			pushInt( evtType );
			pushInt( appId );
			pushBytes32( businessId );
			pushInt( mode );
			// Packs the uid set with pushIntArray; how the array length is encoded is decided
			// inside HPMarshaller.
			pushIntArray( recordUidSet );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int appId;
		private byte[] businessId;
		private int mode;
		private int[] recordUidSet;
	}
	
	// /
	// * 停止录制
	// * @param appid <int> appid信息
	// */
	public static MediaInvokeEvent stopVideoRecordInfo( int appid )
	{
		// The stop request carries only the appid after the code 106, so recordings are not told
		// apart by business id here.
		MIEStopVideoRecord mie = new MIEStopVideoRecord( appid );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_STOP_VIDEO_RECORD;
		
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEStopVideoRecord extends HPMarshaller
	{
		public MIEStopVideoRecord( int appid )
		{
			evtType = MediaInvokeEventType.MIET_STOP_VIDEO_RECORD;
			appId = appid;
		}
		
		@Override
		public byte[] marshall()
		{
			
			pushInt( evtType );
			pushInt( appId );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int appId;
	}
	
	// /
	// * 设置视频水印
	// * @param sData <bytes> 设置水印图片的数据字节
	// * @param nWidth <int> 设置水印图片的宽度
	// * @param nHeight <int> 设置水印图片的高度
	// */
	public static MediaInvokeEvent setVideoWaterMarkInfo( byte sData[], int nWidth, int nHeight,
			int nOffsetX, int nOffsetY, int OrigType )
	{
		// Watermark setup sends the image bytes first, then width, height, the two offsets and the
		// corner code from WaterMarkOrig, all as ints.
		MIESetWaterMark mie = new MIESetWaterMark( sData, nWidth, nHeight, nOffsetX, nOffsetY,
				OrigType );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SET_WATER_MARK;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		
		return evt;
	}
	
	public static class MIESetWaterMark extends HPMarshaller
	{
		public MIESetWaterMark( byte[] data_, int width_, int height_, int offsetx_, int offsety_,
				int Origtype_ )
		{
			evtType = MediaInvokeEventType.MIET_SET_WATER_MARK;
			data = data_;
			width = width_;
			height = height_;
			nOffsetX = offsetx_;
			nOffsetY = offsety_;
			OrigType = Origtype_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			// The image bytes come before the size fields. A reader must consume the byte block
			// before it can reach width and height.
			pushBytes32( data );
			pushInt( width );
			pushInt( height );
			pushInt( nOffsetX );
			pushInt( nOffsetY );
			pushInt( OrigType );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private byte[] data;
		private int width;
		private int height;
		
		private int nOffsetX;
		private int nOffsetY;
		/**
		 * The OrigRightBottom initializer runs before the constructor body, which then assigns
		 * Origtype_. The marshalled corner is therefore always the caller's value.
		 */
		private int OrigType = WaterMarkOrig.OrigRightBottom;
	}
	
	// /
	// * 打开视频直播
	// * @param quality_ <int> 录制质量
	// */
	public static MediaInvokeEvent videoLiveOpenInfo( int quality_, long viewCtx, int type )
	{
		// The short form takes quality, view context and camera type. Width, height, frame rate,
		// bitrate, preset, orientation and rotation keep the field initializers.
		MIEVideoLiveOpen mie = new MIEVideoLiveOpen( quality_, viewCtx, type );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_OPEN;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static MediaInvokeEvent videoLiveOpenCustomInfo( long viewCtx, int _videoWidth,
			int _videoHeight, int _frameRate, int _bitrate, int _encodePreset,
			int _captureVideoOrientation, int _cameraType, int _encodeRotation )
	{
	
		// The custom form fills every size and rate field from its arguments. It fixes
		// recordQuality at 4, so callers cannot choose quality on this path.
		MIEVideoLiveOpen mie = new MIEVideoLiveOpen( viewCtx, _videoWidth, _videoHeight,
				_frameRate, _bitrate, _encodePreset, _captureVideoOrientation, _cameraType,
				_encodeRotation );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_OPEN;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEVideoLiveOpen extends HPMarshaller
	{
		public MIEVideoLiveOpen( int quality_, long viewCtx_, int type )
		{
			evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_OPEN;
			recordQuality = quality_;
			viewCtx = viewCtx_;
			cameraType = type;
		}
		
		public MIEVideoLiveOpen( long viewCtx_, int _videoWidth, int _videoHeight, int _frameRate,
				int _bitrate, int _encodePreset, int _captureVideoOrientation, int _cameraType,
				int _encodeRotation )
		{
			evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_OPEN;
			// The custom constructor writes the constant 4 into recordQuality; the short
			// constructor takes quality from its first argument.
			recordQuality = 4;
			viewCtx = viewCtx_;
			videoWidth = _videoWidth;
			videoHeight = _videoHeight;
			frameRate = _frameRate;
			bitrate = _bitrate;
			encodePreset = _encodePreset;
			captureVideoOrientation = _captureVideoOrientation;
			cameraType = _cameraType;
			encodeRotation = _encodeRotation;
		}
		
		@Override
		public byte[] marshall()
		{
	
			// Both constructors produce the same eleven-field layout: code, quality, a 64-bit view
			// context, then eight ints. The receiver cannot tell from the payload which
			// constructor was used.
			pushInt( evtType );
			pushInt( recordQuality );
			pushInt64( viewCtx );
			pushInt( videoWidth );
			pushInt( videoHeight );
			pushInt( frameRate );
			pushInt( bitrate );
			pushInt( encodePreset );
			pushInt( captureVideoOrientation );
			pushInt( cameraType );
			pushInt( encodeRotation );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int recordQuality;
		private long viewCtx;
		/**
		 * Defaults used only by the three-argument constructor. A short-form open sends width 640,
		 * height 480, frame rate 15, bitrate 800 and zeros for preset, orientation and rotation,
		 * with cameraType taken from the type argument.
		 */
		private int videoWidth = 640;
		private int videoHeight = 480;
		private int frameRate = 15;
		private int bitrate = 800;
		private int encodePreset = 0;
		private int captureVideoOrientation = 0;
		private int cameraType = 0;
		private int encodeRotation = 0;
	}
	
	// /
	// * 关闭视频直播
	// */
	public static MediaInvokeEvent videoLiveCloseInfo()
	{
		// Close sends no payload, so unlike start and stop it names no appid.
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_CLOSE;
		return evt;
	}
	
	// /
	// * 开始视频直播
	// */
	public static MediaInvokeEvent videoLiveStartInfo( int appId )
	{
		// Start and stop each carry an appid after their codes, 204 and 205.
		MIEVideoLiveStart mie = new MIEVideoLiveStart( appId );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_START;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIEVideoLiveStart extends HPMarshaller
	{
		public MIEVideoLiveStart( int appId_ )
		{
			evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_START;
			appId = appId_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( appId );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int appId;
	}
	
	// /
	// * 停止视频直播
	// * @param appId <int> appid信息
	// */
	public static MediaInvokeEvent videoLiveStopInfo( int appId )
	{
		// The stop payload is the code 205 and the appid. Its layout is identical to start's apart
		// from the code.
		MIEVideoLiveStop mie = new MIEVideoLiveStop( appId );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_STOP;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIEVideoLiveStop extends HPMarshaller
	{
		public MIEVideoLiveStop( int appId_ )
		{
			evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_STOP;
			appId = appId_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( appId );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int appId;
	}
	
	// /
	// * 暂停摄像头采集
	// */
	public static MediaInvokeEvent pauseCameraCaptureInfo()
	{
		// Pause and resume capture are marshalled with nothing but their codes, 212 and 213, so
		// they can still return null if buffer work fails.
		MIEPauseCameraCapture mie = new MIEPauseCameraCapture();
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_PAUSE_CAMERA_CAPTURE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIEPauseCameraCapture extends HPMarshaller
	{
		public MIEPauseCameraCapture()
		{
			evtType = MediaInvokeEventType.MIET_PAUSE_CAMERA_CAPTURE;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
	}
	
	// /
	// * 恢复摄像头采集
	// */
	public static MediaInvokeEvent resumeCameraCaptureInfo()
	{
		// This mirrors pause, with the code 213 as the only content of the payload.
		MIEResumeCameraCapture mie = new MIEResumeCameraCapture();
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_RESUME_CAMERA_CAPTURE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIEResumeCameraCapture extends HPMarshaller
	{
		public MIEResumeCameraCapture()
		{
			evtType = MediaInvokeEventType.MIET_RESUME_CAMERA_CAPTURE;
		}
		
		@Override
		public byte[] marshall()
		{
	
			pushInt( evtType );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
	}
	
	// /
	// * 切换摄像头
	// * @param bFrontCamera <boolean>
	// * 是否是前置摄像头
	// */
	public static MediaInvokeEvent switchCameraInfo( boolean bFrontCamera )
	{
		// The boolean records whether the front camera is wanted; the payload is the code 206 then
		// that flag.
		MIESwitchCamera mie = new MIESwitchCamera( bFrontCamera );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SWITCH_CAMERA;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIESwitchCamera extends HPMarshaller
	{
		public MIESwitchCamera( boolean front_ )
		{
			evtType = MediaInvokeEventType.MIET_SWITCH_CAMERA;
			frontCamera = front_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushBool( frontCamera );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private boolean frontCamera;
	}
	
	// /
	// * 设置tab聚焦模式
	// * @param touchMode <int> 聚焦模式
	// */
	public static MediaInvokeEvent setCameraTouchModeInfo( int touchMode )
	{
		// The touch mode int is passed through as given; no range check is done here.
		MIESetCameraTouchMode mie = new MIESetCameraTouchMode( touchMode );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SET_CAMERA_TOUCH_MODE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIESetCameraTouchMode extends HPMarshaller
	{
		public MIESetCameraTouchMode( int nMode )
		{
			evtType = MediaInvokeEventType.MIET_SET_CAMERA_TOUCH_MODE;
			touchMode = nMode;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( touchMode );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int touchMode;
	}
	
	/**
	 * This marshaller is declared before its factory, unlike most pairs in this class. Its payload
	 * is the code 301 and a 64-bit context value.
	 */
	public static class MIEAddRenderFrameBuffer extends HPMarshaller
	{
		public MIEAddRenderFrameBuffer( long renderFrameBufferCtx_ )
		{
			evtType = MediaInvokeEventType.MIET_ADD_RENDER_FRAME_BUFFER;
			renderFrameBufferCtx = renderFrameBufferCtx_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			// The context is pushed as a 64-bit value so a full long is carried without
			// truncation.
			pushInt64( renderFrameBufferCtx );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private long renderFrameBufferCtx;
	}
	
	// 添加渲染buffer
	// @param renderFrameBufferCtx <>long render addr</>
	public static MediaInvokeEvent addRenderFrameBufferInfo( long renderFrameBufferCtx )
	{
		// Adds a render frame buffer context. Remove uses the same layout with the code 302, so
		// add and remove for one context should pass the same long.
		MIEAddRenderFrameBuffer mie = new MIEAddRenderFrameBuffer( renderFrameBufferCtx );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_ADD_RENDER_FRAME_BUFFER;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIERemoveRenderFrameBuffer extends HPMarshaller
	{
		public MIERemoveRenderFrameBuffer( long renderFrameBufferCtx_ )
		{
			evtType = MediaInvokeEventType.MIET_REMOVE_RENDER_FRAME_BUFFER;
			renderFrameBufferCtx = renderFrameBufferCtx_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt64( renderFrameBufferCtx );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private long renderFrameBufferCtx;
	}
	
	// 去除渲染buffer
	// @param renderFrameBufferCtx <>long render addr</>
	public static MediaInvokeEvent removeRenderFrameBufferInfo( long renderFrameBufferCtx )
	{
		// Mirror of addRenderFrameBufferInfo: the same 64-bit context, preceded by the code 302.
		MIERemoveRenderFrameBuffer mie = new MIERemoveRenderFrameBuffer( renderFrameBufferCtx );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_REMOVE_RENDER_FRAME_BUFFER;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	// 设置视频相关参数
	// @param key_ <> int prop key </>
	// @param value_ <> int prop value </>
	
	public static MediaInvokeEvent setVideoConfigInfo( int appId_, int key_, int value_ )
	{
		// The video config payload includes the appId before the key and value. The audio and
		// common config payloads have no appId, so a reader must branch on the code before reading
		// the rest.
		MIESetVideoConfig mie = new MIESetVideoConfig( appId_, key_, value_ );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SET_VIDEO_CONFIG;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIESetVideoConfig extends HPMarshaller
	{
		public MIESetVideoConfig( int appId_, int key_, int value_ )
		{
			evtType = MediaInvokeEventType.MIET_SET_VIDEO_CONFIG;
			appId = appId_;
			configKey = key_;
			configVal = value_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( appId );
			pushInt( configKey );
			pushInt( configVal );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int appId;
		private int configKey;
		private int configVal;
	}
	
	// 设置音频相关参数
	// @param key_ <> int prop key </>
	// @param value_ <> int prop value </>
	public static MediaInvokeEvent setAudioConfigInfo( int key_, int value_ )
	{
		// The audio config layout is code 304, key, value.
		MIESetAudioConfig mie = new MIESetAudioConfig( key_, value_ );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SET_AUDIO_CONFIG;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIESetAudioConfig extends HPMarshaller
	{
		public MIESetAudioConfig( int key_, int value_ )
		{
			evtType = MediaInvokeEventType.MIET_SET_AUDIO_CONFIG;
			configKey = key_;
			configVal = value_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( configKey );
			pushInt( configVal );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int configKey;
		private int configVal;
	}
	
	// 设置其它配置
	public static MediaInvokeEvent setCommonConfigInfo( int configKey, int configVal )
	{
		// Common config uses the same key and value layout as audio config, distinguished only by
		// the code 305.
		MIESetCommonConfig mie = new MIESetCommonConfig( configKey, configVal );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SET_COMMON_CONFIG;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIESetCommonConfig extends HPMarshaller
	{
		public MIESetCommonConfig( int configKey_, int configVal_ )
		{
			evtType = MediaInvokeEventType.MIET_SET_COMMON_CONFIG;
			configKey = configKey_;
			configVal = configVal_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( configKey );
			pushInt( configVal );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int configKey;
		private int configVal;
	}
	
	// 获取其它配置
	public static MediaInvokeEvent getCommonConfigInfo( int configKey, int defaultVal )
	{
		// A read request that still sends a value: defaultVal travels after the key, so the
		// receiver has something to return when the key is unset.
		MIEGetCommonConfig mie = new MIEGetCommonConfig( configKey, defaultVal );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_GET_COMMON_CONFIG;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIEGetCommonConfig extends HPMarshaller
	{
		public MIEGetCommonConfig( int configKey_, int default_ )
		{
			evtType = MediaInvokeEventType.MIET_GET_COMMON_CONFIG;
			configKey = configKey_;
			defaultVal = default_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( configKey );
			pushInt( defaultVal );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int configKey;
		private int defaultVal;
	}
	
	// 获取其它运行时配置
	public static MediaInvokeEvent getRunningData( int key )
	{
		// Runtime data requests carry only the key. Unlike getCommonConfigInfo they send no
		// default value.
		MIEGetRunningData mie = new MIEGetRunningData( key );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_GET_RUNNING_DATA;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
		
	}
	
	public static class MIEGetRunningData extends HPMarshaller
	{
		public MIEGetRunningData( int key_ )
		{
			evtType = MediaInvokeEventType.MIET_GET_RUNNING_DATA;
			configKey = key_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( configKey );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int configKey;
	}
	
	// /
	// * 网络状态改变通知
	// * @param nNetState <int> 网络状态
	// */
	public static class MIEOnNetworkStateChange extends HPMarshaller
	{
		/**
		 * Carries one int network state after the code 307; the meaning of each state value is not
		 * defined in this class.
		 */
		public MIEOnNetworkStateChange( int nNetState )
		{
			evtType = MediaInvokeEventType.MIET_ON_NETWORK_STATE_CHANGE;
			netState = nNetState;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( netState );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int netState;
	}
	
	public static MediaInvokeEvent onNetworkStateChangeInfo( int nNetState )
	{
		// The factory follows the shared pattern; a null return means the state change was not
		// packaged.
		MIEOnNetworkStateChange mie = new MIEOnNetworkStateChange( nNetState );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_ON_NETWORK_STATE_CHANGE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	// /
	// * 获取proto链接服务器成功
	// * @param wanip <int> 外网ip
	// */
	public static class MIEOnProtoLinkConnected extends HPMarshaller
	{
		/**
		 * The proto link connected payload carries the wan ip as a single int after the code 308.
		 */
		public MIEOnProtoLinkConnected( int wanip )
		{
			evtType = MediaInvokeEventType.MIET_ON_PROTO_LINK_CONNECTED;
			wanIp = wanip;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( wanIp );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int wanIp;
	}
	
	public static MediaInvokeEvent onProtoLinkConnectedInfo( int wanip )
	{
		// The ip int is passed on unchanged, with no conversion of its byte order in this class.
		MIEOnProtoLinkConnected mie = new MIEOnProtoLinkConnected( wanip );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_ON_PROTO_LINK_CONNECTED;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	// /
	// * 获取接入层类型
	// * @param type <int> 接入层类型
	// */
	public static class MIEOnServiceType extends HPMarshaller
	{
		/**
		 * The service type is sent as one int after the code 309.
		 */
		public MIEOnServiceType( int nServiceType )
		{
			evtType = MediaInvokeEventType.MIET_ON_SERVICE_TYPE;
			type = nServiceType;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( type );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int type;
	}
	
	public static MediaInvokeEvent onServiceTypeInfo( int nServiceType )
	{
		// The factory follows the shared pattern; the int argument is stored as type and pushed
		// without a check.
		MIEOnServiceType mie = new MIEOnServiceType( nServiceType );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_ON_SERVICE_TYPE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	// /
	// * 获取服务器链接成功
	// */
	public static MediaInvokeEvent onServiceLinkConnectedInfo()
	{
		// Sent with no payload, so the code 310 alone reports that the service link connected.
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_ON_SERVICE_LINK_CONNECTED;
		return evt;
	}
	
	// /
	// * 通知视频流播放状态
	// * @param nStatus <int> 播放状态
	// */
	public static class MIENotifyPlayStatus extends HPMarshaller
	{
		/**
		 * Play status payload: code 311, group id and stream id as 64-bit values, then the status
		 * as an int.
		 */
		public MIENotifyPlayStatus( long groupId_, long streamId_, int nStatus )
		{
			evtType = MediaInvokeEventType.MIET_NOTIFY_PLAY_STATUS;
			groupId = groupId_;
			streamId = streamId_;
			status = nStatus;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt64( groupId );
			pushInt64( streamId );
			pushInt( status );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private long groupId;
		private long streamId;
		private int status;
	}
	
	public static MediaInvokeEvent notifyPlayStatusInfo( long groupId_, long streamId_, int nStatus )
	{
		// The two longs identify the stream whose status is reported; the status int follows them.
		MIENotifyPlayStatus mie = new MIENotifyPlayStatus( groupId_, streamId_, nStatus );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_NOTIFY_PLAY_STATUS;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	// /
	// * 更新WanIP及运营商类型(更新LBS获取到的外网IP和运营商，设置运营商给cpp)
	// */
	public static class MIEUpdateLbsWanIp extends HPMarshaller
	{
		/**
		 * Carries both the wan ip and the carrier, in that order, after the code 312.
		 */
		public MIEUpdateLbsWanIp( int nWanIp, int nWanIsp )
		{
			evtType = MediaInvokeEventType.MIET_UPDATE_LBS_WANIP;
			this.wanIp = nWanIp;
			this.wanIsp = nWanIsp;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( wanIp );
			pushInt( wanIsp );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int wanIp;
		private int wanIsp;
	}
	
	public static MediaInvokeEvent updateLbsWanIpInfo( int nWanIp, int nWanIsp )
	{
		// Ip and carrier go in one request, so they cannot be updated separately through this
		// factory.
		MIEUpdateLbsWanIp mie = new MIEUpdateLbsWanIp( nWanIp, nWanIsp );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_UPDATE_LBS_WANIP;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	// /
	// * 更新wifi信号强度
	// * @param rssi <int> wifi rssi
	// */
	public static MediaInvokeEvent updateWifiInfo( int rssi )
	{
		// The rssi reading is passed through as an int after the code 314.
		MIEUpdateWifiInfo mie = new MIEUpdateWifiInfo( rssi );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_UPDATE_WIFI_INFO;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEUpdateWifiInfo extends HPMarshaller
	{
		public MIEUpdateWifiInfo( int _rssi )
		{
			evtType = MediaInvokeEventType.MIET_UPDATE_WIFI_INFO;
			rssi = _rssi;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( rssi );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private int rssi;
	}
	
	// /
	// * 打开视频流
	// * @param userGroupId <long> 用户组id
	// * @param streamId <long> 流id
	// */
	public static class MIEOpenStream extends HPMarshaller
	{
		/**
		 * Open stream payload: code 103 followed by the group id and stream id as 64-bit values.
		 */
		public MIEOpenStream( long userGroupId_, long streamId_ )
		{
			evtType = MediaInvokeEventType.MIET_OPEN_STREAM;
			userGroupId = userGroupId_;
			streamId = streamId_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt64( userGroupId );
			pushInt64( streamId );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private long userGroupId;
		private long streamId;
	}
	
	public static MediaInvokeEvent openVideoStreamInfo( long userGroupId_, long streamId_ )
	{
		// The factory follows the shared pattern; both ids are stored and pushed in argument
		// order.
		MIEOpenStream mie = new MIEOpenStream( userGroupId_, streamId_ );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_OPEN_STREAM;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	// /
	// * 关闭视频流
	// * @param userGroupId <long> 用户组id
	// * @param streamId <long> 流id
	// */
	public static class MIECloseStream extends HPMarshaller
	{
		/**
		 * This layout is identical to MIEOpenStream. Only the leading code, 104 instead of 103,
		 * distinguishes close from open.
		 */
		public MIECloseStream( long userGroupId_, long streamId_ )
		{
			evtType = MediaInvokeEventType.MIET_CLOSE_STREAM;
			userGroupId = userGroupId_;
			streamId = streamId_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt64( userGroupId );
			pushInt64( streamId );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private long userGroupId;
		private long streamId;
	}
	
	public static MediaInvokeEvent closeVideoStreamInfo( long userGroupId_, long streamId_ )
	{
		// Passing the same two ids given to openVideoStreamInfo targets the same stream.
		MIECloseStream mie = new MIECloseStream( userGroupId_, streamId_ );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_CLOSE_STREAM;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	// /
	// * 去除视频显示View
	// * @param viewCtx <long> view上下文
	// */
	public static class MIERemoveView extends HPMarshaller
	{
		/**
		 * Remove view carries only the 64-bit view context after the code 102.
		 */
		public MIERemoveView( long viewCtx_ )
		{
			evtType = MediaInvokeEventType.MIET_REMOVE_VIEW;
			viewCtx = viewCtx_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt64( viewCtx );
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private long viewCtx;
	}
	
	public static MediaInvokeEvent removeVideoViewInfo( long viewCtx )
	{
		// Pairs with addVideoViewInfo; both send one context value and differ only in code.
		MIERemoveView mie = new MIERemoveView( viewCtx );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_REMOVE_VIEW;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	// /
	// * 添加视频显示View
	// * @param viewCtx <long> view上下文
	// */
	public static class MIEAddView extends HPMarshaller
	{
		/**
		 * Add view uses the code 101 and the 64-bit view context.
		 */
		public MIEAddView( long viewCtx_ )
		{
			evtType = MediaInvokeEventType.MIET_ADD_VIEW;
			viewCtx = viewCtx_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt64( viewCtx );
			
			return super.marshall();
		}
		
		public final int evtType; // 事件类型
		private long viewCtx;
	}
	
	public static MediaInvokeEvent addVideoViewInfo( long viewCtx )
	{
		// The factory follows the shared pattern; the long view context is pushed as 64 bits.
		MIEAddView mie = new MIEAddView( viewCtx );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_ADD_VIEW;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	// /
	// * 批量设置配置
	// * @param appId <int> appid
	// * @param configs <Map> 配置项
	// */
	public static MediaInvokeEvent setConfigsInfo( int appId, Map< Integer, Integer > configs )
	{
		// Batch configuration: code 328, appId, then the whole map, with Integer keys and Integer
		// values.
		MIESetConfigs mie = new MIESetConfigs( appId, configs );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SET_CONFIGS;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIESetConfigs extends HPMarshaller
	{
		public MIESetConfigs( int _appId, Map< Integer, Integer > _configs )
		{
			evtType = MediaInvokeEventType.MIET_SET_CONFIGS;
			appId = _appId;
			configs = _configs;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( appId );
			// pushMap receives the value class alongside the map. Here it is Integer.class, while
			// MIESetExtraAnchorBroadcastData passes String.class for its second map.
			pushMap( configs, Integer.class );
			return super.marshall();
		}
		
		public final int evtType; // type
		private int appId;
		public Map< Integer, Integer > configs = null;
	}
	
	// /
	// * 更新token
	// * @param token_ <byte[]> token
	// */
	public static MediaInvokeEvent updateTokenInfo( byte[] token_ )
	{
		// The token bytes follow the code 330 via pushBytes32; the array is stored by reference
		// until marshalling.
		MIEUpdateToken mie = new MIEUpdateToken( token_ );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_UPDATE_TOKEN;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEUpdateToken extends HPMarshaller
	{
		public MIEUpdateToken( byte[] _token )
		{
			evtType = MediaInvokeEventType.MIET_UPDATE_TOKEN;
			token = _token;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushBytes32( token );
			return super.marshall();
		}
		
		public final int evtType; // type
		private byte[] token;
	}
	
	// /
	// * 发送聊天文本
	// * @param color <int> color
	// * @param height <int> height
	// * @param text <byte[]> 内容
	// */
	public static MediaInvokeEvent sendChatTextInfo( int color, int height, byte[] text )
	{
		// Chat text sends color and height as ints before the text bytes. Encoding the text into
		// bytes is left to the caller.
		MIESendChatText mie = new MIESendChatText( color, height, text );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SEND_CHAT_TEXT;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIESendChatText extends HPMarshaller
	{
		public MIESendChatText( int _color, int _height, byte[] _text )
		{
			evtType = MediaInvokeEventType.MIET_SEND_CHAT_TEXT;
			color = _color;
			height = _height;
			text = _text;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( color );
			pushInt( height );
			pushBytes32( text );
			return super.marshall();
		}
		
		public final int evtType; // type
		private int color;
		private int height;
		private byte[] text;
	}
	
	public static MediaInvokeEvent setFlvParam( int _appid, int _uid, int _publishId, int _flvId,
			byte[] _url, int _coderate, int _proxyType )
	{
		// The FLV parameters are four ints, the url bytes, then two more ints, all after the code
		// 323.
		MIESetFlvParam mie = new MIESetFlvParam( _appid, _uid, _publishId, _flvId, _url, _coderate,
				_proxyType );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SET_FLV_PARAM;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIESetFlvParam extends HPMarshaller
	{
		public MIESetFlvParam( int _appid, int _uid, int _publishId, int _flvId, byte[] _url,
				int _coderate, int _proxyType )
		{
			evtType = MediaInvokeEventType.MIET_SET_FLV_PARAM;
			appid = _appid;
			uid = _uid;
			publishId = _publishId;
			flvId = _flvId;
			url = _url;
			coderate = _coderate;
			proxyType = _proxyType;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( appid );
			pushInt( uid );
			pushInt( publishId );
			pushInt( flvId );
			// The url is written with pushBytes rather than pushBytes32, which every other byte
			// array in this class uses. The length encoding may therefore differ from the other
			// fields, as HPMarshaller defines it.
			pushBytes( url );
			pushInt( coderate );
			pushInt( proxyType );
			return super.marshall();
		}
		
		public final int evtType; // type
		private int appid;
		private int uid;
		private int publishId;
		private int flvId;
		private byte[] url;
		private int coderate;
		private int proxyType;
	}
	
	// /////////////////// for encoded data begin////////////////////
	public static MediaInvokeEvent startEncodedVideoLive( int _appid, int _encodeType,
			int _roomType, int _videoWidth, int _videoHeight, int _frameRate, int _bitrate )
	{
		// Starting encoded video live sends seven ints after the code 401, in argument order:
		// appid, encode type, room type, width, height, frame rate, bitrate.
		MIEStartEncodedVideoLive mie = new MIEStartEncodedVideoLive( _appid, _encodeType,
				_roomType, _videoWidth, _videoHeight, _frameRate, _bitrate );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_START_ENCODED_VIDEO_LIVE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEStartEncodedVideoLive extends HPMarshaller
	{
		public MIEStartEncodedVideoLive( int _appid, int _encodeType, int _roomType,
				int _videoWidth, int _videoHeight, int _frameRate, int _bitrate )
		{
			evtType = MediaInvokeEventType.MIET_START_ENCODED_VIDEO_LIVE;
			appid = _appid;
			encodeType = _encodeType;
			roomType = _roomType;
			videoWidth = _videoWidth;
			videoHeight = _videoHeight;
			frameRate = _frameRate;
			bitrate = _bitrate;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( appid );
			pushInt( encodeType );
			pushInt( roomType );
			pushInt( videoWidth );
			pushInt( videoHeight );
			pushInt( frameRate );
			pushInt( bitrate );
			return super.marshall();
		}
		
		public final int evtType; // type
		private int appid;
		private int encodeType;
		private int roomType;
		private int videoWidth;
		private int videoHeight;
		private int frameRate;
		private int bitrate;
	}
	
	public static MediaInvokeEvent stopEncodedVideoLive( int _appid )
	{
		// Stopping encoded video carries only the appid after the code 402.
		MIEStopEncodedVideoLive mie = new MIEStopEncodedVideoLive( _appid );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_STOP_ENCODED_VIDEO_LIVE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEStopEncodedVideoLive extends HPMarshaller
	{
		public MIEStopEncodedVideoLive( int _appid )
		{
			evtType = MediaInvokeEventType.MIET_STOP_ENCODED_VIDEO_LIVE;
			appid = _appid;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( appid );
			
			return super.marshall();
		}
		
		public final int evtType; // type
		private int appid;
	}
	
	public static MediaInvokeEvent pushEncodedVideoData( int iFrameType, int iEncodeType, int iPts,
			int iDts, byte[] iData )
	{
		// Encoded video frames go through the same pattern but with a larger buffer.
		MIEPushEncodedVideoData mie = new MIEPushEncodedVideoData( iFrameType, iEncodeType, iPts,
				iDts, iData );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_PUSH_ENCODED_VIDEO_DATA;
		try
		{
			// This is the only factory that builds its MshBuffer with 16384 instead of 4096.
			MshBuffer buffer = new MshBuffer( 16384, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEPushEncodedVideoData extends HPMarshaller
	{
		public MIEPushEncodedVideoData( int _iFrameType, int _iEncodeType, int _iPts, int _iDts,
				byte[] _iData )
		{
			evtType = MediaInvokeEventType.MIET_PUSH_ENCODED_VIDEO_DATA;
			iFrameType = _iFrameType;
			iEncodeType = _iEncodeType;
			iPts = _iPts;
			iDts = _iDts;
			iData = _iData;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( iFrameType );
			pushInt( iEncodeType );
			pushInt( iPts );
			pushInt( iDts );
			// The frame bytes come last, after frame type, encode type, pts and dts. pts and dts
			// are 32-bit ints here, unlike the 64-bit pts in the render notifications.
			pushBytes32( iData );
			
			return super.marshall();
		}
		
		public final int evtType; // type
		private int iFrameType = 0;
		private int iEncodeType = 0;
		private int iPts = 0;
		private int iDts = 0;
		private byte[] iData = null;
	}
	
	public static MediaInvokeEvent startEncodedAudioLive( int _channels, int _sampleRate )
	{
		// Audio start sends channels then sample rate after the code 404.
		MIEStartEncodedAudioLive mie = new MIEStartEncodedAudioLive( _channels, _sampleRate );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_START_ENCODED_AUDIO_LIVE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEStartEncodedAudioLive extends HPMarshaller
	{
		public MIEStartEncodedAudioLive( int _channels, int _sampleRate )
		{
			evtType = MediaInvokeEventType.MIET_START_ENCODED_AUDIO_LIVE;
			channels = _channels;
			sampleRate = _sampleRate;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( channels );
			pushInt( sampleRate );
			return super.marshall();
		}
		
		public final int evtType; // type
		private int channels = 0;
		private int sampleRate = 0;
	}
	
	public static MediaInvokeEvent stopEncodedAudioLive()
	{
		// Audio stop is marshalled with only its code, 405.
		MIEStopEncodedAudioLive mie = new MIEStopEncodedAudioLive();
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_STOP_ENCODED_AUDIO_LIVE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEStopEncodedAudioLive extends HPMarshaller
	{
		public MIEStopEncodedAudioLive()
		{
			evtType = MediaInvokeEventType.MIET_STOP_ENCODED_AUDIO_LIVE;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			
			return super.marshall();
		}
		
		public final int evtType; // type
	}
	
	public static MediaInvokeEvent pushEncodedAudioData( int _iRawCodecId, int _ts, byte[] _data )
	{
		// Encoded audio frames carry codec id and timestamp as ints, then the frame bytes, using
		// the standard 4096 buffer.
		MIEPushEncodedAudioData mie = new MIEPushEncodedAudioData( _iRawCodecId, _ts, _data );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_PUSH_ENCODED_AUDIO_DATA;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEPushEncodedAudioData extends HPMarshaller
	{
		public MIEPushEncodedAudioData( int _iRawCodecId, int _ts, byte[] _data )
		{
			evtType = MediaInvokeEventType.MIET_PUSH_ENCODED_AUDIO_DATA;
			iRawCodecId = _iRawCodecId;
			ts = _ts;
			data = _data;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( iRawCodecId );
			pushInt( ts );
			pushBytes32( data );
			
			return super.marshall();
		}
		
		public final int evtType; // type
		private int iRawCodecId = 0;
		private int ts = 0;
		private byte[] data = null;
	}
	
	public static MediaInvokeEvent pushPcmAudioData( int _ts, int pathNum, byte[] _data,
			int denoiseEnable )
	{
		// PCM data is marshalled in a different order from the arguments; see marshall below.
		MIEPushPcmAudioData mie = new MIEPushPcmAudioData( _ts, pathNum, _data, denoiseEnable );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_PUSH_PCM_AUDIO_DATA;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEPushPcmAudioData extends HPMarshaller
	{
		public MIEPushPcmAudioData( int _ts, int pathNum, byte[] _data, int denoiseEnable )
		{
			evtType = MediaInvokeEventType.MIET_PUSH_PCM_AUDIO_DATA;
			timeStamp = _ts;
			data = _data;
			mPathNum = pathNum;
			mDenoiseEnable = denoiseEnable;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			// The pushes run timestamp, path count, denoise flag, then data. The arguments come in
			// the order ts, pathNum, data, denoiseEnable, so the payload does not follow argument
			// order.
			pushInt( timeStamp );
			pushInt( mPathNum );
			pushInt( mDenoiseEnable );
			pushBytes32( data );
			
			return super.marshall();
		}
		
		public final int evtType; // type
		private int timeStamp = 0;
		private byte[] data = null;
		/**
		 * The initializers of 1 and 0 are always replaced by the constructor arguments.
		 */
		private int mPathNum = 1;
		private int mDenoiseEnable = 0;
	}
	
	public static MediaInvokeEvent getTickCount()
	{
		// The tick count request is marshalled with only its code, 408.
		MIEGetTickCount mie = new MIEGetTickCount();
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_GET_TICK_COUNT;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEGetTickCount extends HPMarshaller
	{
		public MIEGetTickCount()
		{
			evtType = MediaInvokeEventType.MIET_GET_TICK_COUNT;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			
			return super.marshall();
		}
		
		public final int evtType; // type
	}
	
	/**
	 * This variant is not marshalled and leaves the default single byte. getActuallyBitrate sends
	 * the same code with a marshalled payload holding only 409, so the two produce different data
	 * for the same evtType.
	 */
	public static MediaInvokeEvent getActuallyBitrateInfo()
	{
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_GET_ACTUALLY_BITRATE;
		return evt;
	}
    
    /**
     * 获取实际码率
     */
	public static class MIEGetActuallyBitrate extends HPMarshaller
	{
		public MIEGetActuallyBitrate()
		{
			evtType = MediaInvokeEventType.MIET_GET_ACTUALLY_BITRATE;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			
			return super.marshall();
		}

		public final int evtType; // type
	}
    
    public static MediaInvokeEvent getActuallyBitrate()
	{
		// The marshalled bitrate query follows the shared pattern, and its payload is the code
		// alone.
		MIEGetActuallyBitrate mie = new MIEGetActuallyBitrate();
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_GET_ACTUALLY_BITRATE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
    /**
     * 获取实际fps
     */
	public static class MIEGetActuallyFps extends HPMarshaller
	{
		public MIEGetActuallyFps()
		{
			evtType = MediaInvokeEventType.MIET_GET_ACTUALLY_FPS;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );

			return super.marshall();
		}
		
		public final int evtType; // type
	}
    
    public static MediaInvokeEvent getActuallyFps()
	{
		// The marshalled fps query follows the shared pattern, and its payload is the code 410
		// alone.
		MIEGetActuallyFps mie = new MIEGetActuallyFps();
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_GET_ACTUALLY_FPS;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static MediaInvokeEvent pushOuterAudioData( byte[] pcmData_, int mixType_,
			int sampleRate_, int channel_ )
	{
		// Outer audio takes the PCM bytes as its first argument, but marshall writes them last.
		MIEPushOuterAudioData mie = new MIEPushOuterAudioData( pcmData_, mixType_, sampleRate_,
				channel_ );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_PUSH_OUTER_AUDIO_DATA;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEPushOuterAudioData extends HPMarshaller
	{
		public MIEPushOuterAudioData( byte[] data_, int mixType_, int sampleRate_, int channel_ )
		{
			evtType = MediaInvokeEventType.MIET_PUSH_OUTER_AUDIO_DATA;
			data = data_;
			mixType = mixType_;
			sampleRate = sampleRate_;
			channel = channel_;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			// Layout: code 412, mix type, sample rate, channel count, then the PCM bytes.
			pushInt( mixType );
			pushInt( sampleRate );
			pushInt( channel );
			pushBytes32( data );
			
			return super.marshall();
		}
		
		public final int evtType; // type
		private byte[] data = null;
		private int mixType = 0;
		private int sampleRate = 0;
		private int channel = 0;
	}
	
	public static MediaInvokeEvent pushBitrate( int bitRateInKbps )
	{
		// The bitrate in kbps is sent as a single int after the code 413.
		MIEPushBitrate mie = new MIEPushBitrate( bitRateInKbps );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_PUSH_BITRATE;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEPushBitrate extends HPMarshaller
	{
		public MIEPushBitrate( int bitRateInKbps )
		{
			evtType = MediaInvokeEventType.MIET_PUSH_BITRATE;
			mBitRateInKbps = bitRateInKbps;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt( mBitRateInKbps );
			return super.marshall();
		}
		
		public final int evtType; // type
		private int mBitRateInKbps = 0;
	}
	
	public static MediaInvokeEvent SetExtraMetaData( Map< Byte, Integer > datas )
	{
		// Extra metadata uses Byte keys with Integer values and is sent as one map after the code
		// 324.
		MIESetExtraMetaData mie = new MIESetExtraMetaData( datas );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SET_EXTRA_META_DATA;
		
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIESetExtraMetaData extends HPMarshaller
	{
		public MIESetExtraMetaData( Map< Byte, Integer > datas )
		{
			evtType = MediaInvokeEventType.MIET_SET_EXTRA_META_DATA;
			metaDatas = datas;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			// The whole map is pushed at once, with Integer.class naming the value type.
			pushMap( metaDatas, Integer.class );
			return super.marshall();
		}
		
		public final int evtType; // type
		public Map< Byte, Integer > metaDatas = null;
	}
	
	public static MediaInvokeEvent setExtraAnchorBroadcastData( Map< Integer, Integer > iDatas,
			Map< Integer, String > strDatas )
	{
		
		// Anchor broadcast data sends two maps in sequence, integer values first and string values
		// second.
		MIESetExtraAnchorBroadcastData mie = new MIESetExtraAnchorBroadcastData( iDatas, strDatas );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_SET_EXTRA_ANCHOR_BROADCAST_DATA;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIESetExtraAnchorBroadcastData extends HPMarshaller
	{
		public MIESetExtraAnchorBroadcastData( Map< Integer, Integer > iDatas,
				Map< Integer, String > strDatas )
		{
			evtType = MediaInvokeEventType.MIET_SET_EXTRA_ANCHOR_BROADCAST_DATA;
			intDatas = iDatas;
			stringDatas = strDatas;
		}
		
		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			// The map order is fixed as intDatas then stringDatas, each pushed with its own value
			// class.
			pushMap( intDatas, Integer.class );
			pushMap( stringDatas, String.class );
			return super.marshall();
		}
		
		public final int evtType; // type
		public Map< Integer, Integer > intDatas = null;
		public Map< Integer, String > stringDatas = null;
	}
	
	public static MediaInvokeEvent viewPlayEvent( long userGroupId_, long streamId_,
			int playEventType_, long happenTime_ )
	{
		// Play events pass the group and stream ids, an int event type and a 64-bit time, in that
		// order.
		MIEViewPlayEvent mie = new MIEViewPlayEvent( userGroupId_, streamId_, playEventType_,
				happenTime_ );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_VIEW_PLAY_EVENT_NOTIFY;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEViewPlayEvent extends HPMarshaller
	{
		public MIEViewPlayEvent( long userGroupId, long streamId, int playEventType, long happenTime )
		{
			evtType = MediaInvokeEventType.MIET_VIEW_PLAY_EVENT_NOTIFY;
			mUserGroupId = userGroupId;
			mStreamId = streamId;
			mPlayEventType = playEventType;
			mHappenTime = happenTime;
		}

		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			pushInt64( mUserGroupId );
			pushInt64( mStreamId );
			pushInt( mPlayEventType );
			// The happen time goes last as 64 bits, after the int event type.
			pushInt64( mHappenTime );
			return super.marshall();
		}

		public final int evtType; // type
		private long mUserGroupId = 0;
		private long mStreamId = 0;
		private int mPlayEventType = 0;
		private long mHappenTime = 0;
	}
	
	/**
     * 向媒体层回复信令ping响应，携带各层收发时间戳
     */
	public static MediaInvokeEvent media2SignalPingRes( int stamp_, long signalJavaRecvReqStamp_,
			long signalCppRecvSReqtamp_, long signalJavaRecvRspStamp_, long media2SignalPingResStamp_ )
	{
		// The ping response carries one int stamp and four 64-bit stamps gathered at the
		// signalling and media stages.
		MIEMedia2SignalPingRes mie = new MIEMedia2SignalPingRes( stamp_, signalJavaRecvReqStamp_,
				signalCppRecvSReqtamp_, signalJavaRecvRspStamp_, media2SignalPingResStamp_ );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_MEDIA_SIGNAL_PING_RES;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEMedia2SignalPingRes extends HPMarshaller
	{
		public MIEMedia2SignalPingRes( int stamp_, long signalJavaRecvReqStamp_,
				long signalCppRecvSReqtamp_, long signalJavaRecvRspStamp_, long mediaJavaRecvRspStamp_ )
		{
			evtType = MediaInvokeEventType.MIET_MEDIA_SIGNAL_PING_RES;
			mStamp = stamp_;
			mSignalJavaRecvReqStamp = signalJavaRecvReqStamp_;
			mSignalCppRecvSReqtamp = signalCppRecvSReqtamp_;
			mSignalJavaRecvRspStamp = signalJavaRecvRspStamp_;
			// The factory's fifth argument, named media2SignalPingResStamp_, arrives here as
			// mediaJavaRecvRspStamp_ and is stored in mMediaJavaRecvRspStamp.
			mMediaJavaRecvRspStamp = mediaJavaRecvRspStamp_;
		}

		@Override
		public byte[] marshall()
		{
			pushInt( evtType );
			// The int stamp is written first, then the four 64-bit stamps in constructor argument
			// order.
			pushInt( mStamp );
			pushInt64( mSignalJavaRecvReqStamp );
			pushInt64( mSignalCppRecvSReqtamp );
			pushInt64( mSignalJavaRecvRspStamp );
			pushInt64( mMediaJavaRecvRspStamp );
			return super.marshall();
		}

		// type
		public final int evtType;
		private int mStamp = 0;
		private long mSignalJavaRecvReqStamp = 0;
		private long mSignalCppRecvSReqtamp = 0;
		private long mSignalJavaRecvRspStamp = 0;
		private long mMediaJavaRecvRspStamp = 0;

	}
	
	// 通知单帧视频渲染信息
	public static MediaInvokeEvent videoRenderNotify( long userGroupId, long streamId, long pts,
			long renderStamp )
	{
		// Single-frame form of the render notification, with the code 438; videoRenderEvent
		// batches the same fields under 434.
		MIEVideoRenderNotify mie = new MIEVideoRenderNotify( userGroupId, streamId, pts,
				renderStamp );
		MediaInvokeEvent evt = new MediaInvokeEvent();
		evt.evtType = MediaInvokeEventType.MIET_RENDER_NOTIFY;
		try
		{
			MshBuffer buffer = new MshBuffer( 4096, MediaByteBufferPool.get() );
			evt.data = mie.HPmarshall( buffer );
			buffer.freeBuffer();
		}catch( Exception e )
		{
			YCLog.info( "MeidaSdk", "[InvokeEvent] exception, evtType:"
					+ evt.evtType );
			evt = null;
		}
		return evt;
	}
	
	public static class MIEVideoRenderNotify extends HPMarshaller
	{
		public MIEVideoRenderNotify( long userGroupId, long streamId, long pts, long renderStamp )
		{
			evtType = MediaInvokeEventType.MIET_RENDER_NOTIFY;
			mUserGroupId = userGroupId;
			mStreamId = streamId;
			mPts = pts;
			mRenderStamp = renderStamp;
		}

		@Override
		public byte[] marshall()
		{
			// Same four 64-bit values as one record of MIEVideoRenderEvent, but with no count
			// before them.
			pushInt( evtType );
			pushInt64( mUserGroupId );
			pushInt64( mStreamId );
			pushInt64( mPts );
			pushInt64( mRenderStamp );
			return super.marshall();
		}

		public final int evtType; // type
		public long mUserGroupId = 0;
		public long mStreamId = 0;
		public long mPts = 0;
		public long mRenderStamp = 0;
	}
	
}
