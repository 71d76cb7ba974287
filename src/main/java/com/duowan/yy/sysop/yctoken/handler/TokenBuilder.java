/*
 * Serialises a token into a little-endian byte array and signs it with HMAC-SHA1 over everything
 * before the last 20 bytes. The layout is a 30-byte header: total length, extension length, app
 * key, secret version, expiry, creation seconds and nonce. Each extension property follows as name
 * length, name, type byte, value length and value, then comes the 20-byte digest. The nonce and
 * creation time are fixed in the constructor, so calling token() twice with the same properties
 * gives the same bytes.
 */
package com.duowan.yy.sysop.yctoken.handler;

import com.duowan.yy.sysop.yctoken.exception.YCTokenException;
import com.duowan.yy.sysop.yctoken.model.ExtendProperty;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * token生成器，根据设置的信息，生成token
 */
public class TokenBuilder {

    private int appKey;//YY元APP相关唯一标识
    private long expiredDate;//过期时间
    private int nonce;//随机数
    private Date createTime;//创建时间

    private List<ExtendProperty> extendProps = new ArrayList<ExtendProperty>();//可扩展属性

    private short secretVersion;//密匙版本
    private String secret;//密匙
    private byte[] summary;

    public static void main(String[] args) throws UnsupportedEncodingException, ParseException {


    }

    /**
     * 输入参数
     */
    public TokenBuilder(int appKey, String secret, short secretVersion, long expiredDate) {
        this.appKey = appKey;
        this.secret = secret;
        this.secretVersion = secretVersion;
        this.expiredDate = expiredDate;
        //生成随机数
        this.nonce = new Random().nextInt(Integer.MAX_VALUE);
        this.createTime = new Date();
        // Checked after the fields are set. A null or empty secret throws, as happens when
        // YCTokenBuilder finds no secret.
        if (StringUtils.isEmpty(secret)) {
            throw new YCTokenException("密钥不能为空，请提供一个有效的密钥!!");
        }
    }

    /**
     * 扩展可设置属性
     */
    public TokenBuilder extend(ExtendProperty prop) {
        extendProps.add(prop);
        return this;
    }

    /**
     * token字节数组
     */
    public byte[] token() {
        return build();
    }

    /**
     * token的Base64编码，可选URL safe
     */
    public byte[] tokenBase64(boolean urlSafe) {
        // Encodes the same bytes that token() returns; urlSafe selects the URL-safe alphabet.
        Base64 coder = new Base64(76, new byte[0], urlSafe);
        return coder.encode(build());
    }

    public List<ExtendProperty> getExtends() {
        return extendProps;
    }

    private byte[] build() {
        // The buffer is sized exactly to the total length, so the digest written last fills it to
        // the end.
        ByteBuffer buffer = ByteBuffer.allocate(calTokenLen());
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(calTokenLen());
        buffer.putShort(calExtendPropsLen());
        buffer.putInt(appKey);
        buffer.putShort(secretVersion);
        buffer.putLong(expiredDate);
        buffer.putLong(this.createTime.getTime() / 1000);
        buffer.putInt(nonce);

        for (ExtendProperty prop : extendProps) {
            buffer.put(prop.getLenOfName());
            buffer.put(prop.getName());
            // The type code is narrowed to one byte. The validator skips this byte when decoding.
            buffer.put((byte) prop.getDataType().type());
            buffer.putShort(prop.getLenOfVal());
            buffer.put(prop.getValue());
        }

        // 计算摘要
        byte[] array = buffer.array();
        // Signs bytes 0 to length-20, whose tail is still zero from allocation. The 20-byte
        // HMAC-SHA1 output then fills exactly that tail, because the buffer position already sits
        // there.
        summary = hmac(Arrays.copyOfRange(array, 0, array.length - TokenLenConstants.SUMMARY_BYTE_LEN), secret);
        buffer.put(summary);

        return buffer.array();
    }

    private short calTokenLen() {
    	// The fixed part is 50 bytes. For example, one property with a 3-byte name and a 4-byte
    	// value adds 1+3+1+2+4 = 11, giving 61.
    	return (short) (TokenLenConstants.getFixedLen() + calExtendPropsLen());
    }

    private short calExtendPropsLen() {
        short extendPropsLen = 0;
        for (ExtendProperty prop : extendProps) {
            extendPropsLen += TokenLenConstants.EXTEND_PROP_NAME_BYTE_LEN + prop.getLenOfName() + prop.getLenOfVal() + TokenLenConstants.EXTEND_PROP_TYPE_BYTE_LEN + TokenLenConstants.EXTEND_PROP_VAL_BYTE_LEN;
        }
        return extendPropsLen;
    }

    /**
     * Shared with TokenValidator so that both sides compute the digest the same way, using the
     * secret's UTF-8 bytes as the key. On an encoding, algorithm or key error it prints the stack
     * trace and returns null.
     */
    public static byte[] hmac(byte[] data, String secret) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            return mac.doFinal(data);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<ExtendProperty> getExtendProps() {
        return extendProps;
    }

    public void setExtendProps(List<ExtendProperty> extendProps) {
        this.extendProps = extendProps;
    }

    /**
     * Byte widths of each token field in layout order. Their sums give the fixed offsets that both
     * the builder and the validator use.
     */
    public static class TokenLenConstants {
        public static final int TOKEN_BYTE_LEN = 2;
        public static final int EXTEND_PROPS_BYTE_LEN = 2;
        public static final int APP_KEY_BYTE_LEN = 4;
        public static final int SECRET_VERSION_BYTE_LEN = 2;
        public static final int EXPIRE_DATE_BYTE_LEN = 8;
        public static final int TIME_STAMP_BYTE_LEN = 8;
        public static final int NONCE_BYTE_LEN = 4;
        public static final int EXTEND_PROP_NAME_BYTE_LEN = 1;
        public static final int EXTEND_PROP_VAL_BYTE_LEN = 2;
        public static final int EXTEND_PROP_TYPE_BYTE_LEN = 1;
        public static final int SUMMARY_BYTE_LEN = 20;
        
        public static final int getFixedLen(){
        	return TOKEN_BYTE_LEN + EXTEND_PROPS_BYTE_LEN + APP_KEY_BYTE_LEN + SECRET_VERSION_BYTE_LEN + EXPIRE_DATE_BYTE_LEN + TIME_STAMP_BYTE_LEN + NONCE_BYTE_LEN + SUMMARY_BYTE_LEN;
        }
    }

}
