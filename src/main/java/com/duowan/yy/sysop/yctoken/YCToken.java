/*
 * Holds a token's decoded fields: app key, expiry, creation time in seconds, and extension values
 * as raw bytes keyed by name. TokenValidator fills one after parsing, and YCTokenPropertyProvider
 * creates one to carry the app key and expiry into building.
 */
package com.duowan.yy.sysop.yctoken;

import com.duowan.yy.sysop.yctoken.exception.YCTokenException;

import java.util.HashMap;
import java.util.Map;

public class YCToken {
	
	private Map<String,byte[]> prop = new HashMap<String, byte[]>();
	private int appKey;
	private long timestamp;
	private long expireTime;
	private byte[] getDigest;
	
	public YCToken(int appKey,long expireTime) {
		this.appKey = appKey;
		this.expireTime = expireTime;
	}
	
	/**
	 * Throws YCTokenException instead of returning null when the name is absent, so callers must
	 * know which names the token carries.
	 */
	public byte[] fetchExtendPropertyValue(String propName){
		if(!prop.containsKey(propName)){
			throw new YCTokenException("属性不存在");
		}
		return prop.get(propName);
	}
	

	public int getAppKey() {
		return appKey;
	}

	public void setAppKey(int appKey) {
		this.appKey = appKey;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public byte[] getGetDigest() {
		return getDigest;
	}

	public void setGetDigest(byte[] getDigest) {
		this.getDigest = getDigest;
	}

	public Map<String, byte[]> getProp() {
		return prop;
	}

	public void setProp(Map<String, byte[]> prop) {
		this.prop = prop;
	}

}
