package com.zalsaza.live;

import com.zalsaza.live.yyproto.ProtoPacket;

/**
 * Native底层向应用层发送事件的基类。
 * 
 */
public class MediaBaseEvent  extends ProtoPacket  {

	 /**  当前发送事件的类型值。 */
	 public int mEvtType;
	 
	/**
	 * 获得当前事件的类型值。
	 * @return 返回事件类型值。
	 */
	 public int eventType() {
		return mEvtType;
	  }

	/**  解析一帧事件，在本方法中解析返回事件类型。
	 * @param buf 底层发送的原始事件数据缓存。
	 */
	 @Override
	 public void unmarshall(byte[] buf) {
		super.unmarshall(buf);
		// The event type comes right after the base packet fields; subclasses read their own
		// fields after this.
		mEvtType = popInt();
	 }
}
