/*
 * Singleton that links the app to the native media libraries. The static block loads the libraries
 * when the class loads. initialize stores the context, passes it to the native audio device layer,
 * starts a TaskQueue, finds the native library directory and calls InitMediaLibrary, whose
 * returned context counts as success when above zero. The native side then calls the private
 * methods logText, putToQueue, putToExecutor, cancelTask and getNetworkType, which forward to
 * YCLog, the TaskQueue and NetworkUtils. getChannelSession depends on the context set by
 * initialize. uninitialize clears the native library and every stored field, so initialize can run
 * again.
 */
package com.zalsaza.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.zalsaza.live.utils.HwCodecConfig;
import com.zalsaza.live.utils.NetworkUtils;
import com.zalsaza.live.utils.TaskQueue;
import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.OMXDecoder;
import com.zalsaza.live.video.glutils.tools.GLVersionUtils;
import com.zalsaza.live.video.harddecode.H264DecRender;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 媒体SDK初始化及native层回调接口类。
 * 
 */
public class MediaInterface {
	  /**
	   * Created on the first call to getInstance; every later call returns this same object.
	   */
	  private static MediaInterface sInterfaceInstance = null;
	  /**
	   * Value above zero means InitMediaLibrary succeeded; initialize, isLibraryLoaded and
	   * uninitialize all test or reset it.
	   */
	  private long mMediaInterfaceCtx = 0;//保存JNI底层的接口地址。
	  private String mMedialibraryPath = null; //保存当前SDK.so库保存的路径。
	  private Context mContext = null;   //保存当前applicationContext。
	  private ChannelSession mChannelSession = null;
	  /**
	   * Exists only between initialize and uninitialize; native scheduling callbacks made outside
	   * that span are logged and dropped.
	   */
	  private TaskQueue mTaskQueue = null;
	  /**
	   * Native log levels that logText maps onto YCLog calls.
	   */
	  static final int kLogTrace = 0;
	  static final int kLogDebug = 1;
	  static final int kLogInfo = 2;
	  static final int kLogWarning = 3;
	  static final int kLogError = 4;
	  static final int kLogAssert = 5;
	  static final String  TAG="ZalsaZaLive";
	  
	  static {
		  // Load order matters: each library must come after the ones it links against, with
		  // ZalsaZaLive last.
		  System.loadLibrary("audioengine");
		  System.loadLibrary("ffmpeg-neon");
		  System.loadLibrary("mediatrans");
		  System.loadLibrary("ZalsaZaLive");
	  }
	  
	  /**
	   * native层调用
	   * Log输出
	   * @param level	log打印级别
	   * @param module 	模块编码
	   * @param text log 内容
	   */
	  private void logText(int level,int module,String text)
	  {
		  // kLogAssert is logged at error level; a level outside 0 to 5 is dropped without output.
		  switch(level)
		  {
		  case kLogTrace:
			  YCLog.verbose(TAG,"[module:%d] V: %s",module,text);
			  break;
		  case kLogDebug:
			  YCLog.debug(TAG, "[module:%d] D: %s",module,text);
			  break;
		  case kLogInfo:
			  YCLog.info(TAG,"[module:%d] I: %s",module,text);
			  break;
		  case kLogWarning:
			  YCLog.warn(TAG,"[module:%d] W: %s",module,text);
			  break;
		  case kLogError:
			  YCLog.error(TAG,"[module:%d] E: %s",module,text);
			  break;
		  case kLogAssert:
			  YCLog.error(TAG,"[module:%d] E: %s",module,text);
			  break;
			default:
		  }
	  }

  
	  /**
	   * 来自native层调用，放入延迟队列。
	   * @param id
	   * @param userdata
	   * @param identifier
	   * @param DelayInMs
	   * @param pri
	   */
	  private void putToQueue(long id,int userdata,int identifier,int DelayInMs,int pri)
	  {
		  if(mTaskQueue!=null)
		  {
			  // The argument order changes here: TaskQueue takes the priority before the delay,
			  // while the native signature passes the delay first.
			  mTaskQueue.putToQueue(id,userdata,identifier,pri,DelayInMs);
		  }else{
			  YCLog.info(this,"[failed] failed to call MediaInterface.putToQueue");
		  }
	  }
	  
	  /**
	   * 来自native层调用，放入运行队列。
	   * @param id
	   * @param userdata
	   * @param identifier
	   * @param pri
	   */
	  private void putToExecutor(long id,int userdata,int identifier,int pri)
	  {
		  if(mTaskQueue!=null)
		  {
			  mTaskQueue.putToExecutor(id,userdata,identifier,pri);
		  }else{
			  YCLog.info(this,"[failed] failed to call MediaInterface.putToExecutor");
		  }
	  }
	 
	  /**
	   * 来自native层调用，从任务队列中取消任务
	   * @param userdata
	   */
	  private void cancelTask(long userdata)
	  {
		  if(mTaskQueue!=null)
		  {
			  mTaskQueue.cancelTask(userdata);
		  }else{
			  YCLog.info(this,"[failed] failed to call MediaInterface.cancelTask");
		  }
	  }
	 
	  /**
	   * 这里预留，native调用，请求获得当前网络类型
	   * @return 当前网络类型
	   */
	  private int getNetworkType()
	  {
		  // Reads mContext, so the result depends on initialize having already stored a context.
		  return NetworkUtils.getMyNetworkType(mContext);
	  }

	  private MediaInterface() {
		  
	  }
	  /**
	   * 获取MediaInterface单例对象。
	   * @return
	   */
	  public static MediaInterface getInstance() {
		    // The instance is created lazily with no locking.
		    if (sInterfaceInstance == null)
		    	sInterfaceInstance = new MediaInterface();
		    return sInterfaceInstance;
		  }
	 
	  public static int getSdkVersion()
	  {
		  return GetSdkVersion();
	  }
	  /**
	    * 获得ChannelSession接口。
	    * 通过该接口可以创建新的频道，并可以在对应频道创建音视频输入输出设备。  
	    * @param callerThreadHandler 回调线程的消息队列，通常传入当前所在线程的Looper的handler。
	    *  需要SDK使用者传进handler的原因，在于SDK内部没有任何UI操作，目的是将UI操作完全交给上层。
	    * @return 返回的ChannelSession接口。
	    */
	  public  ChannelSession getChannelSession(Handler callerThreadHandler)
	  {
		  if(mChannelSession==null)
		  {
			  // The handler is used only when the session is first created; later calls return the
			  // same session and ignore the handler passed in.
			  mChannelSession = new ChannelSession(callerThreadHandler);
			  // These helpers use mContext, so initialize must run before the first
			  // getChannelSession.
			  GLVersionUtils.holdGLVersion(mContext);
			  HwCodecConfig.HoldChannelSession(mChannelSession);
			  HwCodecConfig hc=new HwCodecConfig();
			  hc.AsyncLoad(mContext);
			  // The engine's hardware H.264 decoding reaches the remote views through this agent.
			  OMXDecoder.setAgent(new H264DecRender());
		  }
		  return mChannelSession;
	  }
	  
	/**
	 * 动态库加载后，返回标志位
	 * @return true：表示动态库已经加载成功，false表示当时为加载。
	 */
	public static boolean isLibraryLoaded()
	{
		// A positive native context means the libraries loaded and initialized, as initialize takes it.
		return (sInterfaceInstance!=null)&&(sInterfaceInstance.mMediaInterfaceCtx>0);		
	}
	  

  /**
   * 初始化SDK信息
   */
  @SuppressLint("UseSparseArrays")
public boolean initialize(Context context, byte[] logPath)
  {
	  // A second initialize is a no-op returning the first native init's result.
	  if (mContext != null) {
		  YCLog.info(this,"mediainterface init mContext no null");
		  return (mMediaInterfaceCtx > 0);
	  }

	  // The context is stored first so that a repeated call takes the early return above.
	  mContext = context;
	  /** 向native音频设备层传入context */
      NativeSetAndroidAudioDeviceObjects(mContext);
      YCLog.debug(this,"InitTaskQueue");
	  // The queue is started before the native library is initialized, so a native callback into
	  // putToQueue or putToExecutor from then on finds a running queue.
	  mTaskQueue = new TaskQueue();
	  mTaskQueue.startQueue();
	  String libraryPath = GetLibraryPath();
		if (libraryPath == null) {
			YCLog.info(this, "Library path is null");
		} else {
			YCLog.info(this, "Library path: %s", libraryPath);
		}
		// If this fails, mContext stays set, so a later initialize returns false at once and does
		// not retry until uninitialize clears the context.
		tryInitMediaLibrary(Build.VERSION.SDK_INT, libraryPath, logPath);
		if (mMediaInterfaceCtx <= 0) {
			YCLog.error(this, "Init media library failed.");
		}
		return (mMediaInterfaceCtx > 0);
	}
	  
	/**
	 * 释放底层C++库资源。
	 * @return true表示注销底SO库成功，false表示SO库根本未初始化。
	 */
	public boolean uninitialize()
	{
	  // The native teardown runs first, and only afterwards is the native audio layer's context
	  // set to null.
	  int result = DeinitMediaLibrary();
	  NativeSetAndroidAudioDeviceObjects(null);
	  if (result < 0) {
		  YCLog.error(this, "Deinit media library failed.");
	  }
	  // Clearing mContext and the session lets a later initialize run in full and makes
	  // getChannelSession build a new session.
	  mMediaInterfaceCtx = 0;
	  mContext = null;
	  mChannelSession = null;
	  if(mTaskQueue!=null)
	  {
		  mTaskQueue.release();
		  mTaskQueue=null;
	  }
	  // Only a native result of exactly 0 counts as success; a negative result is also logged.
	  return (result == 0);
	}
  
	/**
	  * 尝试进行so库初始化操作
	  * @param PlatformVersion
	  * @param libraryPath
	 * @param logPath 
	  */
	public void tryInitMediaLibrary(int PlatformVersion, String libraryPath, byte[] logPath) {
		try {
			if (libraryPath == null) {
				this.mMediaInterfaceCtx = InitMediaLibrary(PlatformVersion, null, logPath);
			}else{
				// The path is converted to bytes with the platform's default charset; an exception
				// thrown by the native call leaves the context at 0.
				this.mMediaInterfaceCtx = InitMediaLibrary(PlatformVersion, libraryPath.getBytes(), logPath);
			}
		} catch (Exception e) {
			mMediaInterfaceCtx = 0;
			YCLog.error(this, "InitMediaLibrary failed!");
		}
	}
	  
	/**
	 *当应用程序进入前台，需要调用此函数。
	 */
	public void handleAppForegroundEvent()
	{
		 HandleAppBecomeForeground();
	}
	  
	/**
	 * APP从前台进入后台需要调用此函数。
	 */
	public void handleAppBackgroundEvent()
	{
		HandleAppGotoBackground();
	}
	  
	/**
	 * 获得当前SIM卡的用户识别位IMSI
	 */
	public long getImsi()
	{
		return NetworkUtils.getImsi(mContext);
	}
	
 /**
  * 获取存放native c++层动态库(*.so)的安装路径。 
  */
 private  String GetLibraryPath() {
    // Prefers the package's nativeLibraryDir and falls back to a "lib" folder beside the files
    // directory; null is returned only if neither path exists.
    YCLog.debug(this, "PLATFORM_VERSION = %d", Build.VERSION.SDK_INT);
    String libDir = null;
    String nativeLibDir = getNativeLibDir();
    if (isValidLibDir(nativeLibDir)) {
      libDir = nativeLibDir;
    } 
    else {
      String globalLibDir = getGlobalLibDir();
      if (isValidLibDir(globalLibDir)) {
        libDir = globalLibDir;
      } else {
        YCLog.error(this, "Failed to find lib dir.");
      }
    }
    // Adds a trailing separator, so ".../lib" becomes ".../lib/", letting callers append file
    // names directly.
    if ((libDir != null) && (!libDir.endsWith(File.separator))) {
      libDir = libDir + File.separator;
    }
    return libDir;
  }
  
 /**
  * 获取当前应用运行下的jnilib上级目录。
  * @return jnilib上级目录。
  */
	private  String getNativeLibDir() {
		String javaLibPath = null;
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			// The field is read through reflection; any failure is logged and the method returns
			// null, which sends GetLibraryPath to the fallback.
			Field f = ApplicationInfo.class.getField("nativeLibraryDir");
			javaLibPath = (String) f.get(pInfo.applicationInfo);
		}
		catch (Exception ex) {
			YCLog.error(this, "Cant get field for native lib dir", ex);
		}
    return javaLibPath;
  }
  
/**
 * 判断jniLib库目录是否存在。
 * @param libDirPath jniLib库安装的根录。
 * @return true 表示该目录存在。
 */
private  boolean isValidLibDir(String libDirPath) {
	   if(libDirPath==null)
	   {
		   return false;
	   }
	    File libDir = new File(libDirPath);
	    // Checks only that the path exists, not that it is a directory.
	    if (libDir.exists()) {
	      return true;
	    }
	    return false;
  }
	  
/**
 * 获得应用数据目录下的lib目录路径
 * @return 返回lib目录路径
 */
	private String getGlobalLibDir() {
		String globalLibDir = null;
		if (mContext != null) {
			File  filesDir=mContext.getFilesDir();
			if(filesDir==null)
			{
				YCLog.error(this, "in getGlobalLibDir dir for context is null");
			}else{
				try{
				    // Builds the path as the parent of the app's files directory plus "lib".
				    File libDir = new File(filesDir.getParent(), "lib");
				    globalLibDir = libDir.getAbsolutePath();
				}catch(Exception e)
				{
					YCLog.error(this,"Failed to new File in getGlobalLibDir.");
				}
			}
		}
		return globalLibDir;
	}
	
	/**
	 * Gets the local network IP address. Supports Wifi only.
	 * @param networktype	1 means WIFI ,  0 means GPRS(NOT SUPPORTED YET)
	 * @return The local network IP address packed into an int, -1 on failure.
	 */
	public synchronized int getLocalAddress(int networktype){

		int ipAddress=-1;
		try{
			// On a Wi-Fi network with networktype 1, the address comes from WifiManager. On a
			// mobile network the method returns -1 at once without scanning. In every other case
			// it scans the network interfaces.
			ConnectivityManager mcm=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mActiveNetInfo=mcm.getActiveNetworkInfo();

			if(mActiveNetInfo!=null){

				if((mActiveNetInfo.getType()==ConnectivityManager.TYPE_WIFI) && (networktype==1)){
					WifiManager myWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
					WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
					ipAddress = myWifiInfo.getIpAddress();
				}
				else if(mActiveNetInfo.getType()==ConnectivityManager.TYPE_MOBILE){
					// The early return skips the interface scan, so on a mobile network the result
					// is always -1.
					YCLog.error(this, "Not Support yet");
					return ipAddress;
				}
			}

			// 0 (Wi-Fi gave no address) and -1 (Wi-Fi not used) mean not found: the scan carries on.
			if(ipAddress==0 || ipAddress==-1){
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
		            {

		                NetworkInterface intf = en.nextElement();
		              
		                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();)
		                {
		                    InetAddress inetAddress = enumIpAddr.nextElement();
		                  
		                    // The inner loop takes the first non-loopback IPv4 address of the
		                    // interface.
		                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
		                    {
		                    	ipAddress = packAddress(inetAddress.getAddress());
		                        
		                    
		                        break;

		                    }
		                }
		                // The scan stops at the first interface that yields an address.
		                if(ipAddress!=0 && ipAddress!=-1){
		                	break;
		                }

		            }
			}
		}
		catch(Exception ex){
			// The exception is printed, and whatever value ipAddress held at that point is
			// returned.
			ex.printStackTrace();
		}
		return ipAddress;
	}
	
	/**
	 * Packs four bytes with the first byte in the highest bits; for example, {1,2,3,4} becomes
	 * 0x01020304 = 16909060.
	 */
	private int packAddress(byte[] raw) {
        int address = 0;
       
        for (int i = 0; i < 4; i++) {
            address <<= 8;
            // The & 0xff prevents sign extension; without it a byte such as (byte)0xC0 would widen
            // to 0xFFFFFFC0 and overwrite the bits already packed.
            address |= raw[i] & 0xff;
        }

        return address;
    }
	
	/**
	 * Returns a Wi-Fi signal level from 0 to 4, computed from the RSSI into 5 buckets. It returns
	 * -1 when the active network is not Wi-Fi, when networktype is not 1, when there is no active
	 * network, or when an exception occurs.
	 */
	public synchronized int getSignalLevel(int networktype){
		 int level = -1;
		 try{
				ConnectivityManager mcm=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mActiveNetInfo=mcm.getActiveNetworkInfo();

				if(mActiveNetInfo!=null){
					if((mActiveNetInfo.getType()==ConnectivityManager.TYPE_WIFI) && (networktype==1)){
						WifiManager myWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
						level=WifiManager.calculateSignalLevel(myWifiInfo.getRssi(),5);
						YCLog.debug(this,"getSignalLevel %d",level);
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}

	       return level;
	}
 

	/**
	 * Called with the context in initialize and with null in uninitialize.
	 */
	private native boolean NativeSetAndroidAudioDeviceObjects(Context context);
	
	private static  native int GetSdkVersion();
	/**
	 * 注销内部资源。
	 * @return 0表示注销成功，其他值表示注销失败。
	 */
	private native int DeinitMediaLibrary();
	
/**
 * 初始化内部资源。 
 * @param PlatformVersion 当前平台的系统版本。
 * @param libraryPath 当前程序数据保存路径。
 * @param logPath 日志路径
 * @return 大于0表示表示初始化成功，否则失败。
 */
  private native long InitMediaLibrary(int PlatformVersion, byte[] libraryPath, byte[] logPath);
  
  /**
   * The Java callers ignore the returned status.
   */
  private native int HandleAppBecomeForeground();
  
  private native int HandleAppGotoBackground();


}
