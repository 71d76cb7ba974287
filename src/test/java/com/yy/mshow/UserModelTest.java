/*
 * Checks UserModel.setHash against an HMAC-SHA1 computed here and written as lowercase hex. For
 * type 1 the signed text is the epoch second followed by the password; for any other type it is
 * "YY", the password, the second, then the password again. The hash depends on the current second,
 * so every second between the readings taken before and after the call is accepted, and getHash
 * must return the same value setHash returned.
 */
package com.yy.mshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class UserModelTest {

    @Test
    public void setHashSignsTimeAndPasscodeForType1AndYYFormOtherwise() throws Exception {
        UserModel user = new UserModel();
        user.setPassword("abc");
        for (int type : new int[]{1, 2}) {
            // Reading the clock on both sides brackets the second that setHash used. For example,
            // before = 100 and after = 101 yield two candidates, so a tick during the call still
            // passes.
            long before = System.currentTimeMillis() / 1000;
            String hash = user.setHash(type);
            long after = System.currentTimeMillis() / 1000;
            List<String> expected = new ArrayList<>();
            for (long t = before; t <= after; t++) {
                expected.add(hmacSha1Hex(type == 1 ? t + "abc" : "YYabc" + t + "abc"));
            }
            assertTrue(type + ": " + hash, expected.contains(hash));
            assertEquals(hash, user.getHash());
        }
    }

    private static String hmacSha1Hex(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("YOUR_HMAC_KEY".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            // For a Byte, %02x formats the unsigned value, so a byte of -1 gives "ff". The 20-byte
            // MAC becomes 40 hex characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
