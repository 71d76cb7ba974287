/*
 * Callbacks for messages and events coming up from the native SDK; YYSdk forwards each native call
 * to one of these, and ProtoMgrImpl implements them.
 */
package com.zalvinor.base;

//YYsdk的回调接口
public  interface IYYAPICallback {
	
	void onUnicastMsg(byte[] context,int svcType, int innerUri,byte[] binPayload);
	void onBroadcastMsg(byte[] context,int svcType, byte[] binPayload);
	void onSrvNameData(byte[] context,String srvName, int  innerUri, byte[] binPayload);
	void onUserBroadcastMsg(byte[] context,long from, int topSid, int subSid, int  svcType, byte[] load);
	void onEvent(byte[] data);
	void onBroadcastReliableMsg(byte[] context, int svcType, byte[] binPayload);
	void onPingSdkWithDataBinRes(long javaRecvReqTime, long cppRecvTime, byte[] load);
}
