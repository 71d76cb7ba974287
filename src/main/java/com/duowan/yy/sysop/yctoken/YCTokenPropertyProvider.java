/*
 * Collects the app key, the expiry and a list of extension properties that YCTokenBuilder turns
 * into a token. Each addTokenExtendProperty overload wraps its value in an ExtendProperty and
 * returns this, so calls can be chained. The list keeps insertion order, which is the order the
 * properties are written into the token.
 */
package com.duowan.yy.sysop.yctoken;

import com.duowan.yy.sysop.yctoken.model.ExtendProperty;

import java.util.ArrayList;
import java.util.List;

import org.joou.UByte;
import org.joou.UInteger;
import org.joou.ULong;
import org.joou.UShort;

public class YCTokenPropertyProvider {
    
	private YCToken token;
	
	/**
	 * Duplicate names are kept here. When the token is decoded, the last value written for a name
	 * replaces earlier ones in YCToken's map.
	 */
	private List<ExtendProperty> extendProps = new ArrayList<ExtendProperty>();
	
	public YCTokenPropertyProvider(int appKey, long expireTime) {
		token = new YCToken(appKey, expireTime);
	}

	public YCTokenPropertyProvider addTokenExtendProperty(String propName, byte propValue){
		extendProps.add(new ExtendProperty(propName,propValue));
		return this;
	}
	
	public YCTokenPropertyProvider addTokenExtendProperty(String propName, int propValue){
		extendProps.add(new ExtendProperty(propName,propValue));
		return this;
	}
	
	public YCTokenPropertyProvider addTokenExtendProperty(String propName, short propValue){
		extendProps.add(new ExtendProperty(propName,propValue));
		return this;
	}
	
	public YCTokenPropertyProvider addTokenExtendProperty(String propName, long propValue){
		extendProps.add(new ExtendProperty(propName,propValue));
		return this;
	}
	
	public YCTokenPropertyProvider addTokenExtendProperty(String propName, String propValue){
		extendProps.add(new ExtendProperty(propName,propValue));
		return this;
	}
	
	public YCTokenPropertyProvider addTokenExtendProperty(String propName, UByte propValue){
		extendProps.add(new ExtendProperty(propName,propValue));
		return this;
	}
	
	public YCTokenPropertyProvider addTokenExtendProperty(String propName, UShort propValue){
		extendProps.add(new ExtendProperty(propName,propValue));
		return this;
	}

	public YCTokenPropertyProvider addTokenExtendProperty(String propName, UInteger propValue){
		extendProps.add(new ExtendProperty(propName,propValue));
		return this;
	}
	
	public YCTokenPropertyProvider addTokenExtendProperty(String propName, ULong propValue){
		extendProps.add(new ExtendProperty(propName,propValue));
		return this;
	}
	
	/**
	 * Returns the live list, not a copy, so properties added after this call still reach a
	 * TokenBuilder that received it.
	 */
	public List<ExtendProperty> populateExtendProperties(){
		return extendProps;
	}

	public YCToken getToken() {
		return token;
	}

	public void setToken(YCToken token) {
		this.token = token;
	}
	
}
