package com.zalsaza.live;

/**
 *在观看直播时，可以先播放本地有回音消除的音乐，需要使用本单元。
 * 
 */
public class AudioFilePlayer  {
	/**
	 *当播放结束后，回调函数接口。 本回调函数有可能在C++线程中执行
	 */
	public interface PlayerEndNotify {
		void OnPlayerEnd();
	};

	/**
	 * Static, so the last handle set by any instance receives every end-of-playback event; there
	 * is one slot shared across all players.
	 */
	public static PlayerEndNotify mPlayerEndNotify = null;

	/**
	 *设置一个回调函数，当播放结束后，调用回调函数接口OnPlayerEnd
	 * @param handle 接收到的回调函数
	 */
	public void SetPlayerEndHandle(PlayerEndNotify handle) {
		// Passing null clears the shared slot, after which end events are dropped silently.
		mPlayerEndNotify = handle;
	}

	/**
	 *构造函数
	 */
	public AudioFilePlayer() {
		// The native player is created here, so every other method assumes this call has already
		// run.
		nativeCreateAudioFilePlayer();
	}
	
	/**
	 *打开一个文件播放，注意请不要使用mp3编码
	 * @param FileName 文件路径
	 * @return true 表示文件打开成功；否则文件打开失败。
	 */
	public boolean Open(String FileName) {
		// Returns false when the native side cannot open the file; playback calls after a failed
		// open have no file to act on.
		return nativeOpen(FileName);
	}
	
	/**
	 *  音频播放结束、重新播放音频之前务必调用此接口.
	 *	如果内部处在播放状态，它会停止播放音频。          
	 *	如果重复调用此接口，建议在第一次调用此接口重置所有相关状态变量。 
	 */
	public void Destroy() {
		nativeDestroy();
	}

	/**
	 *开始播放
	 */
	public void Play() {
		nativePlay();
	}

	/**
	 *停止播放
	 */
	public void Stop() {
		nativeStop();
	}

	/**
	 *暂停播放
	 */
	public void Pause() {
		nativePause();
	}

	/**
	 *从“暂停”状态恢复，重新开始播放
	 */
	public void Resume() {
		nativeResume();
	}

	/**
	 *设置当前音乐文件的播放进度
	 * @param targetMS 需要跳到的目标时间，以毫秒为单位
	 */
	public void Seek(long targetMS) {
		nativeSeek(targetMS);
	}

	/**
	 *设置文档播放的起始音量
	 * @param volume 范围0～255， 255为最大音量
	 */
	public void SetPlayerVolume(long volume) {
		// Values are expected in 0 to 255, with 255 as full volume.
		nativeSetPlayerVolume(volume);
	}
	
	/**
	 *设置文件播放到麦克风反馈模式
	 * @param mode 0:文件播放不反馈到麦克风，1：文件播放反馈到麦克风，2：文件播放时进行一定的反馈到麦克风控制
	 */
	public void SetFeedBackToMicMode(long mode) {
		nativeSetFeedBackToMicMode(mode);
	}

	/**
	 *设置音效的均衡器
	 * @param enable true 代表对音效进行均衡器处理；否则代表关闭均衡器
	 */
	public void EnableEqualizer(boolean enable) {
		nativeEnableEqualizer(enable);
	}

	/**
	 *获取当前音频文档的总播放时长
	 * @return 返回播放时长，单位为毫秒
	 */
	public long GetTotalPlayLengthMS() {
		return nativeGetTotalPlayLengthMS();
	}
	
	/**
	 *获取当前音频文档的已播放时长。
	 * @return 返回播放时长，单位为毫秒
	 */
	public long GetCurrentPlayTimeMS() {
		return nativeGetCurrentPlayTimeMS();
	}

	/**
	 * @hide
	 */
	private static void postAudioFilePlayerEvent() {
		// Private and otherwise uncalled, so it is reached only from native code; renaming it or
		// changing its signature breaks that lookup.
		OnAudioFilePlayerEvent();
	}
	
	/**
	 * @hide
	 */
	private static void OnAudioFilePlayerEvent() {
		// May run on a native thread, so the handle must not touch UI directly; the null check
		// lets events arrive before any handle is set.
		if (mPlayerEndNotify != null)
			mPlayerEndNotify.OnPlayerEnd();
	}

	/**
	 * @hide
	 */
	private native void nativeCreateAudioFilePlayer();
	
	/**
	 * @hide
	 */
	private native boolean nativeOpen(String FileName);
	
	/**
	 * @hide
	 */
	private native void nativeDestroy();

	/**
	 * @hide
	 */
	private native void nativePlay();

	/**
	 * @hide
	 */
	private native void nativeStop();

	/**
	 * @hide
	 */
	private native void nativePause();

	/**
	 * @hide
	 */
	private native void nativeResume();

	/**
	 * @hide
	 */
	private native void nativeSeek(long targetMS);

	/**
	 * @hide
	 */
	private native void nativeEnableEqualizer(boolean enable);

	/**
	 * @hide
	 */
	private native void nativeSetPlayerVolume(long volume);
	
	/**
	 * @hide
	 */
	private native void nativeSetFeedBackToMicMode(long mode);

	/**
	 * @hide
	 */
	private native long nativeGetTotalPlayLengthMS();
	
	/**
	 * @hide
	 */
	private native long nativeGetCurrentPlayTimeMS();
}
