/*
 * Checks that each MediaInvoke builder sets evtType on the event and writes a payload that starts
 * with that same type, followed by the fields in order. reader() checks both and returns an
 * HPMarshaller positioned just past the type. Each test pops the fields in order and then compares
 * the total length, so extra or missing trailing bytes are caught even when every popped field
 * matches.
 */
package com.zalsaza.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalsaza.live.yyproto.HPMarshaller;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The request payloads handed to the engine, read back field by field. */
public class MediaInvokeTest {

    /**
     * The type int is consumed here, so callers begin popping at the first field.
     */
    private static HPMarshaller reader(MediaInvoke.MediaInvokeEvent evt, int evtType) {
        assertEquals(evtType, evt.evtType);
        HPMarshaller in = new HPMarshaller();
        in.unmarshall(evt.data);
        assertEquals(evtType, in.popInt());
        return in;
    }

    @Test
    public void loginCarriesChannelUserAndToken() {
        byte[] token = {1, 2, 3, (byte) 0xff};
        MediaInvoke.MediaInvokeEvent evt =
                MediaInvoke.loginInfo(1001, 42, 5550, 0x0100007f, 2, 1, 460001234567890L, token);
        HPMarshaller in = reader(evt, MediaInvoke.MediaInvokeEventType.MIET_LOGIN);
        assertEquals(1001, in.popInt());
        assertEquals(42, in.popInt());
        assertEquals(5550, in.popInt());
        assertEquals(0x0100007f, in.popInt());
        assertEquals(2, in.popInt());
        assertEquals(1, in.popInt());
        assertEquals(460001234567890L, in.popInt64());
        assertArrayEquals(token, in.popBytes32());
        // Seven 4-byte ints (the type plus six int arguments), one 8-byte int64, a 4-byte length
        // prefix and 4 token bytes make 28 + 8 + 4 + 4 = 44.
        assertEquals(4 * 7 + 8 + 4 + token.length, evt.data.length);
    }

    @Test
    public void chatTextCarriesColorHeightAndText() {
        // In UTF-16LE these 8 characters take 16 bytes. With four ints (type, color, height,
        // length prefix) the payload is 16 + 16 = 32.
        byte[] text = "hello 你好".getBytes(StandardCharsets.UTF_16LE);
        MediaInvoke.MediaInvokeEvent evt = MediaInvoke.sendChatTextInfo(0xff0000, 14, text);
        HPMarshaller in = reader(evt, MediaInvoke.MediaInvokeEventType.MIET_SEND_CHAT_TEXT);
        assertEquals(0xff0000, in.popInt());
        assertEquals(14, in.popInt());
        assertArrayEquals(text, in.popBytes32());
        assertEquals(4 * 4 + text.length, evt.data.length);
    }

    @Test
    public void serverRecordCarriesUidSet() {
        byte[] businessId = "{\"program\":\"p1\"}".getBytes(StandardCharsets.UTF_8);
        // 2000000000 is close to Integer.MAX_VALUE and must survive as a signed int.
        int[] uids = {42, 43, 2000000000};
        MediaInvoke.MediaInvokeEvent evt = MediaInvoke.startVideoRecordInfo(1001, businessId, 2, uids);
        HPMarshaller in = reader(evt, MediaInvoke.MediaInvokeEventType.MIET_START_VIDEO_RECORD);
        assertEquals(1001, in.popInt());
        assertArrayEquals(businessId, in.popBytes32());
        assertEquals(2, in.popInt());
        assertEquals(uids.length, in.popInt());
        for (int uid : uids) {
            assertEquals(uid, in.popInt());
        }
        // Type, 1001, the businessId prefix and 2 make 16 bytes, the 16-byte JSON adds 16, the uid
        // count adds 4 and the three uids add 12, for 48.
        assertEquals(4 * 4 + businessId.length + 4 + 4 * uids.length, evt.data.length);
    }

    @Test
    public void setConfigsCarriesTheMap() {
        Map<Integer, Integer> configs = new HashMap<Integer, Integer>();
        configs.put(1, 800);
        // Negative and zero values must round-trip unchanged.
        configs.put(7, -1);
        configs.put(300, 0);
        MediaInvoke.MediaInvokeEvent evt = MediaInvoke.setConfigsInfo(1001, configs);
        HPMarshaller in = reader(evt, MediaInvoke.MediaInvokeEventType.MIET_SET_CONFIGS);
        assertEquals(1001, in.popInt());
        assertEquals(configs, in.popMap(Integer.class, Integer.class));
        // Type, 1001 and the map's entry count make 12 bytes, and each entry takes 8 for its key
        // and value: 12 + 24 = 36.
        assertEquals(4 * 3 + 8 * configs.size(), evt.data.length);
    }
}
