/*
 * Constants shared across the SDK: result codes returned by the send methods, and the message ids
 * under which ProtoMgrImpl posts incoming events.
 */
package com.zalvinor.outlet;

public class SDKParam {
	/*
	结果处理
	*/
	public static  class RequestRes
	{
		public static final int REQ_FAILED=-1;
	    public static final int REQ_SUCCESS=0;
	    public static final int REQ_TOO_QUICK=1;
	};
	
	public static class Message{		
		/**
		 * Id for raw onEvent data, which is posted without an event object.
		 */
		public static final int messageId=1;
		//二进制业务类消息类型; 
		public static final int MSG_BIN_FMT_SRVNAME_DATA=2;//数据请求;
		public static final int MSG_BIN_FMT_BROADCAST_DATA=3;//广播消息;
		public static final int MSG_BIN_FMT_UNICAST_DATA=4;//单播消息;
		public static final int MSG_BIN_FMT_USER_BROADCAST=5;//用户自定义广播消息;
		public static final int MSG_BIN_FMT_PING_SDK_RES=6;//pingSdkWithDataBin返回结果;
		public static final int MSG_BIN_FMT_BROADCAST_RELIABLE_DATA=7;
	}
}
