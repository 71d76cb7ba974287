/*
 * Sits between IProtoMgr and the native SDK as a lazily created singleton. Outgoing calls go
 * straight to YYSdk's static natives. Incoming native callbacks arrive through the IYYAPICallback
 * methods, each packed into its SigBinFmtEvent class and posted through YYHandlerMgr to the UI
 * thread under the matching Message id. init must run before any callback can arrive, because it
 * creates the YYSdk that loads the library and holds this object as receiver. deInit shuts the SDK
 * down and releases that object.
 */
package com.zalvinor.protomgr;

import android.content.Context;
import android.util.Log;

import com.zalvinor.base.IYYAPICallback;
import com.zalvinor.jni.YYSdk;
import com.zalvinor.outlet.SDKParam.Message;
import com.zalvinor.outlet.SigBinFmtEvent;

/*
	协议管理器;
*/
public class ProtoMgrImpl implements IYYAPICallback {
	
	private static ProtoMgrImpl mInstance = null;
	/**
	 * Shared YYHandlerMgr singleton; if it is null, every incoming event is dropped.
	 */
	YYHandlerMgr mHandler = null;
	/**
	 * Created by the first init and kept across repeated inits; set back to null by deInit.
	 */
	YYSdk mSdk = null;
	
	private ProtoMgrImpl()
	{
		mHandler = YYHandlerMgr.instance();
	}
	
	public static ProtoMgrImpl instance()
	{
		if(mInstance == null)
			mInstance = new ProtoMgrImpl();
		return mInstance;
	}
		
	/* 初始化通信服务 */
	public void init(Context ctx)
	{
		// The existing YYSdk is reused, so a repeated init does not reload the library but still
		// calls InitSDK again.
		if(mSdk == null){
			mSdk = new YYSdk(this, ctx);
		}
		mSdk.InitSDK();
	}
	
	/* 反初始化 */
	public void deInit(){
		// The static shutdown runs first. Dropping mSdk means the next init builds a new YYSdk
		// whose loaded flag starts false, so the library loader runs again.
		YYSdk.DeInitSDK();
		mSdk = null;
	}

	/* 发送通信请求 */
	public int sendRequest(byte[] data)
	{
		// A static native call that does not use mSdk; it depends only on the library already
		// being loaded.
		return YYSdk.sendRequest(data);
	}
	
	//from jni begin
	public  byte[] getYCTokenHex(byte[] props){
		return YYSdk.getYCTokenHex(props);
	}
	
	public  byte[] getYCTokenBin(byte[] props){		
		return YYSdk.getYCTokenBin(props);
	}
    //from jni end
	
    //begin 应用层事件处理 
	@Override
	public void onEvent(byte[] data) {			
		if(mHandler!=null){   
			// Raw event bytes are wrapped in a one-element array instead of an event object.
			mHandler.notify2UIThreadWithMsgId(Message.messageId,new Object[]{data});
		}
	}

	@Override
	public void onSrvNameData(byte[] context ,String srvName, int innerUri,byte[] binPayload) {
		if(mHandler!=null){   
			Log.i("YCSDK", "ProtoMgrImpl::onSrvNameData: srvName:"+srvName +", innerUri:"+innerUri+", timeTick:"+System.currentTimeMillis());
			SigBinFmtEvent.SigBinSrvNameData msg=new SigBinFmtEvent.SigBinSrvNameData();
			msg.context = context;
			msg.srvName=srvName;
			msg.innerUri=innerUri;
			msg.binPayload=binPayload;
			mHandler.notify2UIThreadWithMsgId(Message.MSG_BIN_FMT_SRVNAME_DATA,msg);
		}
	}

	@Override
	public void onBroadcastMsg(byte[] context ,int svcType, byte[] binPayload) {
		if(mHandler!=null){   
			SigBinFmtEvent.SigBinBroadcastMsg msg=new SigBinFmtEvent.SigBinBroadcastMsg();
			msg.context = context;
			msg.svcType=svcType;
			msg.binPayload=binPayload;
			mHandler.notify2UIThreadWithMsgId(Message.MSG_BIN_FMT_BROADCAST_DATA,msg);
		}
	}
	
	@Override
	public void onBroadcastReliableMsg(byte[] context ,int svcType, byte[] binPayload) {
		if(mHandler!=null){
			SigBinFmtEvent.SigBinBroadcastReliableMsg msg=new SigBinFmtEvent.SigBinBroadcastReliableMsg();
			msg.context = context;
			msg.svcType=svcType;
			msg.binPayload=binPayload;
			mHandler.notify2UIThreadWithMsgId(Message.MSG_BIN_FMT_BROADCAST_RELIABLE_DATA,msg);
		}
	}

	@Override
	public void onUnicastMsg(byte[] context ,int svcType, int innerUri,byte[] binPayload) {
		if(mHandler!=null){
			SigBinFmtEvent.SigBinUnicastMsg msg=new SigBinFmtEvent.SigBinUnicastMsg();
			msg.context = context;
			msg.svcType=svcType;
			msg.innerUri=innerUri;
			msg.binPayload=binPayload;
			mHandler.notify2UIThreadWithMsgId(Message.MSG_BIN_FMT_UNICAST_DATA,msg);
		}
	}

	@Override
	public void onUserBroadcastMsg(byte[] context ,long from, int topSid, int subSid, int svcType, byte[] load) {
		if(mHandler!=null){
			SigBinFmtEvent.UserBroadcastMsg msg=new SigBinFmtEvent.UserBroadcastMsg();
			msg.context = context;
			msg.from = from;
			msg.topSid=topSid;
			msg.subSid=subSid;
			msg.svcType=svcType;
			msg.binPayload=load;
			mHandler.notify2UIThreadWithMsgId(Message.MSG_BIN_FMT_USER_BROADCAST,msg);
		}
	}
	
	@Override
	public void onPingSdkWithDataBinRes(long javaRecvReqTime, long cppRecvTime, byte[] load){
		if(mHandler!=null){
			// The receipt time is taken as soon as the callback arrives, before logging and
			// posting, so the delay to the UI thread is not included.
			long javaRecvResTime = System.currentTimeMillis();
			Log.i("YCSDK", "ProtoMgrImpl::onPingSdkWithDataBinRes: javaRecvReqTime:"+javaRecvReqTime +
					", cppRecvTime:"+cppRecvTime+", javaRecvResTime:"+javaRecvResTime+", data len:"+(load==null?0:load.length));
			// context is not set for ping results and stays null.
			SigBinFmtEvent.ProtoPingSdkWithDataBinRes msg=new SigBinFmtEvent.ProtoPingSdkWithDataBinRes();
			msg.javaRecvReqTime = javaRecvReqTime;
			msg.javaRecvResTime = javaRecvResTime;
			msg.cppRecvTime = cppRecvTime;
			msg.binPayload = load;
			mHandler.notify2UIThreadWithMsgId(Message.MSG_BIN_FMT_PING_SDK_RES, msg);
		}
	}
	//end 应用层事件处理
	
	//from app begin
	public int sendData2SrvName(String dstSrvName, boolean bWrapperRouter, int innerUri, byte[] binPayload)
	{
		return YYSdk.sendData2SrvName(dstSrvName, bWrapperRouter, innerUri, binPayload);
	}
	public int sendUserBroadcastMsg(int destTopSid, int destSubSid, int svcType, byte[] binPayload)
	{
		return YYSdk.sendUserBroadcastMsg(destTopSid, destSubSid, svcType, binPayload);
	}
	
	public int pingSdkWithDataBin(byte[] binPayload)
	{
		// This timestamp goes to the native ping along with the payload. The result callback
		// reports a javaRecvReqTime, and together with the receipt time it gives the round trip.
		long curTime = System.currentTimeMillis();
		Log.i("YCSDK", "ProtoMgrImpl::pingSdkWithDataBin: now:"+ curTime);
		return YYSdk.pingSdkWithDataBin(curTime, binPayload);
	}
	//from app end
}
