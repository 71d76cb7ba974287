/*
 * Bridges Java and the native "mainframe" library. The constructor loads the library, and the
 * native methods at the bottom initialise the SDK and send requests. The instance methods marked
 * "from jni" are entry points the native side calls. Each hands its arguments to the
 * IYYAPICallback supplied at construction, reordered to match that interface's parameter list.
 */
package com.zalvinor.jni;

import android.content.Context;

import com.privonix.platform.PlatformManager;
import com.zalvinor.base.IYYAPICallback;
import com.zalvinor.outlet.IProtoMgr;
import com.yy.androidlib.util.sdk.LibraryLoader;

public class YYSdk{ 
	private IYYAPICallback mApi=null;
	/**
	 * This flag belongs to the instance, so it only prevents a second load through the same
	 * object; a new YYSdk loads again.
	 */
	private boolean loaded = false;
	
	public YYSdk(IYYAPICallback api,Context ctx){
		mApi = api;
		loadLibrary(ctx);
	}

	private synchronized void loadLibrary(Context ctx) {
		if (loaded) {
			return;
		}
		loaded = true;
		LibraryLoader.loadLibrary(ctx, "mainframe");
	}
	
	//from jni begin
	public void onEvent(byte[] data){
		// An event that arrives with no receiver set is dropped.
		if(mApi!=null){
			mApi.onEvent(data);
		}
	}
	
	public void onSrvNameData(String srvName, byte[]context ,int innerUri, byte[] binPayload){
		// Native code passes srvName first, but the interface expects context first, so the order
		// is swapped here.
		mApi.onSrvNameData(context,srvName, innerUri,binPayload);
	}
	
	public void onBroadcastMsg(byte[] context ,int svcType, byte[] binPayload){
		mApi.onBroadcastMsg(context,svcType, binPayload);
	}

	public void onUnicastMsg(byte[] context ,int svcType, int innerUri, byte[] binPayload){
		mApi.onUnicastMsg(context,svcType, innerUri,binPayload);
	}
	
	public void onUserBroadcastMsg(byte[] context ,long from, int topSid, int subSid, int svcType, byte[] load){
		mApi.onUserBroadcastMsg(context,from, topSid, subSid, svcType, load);
	}

	public void onBroadcastReliableMsg(byte[] context,int svcType, byte[] binPayload) {
		mApi.onBroadcastReliableMsg(context,svcType, binPayload);
	}
	
	public void onPingSdkWithDataBinRes(long javaRecvReqTime, long cppRecvTime, byte[] load){
		mApi.onPingSdkWithDataBinRes(javaRecvReqTime, cppRecvTime, load);
	}
 
	public byte[] getPackageName(){
		String packageName = "";
		Context ctx= IProtoMgr.getAppContext(); 
		if(ctx!=null){
			packageName = ctx.getPackageName();
		}
		// Returns the app package name as bytes in the platform default charset, or an empty array
		// when IProtoMgr has no context yet.
		return packageName!=null?packageName.getBytes():"".getBytes();
	}
	
	public byte[] updateAppStatus(){
	    // The returned array carries no data; only the PlatformManager side effect matters.
	    PlatformManager.updateAppStatus();
	    return "".getBytes();
	}
	
	//from jni end
	public native void InitSDK();
	public static native int sendRequest(byte[] data);
	public static native void  DeInitSDK();
	public static native byte[] getYCTokenHex(byte[] props);
	public static native byte[] getYCTokenBin(byte[] props); 
	public static native int sendData2SrvName(String dstSrvName, boolean bWrapperRouter, int innerUri, byte[] binPayload);
	public static native int sendUserBroadcastMsg(int destTopSid, int destSubSid, int svcType, byte[] binPayload);
	public static native int pingSdkWithDataBin(long curTime, byte[] binPayload);

}
