/*
 * Turns a property provider into signed token bytes, and turns token bytes back into a YCToken.
 * Both directions ask the secret provider for the app key's secrets. Building signs with one of
 * them. Validating first reads the app key and secret version from the unverified header, picks
 * the matching secret, checks the digest, and only then decodes.
 */
package com.duowan.yy.sysop.yctoken;

import com.duowan.yy.sysop.yctoken.exception.YCTokenException;
import com.duowan.yy.sysop.yctoken.handler.TokenBuilder;
import com.duowan.yy.sysop.yctoken.handler.TokenValidator;

import java.util.Map;

/**
 * 
 * token创建类
 */
public class YCTokenBuilder {
    //appsecret提供接口
    private YCTokenAppSecretProvider secretProvider;

    public YCTokenBuilder(YCTokenAppSecretProvider secretProvider) {
        this.secretProvider = secretProvider;
    }

    /**
     * 通过YCTokenPropertyProvider创建token
     */
    public byte[] buildBinanyToken(YCTokenPropertyProvider propProvider) {
    	short secretVersion = 0;
    	String secret = "";
    	YCToken token = propProvider.getToken();
        Map<Short, String> appSecret = secretProvider.getAppsecret(token.getAppKey());
        // Takes whichever entry the map's iterator yields first. If the map is empty, the secret
        // stays empty and the TokenBuilder constructor throws.
        for(Map.Entry<Short, String> entry : appSecret.entrySet()){
        	secretVersion = entry.getKey();
        	secret = entry.getValue();
        	break;
        }
        TokenBuilder tokenBuilder = new TokenBuilder(token.getAppKey(), secret,secretVersion,token.getExpireTime());
        tokenBuilder.setExtendProps(propProvider.populateExtendProperties());
        return tokenBuilder.token();
    }

    /**
     * token校验
     */
    public YCToken validateTokenBytes(byte[] token) {
        TokenValidator tokenValidator = new TokenValidator();
        String secret = "";
        short secretVersion = tokenValidator.getSecretVersion(token);
        Map<Short, String> appSecret = secretProvider.getAppsecret(tokenValidator.getAppKey(token));
        for(Map.Entry<Short, String> entry : appSecret.entrySet()){
        	// The Short key is unboxed, so the match is by numeric value.
        	if(entry.getKey() == secretVersion){
        		secret = entry.getValue();
        		break;
        	}
        }
        if (secret.isEmpty()) {
            throw new YCTokenException("密钥版本" + secretVersion + "不存在");
        }
        tokenValidator.validToken(token, secret);
        return tokenValidator.getYCToken(token);
    }
}
