package com.zalsaza.live;

/**
 * 监听ChannelSession通道内的事件回调。
 * 
 */
public interface IChannelSessionCallback {
	/**
	 * 媒体回调
	 * @param eventId 事件ID
	 * @param param 事件参数，外界进行解析。
	 */
    public void onMediaEvent(int eventId, byte[] param);
}
