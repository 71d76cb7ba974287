/*
 * Plain holders for incoming native messages. ProtoMgrImpl fills one per callback and posts it to
 * the UI thread under the Message id that equals the class's evtType. All fields are public and
 * stay at zero or null until they are filled.
 */
package com.zalvinor.outlet;

public class SigBinFmtEvent {
	
	//各种异步回调事件本地定义; 
	public static class SigBinFmtEventBase {
		/**
		 * Opaque bytes handed back from native code with the message; ProtoMgrImpl leaves this
		 * null for ping results.
		 */
		public byte[] context;	
	};
	
	//广播消息;
	public static class SigBinBroadcastMsg extends SigBinFmtEventBase{
		public static final int evtType=3;//广播消息
		public int svcType = 0;
		public byte[] binPayload = null;
	};
	
	//带确认的广播消息;
	public static class SigBinBroadcastReliableMsg extends SigBinFmtEventBase{
		public static final int evtType=7;//带确认的广播消息
		public int svcType = 0;
		public byte[] binPayload = null;
	};
	
	//单播消息;
	public static class SigBinUnicastMsg extends SigBinFmtEventBase{
		public static final int evtType=4;//单播消息
		public int svcType = 0;
		public int innerUri = 0;
		public byte[] binPayload = null;
	};

	//直接使用servicename发送数据的通知;
	public static class SigBinSrvNameData extends SigBinFmtEventBase{
		public static final int evtType=2;//"发送数据到"服务名;
		public String srvName = null;
		public int innerUri = 0;
		public byte[] binPayload = null;
	};
	
	//用户自定义广播消息;
	public static class UserBroadcastMsg extends SigBinFmtEventBase{		
		public static final int evtType=5;//用户自定义广播消息;
		public long from = 0;
		public int topSid = 0;
		public int subSid = 0;
		public int svcType = 0;
		public byte[] binPayload = null;
	};
	
	//pingSDKWithDataBin回调;
	public static class ProtoPingSdkWithDataBinRes extends SigBinFmtEventBase{
		public static final int evtType=6;//pingSDKWithDataBin回调;
		/**
		 * Example: a javaRecvReqTime of 1000 and a javaRecvResTime of 1050 give a 50 ms round trip
		 * through the native layer.
		 */
		public long javaRecvReqTime = 0;//发送的时间;
		public long javaRecvResTime = 0;//jave端收到回调的时间戳;
		public long cppRecvTime = 0;//cpp端收到回调的时间戳;
		public byte[] binPayload = null;
	}; 
}
