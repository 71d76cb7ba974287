/*
 * Checks and decodes tokens in the layout TokenBuilder writes, taking all offsets from
 * TokenLenConstants. getAppKey and getSecretVersion read header fields without any check, so the
 * caller can look up the secret. validToken checks both length fields and recomputes the digest.
 * getYCToken decodes the header and extensions without checking, and YCTokenBuilder calls it only
 * after validToken passes.
 */
package com.duowan.yy.sysop.yctoken.handler;

import com.duowan.yy.sysop.yctoken.YCToken;
import com.duowan.yy.sysop.yctoken.exception.YCTokenException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * token校验类
 */
public class TokenValidator {
    /**
     * 校验token
     */
    public void validToken(byte[] token, String secret) {
        ByteBuffer buffer;
        //token大小
        buffer = getTokenElement(token, 0, TokenBuilder.TokenLenConstants.TOKEN_BYTE_LEN);
        short tokenLen = buffer.asShortBuffer().get();
        // The first two bytes must equal the array length, so a truncated or padded token fails
        // before the digest is computed.
        if (tokenLen != token.length) {
            throw new YCTokenException("token长度异常");
        }

        //扩展属性大小
        buffer = getTokenElement(token, TokenBuilder.TokenLenConstants.TOKEN_BYTE_LEN, 
        		TokenBuilder.TokenLenConstants.EXTEND_PROPS_BYTE_LEN);
        short extendPropsLen = buffer.asShortBuffer().get();
        // The extension length must equal the total minus the fixed 50 bytes; a 61-byte token must
        // declare 11.
        short formatExtendPropsLen = (short)(tokenLen - TokenBuilder.TokenLenConstants.getFixedLen());
        if (extendPropsLen != formatExtendPropsLen) {
            throw new YCTokenException("token 扩展属性长度异常");
        }

        //校验摘要
        byte[] hmac = TokenBuilder.hmac(Arrays.copyOfRange(token, 0, token.length - TokenBuilder.TokenLenConstants.SUMMARY_BYTE_LEN), secret);
        byte[] digest = Arrays.copyOfRange(token, token.length - TokenBuilder.TokenLenConstants.SUMMARY_BYTE_LEN, token.length);
        // Compares the digest recomputed over bytes 0 to length-20 with the stored last 20 bytes.
        // Any changed byte, or a different secret, makes them differ.
        if (!MessageDigest.isEqual(hmac, digest)) {
            throw new YCTokenException("摘要验证不通过");
        }
    }

    /**
     * 根据token返回appkey
     */
    public int getAppKey(byte[] token) {
        ByteBuffer buffer;
        // Reads bytes 4 to 7 as a little-endian int, before any verification.
        buffer = getTokenElement(token, TokenBuilder.TokenLenConstants.TOKEN_BYTE_LEN + TokenBuilder.TokenLenConstants.EXTEND_PROPS_BYTE_LEN,
        		TokenBuilder.TokenLenConstants.APP_KEY_BYTE_LEN);
        return buffer.asIntBuffer().get();
    }

    /**
     * 根据token返回密匙版本
     */
    public short getSecretVersion(byte[] token) {
        ByteBuffer buffer;
        // Reads bytes 8 and 9, the version that selects which secret to verify with.
        buffer = getTokenElement(token, TokenBuilder.TokenLenConstants.TOKEN_BYTE_LEN + TokenBuilder.TokenLenConstants.EXTEND_PROPS_BYTE_LEN
        		+ TokenBuilder.TokenLenConstants.APP_KEY_BYTE_LEN, TokenBuilder.TokenLenConstants.SECRET_VERSION_BYTE_LEN);
        return buffer.asShortBuffer().get();
    }

    /**
     * 反解token内容
     */
    public YCToken getYCToken(byte[] token) {
        ByteBuffer buffer;


        buffer = getTokenElement(token, TokenBuilder.TokenLenConstants.TOKEN_BYTE_LEN, TokenBuilder.TokenLenConstants.EXTEND_PROPS_BYTE_LEN);
        short extendPropsLen = buffer.asShortBuffer().get();
        
        buffer = getTokenElement(token, TokenBuilder.TokenLenConstants.TOKEN_BYTE_LEN + TokenBuilder.TokenLenConstants.EXTEND_PROPS_BYTE_LEN,
        		TokenBuilder.TokenLenConstants.APP_KEY_BYTE_LEN);
        int appKey = buffer.asIntBuffer().get();

        int offset = TokenBuilder.TokenLenConstants.TOKEN_BYTE_LEN + TokenBuilder.TokenLenConstants.EXTEND_PROPS_BYTE_LEN + TokenBuilder.TokenLenConstants.APP_KEY_BYTE_LEN;

        buffer = getTokenElement(token, offset, TokenBuilder.TokenLenConstants.SECRET_VERSION_BYTE_LEN);
        short version = buffer.asShortBuffer().get();

        System.out.println("valid version: " + version);
        
        offset += TokenBuilder.TokenLenConstants.SECRET_VERSION_BYTE_LEN;
        
        buffer = getTokenElement(token, offset, TokenBuilder.TokenLenConstants.EXPIRE_DATE_BYTE_LEN);
        long expireTime = buffer.asLongBuffer().get();
        
        offset += TokenBuilder.TokenLenConstants.EXPIRE_DATE_BYTE_LEN;
        
        buffer = getTokenElement(token, offset, TokenBuilder.TokenLenConstants.TIME_STAMP_BYTE_LEN);
        long timestamp = buffer.asLongBuffer().get();

        // Skips the nonce, which is not returned. The offset is now 30, where the extension
        // properties start.
        offset += TokenBuilder.TokenLenConstants.TIME_STAMP_BYTE_LEN + TokenBuilder.TokenLenConstants.NONCE_BYTE_LEN;
        
        //反序列化token扩展属性
        Map<String,byte[]> map = new HashMap<String, byte[]>();
        // i walks the token bytes and stops once extendPropsLen bytes are consumed. For a 3-byte
        // name and a 4-byte value starting at 30: name length at 30, name at 31 to 33, type at 34,
        // value length at 35 and 36, value at 37 to 40, leaving i at 41.
        for (int i = offset; i < extendPropsLen + offset;) {
            buffer = getTokenElement(token, i++, TokenBuilder.TokenLenConstants.EXTEND_PROP_NAME_BYTE_LEN);
            byte lenOfName = buffer.get();

            byte[] array = new byte[lenOfName];
            buffer = getTokenElement(token, i, lenOfName);
            buffer.get(array);
            String extendName = "";
            try {
                extendName = new String(array, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 跳过属性名和类型字节
            i += lenOfName;
            // Skips the type byte, so values come back as raw bytes without their type.
            i++;
            buffer = getTokenElement(token, i, TokenBuilder.TokenLenConstants.EXTEND_PROP_VAL_BYTE_LEN);
            short lenOfVal = buffer.asShortBuffer().get();
            i += TokenBuilder.TokenLenConstants.EXTEND_PROP_VAL_BYTE_LEN;

            array = new byte[lenOfVal];
            buffer = getTokenElement(token, i, lenOfVal);
            buffer.get(array);
            i += lenOfVal;
            map.put(extendName, array);

        }
        
        // The nonce, secret version and digest are not carried into the result.
        YCToken ycToken = new YCToken(appKey, expireTime);
        ycToken.setTimestamp(timestamp);
        ycToken.setProp(map);
        
        return ycToken;
    }

    private ByteBuffer getTokenElement(byte[] token, int offset, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(token, offset, length);
        // Little-endian order is set before the typed views are created, because those views take
        // the buffer's order at creation. ByteBuffer.wrap throws IndexOutOfBoundsException if
        // offset plus length passes the end of the array.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

}
