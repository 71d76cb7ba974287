/*
 * Public entry point to the protocol layer, kept as a lazily created singleton. init stores the
 * app context, configures PlatformManager, starts ProtoMgrImpl (which loads and initialises the
 * native SDK) and then sends a login request. The send, broadcast, ping and token methods forward
 * to ProtoMgrImpl. When it is null, as after deInit, they return REQ_FAILED or empty bytes
 * instead. Watchers are registered with the shared YYHandlerMgr, which delivers incoming events.
 */
package com.zalvinor.outlet;

import android.content.Context;
import android.util.Log;

import com.privonix.SDKParam.SDKParam.AppInfo;
import com.privonix.SDKParam.SDKParam.LoginInfo;
import com.privonix.platform.PlatformManager;
import com.privonix.protocol.ProtoReq;
import com.zalvinor.base.YYHandler;
import com.zalvinor.protomgr.ProtoMgrImpl;
import com.zalvinor.protomgr.YYHandlerMgr;

/*
	协议管理器;
*/
public class IProtoMgr {
	
	private static IProtoMgr mInstance = null;
	private YYHandlerMgr mHandler = null;
	private PlatformManager mPlat = null;
	private ProtoMgrImpl mProtoMgrImpl=null;
	
	private IProtoMgr(){
		mHandler = YYHandlerMgr.instance();
		mProtoMgrImpl = ProtoMgrImpl.instance();
		mPlat = new PlatformManager();
	}
	
	public static IProtoMgr instance(){
		if(mInstance == null){
			mInstance = new IProtoMgr();
		}
		return mInstance;
	}
	
	/**
	 * Static so that YYSdk can read it through getAppContext; it stays null until init runs with a
	 * non-null appInfo.
	 */
	private static Context mContext=null;
	/* 初始化通信服务; */
	public void init(Context ctx, AppInfo appInfo,LoginInfo loginInfo){
		// Without appInfo nothing is initialised, not even the stored context.
		if(null!=appInfo){
			mContext = ctx;
			PlatformManager.setAppId(appInfo.appKey);
			PlatformManager.setContext(mContext);
			// Fetched again because deInit sets this field to null.
			mProtoMgrImpl = ProtoMgrImpl.instance();
			mProtoMgrImpl.init(ctx);
			mPlat.init(ctx, appInfo);
			// Login goes last, after the impl is initialised; the result of its send is not
			// checked.
			login(loginInfo);
		}
	}
	
	/* 反初始化; */
	public void deInit(){
		// After deInit, until init runs again, every forwarding method returns its default (-1 or
		// empty bytes) because the impl is null.
		if(mProtoMgrImpl!=null){
		   mProtoMgrImpl.deInit();
		   mProtoMgrImpl=null;
		}
	}
	
	/* 监听通信事件; */
	public void addHandlerWatcher(YYHandler handler){
		if(mHandler!=null){
			mHandler.add(handler);
		}
	}
	
	/* 反注响应通信事件的业务对象; */
	public void removeHandlerWatcher(YYHandler handler){
		if(mHandler!=null){
			mHandler.remove(handler);
		}
	}
	
	/* 发送通信请求; */
	public int sendRequest(byte[] data){
		return (null==mProtoMgrImpl)?SDKParam.RequestRes.REQ_FAILED:mProtoMgrImpl.sendRequest(data);
	}
	
	/* 1）.应用处于前后台状态改变时，通知java层; */
	public void sendAppStatus(boolean isForground){
		if(null!=mPlat){
		    mPlat.sendAppStatus(isForground);
		}
	}

	/* 2）.查询应用是否处于前后台; */
	public boolean isForeGround(Context ctx){
		return (null==mPlat)?false:mPlat.isForeGround(ctx);
	}
	
	//via srvname begin
	public int sendData2SrvName(String dstSrvName, boolean bWrapperRouter, int innerUri, byte[] binPayload){
		// A null service name, a null or empty payload, or a missing impl returns REQ_FAILED (-1)
		// before any native call; innerUri and bWrapperRouter are passed through unchecked.
		return ( dstSrvName==null || binPayload==null || binPayload.length<=0 || mProtoMgrImpl==null)? SDKParam.RequestRes.REQ_FAILED :mProtoMgrImpl.sendData2SrvName(dstSrvName, bWrapperRouter, innerUri, binPayload);
	}
	//via srvname end
	
	// broadcast begin
	public int sendUserBroadcastMsg(int destTopSid, int destSubSid, int svcType, byte[] binPayload) {
		return (null==mProtoMgrImpl)?SDKParam.RequestRes.REQ_FAILED : mProtoMgrImpl.sendUserBroadcastMsg(destTopSid, destSubSid, svcType, binPayload);
	}
	// broadcast end
	
	//ping begin
	public int pingSdkWithDataBin(byte[] binPayload)
	{
		return (null==mProtoMgrImpl)?SDKParam.RequestRes.REQ_FAILED : mProtoMgrImpl.pingSdkWithDataBin(binPayload);
	}
	//ping end
	
	//from jni begin
	public static Context getAppContext(){
		// Null before the first successful init; deInit does not clear it.
		return mContext;
	}
	
	public  byte[] getYCTokenHex(byte[] props){
		return (null==mProtoMgrImpl)?"".getBytes() : mProtoMgrImpl.getYCTokenHex(props);
	}
	
	public  byte[] getYCTokenBin(byte[] props){
		return (null==mProtoMgrImpl)?"".getBytes() : mProtoMgrImpl.getYCTokenBin(props);
	}
    //from jni end
	
	private void login(LoginInfo info){		
		// A null info skips login silently; the log records only the account and the login type.
		if(null!=info){
			 ProtoReq.LoginReq req=new ProtoReq.LoginReq(info.account,info.passwd,info.token,info.loginType);
             sendRequest(req.getBytes());
             Log.i("YCSdk", "IProtoMgr::login: account="+info.account+", type:"+info.loginType);
		}
	}
}
