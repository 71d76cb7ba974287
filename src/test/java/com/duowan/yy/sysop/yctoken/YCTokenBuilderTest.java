/*
 * Checks that YCTokenBuilder's tokens validate back to their fields. token() fills properties of
 * several kinds. The other tests flip bytes to check refusal, validate a TokenBuilder token signed
 * under an older secret version, find each DataType by its code and decode the Base64 form.
 */
package com.duowan.yy.sysop.yctoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.duowan.yy.sysop.yctoken.exception.YCTokenException;
import com.duowan.yy.sysop.yctoken.handler.TokenBuilder;
import com.duowan.yy.sysop.yctoken.model.ExtendProperty;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joou.UInteger;
import org.junit.Test;

public class YCTokenBuilderTest {
    /**
     * For any app key the provider answers with one secret, at version 3, built from that key.
     */
    private final YCTokenBuilder builder =
            new YCTokenBuilder(appKey -> Collections.singletonMap((short) 3, "secret-" + appKey));

    private byte[] token() {
        YCTokenPropertyProvider props = new YCTokenPropertyProvider(1234, 1700000000L)
                .addTokenExtendProperty("uid", 42)
                .addTokenExtendProperty("sid", (short) 7)
                .addTokenExtendProperty("name", "主播")
                .addTokenExtendProperty("level", UInteger.valueOf(3000000000L));
        // blob goes straight into the property list as a byte array marked STRING and is expected
        // back byte for byte.
        props.populateExtendProperties().add(new ExtendProperty("blob",
                new byte[]{1, 2, 3, 4, 5}, ExtendProperty.DataType.STRING));
        return builder.buildBinanyToken(props);
    }

    @Test
    public void builtTokenValidatesAndGivesItsFieldsBack() {
        YCToken parsed = builder.validateTokenBytes(token());

        assertEquals(1234, parsed.getAppKey());
        assertEquals(1700000000L, parsed.getExpireTime());
        // Numbers come back low byte first: int 42 as four bytes, short 7 as two.
        assertArrayEquals(new byte[]{42, 0, 0, 0}, parsed.fetchExtendPropertyValue("uid"));
        assertArrayEquals(new byte[]{7, 0}, parsed.fetchExtendPropertyValue("sid"));
        assertArrayEquals("主播".getBytes(StandardCharsets.UTF_8), parsed.fetchExtendPropertyValue("name"));
        // 3000000000 is 0xB2D05E00, past the signed int range but within 32 unsigned bits, so low
        // byte first it reads 00 5E D0 B2.
        assertArrayEquals(new byte[]{0, (byte) 0x5e, (byte) 0xd0, (byte) 0xb2}, parsed.fetchExtendPropertyValue("level"));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, parsed.fetchExtendPropertyValue("blob"));
    }

    @Test
    public void tamperedTokenIsRefused() {
        byte[] token = token();
        for (int index : new int[]{1, 4, 8, token.length - 1}) {
            byte[] changed = token.clone();
            // XOR with 0x10 flips one bit, so each copy differs from the signed token in one byte
            // only.
            changed[index] ^= 0x10;
            try {
                builder.validateTokenBytes(changed);
                // AssertionError is not a YCTokenException, so it escapes the catch below and
                // fails the test.
                throw new AssertionError("accepted a token changed at byte " + index);
            } catch (YCTokenException expected) {
            }
        }
    }

    @Test
    public void tokenSignedWithAnEarlierSecretVersionValidates() {
        Map<Short, String> secrets = new LinkedHashMap<Short, String>();
        secrets.put((short) 2, "secret-new");
        secrets.put((short) 1, "secret-old");
        TokenBuilder signedEarlier = new TokenBuilder(1234, "secret-old", (short) 1, 1700000000L);
        signedEarlier.extend(new ExtendProperty("uid", 42));

        // Version 2 comes first in this map, so validating needs the version 1 secret to be found
        // too.
        YCToken parsed = new YCTokenBuilder(appKey -> secrets).validateTokenBytes(signedEarlier.token());

        assertArrayEquals(new byte[]{42, 0, 0, 0}, parsed.fetchExtendPropertyValue("uid"));
    }

    @Test
    public void everyDataTypeIsFoundByItsCode() {
        for (ExtendProperty.DataType type : ExtendProperty.DataType.values()) {
            assertEquals(type, ExtendProperty.DataType.getType(type.type()));
        }
    }

    @Test
    public void base64TokenDecodesBackToTheToken() {
        TokenBuilder tokenBuilder = new TokenBuilder(1234, "secret", (short) 1, 60);
        tokenBuilder.extend(new ExtendProperty("uid", 42L));
        byte[] encoded = tokenBuilder.tokenBase64(true);
        // The encoded bytes are ASCII in the URL-safe Base64 alphabet and decode to exactly what
        // token() returns.
        assertArrayEquals(tokenBuilder.token(), Base64.getUrlDecoder().decode(new String(encoded, StandardCharsets.US_ASCII)));
    }
}
